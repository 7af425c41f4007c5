package com.evrerel.ercs.common.utils.compressor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.evrerel.ercs.common.bean.PicType;
import com.evrerel.ercs.common.bean.PictureBean;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture sizing for the work-moment lists, and saving a shown image to the phone's gallery.
 */
public class ImageUtil {

    /** Box, in dp, a single picture is fitted into. */
    private static final int MAX_SIDE_DP = 200;
    /** Short side, in dp, a picture is not made smaller than (it is cropped instead). */
    private static final int MIN_SIDE_DP = 80;

    /**
     * On-screen size of a single picture of width x height px: fitted into 200 x 200 dp. If that
     * would make the short side narrower than 80 dp, the short side stays 80 dp, the long side
     * 200 dp, and the picture counts as LONG (tall) or WIDE.
     */
    public static PictureBean calculatePicScale(Context context, int width, int height) {
        int max = ThemeUtil.dpToPx(context, MAX_SIDE_DP);
        int min = ThemeUtil.dpToPx(context, MIN_SIDE_DP);
        if (width <= 0 || height <= 0) {
            return new PictureBean(max, max, PicType.NORMAL);
        }
        float scale = (float) max / Math.max(width, height);
        int w = Math.round(width * scale);
        int h = Math.round(height * scale);
        if (h < min) {
            return new PictureBean(max, min, PicType.WIDE);
        }
        if (w < min) {
            return new PictureBean(min, max, PicType.LONG);
        }
        return new PictureBean(w, h, PicType.NORMAL);
    }

    /**
     * Loads the image (from the image loader's cache or the net), writes it as a JPEG into the
     * app's picture folder, adds it to the gallery and tells the user.
     */
    public static void saveImageToGallery(final String url, final Context context) {
        final Context appContext = context.getApplicationContext();
        ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                String path = save(appContext, bitmap);
                Toast.makeText(appContext, path != null ? "图片已保存至" + path : "保存失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Toast.makeText(appContext, "保存失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static String save(Context context, Bitmap bitmap) {
        if (bitmap == null || FileUtil.MTC_SAVE_PATH == null) {
            return null;
        }
        File dir = new File(FileUtil.MTC_SAVE_PATH);
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            MyLogger.getLogger().e("saveImageToGallery failed", e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        try {
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
        } catch (IOException e) {
            MyLogger.getLogger().w("insert into gallery failed", e);
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return file.getAbsolutePath();
    }
}
