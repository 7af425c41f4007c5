/*
 * Downloads one cloud-disk image as soon as the screen opens and shows it zoomable in a PhotoView,
 * with a long-press prompt to copy it to the save folder. initView posts the address request, the
 * "location" from the reply is streamed into a path under FileUtil.ACCOUNT_SKYDISK, and the
 * progress bar advances. On success the placeholder is hidden, the image is shown and skyPath is
 * recorded for saving. A failure while parsing the address reply, resolving the local path or
 * downloading shows a toast and closes the screen. Leaving while isDown is true cancels the
 * transfer and deletes the partial file.
 */
package com.evrerel.ercs.discover.skydisk.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.utils.xutils.HttpUtils;
import com.evrerel.ercs.common.utils.xutils.exception.HttpException;
import com.evrerel.ercs.common.utils.xutils.http.HttpHandler;
import com.evrerel.ercs.common.utils.xutils.http.ResponseInfo;
import com.evrerel.ercs.common.utils.xutils.http.callback.RequestCallBack;
import com.evrerel.ercs.common.view.photoviewcb.PhotoView;
import com.evrerel.ercs.common.view.photoviewcb.PhotoViewAttacher;
import com.evrerel.ercs.discover.skydisk.bean.SkyDisk;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;

/**
 * 云盘图片下载.
 */
public class SkyDiskDownImageActivity extends BaseEventActivity {

    public final static String INTENT_SKYDISK = "web_skydisk";

    private PhotoView photoView;
    private ProgressBar downloadbar;
    private HttpUtils httpUtils;
    private HttpHandler<File> handler;
    private boolean isDown = false;
    private ImageView roundImageView;
    private SkyDisk skyDisk;
    private TextView long_click_for_save;
    private LinearLayout long_click_view;
    /**
     * Absolute path of the downloaded image, set only when the download succeeds. While it is
     * null, saveImageToGallery does nothing.
     */
    private String skyPath = null;

    public static void showActivity(Context context, SkyDisk skyDisk) {
        Intent intent = new Intent(context, SkyDiskDownImageActivity.class);
        intent.putExtra(INTENT_SKYDISK, skyDisk);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_download_image);

