/*
 * Shows a web page inside the app and gives that page a JavaScript bridge into native features:
 * contacts, messages, pickers, images, location, sharing and toolbar controls. initView reads the
 * launch intent, may append account query parameters to the address, configures the WebView and
 * loads it. RcsWebViewClient keeps pageUrl pointing at the page currently loading, and isOwnPage
 * compares that page's host with the starting address before most bridge methods act. Bridge calls
 * arrive off the UI thread, so UI work is posted through runOnUiThread. Results from pickers,
 * other activities and uploads go back to the page by loading "javascript:" URLs that call a
 * function named by the page, with arguments quoted by toJsString.
 */
package com.evrerel.ercs.discover.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.BitmapUtil;
import com.evrerel.ercs.common.utils.ColorGenerator;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.NetUtil;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.utils.app.UploadFileAsync;
import com.evrerel.ercs.common.view.dialog.DialogFragment;
import com.evrerel.ercs.common.view.dialog.SimpleDialog;
import com.evrerel.ercs.common.view.photoviewcb.ImageShowActivity;
import com.evrerel.ercs.contact.activity.AddPhoneContactActivity;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.discover.bean.DisPlug;
import com.evrerel.ercs.discover.manager.DiscoversMgr;
import com.evrerel.ercs.location.GaoDeLocationActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.activity.ImageChooserActivity;
import com.evrerel.ercs.message.activity.MessageActivity2;
import com.evrerel.ercs.task.widget.DateTimePicker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

public class RcsWebActivity extends BaseEventActivity implements View.OnClickListener{


    /**
     * Intent extra keys read in initView; showActivity fills the title, address and account flag.
     */
    public static final String INTENT_NEEDACCOUNT = "web_account";
    public static final String INTENT_TITLE = "web_title";
    public static final String INTENT_WEBURL = "web_url";


    /**
     * Optional string from the launching intent; goBackForLink returns it unchanged under
     * INTENT_BACK_INFO so the caller can tell which request the result answers.
     */
    public static final String INTENT_BACKINFO = "web_backinfo";
    String title;
    String backInfo;


    public static final int REQUEST_SET_LINK = 84931;


    /**
     * Result extras that goBackForLink puts on the RESULT_OK intent before the screen closes.
     */
    public static final String INTENT_BACK_TITLE = "web_back_title";
    public static final String INTENT_BACK_CONTENT = "web_back_content";
    public static final String INTENT_BACK_IMGURL = "web_back_imgUrl";
    public static final String INTENT_BACK_FROM = "web_back_fromWhere";
    public static final String INTENT_BACK_URL = "web_back_url";
    public static final String INTENT_BACK_INFO = "web_back_info";

