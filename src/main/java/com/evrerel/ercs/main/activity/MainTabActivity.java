/*
 * Runs the app's main screen: four tabs (conversations, contacts, tasks, discover) are fragments
 * created on first use in one container, next to a left sliding menu with account, team and
 * business-card entries, a toolbar with search, scan and an add popup, and overlays for expired
 * team grants and configured popups. onCreate wires the views in a fixed order and defers popup
 * setup, notification routing, grant checks, update checking and mail polling by one second. Each
 * resume defers tab restoration by half a second. Later UI changes arrive as EventBus events in
 * onEventMainThread, which reads the shared AccountManager account and local DAO counts to refresh
 * badges, menu text and overlays.
 */
package com.evrerel.ercs.main.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.OrgDaoHelper;
import com.evrerel.ercs.app.db.daohelper.TaskDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.conference.TeleconfTimeInsufficientEvent;
import com.evrerel.ercs.app.event.discover.DiscoverChangeEvent;
import com.evrerel.ercs.app.event.mail.MailCountEvent;
import com.evrerel.ercs.app.event.main.AccountUpdateEvent;
import com.evrerel.ercs.app.event.main.AppUpdateEvent;
import com.evrerel.ercs.app.event.main.AuthoGrantEvent;
import com.evrerel.ercs.app.event.main.BusinessCardEvent;
import com.evrerel.ercs.app.event.main.ChangeCropEvent;
import com.evrerel.ercs.app.event.main.ConvChangeEvent;
import com.evrerel.ercs.app.event.main.FullScreenEvent;
import com.evrerel.ercs.app.event.main.KickedOutEvent;
import com.evrerel.ercs.app.event.main.LoginSuicideEvent;
import com.evrerel.ercs.app.event.main.MainSuicideEvent;
import com.evrerel.ercs.app.event.main.UpdateCropInfoEvent;
import com.evrerel.ercs.app.event.task.DynamicDataEvent;
import com.evrerel.ercs.app.event.task.DynamicDbEvent;
import com.evrerel.ercs.app.event.task.TaskChangeEvent;
import com.evrerel.ercs.app.event.task.TaskDataEvent;
import com.evrerel.ercs.app.event.task.TaskDbEvent;
import com.evrerel.ercs.auth.activity.AuthoExplainActivity;
import com.evrerel.ercs.auth.activity.BusinessCardActivity;
import com.evrerel.ercs.auth.activity.CaptureActivity;
import com.evrerel.ercs.auth.activity.ResConsumActivity;
import com.evrerel.ercs.common.base.activity.ActivityEx;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.PhoneInfoUtil;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.utils.xutils.HttpUtils;
import com.evrerel.ercs.common.utils.xutils.exception.HttpException;
import com.evrerel.ercs.common.utils.xutils.http.ResponseInfo;
import com.evrerel.ercs.common.utils.xutils.http.callback.RequestCallBack;
import com.evrerel.ercs.common.view.dialog.DownloadProgressDialog;
import com.evrerel.ercs.common.view.slidingmenu.SlidingMenu;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.conference.activity.TeleConfLeftTimeNotifyActivity;
import com.evrerel.ercs.conference.activity.TeleConferenceSdActivity;
import com.evrerel.ercs.contact.activity.AddPhoneContactActivity;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.contact.fragment.ContactIndexFragmentNew;
import com.evrerel.ercs.discover.activity.RcsWebActivity;
import com.evrerel.ercs.discover.attendance.activity.AttendanceActivity;
import com.evrerel.ercs.discover.attendance.manager.AttendanceMgr;
import com.evrerel.ercs.discover.fragment.DiscoverFragment;
import com.evrerel.ercs.discover.manager.DiscoversMgr;
import com.evrerel.ercs.mail.activity.MailListActivity;
import com.evrerel.ercs.mail.service.MailPollIntentService;
import com.evrerel.ercs.mail.utils.MailUtils;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.message.activity.AdminApproveActivity;
import com.evrerel.ercs.message.activity.MessageActivity2;
import com.evrerel.ercs.message.fragment.ConversationFragment;
import com.evrerel.ercs.message.jimao.manager.JiMaoManager;
import com.evrerel.ercs.search.activity.SearchMainActivity;
import com.evrerel.ercs.task.activity.TaskDetailActivity;
import com.evrerel.ercs.task.fragment.TaskTabFragment;
import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.selrilin.sdk.manager.CMIMHelper;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Calendar;

import org.apache.http.Header;

/**
 * 主程页<br>
 */
public class MainTabActivity extends ActivityEx implements View.OnClickListener {
    /**
     * Tab ids double as indexes into mTabSelected and mTabUnselected, so the values 0 to 3 must
     * stay in step with the order of those arrays and with the cases in setTabSelection.
     */
    public final static int CONVERSATION_TAB_ID = 0;
    public final static int CONTACT_TAB_ID = 1;
    public final static int TASK_TAB_ID = 2;
    public final static int DISCOVER_TAB_ID = 3;

    /**
     * Created in initMenus; the toolbar navigation button, onKeyUp and onNewIntent toggle it, and
     * the grant overlay methods change its touch mode.
     */
    private SlidingMenu slidingMenu;
    private Toolbar mToolbar;

    /**
     * Built by initPopupWindow, either from doOnCreateDelayed or on the first add action if that
     * comes first; onPause dismisses it when it is showing.
     */
    private PopupWindow generalPopUpWindow;

    /**
     * Each tab fragment stays null until its tab is first selected, then is kept and only hidden
     * or shown; hideFragments skips the null ones.
     */
    private ConversationFragment conversationFragment;
    private TaskTabFragment taskTabFragment;

    private DiscoverFragment discoverTabFragment;
    private ImageView iv_tab_conv;
    private ImageView iv_tab_contact;
    private ImageView iv_tab_task;
    private ImageView iv_tab_discover;
    private TextView tv_tab_conv;
    private TextView tv_tab_contact;
    private TextView tv_tab_task;
    private TextView tv_tab_discover;
    /**
     * Unread conversation badge; its text and background are recomputed from ConversationDaoHelper
     * in initViews and on every ConvChangeEvent.
     */
    private TextView tv_tab_conv_notify;
    private TextView tv_tab_task_notify;
    private ImageView tv_tab_discover_notify;

    /**
     * 左侧滑动菜单中，完善资料PanelView
     */
    private RelativeLayout mAccountInfo;

    /**
     * Expired-grant views: the first is a banner added to top_ll for teams of at most 30 users,
     * the second a full overlay on main_layout for larger teams; the show methods set them and the
     * close methods remove them and reset them to null.
     */
    private View grantInvalidLayout_less30;
    private View grantInvalidLayout_more30;

    /**
     * Only dismissLoadingDialog touches this field, dismissing the dialog and dropping the
     * reference.
     */
    private Dialog mLoadingDialog;

    /**
     * Unselected icons in tab id order; clearSelection indexes it with the tab constants.
     */
    private int[] mTabUnselected = new int[]{
        R.drawable.public_icon_tabbar_msg_nm,//MSG
        R.drawable.public_icon_tabbar_ads_nm,//ADS
        R.drawable.public_icon_tabbar_task_nm,//TASK
        R.drawable.public_icon_tabbar_more_nm//MORE
    };

    /**
     * Selected icons in the same order; setTabSelection indexes it with the literals 0 to 3, which
     * match the tab ids.
     */
    private int[] mTabSelected = new int[]{
        R.drawable.public_icon_tabbar_msg_pre,//MSG
        R.drawable.public_icon_tabbar_ads_pre,//ADS
        R.drawable.public_icon_tabbar_task_pre,//TASK
        R.drawable.public_icon_tabbar_more_pre//MORE
    };

    //左侧滑菜单设置按钮
    private RelativeLayout rl_menu_left_set;
    //获取编辑工作名片的条目
    private RelativeLayout menu_layout;
    //为编辑工作名片的条目显示对应的文字
    private TextView tvBusinessCard;
    //显示编辑工作名片的图标
    private ImageView ivIconEdit;

