/*
 * Shows a server-rendered preview of a cloud-disk file inside a WebView. A caller starts it
 * through showActivity with a serialized SkyDisk and, optionally, a task id. initView reads those
 * extras, configures the WebView and posts getPreviewUrl. getPreviewUrl asks the server for a
 * preview address and loads the returned "location" into the page. An animated loading image runs
 * from the request until the page reports full progress or the request fails. The fetched address
 * is kept in a field so the WebViewClient can reload it when navigation reaches a particular site,
 * and a download button hands the same SkyDisk to SkyDiskDownFileActivity.
 */
package com.evrerel.ercs.discover.skydisk.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.discover.skydisk.bean.SkyDisk;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class SkyDiskPreviewActivity extends BaseEventActivity {

    /**
     * Extra key for the serialized SkyDisk; initView casts and dereferences it without a check, so
     * every launch must supply it, which both showActivity overloads do.
     */
    public static final String INTENT_SKYDISK = "web_skydisk";

    /**
     * Extra key for the task id; when it is absent, initView reads 0 and that 0 is still sent as
     * task_id.
     */
    public static final String INTENT_TASKID = "web_taskid";

    private WebView web;

    private ImageView mDialogIvLoading;

    private SkyDisk skyDisk;

    private long taskId;

    /**
     * Preview address taken from the server's "location" field; it stays null until onSuccess
     * assigns it, and RcsWebViewClient reuses it for redirects.
     */
    private String url;

    /**
     * Launches without a task id, so the request later carries task_id 0.
     */
    public static void showActivity(Context context, SkyDisk skyDisk) {
        Intent intent = new Intent(context, SkyDiskPreviewActivity.class);
        intent.putExtra(INTENT_SKYDISK, skyDisk);
        context.startActivity(intent);
    }

    public static void showActivity(Context context, SkyDisk skyDisk, long taskId) {
        Intent intent = new Intent(context, SkyDiskPreviewActivity.class);
        intent.putExtra(INTENT_SKYDISK, skyDisk);
        intent.putExtra(INTENT_TASKID, taskId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_preview);
        initView();
    }

    @Override
    public void onEventMainThread(IEventType eventType) {

    }

    protected void initView() {
        skyDisk = (SkyDisk) getIntent().getSerializableExtra(INTENT_SKYDISK);
        taskId = getIntent().getLongExtra(INTENT_TASKID, 0);
        // skyDisk must be non-null here, otherwise reading fileName throws before any view is set
        // up.
        setTitle(skyDisk.fileName);
        /**
         * 初始化导航栏
         */
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        mDialogIvLoading = (ImageView) findViewById(R.id.dialog_iv_loading);
        // getPreviewUrl, the response handlers and WebViewChromeClient all cast this image's
        // drawable to AnimationDrawable, so this resource has to be an animation-list drawable or
        // those casts fail.
        mDialogIvLoading.setImageResource(R.drawable.loading);

        web = (WebView) findViewById(R.id.rcs_web);
        WebSettings webSettings = web.getSettings();
        // 设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);
        //启用DOM存储
        webSettings.setDomStorageEnabled(true);
        //启用数据库
        webSettings.setDatabaseEnabled(true);
        //允许访问文件
        webSettings.setAllowFileAccess(true);

        webSettings.setDefaultTextEncodingName("UTF-8");
        //启用缓存
        webSettings.setAppCacheEnabled(true);

        web.setWebChromeClient(new WebViewChromeClient());
        web.setWebViewClient(new RcsWebViewClient());

        // Posting through the WebView queues the request on the main thread instead of running it
        // inside onCreate, so it starts only after initialization has finished.
        web.post(new Runnable() {
            @Override
            public void run() {
                getPreviewUrl();
            }
        });

        findViewById(R.id.downlaod_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ViewUtil.canClick()) {
                    SkyDiskDownFileActivity.showActivity(SkyDiskPreviewActivity.this,
                            skyDisk);
                }
            }
        });
    }

    private class WebViewChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The isShown check makes the hide run once: later page loads that also reach 100 find
            // the image already gone and skip the stop and cast.
            if (newProgress == 100 && mDialogIvLoading.isShown()) {
                AnimationDrawable drawable = (AnimationDrawable) mDialogIvLoading.getDrawable();
                drawable.stop();
                mDialogIvLoading.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    private class RcsWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url_new) {

            MyLogger.getLogger().d("WebView newUrl:" + url_new);
            // 跳转到该站点时重新加载预览地址
            if (url_new.contains("portal.example")) {
                view.loadUrl(url);
            } else {
                view.loadUrl(url_new);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * 请求文件预览地址并加载
     */
    private void getPreviewUrl() {
        // Starting only when not running keeps a repeated call from restarting the animation.
        AnimationDrawable drawable = (AnimationDrawable) mDialogIvLoading.getDrawable();
        if (!drawable.isRunning()) {
            drawable.start();
        }
        RequestParams params = new RequestParams();
        params.add("version", skyDisk.version);
        params.add("type", "doc");
        // put is used for the long task id, while add is used for the string values.
        params.put("task_id", taskId);
        params.add("path", skyDisk.filePath);

        HttpEqClient.get(HttpEqClient.Sky.getPreviewUrl(), params, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                // Failure path: stop and hide the loading image, then show the server's
                // error_description if the body parses as JSON, else a generic failure toast.
                MyLogger.getLogger().d("SkyDiskPreviewActivity:getPreviewUrl:failure [" + statusCode + "]" + responseString);
                AnimationDrawable drawable = (AnimationDrawable) mDialogIvLoading.getDrawable();
                if (drawable.isRunning()) {
                    drawable.stop();
                }
                mDialogIvLoading.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = JSON.parseObject(responseString);
                    String msg = jsonObject.getString("error_description");
                    Toast.makeText(SkyDiskPreviewActivity.this, msg, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SkyDiskPreviewActivity.this, "获取文件失败", Toast.LENGTH_SHORT).show();
                }
                // With no preview available the download button is hidden; INVISIBLE keeps its
                // layout space, so the screen does not shift.
                findViewById(R.id.downlaod_file).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject urlJSON = JSON.parseObject(responseString);
                    url = urlJSON.getString("location");
                    // A body that parses but lacks location, e.g. {} or {"location":null}, is
                    // turned into an exception so it takes the same catch path as malformed JSON:
                    // stop the image, hide it, show the toast.
                    if (url == null) {
                        throw new IllegalStateException("location missing");
                    }
                    // The loading image keeps running here; WebViewChromeClient hides it once this
                    // page reaches progress 100.
                    web.loadUrl(url);
                } catch (Exception e) {
                    MyLogger.getLogger().e("SkyDiskPreviewActivity:getPreviewUrl:JSON parsing failure" + e.toString());
                    AnimationDrawable drawable = (AnimationDrawable) mDialogIvLoading.getDrawable();
                    if (drawable.isRunning()) {
                        drawable.stop();
                    }
                    mDialogIvLoading.setVisibility(View.GONE);
                    Toast.makeText(SkyDiskPreviewActivity.this, "获取文件失败", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Back is consumed on key release and closes the screen instead of stepping back through
        // the WebView's history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    private void finishActivity() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy; the null check covers the case where
        // initView never assigned it.
        if (web != null) {
            web.destroy();
        }
        super.onDestroy();
    }
}
