/*
 * Shows the details of one cloud-disk file and downloads it when the user asks, after which the
 * same button opens the local copy. A tap on the download button first checks for a local copy. If
 * there is none, it asks the server for a download address using the file id and version, then
 * streams the returned "location" into a path under FileUtil.ACCOUNT_SKYDISK. The flag isDown and
 * httpHandler are shared by the download callbacks, the cancel dialog, back handling and
 * onDestroy: while isDown is true, leaving asks for confirmation, and cancelling, failing or
 * destroying removes the partial file. Every local path goes through getLocalFile, which returns
 * null for anything that resolves outside the cloud-disk directory.
 */
package com.evrerel.ercs.discover.skydisk.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.FileSuffix;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.utils.xutils.HttpUtils;
import com.evrerel.ercs.common.utils.xutils.exception.HttpException;
import com.evrerel.ercs.common.utils.xutils.http.HttpHandler;
import com.evrerel.ercs.common.utils.xutils.http.ResponseInfo;
import com.evrerel.ercs.common.utils.xutils.http.callback.RequestCallBack;
import com.evrerel.ercs.common.view.dialog.DialogFragment;
import com.evrerel.ercs.common.view.dialog.SimpleDialog;
import com.evrerel.ercs.discover.skydisk.bean.SkyDisk;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;

/**
 * 云盘文件下载
 */
public class SkyDiskDownFileActivity extends BaseEventActivity implements View.OnClickListener {

    /**
     * Extra key for the Serializable SkyDisk. initView reads the entry back under this same key.
     */
    public final static String INTENT_SKYDISK = "web_skydisk";

    private ImageView head_iv;
    private TextView name_tv;
    private TextView time_tv;
    private TextView content_tv;
    private LinearLayout download_LayOut;
    private ProgressBar downloadbar;
    private HttpUtils httpUtils;
    private HttpHandler<File> httpHandler;
    private Button progress_cancel;
    private Button download_btn;
    private DialogFragment cancelDownFragment;
    /**
     * True from the moment a transfer starts until it succeeds, fails or is cancelled.
     * finishActivity and onDestroy use it to decide whether to confirm first and whether a partial
     * file must be deleted.
     */
    private boolean isDown = false;
    private SkyDisk skyDisk;
    private Dialog mLoadingDialog;

    /**
     * initView dereferences the entry's fields without a null check, so skyDisk must not be null.
     */
    public static void showActivity(Context context, SkyDisk skyDisk) {
        Intent intent = new Intent(context, SkyDiskDownFileActivity.class);
        intent.putExtra(INTENT_SKYDISK, skyDisk);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_download);

