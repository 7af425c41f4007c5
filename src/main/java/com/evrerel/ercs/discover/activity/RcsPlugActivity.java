/*
 * Hosts a web page in a WebView and gives its script a bridge to native screens, dialogs and
 * contact data. initView appends the signed-in account's fields to the intent URL and hands it to
 * saveLink, which loads it and pushes an entry onto linkRefreshList. Each same-host navigation
 * pushes another entry, and bridge calls record the back rules, title and right-side buttons on
 * the top entry. The back key pops entries in goBackLink, steps WebView history back by the number
 * popped and restores that entry's title and buttons. Answers reach the page by loading
 * "javascript:" URLs that call a function name the page supplied.
 */
package com.evrerel.ercs.discover.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.BuildConfig;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.ColorGenerator;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.NetUtil;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.view.dialog.Dialog;
import com.evrerel.ercs.common.view.dialog.DialogFragment;
import com.evrerel.ercs.common.view.dialog.SimpleDialog;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.activity.MessageActivity2;
import com.evrerel.ercs.task.widget.DateTimePicker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * RCS应用加载界面(外部应用)，采用该页面打开外部应用，必须通过Intent传递URL参数，
 * 即RcsPlugActivity.showActivity(Context context, String title, String url)方法，参数title标题，url外部应用的接入URL
 */
public class RcsPlugActivity extends BaseEventActivity implements View.OnClickListener {

    /**
     * The single WebView, used by both clients, both bridge objects and the dialog callbacks to
     * run script replies.
     */
    private WebView web;
    /**
     * Loading animation that covers the page until the first load reaches 100% progress.
     */
    private ImageView mDialogIvLoading;//drawable 加载动画
    /**
     * Starts as the intent URL and is replaced in initView by that URL plus the account query
     * string; isSameHost compares every later link against this final value's host.
     */
    private String url;
    public static final String INTENT_BACKINFO = "web_backinfo";//页面间传值靠这个Key传
    public static final String INTENT_TITLE = "web_title";
    public static final String INTENT_WEBURL = "web_url";
    private ImageView error_img;
    /**
     * Fallback toolbar title, used by goBackLink when the page returned to never set its own
     * title.
     */
    String title;
    /**
     * Opaque value from the launching activity, echoed back unchanged under INTENT_BACK_INFO when
     * the page calls goBackForLink.
     */
    String backInfo;

    /**
     * Request code used by the Activity overload of showActivity, so the caller can match the
     * result that goBackForLink sets.
     */
    public static final int REQUEST_SET_LINK = 84931;

    /**
     * Right-side text button; queryRightTextButton fills it and onClick routes its taps through
     * its tags.
     */
    private TextView menu_right_check_tv;
    /**
     * Right-side image button; it stays hidden until its icon finishes loading.
     */
    private ImageView menu_right_check_im;
    /**
     * Overflow icon that toggles menu_list_view; it is shown only after a menu array has been set.
     */
    private ImageView menu_right_more;
    /**
     * Holds one inflated row per valid menu item; it is rebuilt each time queryMenusButton runs.
     */
    private LinearLayout menu_list_layout;

    /**
     * Given the same status-bar top padding as the toolbar so the menu overlay lines up under it.
     */
    private LinearLayout menu_layout;
    /**
     * Full-screen overlay around the menu rows; a tap on it or the back key hides it first.
     */
    private RelativeLayout menu_list_view;
    /**
     * Created lazily on the first menu build and reused for later rows.
     */
    private LayoutInflater inflater;

    /**
     * Stack of visited pages, one entry per saveLink call, with the last element being the page
     * now shown. While it holds more than one entry, the back key navigates inside the WebView
     * instead of closing the screen. goBackLink never removes the bottom entry.
     */
    List<LinkRefresh> linkRefreshList = new ArrayList<LinkRefresh>();


    /**
     * Selectors for which field of the top entry setLinkButtonInfo writes; any other value is
     * ignored.
     */
    private static final int TYPE_RIGHT_TEXT = 0;
    private static final int TYPE_RIGHT_IMG = 1;
    private static final int TYPE_RIGHT_MENU = 2;