        initView();
    }

    @Override
    public void onEventMainThread(IEventType event) {
    }

    protected void initView() {
        skyDisk = (SkyDisk) getIntent().getSerializableExtra(INTENT_SKYDISK);
        downloadbar = (ProgressBar) findViewById(R.id.downloadbar);
        photoView = (PhotoView) findViewById(R.id.show_pv);
        roundImageView = (ImageView) findViewById(R.id.head_iv);

        // Posting queues the address request on the main thread to run after initView returns,
        // instead of starting it during setup.
        downloadbar.post(new Runnable() {
            @Override
            public void run() {
                getDownLoadUrl();
            }
        });

        // A tap on the photo and a tap beside it both leave through finishActivity, so a tap
        // during a download cancels it and removes the partial file.
        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

            @Override
            public void onPhotoTap(View view, float x, float y) {
                finishActivity();
            }

        });

        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                finishActivity();
            }
        });
        long_click_for_save = (TextView) findViewById(R.id.long_click_for_save);
        long_click_view = (LinearLayout) findViewById(R.id.long_click_view);
        // Tapping the overlay outside its save button only hides the overlay.
        long_click_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long_click_view.setVisibility(View.GONE);
            }
        });
        long_click_for_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()) {
                    long_click_view.setVisibility(View.GONE);
                    saveImageToGallery();
                }
            }
        });
    }

    /**
     * 保存图片到相册
     */
    private void saveImageToGallery() {
        // The copy is named after the downloaded file plus ".jpg". For example, "photo.png"
        // becomes "photo.png.jpg". An existing copy is not overwritten, but the toast and the
        // media-scan broadcast still run, so the gallery picks the file up. An IOException shows
        // the failure toast instead.
        if (skyPath != null) {
            File fromFile = new File(skyPath);
            File toFile = new File(FileUtil.MTC_SAVE_PATH, fromFile.getName() + ".jpg");
            try {
                if (!toFile.exists()) {
                    FileUtils.copyFile(fromFile, toFile);
                }
                Toast.makeText(this, "图片已保存至" + FileUtil.MTC_SAVE_PATH + "下", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + toFile.getAbsolutePath()));
                sendBroadcast(intent);
            } catch (IOException e) {
                Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 获取下载地址.
     */
    private void getDownLoadUrl() {
        // This sends the same request as the file screen but shows no loading dialog; the progress
        // bar is the only sign of activity.
        RequestParams params = new RequestParams();
        params.add("version", skyDisk.version);
        HttpEqClient.get(HttpEqClient.Sky.getDownLoadUrl(skyDisk.id), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                MyLogger.getLogger().d("SkyDiskDownFileActivity:getDownLoadUrl:failure [" + i + "]" + s);
                try {
                    JSONObject jsonObject = JSON.parseObject(s);
                    String error_description = jsonObject.getString("error_description");
                    Toast.makeText(SkyDiskDownImageActivity.this, error_description, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SkyDiskDownImageActivity.this, "获取下载地址失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                try {
                    // The first 5% marks that the address was received. onLoading adds this same
                    // offset to the transfer progress.
                    downloadbar.setProgress(5);
                    JSONObject data = JSON.parseObject(s);
                    downLoadFile(data.getString("location"));
                } catch (Exception e) {
                    MyLogger.getLogger().e("SkyDiskDownFileActivity:getDownLoadUrl:JSON parsing failure" + e.toString());
                    Toast.makeText(SkyDiskDownImageActivity.this, "获取下载地址失败", Toast.LENGTH_SHORT).show();
                    finishActivity();
                }
            }
        });
    }

    /**
     * 云盘文件的本地路径，不在云盘目录内时返回 null
     */
    private File getLocalFile() {
        File base = new File(FileUtil.ACCOUNT_SKYDISK);
        File file = new File(FileUtil.ACCOUNT_SKYDISK + skyDisk.filePath);
        try {
            String basePath = base.getCanonicalPath();
            if (file.getCanonicalPath().startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            MyLogger.getLogger().e("SkyDiskDownImageActivity:getLocalFile:" + e.toString());
        }
        return null;
    }

    /**
     * If no valid local path exists, the image cannot be shown, so a toast is shown and the screen
     * closes.
     */
    private void downLoadFile(String url) {
        File target = getLocalFile();
        if (target == null) {
            Toast.makeText(SkyDiskDownImageActivity.this, "图片下载失败", Toast.LENGTH_SHORT).show();
            finishActivity();
            return;
        }
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
        }
        isDown = true;
        handler = httpUtils.download(url, target.getPath(), new RequestCallBack<File>() {

            @Override
            public void onSuccess(final ResponseInfo<File> responseInfo) {
                isDown = false;
                // The view changes run inside runOnUiThread. The long-press listener is attached
                // only here, so the save prompt cannot appear before the file exists. It returns
                // false, so the long press is not marked as consumed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        roundImageView.setVisibility(View.GONE);
                        downloadbar.setVisibility(View.GONE);
                        photoView.setVisibility(View.VISIBLE);
                        MyLogger.getLogger().i("path: " + FileUtil.ACCOUNT_SKYDISK + skyDisk.filePath + " file : file://" + responseInfo.result.getAbsolutePath());
                        photoView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                long_click_view.setVisibility(View.VISIBLE);
                                return false;
                            }
                        });
                        skyPath = responseInfo.result.getAbsolutePath();
                        ImageLoader.getInstance().displayImage("file://" + responseInfo.result.getAbsolutePath(), photoView);
                    }
                });

            }

            @Override
            public void onFailure(HttpException e, String s) {

                //下载失败后删除文件
                File file = getLocalFile();
                if (file != null && file.exists()) {
                    file.delete();
                }
                Toast.makeText(SkyDiskDownImageActivity.this, "图片下载失败", Toast.LENGTH_SHORT).show();
                isDown = false;
                finishActivity();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
                // A total of zero is treated as a failure. Otherwise the 5% offset is added and
                // the result is capped. For example, 300 of 1000 bytes gives 30 + 5 = 35, and a
                // finished transfer gives 105, which is clamped to 100.
                if (total == 0) {
                    onFailure(null, null);
                } else {
                    int progress = (int) (current * 100 / total) + 5;
                    if (progress > 100) progress = 100;
                    downloadbar.setProgress(progress);
                }
            }
        });
    }

    //按下返回键调用
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 退出，正在下载时先取消下载并删除文件
     */
    private void finishActivity() {
        // A running transfer is cancelled and its partial file deleted before finishing. This is
        // because a leftover file would otherwise remain in the cloud-disk folder.
        if (isDown) {
            handler.cancel();

            //下载取消后删除文件
            File file = getLocalFile();
            if (file != null && file.exists()) {
                file.delete();
            }
            finish();
        } else {
            finish();
        }
    }
}
