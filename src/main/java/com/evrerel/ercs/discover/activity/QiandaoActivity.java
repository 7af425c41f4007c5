/*
 * Shows a web page from the launching intent's URL inside a WebView, with a looping loading
 * animation that is hidden once the page reaches full progress. Cookies built from the logged-in
 * account are set for that same URL, so initView must read the URL before insertCookies runs.
 * Pages call back into the app through a JavaScript bridge named "approval" to set the title, open
 * a group conversation or request a location. The location result is pushed back into the page by
 * loading a javascript: URL. Links to the page's own host stay in the WebView, and any other link
 * is handed to an external activity.
 */
package com.evrerel.ercs.discover.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.location.Interface.IMLocationListener;
import com.evrerel.ercs.location.MLocationUtil;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.activity.MessageActivity2;

public class QiandaoActivity extends BaseEventActivity {

    public static final String INTENT_TITLE = "web_title";
    public static final String INTENT_WEBURL = "web_url";

    /**
     * URL read from the intent in initView; it is also the base host for isSameHost and the
     * address that every cookie is set for.
     */
    private String url;
    private ImageView mDialogIvLoading;
    private WebView web;
    CookieManager cookieManager = null;

    /**
     * If the title is null or empty, initView falls back to the app name.
     */
    public static void showActivity(Context ctx, String title, String webUrl) {
        Intent i = new Intent(ctx, QiandaoActivity.class);
        i.putExtra(INTENT_TITLE, title);
        i.putExtra(INTENT_WEBURL, webUrl);
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_chrome);
        initView();
        // Must follow initView, because setCookie uses the url field that initView fills in.
        insertCookies();
    }

    protected void initView() {
        url = getIntent().getStringExtra(INTENT_WEBURL);
        String title = getIntent().getStringExtra(INTENT_TITLE);
        if (TextUtils.isEmpty(title)) {
            title = getResources().getString(R.string.app_name);
        }
        setTitle(title);
        initNavigation(R.drawable.gloab_delete, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });

        mDialogIvLoading = (ImageView) findViewById(R.id.dialog_iv_loading);
        mDialogIvLoading.setImageResource(R.drawable.loading);
        // The cast only holds if R.drawable.loading is an animation drawable, and
        // onProgressChanged relies on the same cast to stop it.
        AnimationDrawable AniDrawable = (AnimationDrawable) mDialogIvLoading.getDrawable();
        AniDrawable.start();
        web = (WebView) findViewById(R.id.rcs_web);

        WebSettings settings = web.getSettings();
        //这块设置是允许加载js脚本
        settings.setJavaScriptEnabled(true);
        //这块设置是打开本地存储
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);

        //这块是设置编码格式
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setAppCacheEnabled(true);
        web.setWebChromeClient(new WebViewChromeClient());
        web.setWebViewClient(new RcsWebViewClient());
        // The object is exposed to page scripts as window.approval, and only its
        // @JavascriptInterface methods can be called.
        web.addJavascriptInterface(new MyJsInterface(), "approval");
        web.loadUrl(url);

        MyLogger.getLogger().d("WebView url:" + url);
    }

    @Override
    public void onEventMainThread(IEventType eventType) {
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;
        // With WebView history, Back steps back one page instead of closing the activity.
        // Otherwise the key goes to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK&&web.canGoBack())
        {
            web.goBack();
            ret = true;
        }
        else
        {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    /**
     * Returning true always cancels the WebView's own navigation. Same-host URLs are then reloaded
     * explicitly in this view, and other URLs open in whatever app handles ACTION_VIEW, with the
     * error only logged when no app can.
     */
    private class RcsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MyLogger.getLogger().d("WebView newUrl:" + url);
            if (isSameHost(url)) {
                view.loadUrl(url);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    MyLogger.getLogger().e("no activity for url:" + url);
                }
            }
            return true;
        }
    }

    /**
     * Hosts are compared ignoring case, so hosts that differ only in letter case count as the
     * same. If the base URL has no host, nothing matches and every link goes outside.
     */
    private boolean isSameHost(String target) {
        Uri base = Uri.parse(url);
        Uri dest = Uri.parse(target);
        return base.getHost() != null && base.getHost().equalsIgnoreCase(dest.getHost());
    }

    private class WebViewChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(android.webkit.WebView view, int newProgress) {

            // The isShown check means the animation is stopped and hidden only once, even if
            // progress reports 100 again on later pages.
            if (newProgress == 100) {
                if (mDialogIvLoading.isShown()) {
                    AnimationDrawable AniDrawable = (AnimationDrawable) mDialogIvLoading.getDrawable();
                    AniDrawable.stop();
                    mDialogIvLoading.setVisibility(View.GONE);
                }
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    public class MyJsInterface {

        @JavascriptInterface
        public void setAppTitle(final String title) {
            // Bridge methods run on a WebView background thread, so any view change must be posted
            // to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setTitle(title);
                }
            });


        }

        @JavascriptInterface
        public void openEqTeam() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With no stored conversation of type 2, -1 is passed in place of a
                    // conversation id.
                    Conversation con = ConversationDaoHelper.getInstance().getConversationByType(2);
                    if (con == null) {
                        MessageActivity2.startMessageActivityFromGroupTeam(QiandaoActivity.this, -1);
                    } else {
                        MessageActivity2.startMessageActivityFromGroupTeam(QiandaoActivity.this, con.getId());
                    }
                }
            });


        }

        @JavascriptInterface
        public void getGeoLocation() {

            // The listener delivers the result to setLocation, which posts the call into the page
            // on the UI thread itself.
            MLocationUtil.getInstance().getLocation(new IMLocationListener() {
                @Override
                public void onReciveLocation(double mla, double mlon) {
                    setLocation(mla, mlon);
                }
            });
        }
    }

    private void finishActivity() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are not passed to the superclass at all.
        if (resultCode == RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 通过位置信息
     */
    private void setLocation(double latitude, double longitude) {
        final double mla = latitude;
        final double mlon = longitude;
        // A zero in either coordinate counts as a failed fix, so (0, 116.4) calls androidFail and
        // not androidSuccess.
        if (latitude != 0 && longitude != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyLogger.getLogger().e("RCSWEBVIEWjavascript:angular.element(document.getElementById('mainCtrl')).scope().androidSuccess('" + mla + "','" + mlon + "')");
                    // Both values are written into the script as quoted strings, for example
                    // androidSuccess('39.9','116.4').
                    web.loadUrl("javascript:angular.element(document.getElementById('mainCtrl')).scope().androidSuccess('" + mla + "','" + mlon + "')");
                }
            });

        } else { //定位失败
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    web.loadUrl("javascript:angular.element(document.getElementById('mainCtrl')).scope().androidFail()");
                }
            });
        }
    }

    private void insertCookies() {
        Account _account = AccountManager.getInstance().getAccount();
        // With no account, no cookies are set and the page loads without them.
        if (_account != null) {
            StringBuffer _cookie = new StringBuffer();
            _cookie.append("phone=");
            _cookie.append(_account.getPhone());
            _cookie.append(";");
            _cookie.append("userid=");
            _cookie.append(_account.getUserId());
            _cookie.append(";");
            _cookie.append("groupcode=");
            Corporation _co = _account.getLoginCorporation();
            // Without a login corporation, groupcode is empty and isadmin is 0. isadmin is 1 only
            // when a corporation exists and reports admin.
            _cookie.append(_co == null ? "" : _co.getCorp_id());
            _cookie.append(";");
            _cookie.append("isadmin=");
            _cookie.append(_co != null && _co.isAdministrator() ? 1 : 0);
            _cookie.append(";");
            setCookie(_cookie.toString());
        }
    }

    /**
     * 传进来的Cookie格式："phone=...;userid=...;groupcode=...;isadmin=0;"
     *
     * @param cookie
     */
    private void setCookie(String cookie) {
        // createInstance has to run before CookieSyncManager.getInstance() in the sync step below.
        CookieSyncManager.createInstance(this);
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // String.split drops trailing empty strings, so "phone=1;userid=2;groupcode=;isadmin=0;"
        // gives four pairs, each set for url separately.
        String[] lists = cookie.split(";");
        for (String str : lists) {
            cookieManager.setCookie(url, str);
        }
        MyLogger.getLogger().e("cookie url:" + cookieManager.getCookie(url) + ",origin cookie is :" + cookie);
        CookieSyncManager.getInstance().sync();
    }
}