        initView();
    }

    @Override
    public void onEventMainThread(IEventType event) {
    }

    protected void initView() {
        skyDisk = (SkyDisk) getIntent().getSerializableExtra(INTENT_SKYDISK);
        setTitle(skyDisk.fileName);
        head_iv = (ImageView) findViewById(R.id.head_iv);
        name_tv = (TextView) findViewById(R.id.name_tv);
        time_tv = (TextView) findViewById(R.id.time_tv);
        content_tv = (TextView) findViewById(R.id.content_tv);
        download_LayOut = (LinearLayout) findViewById(R.id.download_LayOut);
        downloadbar = (ProgressBar) findViewById(R.id.downloadbar);
        progress_cancel = (Button) findViewById(R.id.progress_cancel);
        download_btn = (Button) findViewById(R.id.download_btn);

        //初始化Head
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        // The suffix is everything after the first dot, upper-cased. For example "a.pdf" gives
        // "PDF" and "report.final.pdf" gives "FINAL.PDF". Because the check is indexOf > 0, a name
        // that starts with a dot, such as ".notes", keeps the empty suffix.
        String suffix = "";
        if (skyDisk.fileName.indexOf(".") > 0) {
            suffix = skyDisk.fileName.substring(skyDisk.fileName.indexOf(".") + 1).toUpperCase();
        }
        head_iv.setImageResource(FileSuffix.getDrawableBySuffix(suffix));
        name_tv.setText(skyDisk.fileName);
        time_tv.setText(MsgUtils.getDetailFormattedTime(SkyDiskDownFileActivity.this, skyDisk.createTime));
        // The uploader's name comes from the local contact table by the uploadCreator id. An id
        // with no local contact shows "未知".
        Contact contact = ContactDaoHelper.getInstance().getDataById(skyDisk.uploadCreator);
        content_tv.setText(contact != null ? contact.getName() : "未知");
        download_btn.setText("下载（" + skyDisk.fileSize + "）");

        download_btn.setOnClickListener(this);
        progress_cancel.setOnClickListener(this);
    }

    /**
     * 获取下载地址.
     */
    private void getDownLoadUrl() {
        // The loading dialog is created once and reused for later requests on this screen.
        if (mLoadingDialog == null) {
            mLoadingDialog = DialogFactory.getLoadingDialog(this, "获取下载地址…");
        }
        mLoadingDialog.show();
        RequestParams params = new RequestParams();
        params.add("version", skyDisk.version);
        // The file id goes into the request path and the version goes in as a parameter, so the
        // address returned is for this exact version.
        HttpEqClient.get(HttpEqClient.Sky.getDownLoadUrl(skyDisk.id), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                MyLogger.getLogger().d("SkyDiskDownFileActivity:getDownLoadUrl:failure [" + i + "]" + s);
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                try {
                    JSONObject jsonObject = JSON.parseObject(s);
                    String error_description = jsonObject.getString("error_description");
                    Toast.makeText(SkyDiskDownFileActivity.this, error_description, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SkyDiskDownFileActivity.this, "获取下载地址失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                try {
                    JSONObject data = JSON.parseObject(s);
                    // The response must carry the real download address under "location". If
                    // parsing fails, the error is logged and the generic message is shown.
                    String location = data.getString("location");
                    if (location == null) {
                        throw new IllegalStateException("location missing");
                    }
                    downLoadFile(location);
                } catch (Exception e) {
                    MyLogger.getLogger().e("SkyDiskDownFileActivity:getDownLoadUrl:JSON parsing failure" + e.toString());
                    Toast.makeText(SkyDiskDownFileActivity.this, "获取下载地址失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 云盘文件的本地路径，不在云盘目录内时返回 null
     */
    private File getLocalFile() {
        // The path is built by joining strings, then both sides are made canonical so that ".."
        // segments cannot land outside the base. The separator is appended before startsWith so a
        // sibling folder does not match. For example, with base "/data/sky" and filePath "/../x",
        // the file resolves to "/data/x", which fails the check against "/data/sky/" and returns
        // null. A sibling like "/data/skyX/a" is also rejected, and an IOException returns null
        // too.
        File base = new File(FileUtil.ACCOUNT_SKYDISK);
        File file = new File(FileUtil.ACCOUNT_SKYDISK + skyDisk.filePath);
        try {
            String basePath = base.getCanonicalPath();
            if (file.getCanonicalPath().startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            MyLogger.getLogger().e("SkyDiskDownFileActivity:getLocalFile:" + e.toString());
        }
        return null;
    }

    /**
     * If no valid local path exists, this returns before touching the UI, so the download button
     * stays as it was. Otherwise the button is swapped for the progress layout, and isDown is set
     * before the transfer starts.
     */
    private void downLoadFile(String url) {
        File target = getLocalFile();
        if (target == null) {
            return;
        }
        download_btn.setVisibility(View.GONE);
        download_LayOut.setVisibility(View.VISIBLE);
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
        }
        isDown = true;
        // The handler is kept so that the cancel dialog and onDestroy can stop this transfer.
        httpHandler = httpUtils.download(url, target.getPath(), new RequestCallBack<File>() {

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                download_btn.setText("打开");
                download_btn.setVisibility(View.VISIBLE);
                download_LayOut.setVisibility(View.INVISIBLE);
                isDown = false;
            }

            @Override
            public void onFailure(HttpException e, String s) {
                download_btn.setText("下载（" + skyDisk.fileSize + "）");
                download_btn.setVisibility(View.VISIBLE);
                download_LayOut.setVisibility(View.INVISIBLE);
                isDown = false;
                File partial = getLocalFile();
                if (partial != null && partial.exists()) {
                    partial.delete();
                }
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
                // A total of zero is treated as a failure by calling onFailure directly. That
                // method uses neither argument, so passing nulls is fine there.
                if (total == 0) {
                    onFailure(null, null);
                } else {
                    // The multiplication is done in long before dividing, so large files do not
                    // overflow. For example, 512 of 2048 bytes gives 51200 / 2048 = 25.
                    int progress = (int) (current * 100 / total);
                    downloadbar.setProgress(progress);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The transfer is stopped first. The partial file is then removed only if a download was
        // still running, so that a complete file from an earlier success is kept.
        if (httpHandler != null) {
            httpHandler.cancel(true);
        }
        if (isDown) {
            isDown = false;
            File partial = getLocalFile();
            if (partial != null && partial.exists()) {
                partial.delete();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back goes through finishActivity, so a running download asks for confirmation instead of
        // closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 正在下载时先确认取消下载，否则直接退出
     */
    private void finishActivity() {
        if (isDown) {
            cancelDown();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download_btn:
                // exists() is the only test for "already downloaded", which is why every failure
                // and cancel path deletes the partial file.
                File file = getLocalFile();
                if (file != null && file.exists()) {
                    FileSuffix.OpenFileIntent(file, this);
                } else {
                    getDownLoadUrl();
                }
                break;

            case R.id.progress_cancel:
                cancelDown();
                break;

            default:
                break;
        }
    }

    /**
     * The confirmation dialog is built once and reused. Confirming cancels the transfer, clears
     * isDown, restores the button and deletes the partial file, but leaves the screen open. A
     * later back press then finishes at once because isDown is false. Declining only dismisses the
     * dialog, and the download keeps running.
     */
    private void cancelDown() {
        if (cancelDownFragment == null) {
            SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    super.onPositiveActionClicked(fragment);
                    if (httpHandler != null) {
                        httpHandler.cancel(true);
                    }
                    isDown = false;
                    download_btn.setText("下载（" + skyDisk.fileSize + "）");
                    download_btn.setVisibility(View.VISIBLE);
                    download_LayOut.setVisibility(View.INVISIBLE);

                    //下载取消后删除文件
                    File file = getLocalFile();
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }

                @Override
                public void onNegativeActionClicked(DialogFragment fragment) {
                    super.onNegativeActionClicked(fragment);
                }
            };
            builder.message("是否要取消下载？").line(false, true)
                    .positiveAction("确定")
                    .positiveColor(R.color.cor8)
                    .negativeAction("取消");
            cancelDownFragment = DialogFragment.newInstance(builder);
        }
        cancelDownFragment.show(getSupportFragmentManager(), "CNACEL_FILE_FRAGMENT");
    }
}
