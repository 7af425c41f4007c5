package com.evrerel.ercs.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmap helpers: sizes of image files, compression before upload, on-screen sizes of image and
 * voice bubbles, and a few bitmap transforms.
 */
public class BitmapUtil {

    /** Longest side of an image after compression for upload. */
    private static final int COMPRESS_MAX_SIDE = 1280;
    /** Files at most this big (and not larger than COMPRESS_MAX_SIDE, not rotated) are sent as they are. */
    private static final long COMPRESS_MIN_BYTES = 200 * 1024;
    private static final int COMPRESS_QUALITY = 80;

    /** Largest and smallest side of an image bubble, in dp. */
    private static final int BUBBLE_MAX_DP = 140;
    private static final int BUBBLE_MIN_DP = 50;
    /** Voice bubbles reach their full width at this many seconds. */
    private static final int VOICE_MAX_SECONDS = 60;

    /**
     * EXIF rotation of the image file in degrees (0, 90, 180 or 270).
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * {width, height} of the image file as it is shown (EXIF rotation applied); {0, 0} if it
     * cannot be read.
     */
    public static int[] getImgRectHandle(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int w = Math.max(options.outWidth, 0);
        int h = Math.max(options.outHeight, 0);
        int degree = readPictureDegree(path);
        if (degree == 90 || degree == 270) {
            return new int[]{h, w};
        }
        return new int[]{w, h};
    }

    /**
     * {width, height} of an image after {@link #getCompressFile(String)} (the file given is the
     * one to upload).
     */
    public static int[] imageCompressBack(String path) {
        return getImgRectHandle(path);
    }

    /**
     * Makes an upright JPEG copy of the image with its longest side at most 1280 px, in the
     * cache folder.
     *
     * @return path of the copy, or null when the original can be sent as it is (or the copy
     * could not be made)
     */
    public static String getCompressFile(String path) {
        File src = new File(path);
        if (!src.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int degree = readPictureDegree(path);
        int longest = Math.max(options.outWidth, options.outHeight);
        if (degree == 0 && longest <= COMPRESS_MAX_SIDE && src.length() <= COMPRESS_MIN_BYTES) {
            return null;
        }
        int sample = 1;
        while (longest / (sample * 2) >= COMPRESS_MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, (float) COMPRESS_MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f || degree != 0) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postRotate(degree);
            Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (turned != bitmap) {
                bitmap.recycle();
                bitmap = turned;
            }
        }
        File dir = new File(FileUtil.MTC_CACHE_PATH != null ? FileUtil.MTC_CACHE_PATH : src.getParent());
        dir.mkdirs();
        File out = new File(dir, "compress_" + System.currentTimeMillis() + "_" + src.getName().hashCode() + ".jpg");
        OutputStream os = null;
        try {
            os = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, os);
            return out.getAbsolutePath();
        } catch (IOException e) {
            MyLogger.getLogger().e("BitmapUtil compress failed: " + path, e);
            return null;
        } finally {
            bitmap.recycle();
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * On-screen {width, height} in px of an image bubble for an image of w x h px: scaled to fit
     * 140 dp, the short side kept at 50 dp or more (the image is cropped then). An unknown size
     * gives a 100 dp square.
     *
     * @param limit false returns the image's own size
     */
    public static int[] layoutImgRectHandle(Context context, float w, float h, boolean limit) {
        if (w <= 0 || h <= 0) {
            int side = ThemeUtil.dpToPx(context, 100);
            return new int[]{side, side};
        }
        if (!limit) {
            return new int[]{Math.round(w), Math.round(h)};
        }
        float max = ThemeUtil.dpToPx(context, BUBBLE_MAX_DP);
        float min = ThemeUtil.dpToPx(context, BUBBLE_MIN_DP);
        float scale = max / Math.max(w, h);
        if (Math.max(w, h) < min) {
            scale = min / Math.max(w, h);
        } else if (Math.max(w, h) <= max) {
            scale = 1f;
        }
        int width = Math.round(Math.max(w * scale, min));
        int height = Math.round(Math.max(h * scale, min));
        return new int[]{Math.min(width, Math.round(max)), Math.min(height, Math.round(max))};
    }

    /**
     * Width in px of a voice bubble: from minWidth for a short clip, growing with the seconds up
     * to 60% of the screen width at 60 s.
     */
    public static int layoutRectHandle(Context context, int seconds, int minWidth) {
        int maxWidth = ScreenUtil.getScreenWidth(context) * 3 / 5;
        if (maxWidth <= minWidth) {
            return minWidth;
        }
        int s = Math.max(0, Math.min(seconds, VOICE_MAX_SECONDS));
        return minWidth + (maxWidth - minWidth) * s / VOICE_MAX_SECONDS;
    }

    /** The drawable drawn into a bitmap of its own size (1 x 1 if it has none). */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : drawable.getBounds().width();
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : drawable.getBounds().height();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect old = new Rect(drawable.getBounds());
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        drawable.setBounds(old);
        return bitmap;
    }

    /** The largest centred circle of the bitmap, on a transparent square. */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawOval(new RectF(0, 0, size, size), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * Blurs the bitmap: three passes of a box blur with this radius along rows and columns, which
     * comes close to a Gaussian blur.
     *
     * @param canReuseInBitmap true to write the result into the given bitmap (if it is mutable)
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable()
                ? sentBitmap : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, tmp, w, h, radius, true);
            boxBlur(tmp, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** One box-blur pass from src into dst along rows (horizontal) or columns. */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int c = src[index(line, clamp(i, len), w, horizontal)];
                a += c >>> 24;
                red += (c >> 16) & 0xff;
                green += (c >> 8) & 0xff;
                blue += c & 0xff;
            }
            int div = 2 * r + 1;
            for (int i = 0; i < len; i++) {
                dst[index(line, i, w, horizontal)] = ((a / div) << 24) | ((red / div) << 16) | ((green / div) << 8) | (blue / div);
                int out = src[index(line, clamp(i - r, len), w, horizontal)];
                int in = src[index(line, clamp(i + r + 1, len), w, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                green += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                blue += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int index(int line, int pos, int w, boolean horizontal) {
        return horizontal ? line * w + pos : pos * w + line;
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