    /**
     * Captured in initViews just before the first setTabSelection call, which needs it to begin a
     * transaction.
     */
    private FragmentManager fragmentManager;
    private ContactIndexFragmentNew contactsFragment;
    /**
     * Set by ChangeCropEvent so that the next delayed resume callback forces the conversation tab;
     * that callback clears it again.
     */
    private boolean isResetTab = false;
    /**
     * Passed to AccountManager.updateCorporation on resume. It starts true, becomes false when the
     * launch came with formName equal to LoginManager's simple name, and is cleared after every
     * onPostResume. So only the first resume of a launch not coming from LoginManager passes true.
     */
    private boolean wantCheck = true;
    private int inboxId = -1;

    public static void startActivity(Context context, String formActivity) {
        Intent intent = new Intent(context, MainTabActivity.class);
        // formName records the caller; onCreate compares it with LoginManager's simple name to set
        // wantCheck.
        intent.putExtra("formName", formActivity);
        context.startActivity(intent);
    }

    public static void startActivityClearTop(Context context, String formActivity) {
        Intent intent = new Intent(context, MainTabActivity.class);
        // With the standard launch mode, FLAG_ACTIVITY_CLEAR_TOP finishes every activity above an
        // existing instance and recreates that instance instead of calling onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("formName", formActivity);
        context.startActivity(intent);
    }