    /**
     * Starts the screen without expecting a result, so backInfo stays null.
     */
    public static void showActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, RcsPlugActivity.class);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_WEBURL, url);
        context.startActivity(intent);
    }

    /**
     * Starts the screen for a result; backInfo travels through the intent and comes back in the
     * result of goBackForLink.
     */
    public static void showActivity(Activity activity, String title, String url, String backInfo) {
        Intent intent = new Intent(activity, RcsPlugActivity.class);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_WEBURL, url);
        intent.putExtra(INTENT_BACKINFO, backInfo);
        activity.startActivityForResult(intent, REQUEST_SET_LINK);
    }

    /**
     * Pixel heights as [status bar, toolbar], filled once in initView.
     */
    int[] systemBarHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView because initView looks up every view by id.
        setContentView(R.layout.activity_web_chrome);
        initView();
    }

    /**
     * Events delivered through the base class are ignored by this screen.
     */
    @Override
    public void onEventMainThread(IEventType event) {

    }

    /**
     * Order matters: views are looked up, the WebView is configured and both bridge objects are
     * registered before saveLink loads the first page, so page script can reach the bridges on its
     * first run.
     */
    protected void initView() {
        menu_right_check_tv = (TextView) findViewById(R.id.menu_right_check_tv);
        menu_right_check_im = (ImageView) findViewById(R.id.menu_right_check_im);
        menu_right_more = (ImageView) findViewById(R.id.menu_right_more);
        menu_list_layout = (LinearLayout) findViewById(R.id.menu_list_layout);
        menu_layout = (LinearLayout) findViewById(R.id.menu_layout);
        menu_list_view = (RelativeLayout) findViewById(R.id.menu_list_view);
        menu_list_view.setOnClickListener(this);

        // The intent must carry a URL; a null url would throw at the indexOf call further down.
        url = getIntent().getStringExtra(INTENT_WEBURL);
        backInfo = getIntent().getStringExtra(INTENT_BACKINFO);
        title = getIntent().getStringExtra(INTENT_TITLE);
        // An empty or missing title falls back to the app name.
        title = TextUtils.isEmpty(title) ? getResources().getString(R.string.app_name) : title;

        setTitle(title);
        // The navigation icon closes the screen at once, whatever the page stack holds.
        initNavigation(R.drawable.gloab_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        // Toolbar height
        systemBarHeight = getSystemBarHeight();
        // The status bar height is positive only on Lollipop and later when the system dimension
        // exists. Only then is the toolbar grown and padded so its content sits below the status
        // bar. For example, a 24 px status bar and a 150 px toolbar give a 174 px toolbar with 24
        // px top padding.
        if (systemBarHeight[0] > 0) {// need set padding
            ViewGroup.LayoutParams layoutParams = mToolbar.getLayoutParams();

            // getSystemBarHeight always returns 50 dp converted to pixels here, so the first
            // branch replaces the height; the else branch would add the status bar height to the
            // layout's existing height.
            if (systemBarHeight[1] > 0) {// toolbar 高度
                layoutParams.height = systemBarHeight[1] + systemBarHeight[0];
            } else {
                layoutParams.height += systemBarHeight[0];
            }
            mToolbar.setLayoutParams(layoutParams);
            mToolbar.setPadding(0, systemBarHeight[0], 0, 0);

            menu_layout.setPadding(0, systemBarHeight[0], 0, 0);

        }
        mDialogIvLoading = (ImageView) findViewById(R.id.dialog_iv_loading);
        error_img = (ImageView) findViewById(R.id.error_img);

        // The cast requires R.drawable.loading to be an animation drawable; any other drawable
        // type would throw ClassCastException here.
        mDialogIvLoading.setImageResource(R.drawable.loading);
        AnimationDrawable animationDrawable = (AnimationDrawable) mDialogIvLoading.getDrawable();
        animationDrawable.start();

        web = (WebView) findViewById(R.id.rcs_web);
        WebSettings webSettings = web.getSettings();
        // JavaScript must be on for the bridge objects and the "javascript:" replies to work; DOM
        // storage and the database setting let pages keep local data.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        /**
         * 设置缓存
         */
        if (BuildConfig.DEBUG) {
            // Debug builds skip the cache so page changes show at once. Release builds pick the
            // mode once at creation: the default mode when online and cache-first when offline.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else {
            if (NetUtil.getNetworkState(RcsPlugActivity.this)) {
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
        }
        web.setWebChromeClient(new WebViewChromeClient());
        web.setWebViewClient(new RcsWebViewClient());
        // Only methods marked @JavascriptInterface are callable from the page, under the names
        // "WebContainer" and "approval".
        web.addJavascriptInterface(new WebContainer(), "WebContainer");
        web.addJavascriptInterface(new MyJsInterface(), "approval");
        // Builds the query string from the signed-in account, so an account with a login
        // corporation must exist before this screen opens.
        String parm = "token=" + AccountManager.getInstance().getAccess_token() + "&userId=" + AccountManager.getInstance().getAccount().getUserId() + "&admin=" + AccountManager.getInstance().getAccount().getLoginCorporation().isAdministrator() + "&corpId=" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();

        try {
            // Names are URL-encoded because they may contain spaces or non-ASCII characters. UTF-8
            // is a charset every Java runtime must support, so the catch below does not run in
            // practice.
            parm += ("&userN=" + URLEncoder.encode(AccountManager.getInstance().getAccount().getName(), "UTF-8"));
            parm += ("&corpN=" + URLEncoder.encode(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        url = url.indexOf("?") > 0 ? (url + "&" + parm) : (url + "?" + parm);

        // The start page goes through saveLink so it becomes the bottom entry of the page stack.
        saveLink(url);
    }

    /**
     * LoadUrl
     */
    private void saveLink(String url) {
        // The entry is pushed before loading so bridge calls made by the new page, such as a
        // title, buttons or back rules, are stored on this entry.
        LinkRefresh linkRefresh = new LinkRefresh();
        linkRefresh.link = url;
        linkRefreshList.add(linkRefresh);
        web.loadUrl(url);

        //re init btn
        if (menu_right_check_tv.isShown()) {
            // Right-side controls belong to the previous page, so they are hidden here and each
            // new page has to set its own through the bridge.
            menu_right_check_tv.setVisibility(View.GONE);
        }

        if (menu_right_check_im.isShown()) {
            menu_right_check_im.setVisibility(View.GONE);
        }

        if (menu_right_more.isShown()) {
            menu_right_more.setVisibility(View.GONE);
        }
        // query string carries the access token, keep it out of the log
        int queryStart = url.indexOf("?");
        MyLogger.getLogger().d("WebView load:" + (queryStart > 0 ? url.substring(0, queryStart) : url));
    }

    /**
     * RefreshLinkBackFunc
     */
    private void setLinkInfo(String pageId, boolean canBack, boolean backNeedRefresh) {
        // Writes to the top entry. The pageId stored here lets a later page find this entry again
        // through changeLinkInfo. The stack is never empty here, because initView pushes the first
        // entry before any page script runs.
        LinkRefresh linkRefresh = linkRefreshList.get(linkRefreshList.size() - 1);
        linkRefresh.id = pageId;
        linkRefresh.canBack = canBack;
        linkRefresh.backNeedRefresh = backNeedRefresh;
    }

    private void setLinkTitle(String title) {
        LinkRefresh linkRefresh = linkRefreshList.get(linkRefreshList.size() - 1);
        // Stored so goBackLink can restore this title when the user comes back to this page.
        linkRefresh.title = title;
    }

    /**
     * Stores the button's serialized state on the top entry so goBackLink can rebuild the button
     * later; the type picks the field.
     */
    private void setLinkButtonInfo(int type, String info) {
        LinkRefresh linkRefresh = linkRefreshList.get(linkRefreshList.size() - 1);
        if (type == TYPE_RIGHT_TEXT) {
            linkRefresh.queryRightTextButton = info;
        } else if (type == TYPE_RIGHT_IMG) {
            linkRefresh.queryRightImgButton = info;
        } else if (type == TYPE_RIGHT_MENU) {
            linkRefresh.queryMenusButton = info;
        }
    }

    private void changeLinkInfo(String pageId, boolean canBack, boolean backNeedRefresh) {
        // Scans from the oldest entry and updates only the first entry whose id matches. Entries
        // without an id are skipped, and an unknown pageId changes nothing.
        for (LinkRefresh linkRefresh : linkRefreshList) {
            if (linkRefresh.id != null && linkRefresh.id.equals(pageId)) {
                linkRefresh.canBack = canBack;
                linkRefresh.backNeedRefresh = backNeedRefresh;
                break;
            }
        }
    }

    /**
     * status bar height & toolbar height
     *
     * @return int[statusBarHeight, toolbarHeight]
     */
    public int[] getSystemBarHeight() {
        // The toolbar height is fixed at 50 dp. The status bar height stays 0 before Lollipop or
        // when the system dimension is missing, and initView then adds no padding.
        int[] result = new int[]{0, ThemeUtil.dpToPx(this, 50)};
        int resourceId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result[0] = getResources().getDimensionPixelSize(resourceId);
            }
        }
        MyLogger.getLogger().d("MainTabActivity::getSystemBarHeight height is [" + result[0] + "," + result[1] + "]" + " || SDK_INT=" + Build.VERSION.SDK_INT);
        return result;
    }

    /**
     * Chrome client that hides the loader, shows script alerts and confirms as app dialogs, and
     * flags error-looking page titles.
     */
    private class WebViewChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Acts only while the loader is visible; once it is GONE, later pages reaching 100% do
            // nothing here, and the loader is never shown again.
            if (newProgress == 100) {
                if (mDialogIvLoading.isShown()) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) mDialogIvLoading.getDrawable();
                    animationDrawable.stop();
                    mDialogIvLoading.setVisibility(View.GONE);
                }
            }

            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    result.confirm();
                    super.onPositiveActionClicked(fragment);
                }
            };

            builder.message(message)
                    .line(false, true)
                    .cancel(false, false)
                    .positiveAction(getResources().getString(R.string.task_make_ok))
                    .positiveColor(R.color.cor1);

            DialogFragment fragment = DialogFragment.newInstance(builder);
            fragment.show(getSupportFragmentManager(), "ONJSALERT_FRAGMENT");
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    result.confirm();
                    super.onPositiveActionClicked(fragment);
                }

                @Override
                public void onNegativeActionClicked(DialogFragment fragment) {
                    result.cancel();
                    super.onNegativeActionClicked(fragment);
                }
            };

            builder.message(message)
                    .line(false, true)
                    .cancel(false, false)
                    .positiveAction(getResources().getString(R.string.task_make_ok))
                    .positiveColor(R.color.cor1)
                    .negativeAction(getResources().getString(R.string.task_make_cancal))
                    .negativeColor(R.color.cor1);
            DialogFragment fragment = DialogFragment.newInstance(builder);
            fragment.show(getSupportFragmentManager(), "ONJSALERT_FRAGMENT");
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            MyLogger.getLogger().d("onReceivedTitle title=" + title);
            // A title containing "error" in any letter case, or "404", marks the page as failed;
            // for example "404 Not Found" sets the flag, and onPageFinished then swaps in the
            // error image.
            if (!TextUtils.isEmpty(title) && (title.toLowerCase().contains("error") || title.contains("404"))) {
                pageOnError = true;
            }

            super.onReceivedTitle(view, title);
        }
    }

    private class RcsWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNew) {
            if (!isSameHost(urlNew)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlNew)));
                } catch (ActivityNotFoundException e) {
                }
                return true;
            }
            pageOnError = false;
            if (!web.isShown()) {
                web.setVisibility(View.VISIBLE);
                error_img.setVisibility(View.GONE);
            }
            saveLink(urlNew);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            MyLogger.getLogger().d("onPageFinished, pageOnError=" + pageOnError);
            // The flag may have been set by onReceivedError or by the title check; it is reset to
            // false in shouldOverrideUrlLoading.
            if (pageOnError) {
                web.setVisibility(View.GONE);
                error_img.setVisibility(View.VISIBLE);
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            MyLogger.getLogger().d("errorCode=" + errorCode + " || description=" + description);
            // Only records the failure; the view swap waits for onPageFinished.
            pageOnError = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * One page in the stack. canBack set to false makes the back key skip over this page, and
     * backNeedRefresh makes the page reload when it is returned to. The three query fields hold
     * the serialized button state for replay.
     */
    private class LinkRefresh {
        public String id;
        public boolean canBack = true;
        public boolean backNeedRefresh = false;
        public String title;
        public String link;
        public String queryRightTextButton;
        public String queryRightImgButton;
        public String queryMenusButton;
    }

    /**
     * Shared by both clients; it is set on a load error or error title and read when the page
     * finishes.
     */
    boolean pageOnError = false;

    /**
     * Bridge exposed to the page as "approval".
     */
    public class MyJsInterface {

        @JavascriptInterface
        public void setAppTitle(final String title) {
            // Bridge methods are called off the main thread, so view changes are posted to it.
            // This title is not stored on the page stack, so goBackLink does not restore it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setTitle(title);
                }
            });
        }

        @JavascriptInterface
        public void openEqTeam() {
            // type 2 群组会话
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Looks up the conversation of type 2 and opens it, passing -1 when no such
                    // conversation exists and its id otherwise.
                    Conversation conversation = ConversationDaoHelper.getInstance().getConversationByType(2);
                    if (conversation == null) {
                        MessageActivity2.startMessageActivityFromGroupTeam(RcsPlugActivity.this, -1);
                    } else {
                        MessageActivity2.startMessageActivityFromGroupTeam(RcsPlugActivity.this, conversation.getId());
                    }
                }
            });
        }
    }

    /**
     * rcs container center
     */
    public class WebContainer {
        @JavascriptInterface
        public void goBackForLink(String title, String content, String imgUrl, String skipUrl, String fromWhere) {
            // Returns a result only if the title or skipUrl is non-empty; if both are empty, the
            // call is ignored. For example, title "A" with an empty skipUrl closes the screen with
            // RESULT_OK and the six extras.
            if (!(TextUtils.isEmpty(title) && TextUtils.isEmpty(skipUrl))) {
                Intent intent = new Intent();
                intent.putExtra(INTENT_BACK_TITLE, title);
                intent.putExtra(INTENT_BACK_CONTENT, content);
                intent.putExtra(INTENT_BACK_IMGURL, imgUrl);
                intent.putExtra(INTENT_BACK_FROM, fromWhere);
                intent.putExtra(INTENT_BACK_URL, skipUrl);
                intent.putExtra(INTENT_BACK_INFO, backInfo);
                setResult(Activity.RESULT_OK, intent);
                finishActivity();
            }
        }

        @JavascriptInterface
        public void setRightTextButton(final String text, final String RgbColor, final String backFunc, final String skipUrl) {
            // Needs non-empty text and at least one action, a function or a URL; otherwise nothing
            // is shown. The check runs on the calling thread, before the work is posted.
            if (!(TextUtils.isEmpty(text) || (TextUtils.isEmpty(backFunc) && TextUtils.isEmpty(skipUrl)))) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        queryRightTextButton(text, RgbColor, backFunc, skipUrl);
                    }
                });
            }
        }

        @JavascriptInterface
        public void setRightImgButton(final String icon, final String backFunc, final String skipUrl) {
            // Same rule as the text button: the icon must be non-empty and at least one of
            // backFunc or skipUrl must be given.
            if (!(TextUtils.isEmpty(icon) || (TextUtils.isEmpty(backFunc) && TextUtils.isEmpty(skipUrl)))) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        queryRightImgButton(icon, backFunc, skipUrl);
                    }
                });
            }
        }

        @JavascriptInterface
        public void setMenusButton(final String jsonArrayMenus) {
            // No checks are done here; queryMenusButton ignores input that does not parse to an
            // array.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    queryMenusButton(jsonArrayMenus);
                }
            });
        }

        @JavascriptInterface
        public void reloadLink() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reloads the page that is loaded now; the page stack is left unchanged.
                    web.reload();
                }
            });
        }

        /**
         * pageId 页面标志
         */
        @JavascriptInterface
        public void setLinkBackRefresh(final String pageId, final boolean canBack, final boolean backNeedRefresh) {
            MyLogger.getLogger().d("setLinkBackRefresh, pageId=" + pageId + " || canBack=" + canBack + " || backNeedRefresh=" + backNeedRefresh);
            // Tags the page on top of the stack with pageId and its back rules, so a later page
            // can change them through changeLinkBackRefresh.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLinkInfo(pageId, canBack, backNeedRefresh);
                }
            });

        }

        @JavascriptInterface
        public void changeLinkBackRefresh(final String pageId, final boolean canBack, final boolean backNeedRefresh) {
            MyLogger.getLogger().d("changeLinkBackRefresh, pageId=" + pageId + " || canBack=" + canBack + " || backNeedRefresh=" + backNeedRefresh);
            // Changes an earlier entry found by id. For example, a later page can mark an earlier
            // page so the back key skips it, or so it reloads when reached.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeLinkInfo(pageId, canBack, backNeedRefresh);
                }
            });

        }

        @JavascriptInterface
        public void setAppTitle(final String title) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The title is stored before it is shown, so going back to this page shows it
                    // again.
                    setLinkTitle(title);
                    setTitle(title);
                }
            });
        }

        @JavascriptInterface
        public void setAppBg(final String color) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The color string goes to Color.parseColor, for example "#FF0000" or "red";
                    // an unparsable value leaves the toolbar color unchanged.
                    setToolBarBg(color);
                }
            });
        }

        @JavascriptInterface
        public void getContact(final String contactId, final String backId, final String backFunc, final String backInfo) {
            MyLogger.getLogger().d("getContact, contactId=" + contactId + " || backId=" + backId + " || backFunc=" + backFunc + " || backInfo=" + backInfo);

            // Looks up the contact on the calling thread; an unknown id leaves contactJSON empty.
            Contact contact = ContactDaoHelper.getInstance().getDataById(contactId);
            final JSONObject contactJSON = new JSONObject();
            if (contact != null) {
                contactJSON.put("name", contact.getName());
                contactJSON.put("headColor", ColorGenerator.DEFAULT.getRgbColor(contact.getName()));
                // headImg starts as an empty string and is replaced by the avatar URL only when
                // the contact has a positive avatar time.
                contactJSON.put("headImg", "");

                if (contact.getAvatarTime() > 0) {
                    contactJSON.put("headImg", HttpEqClient.getUerHeadUrl(contact.getUid(), contact.getAvatarTime()));
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // JSON.toJSONString on a string yields a quoted, escaped script string
                    // literal, so the page gets the contact JSON as text to parse. For example, a
                    // call with "cb" and "7" becomes javascript:cb('7', "{\"name\":…}", 'x'), and
                    // an unknown contact passes "" in the second slot.
                    String javascript = "javascript:" + backFunc + "('" + backId + "', " + JSON.toJSONString(contactJSON.isEmpty() ? "" : contactJSON.toJSONString()) + ", '" + backInfo + "')";
                    MyLogger.getLogger().d("getContact, javascript=" + javascript);
                    web.loadUrl(javascript);

                }
            });
        }

        @JavascriptInterface
        public void closeApp() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Closes the screen without setting a result.
                    finishActivity();
                }
            });
        }

        @JavascriptInterface
        public void getDiscoverVersion() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The page must define setDiscoverVersion; it is called with the value 3.
                    web.loadUrl("javascript:setDiscoverVersion(3)");
                }
            });
        }

        @JavascriptInterface
        public void forCheckSingle(final String checkArray, final String backId, final String backFunc) {
            // All three arguments are required; any empty one makes the call do nothing.
            // checkArray lists the options separated by semicolons, for example "A;B;C".
            if (TextUtils.isEmpty(checkArray) || TextUtils.isEmpty(backId) || TextUtils.isEmpty(backFunc))
                return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSingleCheckDialog(checkArray, backId, backFunc);
                }
            });
        }

        @JavascriptInterface
        public void forCheckMult(final String checkArray, final String backId, final String backFunc) {
            // Same argument rules as forCheckSingle, but the user can pick several options.
            if (TextUtils.isEmpty(checkArray) || TextUtils.isEmpty(backId) || TextUtils.isEmpty(backFunc))
                return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMultCheckDialog(checkArray, backId, backFunc);
                }
            });
        }

        @JavascriptInterface
        public void forSetTime(final String type, final String backId, final String backFunc) {
            // A type of "date" gives a date-only picker and format; any other value also includes
            // the time.
            if (TextUtils.isEmpty(type) || TextUtils.isEmpty(backId) || TextUtils.isEmpty(backFunc))
                return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTimeDialog(type, backId, backFunc);
                }
            });
        }

        @JavascriptInterface
        public void getImage(int surplus, String backId, String backIMgFunc) {

        }

        @JavascriptInterface
        public void selectContact(String title, String backContactFunc) {
            // Opens the contact picker with request code 106, passing the page's title and
            // callback name to it.
            SelectContactActivity.startSelectContactActivity(RcsPlugActivity.this, 106, null, null, title, backContactFunc, false);
        }

        @JavascriptInterface
        public void openContact(final String userId, final String number) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Contact contact;
                    // A non-empty userId takes priority; otherwise the contact is found by phone
                    // number, and if no contact is found, nothing opens.
                    if (!TextUtils.isEmpty(userId)) {
                        contact = ContactDaoHelper.getInstance().getDataById(userId);
                    } else {
                        contact = ContactDaoHelper.getInstance().getContactByNum(number);
                    }

                    if (contact != null)
                        ContactDetailActivity.showDetailActivity(RcsPlugActivity.this, contact.getUid());
                }
            });
        }

        @JavascriptInterface
        public void openMessage(final String userId, final String number) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Contact contact;
                    // Same lookup order as openContact, but a found contact opens its message
                    // thread.
                    if (!TextUtils.isEmpty(userId)) {
                        contact = ContactDaoHelper.getInstance().getDataById(userId);
                    } else {
                        contact = ContactDaoHelper.getInstance().getContactByNum(number);
                    }
                    if (contact != null)
                        MessageActivity2.startMessageActivityFromContactDetail(RcsPlugActivity.this, contact);
                }
            });
        }

        @JavascriptInterface
        public void openEqTeam() {
            // type 2 群组会话
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same behavior as the "approval" bridge's openEqTeam, also exposed under
                    // "WebContainer".
                    Conversation conversation = ConversationDaoHelper.getInstance().getConversationByType(2);
                    if (conversation == null) {
                        MessageActivity2.startMessageActivityFromGroupTeam(RcsPlugActivity.this, -1);
                    } else {
                        MessageActivity2.startMessageActivityFromGroupTeam(RcsPlugActivity.this, conversation.getId());
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back has three levels: first it closes the open menu, then it steps back in the page
        // stack while more than one entry exists, and otherwise the default handling runs. For
        // example, a stack of [A, B] goes back to A, and a stack of [A] falls through to super.
        // Returning true consumes the key.
        boolean prohibitDefault = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && menu_list_view.isShown()) {
            menu_list_view.setVisibility(View.GONE);
        } else if (keyCode == KeyEvent.KEYCODE_BACK && linkRefreshList.size() > 1) {
            goBackLink();
        } else {
            prohibitDefault = super.onKeyUp(keyCode, event);
        }
        return prohibitDefault;
    }

    @Override
    public void onClick(View v) {
        // Tapping the overlay hides it, and the overflow icon toggles it. Any other view is a
        // right-side button or a menu row carrying tag1, the script to run, and tag2, a URL.
        if (v.getId() == R.id.menu_list_view) {
            menu_list_view.setVisibility(View.GONE);
        } else if (v.getId() == R.id.menu_right_more) {
            if (menu_list_view.isShown()) {
                menu_list_view.setVisibility(View.GONE);
            } else {
                menu_list_view.setVisibility(View.VISIBLE);
            }
        } else {
            String backFunc = (String) v.getTag(R.id.tag1);
            String skipUrl = (String) v.getTag(R.id.tag2);

            // A non-empty function wins over the URL. For example, tag1 "save()" runs
            // "javascript:save()", while an empty tag1 with a URL in tag2 loads that URL through
            // saveLink and pushes a new stack entry.
            if (!TextUtils.isEmpty(backFunc)) {
                String javascript = "javascript:" + backFunc;
                web.loadUrl(javascript);
            } else if (!TextUtils.isEmpty(skipUrl)) {
                saveLink(skipUrl);
            }

            //Remove mune list
            if (menu_list_view.isShown()) {
                menu_list_view.setVisibility(View.GONE);
            }
        }
    }

    private void goBackLink() {
        // Pops the current page, then keeps popping while the new top has canBack false and more
        // than one entry remains. goBack counts every pop. For example, with [A, B(canBack=false),
        // C], C and B are both removed, goBack ends at -2, and history returns to A. The bottom
        // entry always stays, even when it has canBack false.
        linkRefreshList.remove(linkRefreshList.size() - 1);
        int goBack = -1;

        LinkRefresh linkRefresh = linkRefreshList.get(linkRefreshList.size() - 1);
        //remove
        while ((!linkRefresh.canBack) && linkRefreshList.size() > 1) {
            linkRefreshList.remove(linkRefreshList.size() - 1);
            linkRefresh = linkRefreshList.get(linkRefreshList.size() - 1);
            goBack--;
        }

        // This relies on each stack entry matching one WebView history step, since each one came
        // from a loadUrl in saveLink.
        web.goBackOrForward(goBack);
        if (linkRefresh.backNeedRefresh) {
            // The reload is posted 500 ms after the history step instead of running in the same
            // call.
            web.postDelayed(new Runnable() {
                @Override
                public void run() {
                    web.reload();
                }
            }, 500);
        }

        // Recovers from the error image so the page being returned to is visible.
        if (!web.isShown()) {
            web.setVisibility(View.VISIBLE);
            error_img.setVisibility(View.GONE);
        }

        // Restores the stored page title, or the intent title when the page never set one.
        setTitle(TextUtils.isEmpty(linkRefresh.title) ? title : linkRefresh.title);

        //re init view
        if (menu_right_check_tv.isShown()) {
            menu_right_check_tv.setVisibility(View.GONE);
        }

        if (menu_right_check_im.isShown()) {
            menu_right_check_im.setVisibility(View.GONE);
        }

        if (menu_right_more.isShown()) {
            menu_right_more.setVisibility(View.GONE);
        }

        // Rebuilds the controls in order: menu, then image, then text. Each call writes the same
        // values back onto the entry that is now on top.
        if (!TextUtils.isEmpty(linkRefresh.queryMenusButton)) {
            queryMenusButton(linkRefresh.queryMenusButton);
        }

        if (!TextUtils.isEmpty(linkRefresh.queryRightImgButton)) {
            JSONObject buttonJSON = JSON.parseObject(linkRefresh.queryRightImgButton);
            // If the stored JSON parses to null, the method returns here, so the text button below
            // is also left unbuilt.
            if (buttonJSON == null) return;

            queryRightImgButton(buttonJSON.getString("icon"), buttonJSON.getString("backFunc"), buttonJSON.getString("skipUrl"));
        }

        if (!TextUtils.isEmpty(linkRefresh.queryRightTextButton)) {
            JSONObject buttonJSON = JSON.parseObject(linkRefresh.queryRightTextButton);
            if (buttonJSON == null) return;

            queryRightTextButton(buttonJSON.getString("text"), buttonJSON.getString("rgbColor"), buttonJSON.getString("backFunc"), buttonJSON.getString("skipUrl"));
        }
    }

    private void queryRightTextButton(String text, String RgbColor, String backFunc, String skipUrl) {
        // The arguments are saved on the top entry as JSON, for example
        // {"text":"Save","rgbColor":"#FF0000","backFunc":"save()"}, before the view is updated, so
        // goBackLink can replay them.
        JSONObject object = new JSONObject();
        object.put("text", text);
        object.put("rgbColor", RgbColor);
        object.put("backFunc", backFunc);
        object.put("skipUrl", skipUrl);
        setLinkButtonInfo(TYPE_RIGHT_TEXT, object.toJSONString());

        menu_right_check_tv.setText(text);

        // A bad color string throws inside parseColor and is caught, so the previous text color
        // stays.
        try {
            if (!TextUtils.isEmpty(RgbColor)) {
                menu_right_check_tv.setTextColor(Color.parseColor(RgbColor));
            }
        } catch (Exception e) {
        }

        // When a function is set, tag2 is not cleared; onClick checks tag1 first, so any older URL
        // in tag2 is not used.
        if (!TextUtils.isEmpty(backFunc)) {
            menu_right_check_tv.setTag(R.id.tag1, backFunc);
        } else {
            menu_right_check_tv.setTag(R.id.tag1, "");
            menu_right_check_tv.setTag(R.id.tag2, skipUrl);
        }

        if (!menu_right_check_tv.isShown()) {
            menu_right_check_tv.setVisibility(View.VISIBLE);
        }
        menu_right_check_tv.setOnClickListener(this);
    }

    public void queryRightImgButton(String icon, String backFunc, String skipUrl) {
        JSONObject object = new JSONObject();
        object.put("icon", icon);
        object.put("backFunc", backFunc);
        object.put("skipUrl", skipUrl);
        setLinkButtonInfo(TYPE_RIGHT_IMG, object.toJSONString());

        // The image is hidden until the loader reports completion. If the icon fails or is
        // cancelled, it stays hidden and the button never appears.
        if (menu_right_check_im.isShown()) {
            menu_right_check_im.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(backFunc)) {
            menu_right_check_im.setTag(R.id.tag1, backFunc);
        } else {
            menu_right_check_im.setTag(R.id.tag1, "");
            menu_right_check_im.setTag(R.id.tag2, skipUrl);
        }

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

    public void queryMenusButton(String jsonArrayMenus) {
        JSONArray jsonArray = JSON.parseArray(jsonArrayMenus);
        if (jsonArray == null) return;
        setLinkButtonInfo(TYPE_RIGHT_MENU, jsonArrayMenus);

        menu_list_layout.removeAllViews();
        int len = jsonArray.size();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String menutext = jsonObject.getString("menutext");
            String menuFunc = jsonObject.getString("menuFunc");
            String menuSkipUrl = jsonObject.getString("menuSkipUrl");
            // Items with no text, or with neither a function nor a URL, get no row.
            if (TextUtils.isEmpty(menutext) || (TextUtils.isEmpty(menuFunc) && TextUtils.isEmpty(menuSkipUrl)))
                continue;

            if (null == inflater) {
                inflater = LayoutInflater.from(this);
            }
            final View view = inflater.inflate(R.layout.plug_text_item, null);
            // last line no divider
            if (i == len - 1) {
                view.findViewById(R.id.line).setVisibility(View.GONE);
            }

            TextView textView = (TextView) view.findViewById(R.id.title);
            textView.setText(menutext);

            if (!TextUtils.isEmpty(menuFunc)) {
                textView.setTag(R.id.tag1, menuFunc);
            } else {
                textView.setTag(R.id.tag1, "");
                textView.setTag(R.id.tag2, menuSkipUrl);
            }

            textView.setOnClickListener(this);
            menu_list_layout.addView(view);
        }

        // The overflow icon is shown whenever the array parses, even if every item was skipped.
        if (!menu_right_more.isShown()) {
            menu_right_more.setVisibility(View.VISIBLE);
        }
        menu_right_more.setOnClickListener(this);
    }


    /**
     * Result extra keys filled by goBackForLink for the activity that started this screen for a
     * result.
     */
    public static final String INTENT_BACK_TITLE = "web_back_title";
    public static final String INTENT_BACK_CONTENT = "web_back_content";
    public static final String INTENT_BACK_IMGURL = "web_back_imgUrl";
    public static final String INTENT_BACK_FROM = "web_back_fromWhere";
    public static final String INTENT_BACK_URL = "web_back_url";
    public static final String INTENT_BACK_INFO = "web_back_info";

    private void finishActivity() {
        finish();
    }

    private boolean isSameHost(String link) {
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(link).getHost());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, and super is called only in that case.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: { // 选取照片
                    if (data == null) return;
                    ArrayList<String> resultArray = data.getStringArrayListExtra("select_imgs");
                    if (resultArray != null && resultArray.size() > 0) {
                        String backFuncINfo = data.getStringExtra("back_info");
                        JSONObject.parseObject(backFuncINfo);
                    }

                    break;
                }
                case 21008:
                case 21018: { // 选取联系人
                    // The picker returns the chosen contact under "list_contact" and the page's
                    // callback name under "back_temp".
                    if (data == null) return;
                    final Contact contact = (Contact) data.getSerializableExtra("list_contact");
                    final String backFunc = data.getStringExtra("back_temp");
                    backContactInfo(contact, backFunc);
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 回传联系人信息
     */
    private void backContactInfo(final Contact contact, final String backFunc) {
        // Calls the page's function with the contact's uid and the contact JSON as a quoted string
        // literal, the same form getContact uses. The contact must be non-null.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final JSONObject contactJSON = new JSONObject();
                contactJSON.put("name", contact.getName());
                contactJSON.put("headColor", ColorGenerator.DEFAULT.getRgbColor(contact.getName()));
                contactJSON.put("headImg", "");
                if (contact.getAvatarTime() > 0) {
                    contactJSON.put("headImg", HttpEqClient.getUerHeadUrl(contact.getUid(), contact.getAvatarTime()));
                }

                RcsPlugActivity.this.web.loadUrl("javascript:" + backFunc + "('" + contact.getUid() + "', " + JSON.toJSONString(contactJSON.toJSONString()) + ")");
            }
        });
    }

    private void showSingleCheckDialog(String checkArray, final String backId, final String backFunc) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                CharSequence value = getSelectedValue();
                if (value != null) {
                    web.loadUrl("javascript:" + backFunc + "('" + backId + "','" + getSelectedValue() + "')");
                    super.onPositiveActionClicked(fragment);
                }
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                web.loadUrl("javascript:" + backFunc + "('" + backId + "','" + "" + "')");
                super.onNegativeActionClicked(fragment);
            }
        };
        // The options come from splitting on ";", and the first one is preselected; for example,
        // "A;B" with B chosen calls backFunc('id','B'). OK closes the dialog only when a value is
        // selected, and the negative button sends an empty string.
        builder.items(checkArray.split(";"), 0)
                .line(false, true)
                .cancel(false, false)
                .positiveAction(getResources().getString(R.string.task_make_ok))
                .positiveColor(R.color.bgcor3)
                .negativeAction(getResources().getString(R.string.task_make_cancal));

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getSupportFragmentManager(), "SINGLECHECK_FRAGMENT");
    }


    private void showMultCheckDialog(String checkArray, final String backId, final String backFunc) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                // The chosen values are joined with ";", so choosing A and C from "A;B;C" sends
                // 'A;C'. If getSelectedValues returns null, the dialog stays open and nothing is
                // sent.
                CharSequence[] values = getSelectedValues();
                if (values != null) {
                    StringBuffer stringBufferValues = new StringBuffer();
                    int len = values.length;
                    for (int i = 0; i < len; i++) {
                        stringBufferValues.append(values[i].toString());
                        if (i < len - 1) {
                            stringBufferValues.append(";");
                        }
                    }

                    web.loadUrl("javascript:" + backFunc + "('" + backId + "','" + stringBufferValues.toString() + "')");
                    super.onPositiveActionClicked(fragment);
                }

            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                web.loadUrl("javascript:" + backFunc + "('" + backId + "','" + "" + "')");
                super.onNegativeActionClicked(fragment);
            }
        };
        builder.multiChoiceItems(checkArray.split(";"), 0)
                .line(false, true)
                .cancel(false, false)
                .positiveAction(getResources().getString(R.string.task_make_ok))
                .positiveColor(R.color.bgcor3)
                .negativeAction(getResources().getString(R.string.task_make_cancal));

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getSupportFragmentManager(), "SINGLECHECK_FRAGMENT");
    }

    /**
     * Holds the most recently formatted picker value. It is set when the dialog is built and on
     * each picker change, and it is read when OK is pressed.
     */
    private String datatimeString = "";
    /**
     * Year, month and day joined by Chinese unit characters; the second format adds hours and
     * minutes in 24-hour time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");

    private void showTimeDialog(final String type, final String backId, final String backFunc) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {

                // The picker starts at the current time with seconds and milliseconds zeroed, and
                // the dialog title shows the formatted value.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                if ("date".equals(type)) {
                    datatimeString = dateFormat.format(new Date(calendar.getTimeInMillis()));
                } else {
                    datatimeString = dateTimeFormat.format(new Date(calendar.getTimeInMillis()));
                }

                dialog.setTitle(datatimeString);

                // The content layout set below must contain a DateTimePicker with id select_dt, or
                // this lookup fails.
                DateTimePicker dateTimePicker = (DateTimePicker) dialog.findViewById(R.id.select_dt);

                dateTimePicker.setDate(calendar.getTimeInMillis(), type);
                dateTimePicker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DateTimePicker view, long dateTime) {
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
                // Sends the value last shown in the title, in the format chosen by type.
                web.loadUrl("javascript:" + backFunc + "('" + backId + "','" + datatimeString + "')");
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                web.loadUrl("javascript:" + backFunc + "('" + backId + "','" + "" + "')");
                super.onNegativeActionClicked(fragment);
            }
        };
        // The empty title is replaced in onBuildDone with the formatted start time.
        builder.title("")
                .line(true, true)
                .cancel(false, false)
                .positiveAction(getResources().getString(R.string.task_make_ok))
                .positiveColor(R.color.bgcor3)
                .negativeAction(getResources().getString(R.string.task_make_cancal))
                .contentView(R.layout.dialog_select_datetime);

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getSupportFragmentManager(), "DATETIME_FRAGMENT");
    }


    private void setToolBarBg(String color) {
        try {
            // Same parsing as the text button color: a color string that cannot be parsed is
            // ignored and the toolbar keeps its current background.
            getToolbar().setBackgroundColor(Color.parseColor(color));
        } catch (Exception e) {
        }
    }
}