    /**
     * 启动标准Web界面
     */
    public static void showActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, RcsWebActivity.class);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_WEBURL, url);
        // The short form always asks for the account parameters to be appended to the address.
        intent.putExtra(INTENT_NEEDACCOUNT, true);
        context.startActivity(intent);
    }

    /**
     * @param context
     * @param title
     * @param url
     * @param needAccount 决定是否带入加密参数
     */
    public static void showActivity(Context context, String title, String url, boolean needAccount) {
        Intent intent = new Intent(context, RcsWebActivity.class);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_WEBURL, url);
        intent.putExtra(INTENT_NEEDACCOUNT, needAccount);
        context.startActivity(intent);
    }


    /**
     * When true, initView appends token, user, admin, corporation and name parameters to the query
     * string before loading.
     */
    private boolean needAccount = false;

    private String url;
    private volatile String pageUrl;// the page shown now, set on the UI thread and read by the bridges
    private WebView web;
    private ImageView mDialogIvLoading;

    /**
     * The menu list overlay; while it is visible, a back key press or a tap on the overlay only
     * hides it.
     */
    private RelativeLayout  menu_list_view;
    private TextView menu_right_check_tv;//文本类型的架子按钮
    private ImageView menu_right_check_im;//右侧图片按钮
    private ImageView menu_right_more;
    private LinearLayout menu_list_layout;
    private LinearLayout menu_layout;

    private ImageView error_img;

    /**
     * Created the first time queryMenusButton builds a menu item.
     */
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_chrome);
        initView();
    }

    @Override
    public void onEventMainThread(IEventType event) {

    }

    /**
     * Must run after setContentView, because every view field is looked up here and used by the
     * clients and bridges registered below.
     */
    protected void initView() {
        menu_right_check_tv = (TextView) findViewById(R.id.menu_right_check_tv);
        menu_right_check_im = (ImageView) findViewById(R.id.menu_right_check_im);
        menu_right_more = (ImageView) findViewById(R.id.menu_right_more);
        menu_list_layout = (LinearLayout) findViewById(R.id.menu_list_layout);
        menu_layout = (LinearLayout) findViewById(R.id.menu_layout);
        menu_list_view = (RelativeLayout) findViewById(R.id.menu_list_view);
        menu_list_view.setOnClickListener(this);
        // The address must be present: the account step and the scheme check below both
        // dereference it.
        url = getIntent().getStringExtra(INTENT_WEBURL);

        needAccount = getIntent().getBooleanExtra(INTENT_NEEDACCOUNT, false);
        backInfo = getIntent().getStringExtra(INTENT_BACKINFO);
        title = getIntent().getStringExtra(INTENT_TITLE);
        setTitle(title);
        // The toolbar back icon steps back through the WebView history first and closes the screen
        // only when no history is left.
        initNavigation(R.drawable.gloab_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (web.canGoBack()) {
                    web.goBack();
                } else {
                    finishActivity();
                }
            }
        });


        mDialogIvLoading = (ImageView) findViewById(R.id.dialog_iv_loading);
        error_img = (ImageView) findViewById(R.id.error_img);

        // The cast below requires R.drawable.loading to be an animation drawable; the spinner
        // starts before the first page begins loading.
        mDialogIvLoading.setImageResource(R.drawable.loading);
        AnimationDrawable animationDrawable = (AnimationDrawable) mDialogIvLoading.getDrawable();
        animationDrawable.start();

        web = (WebView) findViewById(R.id.rcs_web);

        //设置webview
        WebSettings webSettings = web.getSettings();

        // On Android 5.0 and later, compatibility mode lets an https page load some http content
        // instead of blocking all of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // With a network the normal cache rules apply; without one, the WebView reads only from
        // its cache, so pages never visited before cannot open.
        if (NetUtil.getNetworkState(this)) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }

        // JavaScript must be on for the bridges below to be reachable; DOM storage and the
        // database are enabled for page scripts.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");


        // The chrome client drives the spinner, alert and confirm dialogs and titles; the view
        // client tracks pageUrl and load errors.
        web.setWebChromeClient(new WebViewChromeClient());
        web.setWebViewClient(new RcsWebViewClient());
        web.addJavascriptInterface(new WebContainer(), "WebContainer");//这里增加的是一个Java类，方法不能被js调用，除非给方法添加@JavascriptInterface

        // A second bridge name exposing only setAppTitle and openEqTeam, for pages that call
        // "approval" instead of "WebContainer".
        web.addJavascriptInterface(new MyJsInterface(), "approval");


        // Any download is handed to the system as an ACTION_VIEW intent and this screen then
        // finishes.
        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                finish();
            }
        });

        // 附加账号参数：用户id、企业id、企业名、用户名
        if (needAccount) {
            // Values are read from AccountManager at load time; the user and corporation names are
            // URL-encoded below because they may contain spaces or non-ASCII text.
            String parm = "token=" + AccountManager.getInstance().getAccess_token() + "&userId=" + AccountManager.getInstance().getAccount().getUserId()
                    + "&admin=" + AccountManager.getInstance().getAccount().getLoginCorporation().isAdministrator()
                    + "&corpId=" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id()
                    + "&h5Ver=2";

            try {
                parm += "&userN=" + URLEncoder.encode(AccountManager.getInstance().getAccount().getName(), "UTF-8");
                parm += "&corpN=" + URLEncoder.encode(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            if (url.indexOf("?") > 0) {
                url = url + "&" + parm;
            } else {
                url = url + "?" + parm;
            }
        }

        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("HTTP://") || url.startsWith("HTTPS://")
                || url.startsWith("ftp://") || url.startsWith("file://")) {
            web.loadUrl(url);
        }else {
            url = "http://" + url;
            web.loadUrl(url);
        }
        // Seeds pageUrl so isOwnPage has a value before the first onPageStarted arrives.
        pageUrl = url;
        MyLogger.getLogger().d("RcsWebActivity load:" + url);
    }

    //每次加载完，都会先调用 view.getTitle(),截取服务器端的TITLE标签，然后客户端调用setTitle设置的title，可能会被覆盖
    private void pageSetTitle(String currentTitle) {
        // Empty titles are ignored, so the title set from the intent stays.
        if (!TextUtils.isEmpty(currentTitle)) {
            Matcher matcher = Patterns.WEB_URL.matcher(currentTitle.trim());
            if (!matcher.find()) {
                setTitle(currentTitle);
            }
        }
    }

    // The bridges answer only pages on the host this screen was opened with, not a site a link led to.
    private boolean isOwnPage() {
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(pageUrl).getHost());
    }

    /**
     * Set by onReceivedError and read in onPageFinished of the same load; reset when a new
     * navigation is intercepted.
     */
    boolean pageOnError = false;
    private class RcsWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNew) {
            // Each new navigation clears the error flag and brings back the WebView if the error
            // image had replaced it.
            pageOnError = false;
            if (!web.isShown()) {
                web.setVisibility(View.VISIBLE);
                error_img.setVisibility(View.GONE);
            }
            // Returning false lets the WebView load web and file addresses itself; pageUrl is
            // updated first so bridge checks follow the new page.
            if (urlNew.startsWith("http://") || urlNew.startsWith("https://") || urlNew.startsWith("HTTP://") || urlNew.startsWith("HTTPS://") || urlNew.startsWith("ftp://") || urlNew.startsWith("file://")) {
                MyLogger.getLogger().d("RcsWebActivity load:" + urlNew);
                pageUrl = urlNew;
                return false;
            }
            // Other schemes, such as tel: or mailto:, are offered to the system; true tells the
            // WebView the link was handled.
            boolean jumpWeb = false;
            try {
                MyLogger.getLogger().d("RcsWebActivity` new scheme:" + urlNew);
                Uri uri = Uri.parse(urlNew);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                jumpWeb = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If starting the intent throws, for example because no app accepts the scheme, false
            // is returned and the WebView handles the link itself.
            return jumpWeb;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Redirects and loads not passing through shouldOverrideUrlLoading still update
            // pageUrl here.
            pageUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            MyLogger.getLogger().d("onPageFinished, pageOnError=" + pageOnError + " || title=" + view.getTitle());
            // When an error was reported during this load, the page is swapped for the error image
            // and the spinner is stopped.
            if (pageOnError) {
                web.setVisibility(View.GONE);
                error_img.setVisibility(View.VISIBLE);
                stopLoadingAnimation();
            }
            pageSetTitle(view.getTitle());
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            MyLogger.getLogger().d("errorCode=" + errorCode + " || description=" + description);
            pageOnError = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels loading of that resource; no dialog is shown.
            handler.cancel();
        }
    }

    public class WebContainer {

        /**
         * 回传链接信息并关闭页面
         *
         * @param title       标题
         * @param content     内容
         * @param imgUrl      图片地址
         * @param fromWhere   来源
         * @param skipUrl     跳转URL
         */
        @JavascriptInterface
        public void goBackForLink(String title, String content, String imgUrl, String skipUrl, String fromWhere) {
            // Page arguments arrive as (title, content, imgUrl, skipUrl, fromWhere); nothing
            // happens unless a title or a skip URL is given.
            if (!isOwnPage()) return;
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(skipUrl)) {
                return;
            }
            Intent resultIntent = new Intent();

            resultIntent.putExtra(INTENT_BACK_TITLE, title);
            resultIntent.putExtra(INTENT_BACK_CONTENT, content);
            resultIntent.putExtra(INTENT_BACK_IMGURL, imgUrl);
            resultIntent.putExtra(INTENT_BACK_FROM, fromWhere);
            resultIntent.putExtra(INTENT_BACK_URL, skipUrl);
            // Returns the launching intent's INTENT_BACKINFO value alongside the page's link data.
            resultIntent.putExtra(INTENT_BACK_INFO, backInfo);
            RcsWebActivity.this.setResult(RESULT_OK, resultIntent);
            // The result intent must be set before finishing so the caller's onActivityResult
            // receives RESULT_OK with these extras.
            finishActivity();
        }


        @JavascriptInterface
        @Deprecated
        public void reloadLink() {
        }


        @JavascriptInterface
        @Deprecated
        public void setLinkBackRefresh(String pageId, boolean canBack, boolean backNeedRefresh) {
        }

        @JavascriptInterface
        @Deprecated
        public void changeLinkBackRefresh(String pageId, boolean canBack, boolean backNeedRefresh) {
        }

        @JavascriptInterface
        public void setAppTitle(String appTitle) {
            if (!isOwnPage()) return;
            // setTitle touches views, so it is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RcsWebActivity.this.setTitle(appTitle);
                }
            });
        }
        @JavascriptInterface
        public void setRightTextButton(final String text, final String RgbColor, final String backFunc, final String skipUrl) {
            // An empty text hides the text button; a text without both backFunc and skipUrl leaves
            // the button unchanged.
            if (!isOwnPage()) return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(TextUtils.isEmpty(text)) {
                        if(menu_right_check_tv.isShown()) {
                            menu_right_check_tv.setVisibility(View.GONE);
                        }
                        return;
                    }
                    if (TextUtils.isEmpty(backFunc) && TextUtils.isEmpty(skipUrl)) {
                        return;
                    }
                    // backFunc takes priority over skipUrl when the button is tapped; see onClick.
                    queryRightTextButton(text, RgbColor, backFunc, skipUrl);
                }
            });
        }

        @JavascriptInterface
        public void setRightImgButton(final String icon, final String backFunc, final String skipUrl) {
            if (!isOwnPage()) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same rule as the text button: an empty icon hides the image button, and an
                    // icon with no action is ignored.
                    if(TextUtils.isEmpty(icon)) {
                        if(menu_right_check_im.isShown()) {
                            menu_right_check_im.setVisibility(View.GONE);
                        }
                        return;
                    }
                    if (TextUtils.isEmpty(backFunc) && TextUtils.isEmpty(skipUrl)) {
                        return;
                    }

                    queryRightImgButton(icon,backFunc,skipUrl);
                }
            });
        }
        @JavascriptInterface
        public void setMenusButton(final String jsonArrayMenus) {
            if (!isOwnPage()) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty string hides the "more" button; the menu items already built are
                    // kept in the list.
                    if(TextUtils.isEmpty(jsonArrayMenus)) {
                        if(menu_right_more.isShown()) {
                            menu_right_more.setVisibility(View.GONE);
                        }
                        return;
                    }
                    queryMenusButton(jsonArrayMenus);
                }
            });
        }
        @JavascriptInterface
        public void setAppBg(String color) {
            if (!isOwnPage()) return;
            // Accepts anything Color.parseColor understands, such as "#3366CC" or "#FF3366CC";
            // setToolBarBg ignores values it cannot parse.
            final String color1 = color;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setToolBarBg(color1);
                }
            });
        }

        @JavascriptInterface
        public void getContact(String contactId, String backId, String backFunc, String backInfo) {
            if (!isOwnPage()) return;
            MyLogger.getLogger().d("getContact, contactId=" + contactId + " || backId=" + backId + " || backFunc=" + backFunc + " || backInfo=" + backInfo);
            // The database lookup runs on the bridge thread; only the callback load is posted to
            // the UI thread.
            Contact contact = ContactDaoHelper.getInstance().getDataById(contactId);
            final JSONObject contactJSON = new JSONObject();
            if (contact != null) {
                contactJSON.put("id", contact.getUid());
                contactJSON.put("name", contact.getName());
                contactJSON.put("headColor", ColorGenerator.DEFAULT.getRgbColor(contact.getName()));
                contactJSON.put("headImg", "");
                // headImg stays "" unless the contact has an avatar time above zero, in which case
                // it becomes the head-image URL built from the uid and that time.
                if (contact.getAvatarTime() > 0l) {
                    contactJSON.put("headImg", HttpEqClient.Account.getUerHeadUrl(contact.getUid(), contact.getAvatarTime(), false));
                }
            }

            // Calls backFunc(backId, contactJson, backInfo); with backFunc "onPick" and backId
            // "c1" this builds javascript:onPick("c1", "{…}", "x"). An unknown contact sends "" as
            // the second argument.
            final String javascript = "javascript:" + backFunc + "(" + toJsString(backId) + ", " + toJsString(contactJSON.isEmpty() ? "" : contactJSON.toJSONString()) + ", " + toJsString(backInfo) + ")";
            MyLogger.getLogger().d("getContact, javascript=" + javascript);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    web.loadUrl(javascript);
                }
            });
        }

        @JavascriptInterface
        public void closeApp() {
            if (!isOwnPage()) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishActivity();
                }
            });

        }


        /**
         * Returns a fixed number to the page and, unlike the guarded methods, answers any loaded
         * page.
         */
        @JavascriptInterface
        public int getDiscoverVersion() {
            return 6;
        }


        @JavascriptInterface
        public void openAppPlug(String appId, String appName) {
            if (!isOwnPage()) return;
            if (TextUtils.isEmpty(appId)) {
                return;
            }
            DisPlug disPlug = new DisPlug();
            // A trailing "_up" marks a plug-in needing an update: "leave_up" becomes appId "leave"
            // with needUpdate true, and "a_up_up" becomes "a_up". A value that is only "_up"
            // (index 0) is kept whole.
            int loc = appId.lastIndexOf("_up");
            if (loc > 0) {
                disPlug.appId = appId.substring(0, appId.lastIndexOf("_up"));
                disPlug.needUpdate = true;
            } else {
                disPlug.appId = appId;
            }
            disPlug.appName = appName;
            // Called directly on the bridge thread, not posted to the UI thread.
            DiscoversMgr.getInstance().doAppPlug(RcsWebActivity.this, disPlug);
        }


        @JavascriptInterface
        public void forCheckSingle(final String checkArray, final String backId, final String backFunc) {
            if (!isOwnPage()) return;
            // checkArray is a semicolon-separated list such as "A;B;C"; without it or a callback
            // name no dialog opens.
            if (TextUtils.isEmpty(checkArray) || TextUtils.isEmpty(backFunc)) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSingleCheckDialog(checkArray, backId, backFunc);
                }
            });
        }

        @JavascriptInterface
        public void forCheckMult(final String checkArray, final String backId, final String backFunc) {
            if (!isOwnPage()) return;
            if (TextUtils.isEmpty(checkArray) || TextUtils.isEmpty(backFunc)) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMultCheckDialog(checkArray, backId, backFunc);
                }
            });
        }

        @JavascriptInterface
        public void forSetTime(final String type,  final String backId, final String backFunc) {
            if (!isOwnPage()) return;
            // A type of "date" gives a date-only picker with "yyyy-MM-dd"; any other non-empty
            // type gives date and time with "yyyy-MM-dd HH:mm".
            if (TextUtils.isEmpty(type) || TextUtils.isEmpty(backFunc)) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTimeDialog(type, backId, backFunc);
                }
            });
        }

        @JavascriptInterface
        public void getImage(int surplus, String backId, String backIMgFunc) {
            if (!isOwnPage()) return;
            // backId and backIMgFunc travel through the chooser as a JSON string; onActivityResult
            // reads them back from the "back_info" extra to name the callback.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("backId", backId);
            jsonObject.put("backIMgFunc", backIMgFunc);
            // A surplus of zero or less allows up to 9 images; otherwise surplus is the limit.
            ImageChooserActivity.startImageChooserActivityMulti(RcsWebActivity.this, "选择", surplus <= 0 ? 9: surplus, jsonObject.toJSONString());
        }
        @JavascriptInterface
        public void showImage(String imageUrlArray, int position) {
            if (!isOwnPage()) return;
            if (TextUtils.isEmpty(imageUrlArray))
                return;
            // Expects a JSON array of image URLs, such as ["u1","u2"]; position is passed through
            // as the image to show first.
            List<String> resultList = JSON.parseArray(imageUrlArray, String.class);
            if (resultList == null)
                return;

            ImageShowActivity.showActivity( RcsWebActivity.this, new ArrayList<String>(resultList), null, position);
        }


        @JavascriptInterface
        public void getLoction(String backId, String backLocFunc) {
            if (!isOwnPage()) return;
            //执行方法
            if (TextUtils.isEmpty(backLocFunc))
                return;

            // The location screen returns this JSON in its "backinfo" extra, and onActivityResult
            // calls backLocFunc(backId, location) with it.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("backId", backId);
            jsonObject.put("backLocFunc", backLocFunc);
            //调用高德地图
            GaoDeLocationActivity.showActivityForResult(RcsWebActivity.this, "确定", jsonObject.toJSONString(), false);
        }


        @JavascriptInterface
        public void selectContact(String title, String backContactFunc) {
            if (!isOwnPage()) return;

            // Request source 106 selects one contact; backContactFunc goes to the selector and
            // returns in the "back_temp" result extra.
            SelectContactActivity.startSelectContactActivity(RcsWebActivity.this, 106, null, null,title, backContactFunc,false);

        }

        @JavascriptInterface
        public void selectContactMulti(String title, String backContactFunc, String checkedArray) {
            if (!isOwnPage()) return;
            // checkedArray is an optional JSON array of already-checked ids, passed as the
            // selector's preselection; 107 marks a multi-select request, which onActivityResult
            // checks in "key_request_from".
            List<String> resultList = null;
            if (!TextUtils.isEmpty(checkedArray)) {
                resultList = JSON.parseArray(checkedArray, String.class);
            }
            SelectContactActivity.startSelectContactActivity(RcsWebActivity.this, 107, null, resultList == null ? null : new ArrayList<String>(resultList),title, backContactFunc,true);
        }

        @JavascriptInterface
        public void openContact(final String userId, final String number) {
            if (!isOwnPage()) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Contact contact = null;
                    // A non-empty userId is looked up by id; otherwise the phone number is used.
                    // No screen opens if neither finds a contact.
                    if (!TextUtils.isEmpty(userId)) {
                        contact = ContactDaoHelper.getInstance().getDataById(userId);
                    } else {
                        contact = ContactDaoHelper.getInstance().getContactByNum(number);
                    }
                    if (contact != null) {
                        ContactDetailActivity.showDetailActivity(RcsWebActivity.this, contact.getUid());
                    }
                }
            });
        }

        @JavascriptInterface
        public void openMessage(final String userId, final String number) {
            if (!isOwnPage()) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Contact contact = null;
                    if (!TextUtils.isEmpty(userId)) {
                        contact = ContactDaoHelper.getInstance().getDataById(userId);
                    } else {
                        contact = ContactDaoHelper.getInstance().getContactByNum(number);
                    }
                    if (contact != null) {
                        MessageActivity2.startMessageActivityFromContactDetail(RcsWebActivity.this, contact);
                    }
                }
            });

        }

        @JavascriptInterface
        public void openEqTeam() {
            if (!isOwnPage()) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Opens the conversation found by getConversationByType(2), or passes -1L when
                    // there is none.
                    Conversation conversation = ConversationDaoHelper.getInstance().getConversationByType(2);
                    if (conversation == null) {
                        MessageActivity2.startMessageActivityFromGroupTeam(RcsWebActivity.this, -1L);
                    } else {
                        MessageActivity2.startMessageActivityFromGroupTeam(RcsWebActivity.this, conversation.getId());
                    }
                }
            });
        }


        @JavascriptInterface
        public void shareToWeixin(String shareHeadImg, String shareTitle, String shareContent, String shareTargetUrl) {
            if (!isOwnPage()) return;

            //shareHeadImg  图标     shareTitle 分享标题     shareContent分享内容   shareTargetUrl 分享的链接
            final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
            // Turns off the share SDK's own toasts; handleShare shows a toast only when the client
            // app is missing.
            mController.getConfig().closeToast();

            String appID = getResources().getString(R.string.share_weixin_appid);
            String appSecret = getResources().getString(R.string.share_weixin_appkey);
            // The app id and key come from string resources; the handler is registered with the
            // share SDK on each call.
            UMWXHandler wxHandler = new UMWXHandler(RcsWebActivity.this, appID, appSecret);
            wxHandler.addToSocialSDK();

            WeiXinShareContent weixinContent = new WeiXinShareContent();
            weixinContent.setShareContent(shareContent);
            // A blank title falls back to R.string.share_title and a blank image URL to the
            // launcher icon.
            if (TextUtils.isEmpty(shareTitle)) {
                weixinContent.setTitle(getResources().getString(R.string.share_title));
            } else {
                weixinContent.setTitle(shareTitle);
            }
            weixinContent.setTargetUrl(shareTargetUrl);

            if (TextUtils.isEmpty(shareHeadImg)) {
                weixinContent.setShareImage(new UMImage(RcsWebActivity.this, R.drawable.ic_launcher));
            } else {
                weixinContent.setShareImage(new UMImage(RcsWebActivity.this, shareHeadImg));
            }
            mController.setShareMedia(weixinContent);
            // handleShare checks that the client is installed before posting.
            handleShare(mController, SHARE_MEDIA.WEIXIN);
        }

        @JavascriptInterface
        public void shareToCircle(String shareHeadImg, String shareTitle, String shareContent, String shareTargetUrl) {
            if (!isOwnPage()) return;

            final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
            mController.getConfig().closeToast();
            String appID = getResources().getString(R.string.share_weixin_appid);
            String appSecret = getResources().getString(R.string.share_weixin_appkey);

            UMWXHandler wxHandler = new UMWXHandler(RcsWebActivity.this, appID, appSecret);
            // Same flow as shareToWeixin, except the handler is switched to the moments target and
            // the circle content type is used.
            wxHandler.setToCircle(true);
            wxHandler.addToSocialSDK();

            CircleShareContent circleMedia = new CircleShareContent();
            circleMedia.setShareContent(shareContent);
            if (TextUtils.isEmpty(shareTitle)) {
                circleMedia.setTitle(getResources().getString(R.string.share_title));
            } else {
                circleMedia.setTitle(shareTitle);
            }
            if (TextUtils.isEmpty(shareHeadImg)) {
                circleMedia.setShareImage(new UMImage(RcsWebActivity.this, R.drawable.ic_launcher));
            } else {
                circleMedia.setShareImage(new UMImage(RcsWebActivity.this, shareHeadImg));
            }
            circleMedia.setTargetUrl(shareTargetUrl);
            mController.setShareMedia(circleMedia);
            handleShare(mController, SHARE_MEDIA.WEIXIN_CIRCLE);
        }


        @JavascriptInterface
        public void setSwipeEnable(final boolean enable) {
            if (!isOwnPage()) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Forwards the flag to the base activity's swipe-back setting on the UI
                    // thread.
                    RcsWebActivity.this.setSwipeBackEnable(enable);
                }
            });
        }

        @JavascriptInterface
        public void addGsmContact() {
            if (!isOwnPage()) return;
            AddPhoneContactActivity.showAddPhoneContactActivity(RcsWebActivity.this);
        }

        /**
         * Not guarded by isOwnPage; returns HttpEqClient's user agent string to any page.
         */
        @JavascriptInterface
        public String getUserAgent() {
           return HttpEqClient.getUserAgent();
        }
    }
    /**
     * Second bridge, exposed as "approval"; its two methods behave like the same-named ones in
     * WebContainer, including the isOwnPage check.
     */
    public class MyJsInterface {
        @JavascriptInterface
        public void setAppTitle(String appTitle) {
            if (!isOwnPage()) return;
            final String finalAppTitle = appTitle;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RcsWebActivity.this.setTitle(finalAppTitle);
                }
            });
        }

        @JavascriptInterface
        public void openEqTeam() {
            if (!isOwnPage()) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Conversation conversation = ConversationDaoHelper.getInstance().getConversationByType(2);
                    if (conversation == null) {
                        MessageActivity2.startMessageActivityFromGroupTeam(RcsWebActivity.this, -1L);
                    } else {
                        MessageActivity2.startMessageActivityFromGroupTeam(RcsWebActivity.this, conversation.getId());
                    }
                }
            });
        }
    }

    /**
     * Drives the loading spinner from progress, replaces script alert and confirm dialogs with app
     * dialogs, and forwards titles to pageSetTitle.
     */
    private class WebViewChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The spinner is shown while progress is below 100 and hidden at 100; the isShown
            // checks keep each change from repeating on every progress step.
            if (newProgress == 100 && mDialogIvLoading.isShown()) {
                stopLoadingAnimation();

            } else if (newProgress < 100 && !mDialogIvLoading.isShown()) {

                startLoadingAnimation();
            }
            super.onProgressChanged(view, newProgress);
        }


        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The JsResult must be confirmed, otherwise the page's alert() call does not return;
            // the OK button does this.
            SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    result.confirm();
                    super.onPositiveActionClicked(fragment);
                }
            };
            builder.message(message).line(false, true).cancel(false, false)
                    .positiveAction(getResources().getString(R.string.task_make_ok)).positiveColor(R.color.cor1);
            DialogFragment fragment = DialogFragment.newInstance(builder);
            fragment.show(getSupportFragmentManager(), "ONJSALERT_FRAGMENT");
            // Returning true tells the WebView this app shows the dialog, so the default one is
            // not shown.
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    // OK makes the page's confirm() return true, Cancel makes it return false.
                    result.confirm();
                    super.onPositiveActionClicked(fragment);
                }

                @Override
                public void onNegativeActionClicked(DialogFragment fragment) {
                    result.cancel();
                    super.onNegativeActionClicked(fragment);
                }


            };
            builder.message(message).line(false, true).cancel(false, false)
                    .positiveAction(getResources().getString(R.string.task_make_ok)).positiveColor(R.color.cor1)
                    .negativeAction(getResources().getString(R.string.task_make_cancal)).negativeColor(R.color.cor1);
            DialogFragment fragment = DialogFragment.newInstance(builder);
            fragment.show(getSupportFragmentManager(), "ONJSALERT_FRAGMENT");
            return true;
        }


        @Override
        public void onReceivedTitle(WebView view, String titleStr) {
            //更新title
            pageSetTitle(titleStr);
            super.onReceivedTitle(view, titleStr);

        }
    }

    /**
     * Restarts the drawable only if it is stopped and makes the spinner visible.
     */
    private void startLoadingAnimation() {
        AnimationDrawable animationDrawable = (AnimationDrawable) mDialogIvLoading.getDrawable();
        if (!animationDrawable.isRunning()) {
            animationDrawable.start();
        }
        mDialogIvLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the animation if running and hides the spinner; also called by onPageFinished after an
     * error.
     */
    private void stopLoadingAnimation() {
        AnimationDrawable animationDrawable = (AnimationDrawable) mDialogIvLoading.getDrawable();
        if (animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
        mDialogIvLoading.setVisibility(View.GONE);
    }


    /**
     * Index 0 is the status bar height in pixels, read from the system "status_bar_height"
     * dimension on Android 5.0 and later and 0 otherwise; index 1 is 50dp converted to pixels.
     */
    public int[] getSystemBarHeight() {
        int[] result = new int[2];
        result[0] = 0;
        result[1] = ThemeUtil.dpToPx(this, 50f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int  resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result[0] = getResources().getDimensionPixelSize(resourceId);
            }
        }
        MyLogger.getLogger().d("MainTabActivity::getSystemBarHeight height is [" + result[0] + "," + result[1] + "] || SDK_INT=" + Build.VERSION.SDK_INT);
        return result;
    }

    /**
     * Back is handled in order: close the open menu list, then step back in web history, then
     * close the screen. Other keys go to the base class.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean returnFlag = true;
        if(keyCode == KeyEvent.KEYCODE_BACK && menu_list_view.isShown()){
            menu_list_view.setVisibility(View.GONE);
        }else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (web.canGoBack()) {
                web.goBack();
            } else {
                finishActivity();
            }
        } else {
            returnFlag = super.onKeyUp(keyCode, event);
        }

        return returnFlag;

    }

    @Override
    public void onClick(View v) {
        // Tapping the dimmed overlay closes the menu list.
        if(v.getId() == R.id.menu_list_view) {
            menu_list_view.setVisibility(View.GONE);
        }else if(v.getId() == R.id.menu_right_more) {
            if(menu_list_view.isShown()){
                menu_list_view.setVisibility(View.GONE);
            }else {
                menu_list_view.setVisibility(View.VISIBLE);
            }
        }else {
            // Other views are the text button, image button and menu items; taps are ignored when
            // ViewUtil.canClick() returns false.
            if(!ViewUtil.canClick()) {
                return;
            }
            // tag1 holds a script call and tag2 a URL, as set by queryRightTextButton,
            // queryRightImgButton and queryMenusButton.
            String backFunc = (String)v.getTag(R.id.tag1);
            String skipUrl = (String)v.getTag(R.id.tag2);
            // A non-empty script call wins: "doSave()" runs as javascript:doSave(); otherwise the
            // skip URL is loaded in this WebView.
            if(!TextUtils.isEmpty(backFunc)) {
                backFunc = "javascript:" + backFunc;
                web.loadUrl(backFunc);
            }else if(!TextUtils.isEmpty(skipUrl)) {
                web.loadUrl(skipUrl);
            }

            if(menu_list_view.isShown()){
                menu_list_view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on the UI thread, posted by setRightTextButton.
     */
    private void queryRightTextButton(String text, String RgbColor, String backFunc, String skipUrl) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("text", text);
        jsonObject.put("rgbColor", RgbColor);
        jsonObject.put("backFunc", backFunc);
        jsonObject.put("skipUrl", skipUrl);

        menu_right_check_tv.setText(text);
        try {
            // Color.parseColor throws on values such as "blue-ish"; the exception is swallowed and
            // the previous text color stays.
            if(!TextUtils.isEmpty(RgbColor)) {
                menu_right_check_tv.setTextColor(Color.parseColor(RgbColor));
            }
        }catch (Exception e) {

        }
        // With a backFunc only tag1 is set; without one, tag1 is cleared to "" so onClick falls
        // through to the tag2 URL.
        if(!TextUtils.isEmpty(backFunc)) {
            menu_right_check_tv.setTag(R.id.tag1,backFunc);
        }else {
            menu_right_check_tv.setTag(R.id.tag1,"");
            menu_right_check_tv.setTag(R.id.tag2, skipUrl);
        }

        // The click listener is attached every time, so the button responds with whichever tags
        // were set last.
        if(!menu_right_check_tv.isShown()){
            menu_right_check_tv.setVisibility(View.VISIBLE);
        };
        menu_right_check_tv.setOnClickListener(this);

    }

    /**
     * Hides the image button until the new icon finishes loading, so a stale or broken icon is
     * never shown.
     */
    public void queryRightImgButton(String icon, String backFunc, String skipUrl) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("icon", icon);
        jsonObject.put("backFunc", backFunc);
        jsonObject.put("skipUrl", skipUrl);

        if(menu_right_check_im.isShown()) {
            menu_right_check_im.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(backFunc)) {
            menu_right_check_im.setTag(R.id.tag1,backFunc);
        }else {
            menu_right_check_im.setTag(R.id.tag1,"");
            menu_right_check_im.setTag(R.id.tag2, skipUrl);
        }
        // The button becomes visible only in onLoadingComplete; a failed or cancelled load leaves
        // it hidden.
        ImageLoader.getInstance().displayImage(icon, menu_right_check_im, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                menu_right_check_im.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
        menu_right_check_im.setOnClickListener(this);
    }

    /**
     * Parses a JSON array of items like {menutext:'Edit',menuFunc:'edit()',menuSkipUrl:''} and
     * rebuilds the menu list from it.
     */
    public void queryMenusButton(String jsonArrayMenus) {
        //{menutext:'123',menuFunc:'',menuSkipUrl:'http://www.baidu.com/'}
        JSONArray jsonArray = JSON.parseArray(jsonArrayMenus);
        if(jsonArray != null) {
            // Old items are removed first, so each call replaces the whole menu.
            menu_list_layout.removeAllViews();
            int len = jsonArray.size();
            for(int i = 0; i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String menutext = jsonObject.getString("menutext");
                String menuFunc = jsonObject.getString("menuFunc");
                String menuSkipUrl = jsonObject.getString("menuSkipUrl");;
                // Items with no text, or with neither menuFunc nor menuSkipUrl, are skipped
                // without a view.
                if(TextUtils.isEmpty(menutext)){
                    continue;
                }
                if(TextUtils.isEmpty(menuFunc) && TextUtils.isEmpty(menuSkipUrl)){
                    continue;
                }
                if(inflater == null) {
                    inflater = LayoutInflater.from(this);
                }
                View menu_item = inflater.inflate(R.layout.plug_text_item, null);
                // The separator line is hidden on the item at the last array index.
                if(i == (len -1)  ){
                    menu_item.findViewById(R.id.line).setVisibility(View.GONE);
                }
                TextView title = (TextView)menu_item.findViewById(R.id.title);
                title.setText(menutext);
                // Tags follow the same rule as the buttons: menuFunc in tag1, or an empty tag1
                // with menuSkipUrl in tag2.
                if(!TextUtils.isEmpty(menuFunc)) {
                    title.setTag(R.id.tag1,menuFunc);
                }else {
                    title.setTag(R.id.tag1,"");
                    title.setTag(R.id.tag2, menuSkipUrl);
                }
                title.setOnClickListener(this);
                menu_list_layout.addView(menu_item);
            }
            // The "more" button is shown whenever the array parses, even if every item was
            // skipped.
            if(!menu_right_more.isShown()){
                menu_right_more.setVisibility(View.VISIBLE);
            };
            menu_right_more.setOnClickListener(this);
        }
    }



    /**
     * Before posting, checks through the SSO handler registered for each platform that the client
     * app is installed, and shows a toast and stops if it is not.
     */
    private void handleShare(UMSocialService mController, SHARE_MEDIA platform) {
        if (platform == SHARE_MEDIA.WEIXIN) {
            if (!mController.getConfig().getSsoHandler(10086).isClientInstalled()) {
                Toast.makeText(RcsWebActivity.this, R.string.share_no_install_wx, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
            if (!mController.getConfig().getSsoHandler(10085).isClientInstalled()) {
                Toast.makeText(RcsWebActivity.this, R.string.share_no_install_wx, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The share result is not reported back to the page; the listener does nothing.
        mController.postShare(this, platform,
                new SocializeListeners.SnsPostListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {

                    }
                });
    }

    /**
     * Single exit point used by the back handling, the bridges and the result path.
     */
    private void finishActivity() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Asks DiscoversMgr for the discover unread count, passing true, whenever this screen is
        // destroyed.
        DiscoversMgr.getInstance().getDiscoverUnreadCount(true);
    }

    /**
     * Created on first use by DesImageUploadAsync and reused for later uploads.
     */
    Dialog loadingDialog;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed child screens return without calling back into the page.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Contact selector results; "back_temp" carries the callback name passed by selectContact
        // or selectContactMulti.
        if (requestCode == 21008 || requestCode == 21018) {
            if (data == null) {
                return;
            }

            String backFunc = data.getStringExtra("back_temp");

            // A request source of 107 means the selector returned a list; any other source is
            // treated as a single Contact.
            if (data.getIntExtra("key_request_from", 0) == 107) {
                ArrayList<Contact> list = (ArrayList<Contact>) data.getSerializableExtra("list_contact");
                backContactInfo(list, backFunc);

            } else  {
                Contact contact = (Contact) data.getSerializableExtra("list_contact");
                backContactInfo(contact, backFunc);
            }
        } else if (requestCode == 1) {
            if (data == null) {
                return;
            }
            // Images chosen through getImage; the upload runs only when at least one path came
            // back.
            ArrayList<String> resultArray = data.getStringArrayListExtra("select_imgs");
            if (resultArray != null && resultArray.size() > 0) {
                String backFuncINfo = data.getStringExtra("back_info");
                JSONObject jsonObject = JSONObject.parseObject(backFuncINfo);
                // Callback name and id are read from the JSON that getImage put into the chooser's
                // back info.
                final DesImageUploadAsync async = new DesImageUploadAsync(resultArray, jsonObject.getString("backIMgFunc"), jsonObject.getString("backId"));
                async.execute();
            }
        } else if (requestCode == GaoDeLocationActivity.REQUEST_TO_SEND_LOCATION) {
            if (data == null) {
                return;
            }
            // Builds {title, address, longitude, latitude} and calls backLocFunc(backId, thatJson)
            // named in the JSON sent by getLoction.
            Bundle bundle = data.getExtras();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", bundle.getString("title"));
            jsonObject.put("address", bundle.getString("address"));
            jsonObject.put("longitude", bundle.getDouble("longitude"));
            jsonObject.put("latitude", bundle.getDouble("latitude"));
            String backFuncINfo = bundle.getString("backinfo");
            JSONObject jsonObject1 = JSONObject.parseObject(backFuncINfo);
            // Both arguments are quoted by toJsString, so the location reaches the page as a JSON
            // string to be parsed there.
            web.loadUrl("javascript:" + jsonObject1.getString("backLocFunc") + "(" + toJsString(jsonObject1.getString("backId")) + "," + toJsString(jsonObject.toJSONString()) + ")");
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Compresses and uploads chosen images off the UI thread while a loading dialog shows, then
     * passes the server responses to the page's callback.
     */
    private class DesImageUploadAsync extends AsyncTask<Void, Void, String> {
        /**
         * Filled with a copy of the given paths, so later changes to the caller's list do not
         * affect the upload.
         */
        private ArrayList<String> resultArray = new ArrayList<>();

        private String backFunc;
        private String backId;
        public DesImageUploadAsync(ArrayList<String> files, String backFunc, String backId) {

            if (files != null) {
                this.resultArray.addAll(files);
            }
            this.backFunc = backFunc;
            this.backId = backId;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created once and shown only if not already visible.
            if (loadingDialog == null) {
                loadingDialog = DialogFactory.getLoadingDialog(RcsWebActivity.this, "正在处理");
            }
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }

        }

        @Override
        protected String doInBackground(Void... params) {
            JSONArray imgArray = new JSONArray();

            // Files are uploaded one at a time in the chosen order; the response array keeps that
            // order.
            for (int i = 0, len = resultArray.size(); i < len; i++) {
                String path = resultArray.get(i);
                File sendFile = new File(path);

                // Paths that no longer exist are skipped silently; if all are missing the page
                // receives "[]".
                if (sendFile.exists()) {
                    // Uploads the compressed copy when BitmapUtil returns a path, otherwise the
                    // original file.
                    String newFile = BitmapUtil.getCompressFile(sendFile.getAbsolutePath());

                    if (newFile != null) {
                        sendFile = new File(newFile);
                    }

                    // Blocking network call, which is why it runs in doInBackground.
                    UploadFileAsync.ResponseHandler responseHandler = UploadFileAsync.post("rest/uploadservices/upload", sendFile, null);
                    MyLogger.getLogger().d("TaskEditActivity::DesImageUploadAsync [" + responseHandler.statusCode + "]" + responseHandler.responseString);

                    // Each 200 response body is parsed as a JSON object and added to the array.
                    if (responseHandler.statusCode == 200) {
                        imgArray.add(JSONObject.parseObject(responseHandler.responseString));
                    } else {
                        // Any other status stops the loop and returns null: with three files and a
                        // 500 on the second, the third is not sent and onPostExecute shows the
                        // error toast.
                        return null;
                    }
                }

            }

            // On success the page gets a JSON array string such as [{…},{…}], one object per
            // uploaded file.
            return imgArray.toJSONString();
        }

        @Override
        protected void onPostExecute(String description) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            // null from doInBackground means an upload failed; the page callback is not called in
            // that case.
            if (description == null) {
                Toast.makeText(RcsWebActivity.this, "上传异常！", Toast.LENGTH_SHORT).show();
            } else {
                web.loadUrl("javascript:" + backFunc + "(" + toJsString(backId) + "," + toJsString(description) + ")");
            }

        }
    }
    /**
     * Sends a contact list to the page as backFunc('MULTI', jsonArrayString); an empty or missing
     * list sends nothing.
     */
    private void backContactInfo(final ArrayList<Contact> list, final String backFunc) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (list == null || list.isEmpty()) {
                    return;
                }
                JSONArray jsonArray = new JSONArray();

                for (Contact contact: list) {
                    JSONObject contactJSON = new JSONObject();
                    contactJSON.put("id", contact.getUid());
                    contactJSON.put("name", contact.getName());
                    contactJSON.put("headColor", ColorGenerator.DEFAULT.getRgbColor(contact.getName()));
                    contactJSON.put("headImg", "");
                    if (contact.getAvatarTime() > 0l) {
                        contactJSON.put("headImg", HttpEqClient.Account.getUerHeadUrl(contact.getUid(), contact.getAvatarTime(), false));
                    }

                    jsonArray.add(contactJSON);

                }

                // Each element has id, name, headColor and headImg, built the same way as in
                // getContact.
                web.loadUrl("javascript:" + backFunc + "('MULTI', " + toJsString(jsonArray.toJSONString()) + ")");
            }
        });
    }

    /**
     * Sends one contact as backFunc(uid, contactJson), with both arguments quoted by toJsString.
     */
    private void backContactInfo(final Contact contact, final String backFunc) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject contactJSON = new JSONObject();
                contactJSON.put("id", contact.getUid());
                contactJSON.put("name", contact.getName());
                contactJSON.put("headColor", ColorGenerator.DEFAULT.getRgbColor(contact.getName()));
                contactJSON.put("headImg", "");
                if (contact.getAvatarTime() > 0l) {
                    contactJSON.put("headImg", HttpEqClient.Account.getUerHeadUrl(contact.getUid(), contact.getAvatarTime(), false));
                }
                web.loadUrl("javascript:" + backFunc + "(" + toJsString(contact.getUid()) + ", " + toJsString(contactJSON.toJSONString()) + ")");
            }
        });
    }

    /**
     * Shows a single-choice list built from the semicolon-separated items with the first item
     * preselected, then calls backFunc(backId, value) on OK or backFunc(backId, '') on Cancel.
     */
    private void showSingleCheckDialog(String checkArray, final String backId, final String backFunc) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {

                // The callback and the base OK handling run only when a value is selected.
                CharSequence result = getSelectedValue();
                if (result != null) {
                    web.loadUrl("javascript:" + backFunc + "(" + toJsString(backId) + "," + toJsString(getSelectedValue()) + ")");
                    super.onPositiveActionClicked(fragment);
                }
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                web.loadUrl("javascript:" + backFunc + "(" + toJsString(backId) + ",'')");
                super.onNegativeActionClicked(fragment);
            }


        };
        // Splitting "A;B;C" on ";" gives three choices, A, B and C.
        builder.items(checkArray.split(";"), 0).line(false, true).cancel(false, false)
                .positiveAction(getResources().getString(R.string.task_make_ok)).positiveColor(R.color.bgcor3)
                .negativeAction(getResources().getString(R.string.task_make_cancal));
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getSupportFragmentManager(), "SINGLECHECK_FRAGMENT");
    }

    /**
     * Multi-choice form of the same dialog; on OK the selected items are joined with ";", so
     * picking A and C sends "A;C".
     */
    private void showMultCheckDialog(String checkArray, final String backId, final String backFunc) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                // The callback runs only when getSelectedValues returns a non-null array; an empty
                // selection sends "".
                CharSequence[] result = getSelectedValues();
                if (result != null) {
                    StringBuffer stringBuffer = new StringBuffer();
                    for (int i = 0, len = result.length; i < len; i++) {
                        stringBuffer.append(result[i].toString());
                        if (i < len -1) {
                            stringBuffer.append(";");
                        }
                    }

                    web.loadUrl("javascript:" + backFunc + "(" + toJsString(backId) + "," + toJsString(stringBuffer.toString()) + ")");
                    super.onPositiveActionClicked(fragment);
                }
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                web.loadUrl("javascript:" + backFunc + "(" + toJsString(backId) + ",'')");
                super.onNegativeActionClicked(fragment);
            }


        };

        builder.multiChoiceItems(checkArray.split(";"), 0).line(false, true).cancel(false, false)
                .positiveAction(getResources().getString(R.string.task_make_ok)).positiveColor(R.color.bgcor3)
                .negativeAction(getResources().getString(R.string.task_make_cancal));
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getSupportFragmentManager(), "SINGLECHECK_FRAGMENT");
    }


    /**
     * Formats used by showTimeDialog for date-only and date-time pickers.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Holds the value the picker shows and that OK sends; shared by every time dialog and reset in
     * onBuildDone each time one opens.
     */
    private String datatimeString = "";

    /**
     * Shows a date or date-time picker starting at now, keeps the dialog title in step with the
     * picked value, and on OK calls backFunc(backId, value).
     */
    private void showTimeDialog(final String type, final  String backId, final String backFunc) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
            @Override
            protected void onBuildDone(com.evrerel.ercs.common.view.dialog.Dialog dialog) {
                // Seconds and milliseconds are cleared so the starting value lines up with
                // minute-level formats, e.g. "2024-05-01 09:30" rather than a partial minute.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                if ("date".equals(type)) {
                    datatimeString = dateFormat.format(new Date(calendar.getTimeInMillis()));
                } else {
                    datatimeString = dateTimeFormat.format(new Date(calendar.getTimeInMillis()));
                }

                dialog.setTitle(datatimeString);
                DateTimePicker mDateTimePicker = (DateTimePicker) dialog.findViewById(R.id.select_dt);
                mDateTimePicker.setDate(calendar.getTimeInMillis(), type);
                // Every picker change reformats the value with the format chosen by type and
                // updates the dialog title.
                mDateTimePicker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DateTimePicker view,  long dateTime) {
                        if ("date".equals(type)) {
                            datatimeString = dateFormat.format(new Date(dateTime));
                        } else {
                            datatimeString = dateTimeFormat.format(new Date(dateTime));
                        }
                        dialog.setTitle(datatimeString);
                    }
                });
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {

                // Sends the last value set by onBuildDone or the picker; Cancel sends ''.
                web.loadUrl("javascript:" + backFunc + "(" + toJsString(backId) + "," + toJsString(datatimeString) + ")");
                super.onPositiveActionClicked(fragment);

            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                web.loadUrl("javascript:" + backFunc + "(" + toJsString(backId) + ",'')");
                super.onNegativeActionClicked(fragment);
            }

        };
        builder.title("").line(true, true).cancel(false, false)
                .positiveAction(getResources().getString(R.string.task_make_ok)).positiveColor(R.color.bgcor3)
                .negativeAction(getResources().getString(R.string.task_make_cancal))
                .contentView(R.layout.dialog_select_datetime);
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getSupportFragmentManager(), "DATETIME_FRAGMENT");
    }

    /**
     * Turns any value into a quoted JSON string literal that can be placed as a JavaScript
     * argument: a"b becomes "a\"b", and null becomes "null" in quotes.
     */
    private static String toJsString(Object value) {
        return JSON.toJSONString(String.valueOf(value));
    }

    /**
     * Invalid color strings throw inside Color.parseColor and are ignored, leaving the toolbar
     * color unchanged.
     */
    private void setToolBarBg(String color) {
        try {
            getToolbar().setBackgroundColor(Color.parseColor(color));
        }catch (Exception e) {
        }
    }

}