    /**
     * 从其他模块进入还原为默认界面
     */
    public static void startFromSecondActivity(Context context, int tab) {
        MyLogger.getLogger().d("MainTabActivity startFromSecondActivity");
        Intent intent = new Intent(context, MainTabActivity.class);
        // default_tab is read by doOnResumeDelayed; only CONVERSATION_TAB_ID and TASK_TAB_ID
        // change the tab there, and any other value keeps the current tab.
        intent.putExtra("default_tab", tab);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLogger.getLogger().d("MainTabActivity onCreate");
        setContentView(R.layout.activity_maintab);
        // Registered here and unregistered in onDestroy, so onEventMainThread keeps receiving
        // events while the activity is stopped.
        EventBus.getDefault().register(this);
        // Order matters: findViews fills mToolbar and the tab views that initViews uses, initMenus
        // builds the sliding menu whose views findMenuViews stores, and setListeners needs
        // rl_menu_left_set and mAccountInfo from that menu.
        findViews();
        initViews();
        initMenus();
        initBusinessCard();
        setListeners();
        // Paired with deInit in onDestroy; onNewIntent calls init again to reset attendance data.
        AttendanceMgr.getInstance().init();

        // Runs doOnCreateDelayed 1000 ms later on the main thread through the toolbar's handler.
        // Until then generalPopUpWindow is null, and onOptionsItemSelected builds it on demand.
        mToolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                doOnCreateDelayed();
            }
        }, 1000);

        // MainTabActivate stays true in the shared preferences from here until onDestroy writes
        // false.
        RCSApp.getInstance().getPreferences().edit().putBoolean("MainTabActivate", true).commit();
        //发送Eventbus 关闭LonginActivity
        EventBus.getDefault().post(new LoginSuicideEvent());

        String formActivity = getIntent().getStringExtra("formName");
        // A launch from LoginManager skips the corporation check on its first resume.
        if (LoginManager.class.getSimpleName().equals(formActivity)) {
            wantCheck = false;
        }
    }

    /**
     * 初始化编辑工作名片的内容<br>
     */
    private void initBusinessCard() {
        // Queries only when PhoneInfoUtil.checkMobileSType(1, phone) passes. The BusinessCardEvent
        // branch of onEventMainThread updates the menu entry, and add or update success events
        // call back here to query again.
        if (PhoneInfoUtil.checkMobileSType(1, AccountManager.getInstance().getAccount().getPhone())) {
            //如果手机号是移动开头,查询电子名片签名信息
            AccountManager.getInstance().queryCard();
        }
    }


    /**
     * Runs one second after onCreate: it builds the add popup, routes any notification extras,
     * draws the grant overlays, checks for an app update, refreshes the discover unread count and
     * starts mail polling. On a first launch a notification's target therefore opens after this
     * delay, while onNewIntent routes it at once.
     */
    private void doOnCreateDelayed() {
        initPopupWindow();
        processExtraData();
        initGrantExpiredView();
        checkUpForUpdate();
        DiscoversMgr.getInstance().getDiscoverUnreadCount(true);
        MailPollIntentService.startService(this);
    }

    /**
     * Runs 500 ms after each onPostResume. The conversation tab wins when default_tab asks for it
     * or a team change set isResetTab, and default_tab equal to TASK_TAB_ID selects tasks. onPause
     * removes default_tab, so a tab request only applies if this callback runs before the next
     * pause.
     */
    private void doOnResumeDelayed() {
        if (getIntent().getIntExtra("default_tab", -1) == CONVERSATION_TAB_ID || isResetTab) {
            isResetTab = false;
            setTabSelection(CONVERSATION_TAB_ID);
        } else if (getIntent().getIntExtra("default_tab", -1) == TASK_TAB_ID) {
            setTabSelection(TASK_TAB_ID);
        }
        CMIMHelper.resetAttempts();
        JiMaoManager.getInstance().appOnResume();
        // The share entry's visibility is recomputed on every resume from
        // AccountManager.isShareVisible.
        configViewVisibility();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Posted on the toolbar, so it runs on the main thread. wantCheck is cleared right away,
        // before the callback, so every later onResume passes false.
        mToolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                doOnResumeDelayed();
            }
        }, 500);
        wantCheck = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLogger.getLogger().d("MainTabActivity onResume wantCheck=" + wantCheck);
        MobclickAgent.onResume(this);
        // On the first resume wantCheck still holds its onCreate value, because onPostResume,
        // which clears it, runs after onResume.
        AccountManager.getInstance().updateCorporation(wantCheck);
    }

    /**
     * Shows at most one configured popup per call, taken from the corporation's configInfo JSON.
     * Only popup entries whose when is init or everyday are used; if several share a kind, the
     * loop keeps the last one. The init popup wins while its per-corporation, per-user flag is
     * still true, and the flag is then cleared so it shows once. Otherwise the everyday popup
     * shows when wantShowEverday reports a new date.
     */
    private void checkOperateEvent() {
        String configInfo = AccountManager.getInstance().getAccount().getLoginCorporation().getConfigInfo();
        if (!TextUtils.isEmpty(configInfo)) {
            JSONObject configInfoJson = JSON.parseObject(configInfo);
            // With no popup key nothing is shown and no preference is read or written.
            if (!configInfoJson.containsKey("popup")) {
                MyLogger.getLogger().d("checkOperateEvent, but no popup");
                return;
            }
            JSONObject initObj = null;
            JSONObject everydayObj = null;
            JSONArray pupopArray = configInfoJson.getJSONArray("popup");
            if (pupopArray != null) {
                int len = pupopArray.size();
                for (int i = 0; i < len; i++) {
                    JSONObject object = pupopArray.getJSONObject(i);
                    String when = object.getString("when");
                    if ("init".equals(when)) {
                        initObj = object;
                    } else if ("everyday".equals(when)) {
                        everydayObj = object;
                    }
                }
                // Key example: corp id 12 and user id 34 give 12_34_OPERATE_INIT. A missing key
                // counts as true, so each corporation and user pair gets the init popup once.
                boolean isInit = RCSApp.getInstance().getPreferences().getBoolean(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_" + AccountManager.getInstance().getAccount().getUserId() + "_OPERATE_INIT", true) && initObj != null;
                // wantShowEverday runs first in this expression and before the branch below. It
                // stores today's date even when there is no everyday entry or when the init popup
                // is the one shown, and the everyday popup then waits for the next date.
                boolean isEveryday = wantShowEverday() && everydayObj != null;
                MyLogger.getLogger().d("checkOperateEvent, isInit=" + isInit + " || isEveryday=" + isEveryday);
                if (isInit) {
                    initOperate(initObj);
                    RCSApp.getInstance().getPreferences().edit().putBoolean(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_" + AccountManager.getInstance().getAccount().getUserId() + "_OPERATE_INIT", false).commit();
                } else if (isEveryday) {
                    initOperate(everydayObj);
                }

            }
        }
    }

    /**
     * Returns true at most once per date for the current corporation and user, and records that
     * date as a side effect. The stored text is the zero-based Calendar month, a dash and the day,
     * so 5 March gives 2-5. Only month and day are compared, so a stored value from the same date
     * a year earlier makes this return false.
     */
    public boolean wantShowEverday() {
        Calendar calendar = Calendar.getInstance();
        String oldUpdateTime = RCSApp.getInstance().getPreferences().getString(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_" + AccountManager.getInstance().getAccount().getUserId() + "_OPERATE_EVERY_DAY", "");
        String currentTime = calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
        boolean result = currentTime.equals(oldUpdateTime) ? false : true;
        if (result) {
            RCSApp.getInstance().getPreferences().edit().putString(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_" + AccountManager.getInstance().getAccount().getUserId() + "_OPERATE_EVERY_DAY", currentTime).commit();
        }
        return result;
    }

    /**
     * Set by initOperate and cleared by closeOperateLayout; onKeyUp checks it so that Back closes
     * the popup before leaving the app.
     */
    RelativeLayout operateLayout;

    /**
     * Replaces a visible popup, then inflates a new full-size overlay centred in main_layout. The
     * entry's background is loaded into the image, title becomes the button text, and link opens
     * in RcsWebActivity when the button is pressed. Giving the overlay a click listener makes it
     * clickable, so taps on it go to onClick instead of the views beneath.
     */
    private void initOperate(final JSONObject object) {
        if (operateLayout != null && operateLayout.isShown()) {
            closeOperateLayout();
        }
        operateLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.main_operate_layout, null);
        operateLayout.setOnClickListener(this);
        Button check_btn = (Button) operateLayout.findViewById(R.id.check_btn);
        RoundImageView check_iv = (RoundImageView) operateLayout.findViewById(R.id.check_iv);
        check_iv.setRectAdius(15);
        ImageView check_close_iv = (ImageView) operateLayout.findViewById(R.id.check_close_iv);
        check_close_iv.setImageResource(0);
        // CENTER_CROP is applied only after a successful load; the other callbacks are empty, so a
        // failed or cancelled load keeps the scale type from the layout.
        ImageLoader.getInstance().displayImage(object.getString("background"), check_iv, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
        check_btn.setText(object.getString("title"));
        check_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ViewUtil.canClick()) {
                    RcsWebActivity.showActivity(MainTabActivity.this, "", object.getString("link"));
                    // The overlay is removed 500 ms after the web page is started, not
                    // immediately, and ViewUtil.canClick gates the tap beforehand.
                    operateLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeOperateLayout();
                        }
                    }, 500);
                }
            }
        });
        check_close_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeOperateLayout();
            }
        });
        RelativeLayout main = (RelativeLayout) findViewById(R.id.main_layout);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        main.addView(operateLayout, layoutParams);
    }

    /**
     * Does nothing when no popup exists. Otherwise it removes the popup from main_layout and
     * clears the field, so onKeyUp stops using Back to close it.
     */
    private void closeOperateLayout() {
        if (operateLayout != null) {
            RelativeLayout main = (RelativeLayout) findViewById(R.id.main_layout);
            main.removeView(operateLayout);
            operateLayout = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyLogger.getLogger().d("MainTabActivity onStop");
        // The app is reported paused to JiMaoManager here in onStop, while the matching
        // appOnResume call comes from the delayed resume callback.
        JiMaoManager.getInstance().appOnPause();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyLogger.getLogger().d("MainTabActivity onPause");
        // Removing default_tab makes a tab request apply once: a later resume without a new intent
        // keeps whatever tab the user chose.
        if (getIntent().hasExtra("default_tab")) {
            getIntent().removeExtra("default_tab");
        }
        if (generalPopUpWindow != null && generalPopUpWindow.isShowing()) {
            generalPopUpWindow.dismiss();
        }
        MobclickAgent.onPause(this);
    }

    /**
     * rl_menu_left_share sits in the sliding menu layout, so this lookup through the activity
     * depends on initMenus having attached that menu.
     */
    private void configViewVisibility() {
        if (AccountManager.getInstance().isShareVisible()) {
            findViewById(R.id.rl_menu_left_share).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rl_menu_left_share).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLogger.getLogger().d("MainTabActivity onDestroy");
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(900);
        // Undoes the registrations onCreate made: EventBus, the attendance manager and the
        // MainTabActivate flag.
        EventBus.getDefault().unregister(this);
        AttendanceMgr.getInstance().deInit();
        RCSApp.getInstance().getPreferences().edit().putBoolean("MainTabActivate", false).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_miantab, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                MobclickAgent.onEvent(this, "Search");
                SearchMainActivity.showActivity(this);
                break;
            case R.id.action_qrcode:
                CaptureActivity.startActivity(this);
                break;
            case R.id.action_add:
                // The popup is normally built by doOnCreateDelayed; this covers a tap that comes
                // before that callback has run.
                if (generalPopUpWindow == null) {
                    initPopupWindow();
                }
                // The entry visibility is recomputed on every opening, so the latest
                // AccountManager answers and org count apply rather than those from when the popup
                // was built.
                if (!generalPopUpWindow.isShowing()) {
                    if (AccountManager.getInstance().isShowTeleConf()) {
                        if (contentView != null) {
                            contentView.findViewById(R.id.btn_create_group_call).setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (contentView != null) {
                            contentView.findViewById(R.id.btn_create_group_call).setVisibility(View.GONE);
                        }
                    }
                    // Add member shows only when AccountManager allows it and the org table holds
                    // at most one row, that is, when hasOrgDep is false.
                    if (AccountManager.getInstance().isAddTeamMember() && (!hasOrgDep())) {
                        if (contentView != null) {
                            contentView.findViewById(R.id.btn_add_member).setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (contentView != null) {
                            contentView.findViewById(R.id.btn_add_member).setVisibility(View.GONE);
                        }
                    }
                    contentView.setContentDescription("this is for menu");
                    contentView.setFocusable(true);
                    // The x offset is the anchor width minus 138 dp, which moves the 135 dp popup
                    // left so it ends near the anchor's right edge; y is -1 px. Example at density
                    // 3: a 144 px anchor gives 144 - 414 = -270 px, and the 405 px popup then ends
                    // 9 px left of the anchor's right edge.
                    generalPopUpWindow.showAsDropDown(mToolbar.findViewById(R.id.action_add), mToolbar.findViewById(R.id.action_add).getWidth() - ThemeUtil.dpToPx(this, 138), -1);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (slidingMenu.isMenuShowing()) {
                slidingMenu.toggle();
                return true;
            } else if (operateLayout != null && operateLayout.isShown()) {
                closeOperateLayout();
                return true;
            } else {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(home);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Shown on the task tab when there are no unread tasks but notices exist; updateTaskTabSize
     * never makes it visible at the same time as tv_tab_task_notify.
     */
    private ImageView tv_tab_task_notify_mute;

    public void findViews() {
        iv_tab_conv = (ImageView) findViewById(R.id.iv_tab_conv);
        iv_tab_contact = (ImageView) findViewById(R.id.iv_tab_contact);
        iv_tab_task = (ImageView) findViewById(R.id.iv_tab_task);
        iv_tab_discover = (ImageView) findViewById(R.id.iv_tab_discover);
        tv_tab_conv = (TextView) findViewById(R.id.tv_tab_conv);
        tv_tab_contact = (TextView) findViewById(R.id.tv_tab_contact);
        tv_tab_task = (TextView) findViewById(R.id.tv_tab_task);
        tv_tab_discover = (TextView) findViewById(R.id.tv_tab_discover);
        tv_tab_conv_notify = (TextView) findViewById(R.id.tv_tab_conv_notify);
        tv_tab_task_notify = (TextView) findViewById(R.id.tv_tab_task_notify);
        tv_tab_task_notify_mute = (ImageView) findViewById(R.id.tv_tab_task_notify_mute);
        tv_tab_discover_notify = (ImageView) findViewById(R.id.tv_tab_discover_notify);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    /**
     * Fills the menu header from the current account only when it has a contact; called during
     * menu setup and again on each AccountUpdateEvent.
     */
    private void initAccountView(SlidingMenu slidingMenu) {
        if (AccountManager.getInstance().getAccount().getContact() != null) {
            HeadImgCreate.getAvatarBitmap((ImageView) slidingMenu.getMenu().findViewById(R.id.riv_menu_portrait), AccountManager.getInstance().getAccount().getUserId(),
                    AccountManager.getInstance().getAccount().getAvatarTime(), AccountManager.getInstance().getAccount().getName());
            ((TextView) slidingMenu.getMenu().findViewById(R.id.tv_menu_note)).setText(AccountManager.getInstance().getAccount().getPhone());
            ((TextView) slidingMenu.getMenu().findViewById(R.id.tv_menu_name)).setText(AccountManager.getInstance().getAccount().getName());
        }

    }

    /**
     * Picks which expired-grant view applies. The touch mode is reset to 0 first and only
     * showGrantInvalid_more30 changes it, so any other outcome leaves mode 0. Status EXPIRED with
     * at most 30 users gives the banner and more users the full overlay, for example 30 users
     * gives the banner and 31 the overlay. Any other status closes both.
     */
    private void initGrantExpiredView() {
        slidingMenu.setTouchModeAbove(0);
        if ("EXPIRED".equals(AccountManager.getInstance().getAccount().getLoginCorporation().getStatus())) {
            if (AccountManager.getInstance().getAccount().getLoginCorporation().getUsers_cnt() <= 30) {
                showGrantInvalid_less30();
                closeGrantInvalid_more30();
            } else {
                closeGrantInvalid_less30();
                showGrantInvalid_more30();
            }
        } else {
            closeGrantInvalid_less30();
            closeGrantInvalid_more30();
        }
    }

    private void closeGrantInvalid_less30() {
        if (grantInvalidLayout_less30 != null) {
            // Resets the 5 dp padding that showGrantInvalid_less30 added to top_ll.
            LinearLayout main = (LinearLayout) findViewById(R.id.top_ll);
            main.setPadding(0, 0, 0, 0);
            main.removeView(grantInvalidLayout_less30);
            grantInvalidLayout_less30 = null;
        }
    }

    private void showGrantInvalid_less30() {
        // Rebuilds the banner when there is none or it is not on screen; while the banner is
        // visible a call does nothing.
        if (grantInvalidLayout_less30 == null || !grantInvalidLayout_less30.isShown()) {
            grantInvalidLayout_less30 = LayoutInflater.from(this).inflate(R.layout.grant_invalid_less30_layout, null);
            grantInvalidLayout_less30.findViewById(R.id.grant_info_rl).setOnClickListener(this);
            TextView grant_info_content_tv = (TextView) grantInvalidLayout_less30.findViewById(R.id.grant_info_content_tv);
            // Administrators always get the renew banner. Other users get the contact-admin banner
            // only until the grant_info_rl preference is set, which onClick does when they tap it.
            if (AccountManager.getInstance().getAccount().getLoginCorporation().isAdministrator()) {
                grant_info_content_tv.setText("你的高级功能已受限，如需继续使用请前往续费");
                LinearLayout main = (LinearLayout) findViewById(R.id.top_ll);
                int padding5 = ThemeUtil.dpToPx(this, 5);
                main.setPadding(padding5, padding5, padding5, padding5);
                main.addView(grantInvalidLayout_less30, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                String adminName = "";
                // The first id in the corporation's admins JSON array is looked up as a contact;
                // any exception on the way is swallowed and leaves the name empty.
                try {
                    JSONArray jsonArray = JSONArray.parseArray(AccountManager.getInstance().getAccount().getLoginCorporation().getAdmins());
                    Contact contact = ContactDaoHelper.getInstance().getContactByUid(jsonArray.getString(0));
                    adminName = contact.getName();
                } catch (Exception e) {
                }
                grant_info_content_tv.setText("你的高级功能已受限，续期请联系管理员" + adminName);
                // When the preference is true the banner is inflated but never attached, so the
                // field is non-null but not shown, and the next call inflates it again.
                if (!RCSApp.getInstance().getPreferences().getBoolean("grant_info_rl", false)) {
                    LinearLayout main = (LinearLayout) findViewById(R.id.top_ll);
                    int padding5 = ThemeUtil.dpToPx(this, 5);
                    main.setPadding(padding5, padding5, padding5, padding5);
                    main.addView(grantInvalidLayout_less30, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        }
    }

    private void closeGrantInvalid_more30() {
        // Removes the full overlay and clears the reference; the touch mode is reset by
        // initGrantExpiredView, not here.
        if (grantInvalidLayout_more30 != null) {
            RelativeLayout main = (RelativeLayout) findViewById(R.id.main_layout);
            main.removeView(grantInvalidLayout_more30);
            grantInvalidLayout_more30 = null;
        }
    }

    private void showGrantInvalid_more30() {
        // Touch mode 2 is set before the visibility check, so it applies even when the overlay is
        // already showing.
        slidingMenu.setTouchModeAbove(2);
        if (grantInvalidLayout_more30 == null || !grantInvalidLayout_more30.isShown()) {
            // The overlay fills main_layout, centred over the tabs; only its three buttons are
            // wired to onClick.
            grantInvalidLayout_more30 = LayoutInflater.from(this).inflate(R.layout.grant_invalid_more30_layout, null);
            TextView grant_invalid_content2_tv = (TextView) grantInvalidLayout_more30.findViewById(R.id.grant_invalid_content2_tv);
            Button grant_invalid_content3_tv = (Button) grantInvalidLayout_more30.findViewById(R.id.grant_invalid_content3_tv);
            Button grant_invalid_content4_tv = (Button) grantInvalidLayout_more30.findViewById(R.id.grant_invalid_content4_tv);
            TextView grant_invalid_content6_tv = (TextView) grantInvalidLayout_more30.findViewById(R.id.grant_invalid_content6_tv);
            // Administrators get a pay button and a visible button for editing team members. Other
            // users get a call-admin button that shows the admin's phone in brackets when it is
            // known, and the member button is hidden.
            if (AccountManager.getInstance().getAccount().getLoginCorporation().isAdministrator()) {
                grant_invalid_content2_tv.setText("续期专业版或保持团队规模为30人即可使用");
                grant_invalid_content3_tv.setText("付费专业版");
                grant_invalid_content4_tv.setVisibility(View.VISIBLE);
            } else {
                String adminName = "";
                String adminNumber = "";
                try {
                    JSONArray jsonArray = JSONArray.parseArray(AccountManager.getInstance().getAccount().getLoginCorporation().getAdmins());
                    Contact contact = ContactDaoHelper.getInstance().getContactByUid(jsonArray.getString(0));
                    adminName = contact.getName();
                    adminNumber = contact.getPhone();
                } catch (Exception e) {
                }
                grant_invalid_content2_tv.setText("你可联系团队管理员" + adminName + "续期专业版");
                grant_invalid_content3_tv.setText("呼叫管理员" + (TextUtils.isEmpty(adminNumber) ? "" : "(" + adminNumber + ")"));
                grant_invalid_content4_tv.setVisibility(View.GONE);
            }
            // All three buttons go to onClick, which separates the admin and non-admin cases again
            // through isAdministrator.
            grant_invalid_content3_tv.setOnClickListener(this);
            grant_invalid_content4_tv.setOnClickListener(this);
            grant_invalid_content6_tv.setOnClickListener(this);
            RelativeLayout main = (RelativeLayout) findViewById(R.id.main_layout);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            main.addView(grantInvalidLayout_more30, layoutParams);
        }
    }

    /**
     * Also sets the activity title to the corporation name. authed 1 shows sidebar_authentication,
     * 0 or 3 show pro_undue, and 2 shows in_audit; any other value keeps the previous image.
     */
    private void initGrantView(SlidingMenu slidingMenu) {
        Corporation corporation = AccountManager.getInstance().getAccount().getLoginCorporation();
        setTitle(corporation.getCorp_name());
        ImageView mIcon = (ImageView) slidingMenu.getMenu().findViewById(R.id.auth_icon);
        if (corporation.getAuthed() == 1) {
            mIcon.setImageResource(R.drawable.sidebar_authentication);
        } else if (corporation.getAuthed() == 0 || corporation.getAuthed() == 3) {
            mIcon.setImageResource(R.drawable.pro_undue);
        } else if (corporation.getAuthed() == 2) {
            mIcon.setImageResource(R.drawable.in_audit);
        }
    }

    /**
     * Stores the sliding-menu views that setListeners and the BusinessCardEvent handler use, so it
     * must run inside initMenus before setListeners.
     */
    public void findMenuViews(SlidingMenu slidingMenu) {
        rl_menu_left_set = (RelativeLayout) slidingMenu.getMenu().findViewById(R.id.rl_menu_left_set);
        tvBusinessCard = (TextView) slidingMenu.getMenu().findViewById(R.id.tv_business_card);
        ivIconEdit = (ImageView) slidingMenu.getMenu().findViewById(R.id.icon_edit);
        mAccountInfo = (RelativeLayout) slidingMenu.getMenu().findViewById(R.id.tv_account_info);
        menu_layout = (RelativeLayout) slidingMenu.getMenu().findViewById(R.id.menu);
        MyLogger.getLogger().d("Account is null?" + (AccountManager.getInstance().getAccount() == null));
        ((TextView) slidingMenu.getMenu().findViewById(R.id.tv_menu_left_accounts)).setText("" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name());

        initAccountView(slidingMenu);
        initGrantView(slidingMenu);
    }

    /**
     * The toolbar title is blanked before setSupportActionBar. fragmentManager must be set before
     * setTabSelection, which opens the conversation tab as the first tab.
     */
    public void initViews() {
        mToolbar.setTitle("");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.textColorPrimary));
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.main_menu_icon);
        fragmentManager = getSupportFragmentManager();
        setTabSelection(CONVERSATION_TAB_ID);
        // Badge rule: 0 hides it, 1 to 9 use the small background, 10 and up the large one, and
        // anything above 99 shows an ellipsis. Examples: 7 shows 7 on the small background, 42
        // shows 42 on the large one, and 150 shows the ellipsis. The ConvChangeEvent branch
        // repeats this rule.
        int unread_count = ConversationDaoHelper.getInstance().getConversationTotalUnreadNum(true);
        if (unread_count == 0) {
            tv_tab_conv_notify.setVisibility(View.GONE);
        } else {
            tv_tab_conv_notify.setVisibility(View.VISIBLE);
            tv_tab_conv_notify.setBackgroundResource(unread_count < 10 ? R.drawable.public_list_item_notify : R.drawable.public_list_item_notify_large);
            tv_tab_conv_notify.setText(unread_count > 99 ? "···" : unread_count + "");
        }
        updateTaskTabSize();
    }

    /**
     * Unread tasks take priority: any unread count shows the raw number with no 99 cap. Only when
     * that count is 0 does the notice count decide whether the mute dot shows.
     */
    private void updateTaskTabSize() {
        long unReadNum = TaskDaoHelper.getInstance().getTotalUnReadNum();
        if (unReadNum == 0) {
            tv_tab_task_notify.setVisibility(View.GONE);

            long noticeNum = TaskDaoHelper.getInstance().getTotalNoticeNum();
            if (noticeNum == 0) {
                tv_tab_task_notify_mute.setVisibility(View.GONE);
            } else {
                tv_tab_task_notify_mute.setVisibility(View.VISIBLE);
            }
        } else {
            tv_tab_task_notify_mute.setVisibility(View.GONE);
            tv_tab_task_notify.setVisibility(View.VISIBLE);
            tv_tab_task_notify.setText(unReadNum + "");
        }
    }

    /**
     * Builds the left sliding menu over the activity content with a 0.35 fade and the menu_offset
     * dimension as its behind offset. Opening it posts TaskChangeEvent ACTION_CLOSE_ADD on the
     * bus.
     */
    public void initMenus() {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setBehindOffsetRes(R.dimen.menu_offset);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT, true);
        slidingMenu.setMenu(R.layout.fragment_sliding_menu);
        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.ACTION_CLOSE_ADD, null));
            }
        });
        findMenuViews(slidingMenu);
    }

    /**
     * Returns two pixel values. Index 0 is the platform status_bar_height dimension on Lollipop
     * and later, and 0 before that or when the resource is missing. Index 1 is 50 dp through
     * ThemeUtil.dpToPx, about 150 px at density 3.
     */
    public int[] getSystemBarHeight() {
        int[] result = new int[]{0, ThemeUtil.dpToPx(this, 50)};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result[0] = getResources().getDimensionPixelSize(resourceId);
            }
        }
        MyLogger.getLogger().d("MainTabActivity::getSystemBarHeight height is [" + result[0] + "," + result[1] + "] || SDK_INT=" + Build.VERSION.SDK_INT);
        return result;
    }

    /**
     * Root view of the add popup; null until initPopupWindow runs.
     */
    private View contentView = null;

    /**
     * Builds the 135 dp wide add popup. Because it is focusable and has a background drawable,
     * Back and outside taps dismiss it. Each entry checks ViewUtil.canClick, logs an analytics
     * event, dismisses the popup and then opens its target. The three selection entries differ
     * only in the request code passed to SelectContactActivity.
     */
    private void initPopupWindow() {
        contentView = getLayoutInflater().inflate(R.layout.message_popup_window, null, true);
        generalPopUpWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        generalPopUpWindow.setWidth(ThemeUtil.dpToPx(this, 135));
        generalPopUpWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.public_bg_light_nm));
        generalPopUpWindow.setOutsideTouchable(true);
        generalPopUpWindow.setAnimationStyle(R.style.PopupWindowAnimation);

        if (AccountManager.getInstance().isShowTeleConf()) {
            contentView.findViewById(R.id.btn_create_group_call).setVisibility(View.VISIBLE);
        } else {
            contentView.findViewById(R.id.btn_create_group_call).setVisibility(View.GONE);
        }
        // Same visibility rule that onOptionsItemSelected applies again on each opening.
        if (AccountManager.getInstance().isAddTeamMember() && (!hasOrgDep())) {
            contentView.findViewById(R.id.btn_add_member).setVisibility(View.VISIBLE);
        } else {
            contentView.findViewById(R.id.btn_add_member).setVisibility(View.GONE);
        }

        contentView.findViewById(R.id.btn_create_conversation_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ViewUtil.canClick()) {
                    MobclickAgent.onEvent(MainTabActivity.this, "CreateChat");
                    if (generalPopUpWindow.isShowing()) {
                        generalPopUpWindow.dismiss();
                    }
                    SelectContactActivity.startSelectContactActivityByList(MainTabActivity.this, 100, null, null, null, null, false);
                }
            }
        });
        contentView.findViewById(R.id.btn_create_group_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ViewUtil.canClick()) {
                    MobclickAgent.onEvent(MainTabActivity.this, "CreateConference");
                    if (generalPopUpWindow.isShowing()) {
                        generalPopUpWindow.dismiss();
                    }
                    SelectContactActivity.startSelectContactActivityByList(MainTabActivity.this, 103, null, null, null, null, false);
                }
            }
        });
        contentView.findViewById(R.id.btn_create_group_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()) {
                    MobclickAgent.onEvent(MainTabActivity.this, "CreateVideoConference");
                    if (generalPopUpWindow.isShowing()) {
                        generalPopUpWindow.dismiss();
                    }
                    SelectContactActivity.startSelectContactActivityByList(MainTabActivity.this, 110, null, null, null, null, false);
                }
            }
        });
        contentView.findViewById(R.id.btn_add_member).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ViewUtil.canClick()) {
                    MobclickAgent.onEvent(MainTabActivity.this, "AddContact");
                    if (generalPopUpWindow.isShowing()) {
                        generalPopUpWindow.dismiss();
                    }
                    AddPhoneContactActivity.showAddPhoneContactActivity(MainTabActivity.this);
                }
            }
        });
        contentView.findViewById(R.id.btn_create_task).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ViewUtil.canClick()) {
                    MobclickAgent.onEvent(MainTabActivity.this, "AddTask");
                    if (generalPopUpWindow.isShowing()) {
                        generalPopUpWindow.dismiss();
                    }
                    // The task tab is selected before the event is posted. The tab change is only
                    // scheduled through commitAllowingStateLoss, while EventBus delivers the event
                    // during post.
                    setTabSelection(TASK_TAB_ID);
                    EventBus.getDefault().post(new TaskChangeEvent(TaskChangeEvent.ACTION_WANT_ADD, null));
                }
            }
        });
    }

    /**
     * Tab layouts and menu rows all go to onClick. The toolbar navigation icon toggles the sliding
     * menu and logs whether the click opened or closed it.
     */
    public void setListeners() {
        findViewById(R.id.conv_tab_layout).setOnClickListener(this);
        findViewById(R.id.contact_tab_layout).setOnClickListener(this);
        findViewById(R.id.task_tab_layout).setOnClickListener(this);
        findViewById(R.id.discover_tab_layout).setOnClickListener(this);
        findViewById(R.id.rl_menu_left_share).setOnClickListener(this);
        findViewById(R.id.rl_menu_left_accounts).setOnClickListener(this);
        findViewById(R.id.rl_menu_left_resource).setOnClickListener(this);
        findViewById(R.id.ll_card).setOnClickListener(this);
        rl_menu_left_set.setOnClickListener(this);
        mAccountInfo.setOnClickListener(this);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (slidingMenu.isMenuShowing()) {
                    MobclickAgent.onEvent(MainTabActivity.this, "CloseSlidingMenuByClick");
                } else {
                    MobclickAgent.onEvent(MainTabActivity.this, "OpenSlidingMenuByClick");
                }
                slidingMenu.toggle();
            }
        });
    }

    /**
     * EventBus calls this on the main thread for every posted IEventType. The branches are tested
     * in order with instanceof, so each event runs only the first branch that matches. Several
     * branches post further events that come back through this same method.
     */
    public void onEventMainThread(IEventType event) {
        if (event instanceof AccountUpdateEvent) {
            initAccountView(slidingMenu);

        } else if (event instanceof AppUpdateEvent) {
            checkUpForUpdate();
        } else if (event instanceof AuthoGrantEvent) {
            // Refreshes the grant icon and title, the expired-grant views and the configured
            // popup, then posts UpdateCropInfoEvent, which returns here to refresh the team name
            // in the menu.
            initGrantView(slidingMenu);
            initGrantExpiredView();
            checkOperateEvent();
            EventBus.getDefault().post(new UpdateCropInfoEvent());
        } else if (event instanceof MainSuicideEvent) {
            this.finish();
        } else if (event instanceof TaskDbEvent || event instanceof TaskDataEvent
                || event instanceof DynamicDbEvent || event instanceof DynamicDataEvent) {
            updateTaskTabSize();
        } else if (event instanceof MailCountEvent) {
            MailUtils.initMailUnreadCount();
        } else if (event instanceof ConvChangeEvent) {
            int unread_count = ConversationDaoHelper.getInstance().getConversationTotalUnreadNum(true);
            if (unread_count == 0) {
                tv_tab_conv_notify.setVisibility(View.GONE);
            } else {
                tv_tab_conv_notify.setVisibility(View.VISIBLE);
                tv_tab_conv_notify.setBackgroundResource(unread_count < 10 ? R.drawable.public_list_item_notify : R.drawable.public_list_item_notify_large);
                tv_tab_conv_notify.setText(unread_count > 99 ? "···" : unread_count + "");
            }
        } else if (event instanceof DiscoverChangeEvent) {
            DiscoverChangeEvent changeEvent = (DiscoverChangeEvent) event;
            if (changeEvent.isShowRedPoint()) {
                tv_tab_discover_notify.setVisibility(View.VISIBLE);
            } else {
                tv_tab_discover_notify.setVisibility(View.GONE);
            }
        } else if (event instanceof ChangeCropEvent) {
            // Switching teams marks the tab for reset on the next delayed resume. It then fans out
            // into events handled in this method: ConvChangeEvent recounts the badge,
            // UpdateCropInfoEvent refreshes the menu name and AuthoGrantEvent redraws the grant
            // state and popup. The discover unread count is also fetched again.
            isResetTab = true;
            EventBus.getDefault().post(new ConvChangeEvent(ConvChangeEvent.TYPE_UPDATE));
            EventBus.getDefault().post(new UpdateCropInfoEvent());
            EventBus.getDefault().post(new AuthoGrantEvent(true));
            DiscoversMgr.getInstance().getDiscoverUnreadCount(true);
        } else if (event instanceof UpdateCropInfoEvent) {
            ((TextView) slidingMenu.getMenu().findViewById(R.id.tv_menu_left_accounts)).setText(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name());
        } else if (event instanceof FullScreenEvent) {
            FullScreenEvent conflictEvent = (FullScreenEvent) event;
            // The same plain Integer event is posted before each takeover screen in this branch
            // and the next; only subscribers that take Integer events receive it.
            EventBus.getDefault().post(34848);
            FullScreenActivity.startConflictActivity(this, conflictEvent.getType());
        } else if (event instanceof KickedOutEvent) {
            // Only the KICKED_OUT and TEAM_DISSOLVE types open a screen; other types are ignored.
            if (((KickedOutEvent) event).getType() == KickedOutEvent.KICKED_OUT) {
                EventBus.getDefault().post(34848);
                KickOutActivity.startKickedOutActivity(this);
            } else if (((KickedOutEvent) event).getType() == KickedOutEvent.TEAM_DISSOLVE) {
                EventBus.getDefault().post(34848);
                KickOutActivity.startTeamDissolveActivity(this);
            }
        } else if (event instanceof TeleconfTimeInsufficientEvent) {
            TeleConfLeftTimeNotifyActivity.showTeleConfLeftTimeNotifyActivity(this);
        } else if (event instanceof BusinessCardEvent) {
            // 根据工作名片查询/编辑的结果更新侧边菜单
            BusinessCardEvent businessCardEvent = (BusinessCardEvent) event;
            // A successful query shows the stored sign, or the edit prompt with its edit icon when
            // the sign is empty. Add and update successes run the query again through
            // initBusinessCard, and delete resets the entry to the prompt.
            switch (businessCardEvent.getStatus()) {
                case BusinessCardEvent.CARD_QUERY_SUCCESS:
                    MyLogger.getLogger().i("查询成功");
                    //得到SIGN字段
                    String oldCard = businessCardEvent.getMsg().getSign();
                    businessCardEvent.getMsg().getResultCode();
                    if (!TextUtils.isEmpty(oldCard)) {
                        tvBusinessCard.setText(oldCard);
                        ivIconEdit.setVisibility(View.GONE);
                    } else {
                        tvBusinessCard.setText("编辑工作名片");
                        ivIconEdit.setVisibility(View.VISIBLE);
                    }
                    break;
                case BusinessCardEvent.CARD_ADD_SUCCESS:
                case BusinessCardEvent.CARD_UPDATE_SUCCESS:
                    initBusinessCard();
                    break;
                case BusinessCardEvent.CARD_DELETE_SUCCESS:
                    tvBusinessCard.setText("编辑工作名片");
                    ivIconEdit.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Views that are LinearLayouts skip the ViewUtil.canClick gate; any other view is ignored
        // when canClick returns false.
        if (!(view instanceof LinearLayout) && !ViewUtil.canClick()) {
            MyLogger.getLogger().d("MainTabActivity::onClick return ");
            return;
        }
        switch (view.getId()) {
            case R.id.grant_info_rl:
                // Administrators open the explanation screen. Other users open the first admin's
                // contact detail, and the banner is closed and grant_info_rl is stored, so
                // showGrantInvalid_less30 stops attaching it.
                if (AccountManager.getInstance().getAccount().getLoginCorporation().isAdministrator()) {
                    AuthoExplainActivity.showActivity(this);
                } else {
                    JSONArray jsonArray = JSONArray.parseArray(AccountManager.getInstance().getAccount().getLoginCorporation().getAdmins());
                    //管理员
                    ContactDetailActivity.showDetailActivity(this, jsonArray.getString(0));
                    RCSApp.getInstance().getPreferences().edit().putBoolean("grant_info_rl", true).commit();
                    closeGrantInvalid_less30();
                }
                break;
            case R.id.conv_tab_layout:
                setTabSelection(CONVERSATION_TAB_ID);
                break;
            case R.id.contact_tab_layout:
                setTabSelection(CONTACT_TAB_ID);
                break;
            case R.id.task_tab_layout:
                setTabSelection(TASK_TAB_ID);
                break;
            case R.id.discover_tab_layout:
                MobclickAgent.onEvent(this, "DiscoverTab");
                // Fetches the discover unread count with false, where doOnCreateDelayed and the
                // ChangeCropEvent branch pass true.
                DiscoversMgr.getInstance().getDiscoverUnreadCount(false);
                setTabSelection(DISCOVER_TAB_ID);
                break;
            case R.id.rl_menu_left_accounts:
                MobclickAgent.onEvent(this, "ClickTeam");
                // The analytics event is logged either way, but team management opens only when
                // isTeamCantEdit is false.
                if (!AccountManager.getInstance().isTeamCantEdit()) {
                    TeamManageActivity.showTeamManagerActivity(this);
                }
                break;
            case R.id.rl_menu_left_resource:
                MobclickAgent.onEvent(this, "Resource");
                ResConsumActivity.showActivity(this);
                break;
            case R.id.rl_menu_left_set:
                MobclickAgent.onEvent(this, "Setting");
                MainSettingActivity.startMainSettingActivity(this);
                break;
            case R.id.rl_menu_left_share:
                MobclickAgent.onEvent(this, "Share");
                ShareRcsActivity.showActivity(this);
                break;
            case R.id.ll_card:
                MobclickAgent.onEvent(this, "BusinessCard");
                BusinessCardActivity.showActivity(this);
                break;
            case R.id.tv_account_info:
                MobclickAgent.onEvent(this, "PersonalAccount");
                PersonalInfoActivity.startActivityFromMenu(MainTabActivity.this);
                break;
            case R.id.grant_invalid_content3_tv:
                // Administrators get the explanation screen. Other users dial the first admin's
                // phone with ACTION_CALL, which needs the CALL_PHONE permission; when no number is
                // found, nothing happens.
                if (AccountManager.getInstance().getAccount().getLoginCorporation().isAdministrator()) {
                    AuthoExplainActivity.showActivity(this);
                } else {
                    String adminNumber = "";
                    try {
                        JSONArray jsonArray = JSONArray.parseArray(AccountManager.getInstance().getAccount().getLoginCorporation().getAdmins());
                        Contact contact = ContactDaoHelper.getInstance().getContactByUid(jsonArray.getString(0));
                        adminNumber = contact.getPhone();
                    } catch (Exception e) {
                    }
                    if (!TextUtils.isEmpty(adminNumber)) {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + adminNumber));
                        startActivity(intent);
                    }
                }
                break;
            case R.id.grant_invalid_content4_tv:
                TeamEditMemberActivity.showTeamEditMemberActivity(this);
                break;
            case R.id.grant_invalid_content6_tv:
                ChangeRcsActivity.showActivity(this);
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent must come before processExtraData and the delayed resume callback, since both
        // read getIntent(). Here notification extras are routed at once, unlike the one-second
        // delay on first launch. An open sliding menu is closed.
        super.onNewIntent(intent);
        MyLogger.getLogger().d("MainTabActivity onNewIntent");
        inboxId = -1;
        setIntent(intent);
        processExtraData();

        //重置考勤数据
        AttendanceMgr.getInstance().init();
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
        }
    }

    /**
     * Maps the notification_type extra to a destination: 0 opens the task from task_id, 1 the
     * conversation tab, 2 and 3 the conversation from conv_id, and 5 the group-team conversation
     * from conv_id. 4, 6, 8 and 9 open their own screens. The default -1, 7 and any other value do
     * nothing, and a missing id extra reads as 0.
     */
    private void processExtraData() {
        int reqeustCode = getIntent().getIntExtra("notification_type", -1);
        MyLogger.getLogger().d("MainTabActivity, processExtraData, type=" + reqeustCode);
        switch (reqeustCode) {
            case 0:
                long taskId = getIntent().getLongExtra("task_id", 0);
                TaskDetailActivity.showActivity(this, taskId, false);
                break;
            case 1:
                setTabSelection(CONVERSATION_TAB_ID);
                break;
            case 2:
                long conv_id = getIntent().getLongExtra("conv_id", 0);
                MessageActivity2.startMessageActivityFromConversation(this, conv_id);
                break;
            case 3:
                conv_id = getIntent().getLongExtra("conv_id", 0);
                MessageActivity2.startMessageActivityFromConversation(this, conv_id);
                break;
            case 4:
                AdminApproveActivity.startAdminApproveActivity(this);
                break;
            case 5:
                conv_id = getIntent().getLongExtra("conv_id", 0);
                MessageActivity2.startMessageActivityFromGroupTeam(this, conv_id);
                break;
            case 6:
                TeleConferenceSdActivity.showActivity(this);
                break;
            case 8:
                MailListActivity.showMailListActivity(this);
                break;
            case 9:
                AttendanceActivity.showActivity(this);
                break;
        }
    }

    /**
     * Resets every tab's icon and colour, hides every created fragment, then highlights the chosen
     * tab. In a single transaction it either adds that tab's fragment to fl_main_content on first
     * use or shows the existing one. commitAllowingStateLoss lets this run from delayed callbacks
     * and event handlers after state was saved, in which case the change is not part of the saved
     * state. A position outside 0 to 3 leaves every tab unselected and every fragment hidden.
     */
    private void setTabSelection(int position) {
        clearSelection();
        // 开启一个Fragment事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
        hideFragments(transaction);
        switch (position) {
            case CONVERSATION_TAB_ID:
                iv_tab_conv.setImageResource(mTabSelected[0]);
                tv_tab_conv.setTextColor(getResources().getColor(R.color.cor7));
                if (conversationFragment == null) {
                    conversationFragment = ConversationFragment.newInstance(true);
                    transaction.add(R.id.fl_main_content, conversationFragment);
                } else {
                    transaction.show(conversationFragment);
                }
                break;
            case CONTACT_TAB_ID:
                iv_tab_contact.setImageResource(mTabSelected[1]);
                tv_tab_contact.setTextColor(getResources().getColor(R.color.cor7));
                if (contactsFragment == null) {
                    contactsFragment = new ContactIndexFragmentNew();
                    transaction.add(R.id.fl_main_content, contactsFragment);
                } else {
                    transaction.show(contactsFragment);
                }
                // The contacts tab asks LoginManager for the current corporation's contact states
                // each time it is selected, not only when it is created.
                LoginManager.getInstance().getContactsStates(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
                break;
            case TASK_TAB_ID:
                iv_tab_task.setImageResource(mTabSelected[2]);
                tv_tab_task.setTextColor(getResources().getColor(R.color.cor7));
                if (taskTabFragment == null) {
                    taskTabFragment = new TaskTabFragment();
                    transaction.add(R.id.fl_main_content, taskTabFragment);
                } else {
                    transaction.show(taskTabFragment);
                }
                break;
            case DISCOVER_TAB_ID:
                iv_tab_discover.setImageResource(mTabSelected[3]);
                tv_tab_discover.setTextColor(getResources().getColor(R.color.cor7));
                if (discoverTabFragment == null) {
                    discoverTabFragment = new DiscoverFragment();
                    transaction.add(R.id.fl_main_content, discoverTabFragment);
                } else {
                    transaction.show(discoverTabFragment);
                }
                break;
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Restores the unselected icon and the cor4 text colour on all four tabs before
     * setTabSelection highlights one with cor7.
     */
    private void clearSelection() {
        iv_tab_conv.setImageResource(mTabUnselected[CONVERSATION_TAB_ID]);
        tv_tab_conv.setTextColor(getResources().getColor(R.color.cor4));

        iv_tab_contact.setImageResource(mTabUnselected[CONTACT_TAB_ID]);
        tv_tab_contact.setTextColor(getResources().getColor(R.color.cor4));

        iv_tab_task.setImageResource(mTabUnselected[TASK_TAB_ID]);
        tv_tab_task.setTextColor(getResources().getColor(R.color.cor4));

        iv_tab_discover.setImageResource(mTabUnselected[DISCOVER_TAB_ID]);
        tv_tab_discover.setTextColor(getResources().getColor(R.color.cor4));
    }

    /**
     * 将所有的Fragment都置为隐藏状态。
     *
     * @param transaction 用于对Fragment执行操作的事务
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (conversationFragment != null) {
            transaction.hide(conversationFragment);
        }
        if (contactsFragment != null) {
            transaction.hide(contactsFragment);
        }
        if (taskTabFragment != null) {
            transaction.hide(taskTabFragment);
        }
        if (discoverTabFragment != null) {
            transaction.hide(discoverTabFragment);
        }
    }

    /**
     * Can be called when no dialog exists; the field is cleared whenever a dialog was held, so a
     * later dialog starts fresh.
     */
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            mLoadingDialog = null;
        }
    }

    /**
     * 检查应用是否有更新
     */
    private void checkUpForUpdate() {
        // Asks the server for the latest version. A 204 reply means there is nothing to do.
        // Otherwise the dialog appears when AccountManager.wantUpdateApp(build) agrees or the
        // reply sets is_force. Forced updates also clear the SDK service config and get a dialog
        // with no cancel button. Any error while parsing or building the dialog is logged and
        // dropped.
        HttpEqClient.get("/neas/v1/versions", null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().d("Check update failed, response is " + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                MyLogger.getLogger().d("Check update onSuccess, response is " + responseString);
                if (statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
                    try {
                        JSONObject object = JSONObject.parseObject(responseString);
                        final String version = object.getString("version"); //server version
                        final String build = object.getString("build");//server build
                        final boolean is_force = object.getBoolean("is_force");
                        // The build number, not the version text, is what AccountManager compares
                        // and what a cancel stores.
                        boolean ifNeed = AccountManager.getInstance().wantUpdateApp(build);
                        //下次进入选择跳过 或 强制升级
                        if (ifNeed || is_force) {
                            String description = object.getString("description");
                            final String file_url = object.getString("file_url");
                            long size = object.getLongValue("size");
                            // new File(...).getName() keeps only the last path segment of the
                            // fixed prefix, the version and .apk, so a version of 2.1.0 gives a
                            // name ending in 2.1.0.apk inside FileUtil.MTC_DOWN_PATH.
                            final String fileName = new File("yiqi" + version + ".apk").getName();
                            // description is split on ASCII semicolons, else on full-width ones,
                            // else used whole; an empty one keeps the default single line.
                            // Example: fix login;faster sync gives two lines.
                            String[] data = new String[]{"无更新日志"};
                            if (!TextUtils.isEmpty(description)) {
                                if (description.contains(";")) {
                                    data = description.split(";");
                                } else if (description.contains("；")) {
                                    data = description.split("；");
                                } else {
                                    data[0] = description;
                                }
                            }
                            if (is_force) {
                                MyLogger.getLogger().d("removeServiceConfig");
                                SDKSharedPreferences.removeServiceConfig();

                                // The size text is size divided by 1000 as a float, so 15360
                                // becomes 15.36 MB.
                                newUpdateDialog = DialogFactory.getNewUpdateConfirmDialog(false, MainTabActivity.this, String.format(getResources().getString(R.string.upgrade_version_tip), version), String.format(getResources().getString(R.string.upgrade_size), (size * 1.0f / 1000) + " MB"), data, null, getResources().getString(R.string.upgrade), null, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The listener reads newUpdateDialog when it is clicked,
                                        // by which time the assignment it sits in has completed.
                                        downLoadFile(newUpdateDialog, file_url, FileUtil.MTC_DOWN_PATH + fileName);
                                    }
                                });
                                if (newUpdateDialog != null && !newUpdateDialog.isShowing()) {
                                    newUpdateDialog.show();
                                }
                            } else {
                                // Cancelling stores the build through setUpdateTime for
                                // wantUpdateApp to consult later; the upgrade button downloads
                                // just as in the forced case.
                                newUpdateDialog = DialogFactory.getNewUpdateConfirmDialog(true, MainTabActivity.this, String.format(getResources().getString(R.string.upgrade_version_tip), version), String.format(getResources().getString(R.string.upgrade_size), (size * 1.0f / 1000) + " MB"), data, getResources().getString(R.string.cancel), getResources().getString(R.string.upgrade), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        //input time
                                        AccountManager.getInstance().setUpdateTime(build);
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        downLoadFile(newUpdateDialog, file_url, FileUtil.MTC_DOWN_PATH + fileName);
                                    }
                                });
                                if (newUpdateDialog != null && !newUpdateDialog.isShowing()) {
                                    newUpdateDialog.show();
                                }
                            }
                        }
                    } catch (Exception e) {
                        MyLogger.getLogger().e("check for update go to 139 site!");
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Shared by both dialog branches; the download callbacks report progress, completion or
     * failure to the dialog passed in.
     */
    private DownloadProgressDialog newUpdateDialog = null;
    private HttpUtils httpUtils = null;

    /**
     * Downloads url to filePath with one HttpUtils created on first use and drives the given
     * dialog. Progress is shown as a whole percentage, success hands the dialog the file at
     * filePath, and failure dismisses it if it is still showing. Progress example: 2,500,000 of
     * 10,000,000 gives 0.25 and shows 25.
     */
    public void downLoadFile(final DownloadProgressDialog dialog, final String url, final String filePath) {
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
        }
        httpUtils.download(url, filePath, new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                MyLogger.getLogger().d(url + " down Success, localFile=" + responseInfo.result.getAbsolutePath());
                dialog.complementUpdate(new File(filePath));
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
                float percent = (float) (current * 1.0 / total);
                dialog.updateProgress((int) (percent * 100));
            }

            @Override
            public void onFailure(HttpException e, String s) {
                MyLogger.getLogger().d(url + " down Failure, exception=" + e.getMessage());
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * True when the org table holds more than one row; one row or none makes the add member entry
     * eligible to show.
     */
    public boolean hasOrgDep() {
        return OrgDaoHelper.getInstance().getTotalCount() > 1;
    }
}
