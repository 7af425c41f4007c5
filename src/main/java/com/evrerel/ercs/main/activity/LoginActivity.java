/*
 * Hosts the login and registration screens as fragments in one container and drives the login flow
 * from events on the default EventBus. onCreate clears the previous session, shows the login
 * fragment and checks for an app update a second later. onEventMainThread then walks the steps: a
 * token reply leads to a corporation lookup, the corporation list picks or asks for one
 * corporation, and the default-corporation reply starts the account. A GetCorpEvent swaps in a
 * registration fragment. The loading dialog, the fragment manager and the visible fragment are
 * shared by all these steps.
 */
package com.evrerel.ercs.main.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.GetCorpEvent;
import com.evrerel.ercs.app.event.main.LoginResponseEvent;
import com.evrerel.ercs.app.event.main.LoginSuicideEvent;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.utils.xutils.HttpUtils;
import com.evrerel.ercs.common.utils.xutils.exception.HttpException;
import com.evrerel.ercs.common.utils.xutils.http.ResponseInfo;
import com.evrerel.ercs.common.utils.xutils.http.callback.RequestCallBack;
import com.evrerel.ercs.common.view.dialog.DownloadProgressDialog;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.bean.RegstierInfo;
import com.evrerel.ercs.main.fragment.LoginFragment;
import com.evrerel.ercs.main.fragment.RegisterPswFragment;
import com.evrerel.ercs.main.fragment.RegisterTeamFragment;
import com.evrerel.ercs.main.fragment.RegisterTeamMultiFragment;
import com.evrerel.ercs.main.fragment.VerifyCodeFragment;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.main.utils.CommonUtils;
import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 登录界面
 */
public class LoginActivity extends  AppCompatActivity {

    /**
     * Container for every login and registration fragment; error paths set it back to visible.
     */
    private FrameLayout fl_content;
    /**
     * Kept so the corporation-list handlers can read the phone number typed on the login screen.
     */
    private LoginFragment loginFragment;
    /**
     * Account number from the launching intent, passed to the login fragment so it can be shown
     * there.
     */
    private String loginNumber;// 登录页面 账号
    /**
     * Listeners that get each touch before normal dispatch; whoever registers must unregister,
     * because the list keeps them.
     */
    private ArrayList<MyTouchListener> myTouchListeners = new ArrayList<MyTouchListener>();

    private RegstierInfo regstierInfo;
    public RegstierInfo getRegstierInfo() {
        return regstierInfo;
    }
    private Dialog loginDialog;

    /**
     * Creates the loading dialog on first use and then returns the same one. The handlers below
     * read the field directly and check it for null, because it stays null until this is called.
     */
    public Dialog getLoginDialog() {
        if (loginDialog == null) {
            loginDialog = DialogFactory.getLoadingDialog(this, "正在登录…");
        }
        return loginDialog;
    }

    public void setRegstierInfo(RegstierInfo regstierInfo) {
        this.regstierInfo = regstierInfo;
    }

    /**
     * Filled on first use by showLoginFragment or getVisibleFragment, whichever runs first.
     */
    private FragmentManager fragmentManager;

    /**
     * Kept in a field so the download click listeners can pass the dialog they belong to.
     */
    private DownloadProgressDialog newUpdateDialog = null;

    /**
     * Created on the first download and reused by later ones.
     */
    private HttpUtils httpUtils = null;

    /**
     * Opened after a logout. When the caller is an Activity, CLEAR_TASK is added to NEW_TASK, so
     * the old task's activities are removed and this screen is left alone in the task.
     */
    public static void startByLogout(Context context, String loginNumber) {
        MyLogger.getLogger().d("LoginActivity startByLogout");
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("loginNumber", loginNumber);
        if(context instanceof Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * NEW_TASK is set so this also works from a context that is not an Activity.
     */
    public static void startByStart(Context context){
        MyLogger.getLogger().d("LoginActivity startByStart");
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must come before any login request so that onEventMainThread gets the replies; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
        //这里清理下上一次登陆的的信息
        if (DbManager.getInstance() != null) {
            // Releases the database and the stored default account, so nothing from the last user
            // is carried into the new login.
            DbManager.getInstance().release();
        }
        if (AccountManager.getInstance().getAccount() != null) {
            AccountManager.getInstance().removeDefaultAccout();
        }

        HttpEqClient.reInit();

        loginNumber = getIntent().getStringExtra("loginNumber");
        findViews();
        initViews();
        // The update check waits 1000 ms on the container's handler, so it runs after the login
        // screen is laid out.
        fl_content.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkUpForUpdate();
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLogger.getLogger().d("LoginActivity onResume");
        MobclickAgent.onResume(this);
    }

    public void findViews() {
        fl_content = (FrameLayout) findViewById(R.id.fl_login_content);
    }

    public void initViews() {
        showLoginFragment();
    }

    /**
     * Adds, rather than replaces, the login fragment, with no back-stack entry; while it is
     * visible, back reaches the LoginFragment branch of onBackPressed and closes the activity.
     */
    public void showLoginFragment() {
        fl_content.setVisibility(View.VISIBLE);
        getWindow().setBackgroundDrawableResource(R.color.background_material_light);
        loginFragment = LoginFragment.newInstance(0, loginNumber);
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fl_login_content, loginFragment);
        transaction.commit();
    }

    /**
     * Asks the server for the latest version. A 204 reply means there is nothing to do. Otherwise
     * a dialog is shown when AccountManager wants this build or the reply marks it forced.
     */
    private void checkUpForUpdate() {
        HttpEqClient.get("/neas/v1/versions", null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                MyLogger.getLogger().d("Check update failed, response is " + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
               MyLogger.getLogger().d(
                            "Check update failed, response is " + responseString);
                if (statusCode != 204) {
                    try {
                        JSONObject object = JSONObject.parseObject(responseString);
                        final String version = object.getString("version");
                        final  String build = object.getString("build");
                        // fastjson returns a Boolean here, so a missing is_force fails on
                        // unboxing; the catch below absorbs that and any parse error.
                        boolean is_force = object.getBoolean("is_force");
                        if (AccountManager.getInstance().wantUpdateApp(build) || is_force) {
                            String description = object.getString("description");
                            final String file_url = object.getString("file_url");
                            long size = object.getLongValue("size");
                            // For example, version "2.1" is saved as "yiqi2.1.apk" under
                            // FileUtil.MTC_DOWN_PATH.
                            final String fileName = "yiqi" + version + ".apk";
                            // The changelog lines are split on the ASCII semicolon first, and on
                            // the full-width one only if there is no ASCII one. "a;b" gives two
                            // lines, text with no separator gives one line, and an empty
                            // description keeps the single default line.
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

                            // A forced update first removes the SDK's stored service config. The
                            // dialog is built with false, no cancel text and no cancel listener,
                            // so the only action offered is to upgrade.
                            if (is_force) {
                                MyLogger.getLogger().d("removeServiceConfig");
                                SDKSharedPreferences.removeServiceConfig();
                                // The size is divided by 1000 before the label is added: a size of
                                // 25000 shows as "25.0 MB".
                                newUpdateDialog = DialogFactory.getNewUpdateConfirmDialog(false, LoginActivity.this, String.format(getResources().getString(R.string.upgrade_version_tip), version), String.format(getResources().getString(R.string.upgrade_size), size * 1.0f / 1000 + " MB"), data, null, getResources().getString(R.string.upgrade), null, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        downLoadFile(newUpdateDialog, file_url, FileUtil.MTC_DOWN_PATH + fileName);
                                    }
                                });
                                if (newUpdateDialog != null) {
                                    if (!newUpdateDialog.isShowing()) {
                                        newUpdateDialog.show();
                                    }
                                }
                            } else {
                                // An optional update gets a cancel button that records this build
                                // through setUpdateTime, so AccountManager can compare it the next
                                // time wantUpdateApp is asked.
                                newUpdateDialog = DialogFactory.getNewUpdateConfirmDialog(true, LoginActivity.this, String.format(getResources().getString(R.string.upgrade_version_tip), version), String.format(getResources().getString(R.string.upgrade_size), size * 1.0f / 1000 + " MB"), data, getResources().getString(R.string.cancel), getResources().getString(R.string.upgrade), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AccountManager.getInstance().setUpdateTime(build);
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        downLoadFile(newUpdateDialog, file_url, FileUtil.MTC_DOWN_PATH + fileName);
                                    }
                                });
                                if (newUpdateDialog != null) {
                                    if (!newUpdateDialog.isShowing()) {
                                        newUpdateDialog.show();
                                    }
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
     * Downloads url to filePath and reports progress, completion or failure to the given dialog.
     */
    public void downLoadFile(final DownloadProgressDialog dialog, final String url, final String filePath) {
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
        }

        httpUtils.download(url, filePath, new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                MyLogger.getLogger().d(url + " down Success, localFile=" + responseInfo.result.getAbsolutePath());
                // The dialog gets the target path wrapped as a File, not the result object from
                // the callback.
                dialog.complementUpdate(new File(filePath));
            }


            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
                // For example, 512 of 2048 bytes gives 0.25, which is shown as 25.
                float percent = (float) ((current * 1.0) / (total));
                dialog.updateProgress((int) (percent * 100));
            }

            @Override
            public void onFailure(HttpException e, String s) {
                MyLogger.getLogger().d(url + " down Failure, exception=" + e.getMessage());
                // On failure the dialog is only dismissed; no retry is made.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

    }

    /**
     * EventBus calls this on the main thread for each posted IEventType, because of the
     * onEventMainThread name. LoginResponseEvent is dispatched by request step, LoginSuicideEvent
     * closes the screen, and GetCorpEvent chooses a registration fragment.
     */
    public void onEventMainThread(IEventType event) {
        if (event instanceof LoginResponseEvent) {                  //登录事件
            LoginResponseEvent loginResponseEvent = (LoginResponseEvent) event;
            switch (loginResponseEvent.getRequest_type()) {
                case LoginResponseEvent.REQUEST_TOKEN:
                    // A token reply that names a corp_id goes straight to logging into that
                    // corporation. Without a corp_id, or if the body is not JSON, the corporation
                    // list is fetched instead.
                    if (loginResponseEvent.getResponse_type() == LoginResponseEvent.LOGIN_REPONSE_SUCCESS) {
                        try {
                            org.json.JSONObject jsonObject = new org.json.JSONObject(loginResponseEvent.getResponse_msg());
                            if (jsonObject.has("corp_id")) {
                                LoginManager.getInstance().setLogingetCorporation(jsonObject.optLong("corp_id"));
                            } else {
                                LoginManager.getInstance().getCorporationListAsync();
                            }
                        } catch (JSONException e) {
                            LoginManager.getInstance().getCorporationListAsync();
                        }

                    } else {
                        if (loginDialog != null) {
                            loginDialog.dismiss();
                        }
                        // While VerifyCodeFragment is visible this activity shows no message of
                        // its own.
                        if (getVisibleFragment() instanceof VerifyCodeFragment) {

                        } else {
                            try {
                                org.json.JSONObject jsonObject = new org.json.JSONObject(loginResponseEvent.getResponse_msg());
                                // Shows the server's error_description when the body has one, a
                                // fixed text otherwise, and a network message if the body does not
                                // parse.
                                Toast.makeText(this, jsonObject.has("error_description") ? jsonObject.getString("error_description") : "登录失败", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Toast.makeText(this, "网络连接存在问题，请稍后再试", Toast.LENGTH_SHORT).show();
                            }
                            fl_content.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case LoginResponseEvent.REQUEST_CORP_LIST:
                   if (loginResponseEvent.getResponse_type() == LoginResponseEvent.LOGIN_REPONSE_SUCCESS) {
                        // An empty corporation list turns off full screen, hides the dialog and
                        // asks AccountManager for corporations matched by the phone contacts and
                        // the login phone.
                        if (AccountManager.getInstance().getAccount().getCorporationList().size() == 0) {
                            setNotFullScreen();
                            if (loginDialog != null) {
                                loginDialog.dismiss();
                            }

                            try {
                                String phoneContacts = AccountManager.getInstance().getPhoneContacts();
                                AccountManager.getInstance().getCorplistByContacts(phoneContacts,loginFragment.getLogin_phone());
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(this, "网络连接存在问题，请稍后再试", Toast.LENGTH_SHORT).show();
                                fl_content.setVisibility(View.VISIBLE);
                            }

                        } else if (AccountManager.getInstance().getAccount().getCorporationList().size() == 1) {
                            LoginManager.getInstance().setLogingetCorporation(AccountManager.getInstance().getAccount().getCorporationList().get(0).getCorp_id());
                        } else {
                            // With several, the one flagged last_login is chosen; the return
                            // leaves the whole handler, so the picker is not shown.
                            for (Corporation bean : AccountManager.getInstance().getAccount().getCorporationList()) {
                                if (bean.isLast_login()) {
                                    LoginManager.getInstance().setLogingetCorporation(bean.getCorp_id());
                                    return;
                                }
                            }
                            if (loginDialog != null) {
                                loginDialog.dismiss();
                            }
                            // If no corporation has the flag, the user picks one; the click logs
                            // into that corporation and brings the loading dialog back, creating
                            // it if needed.
                            DialogFactory.getCorpListDialog(this, AccountManager.getInstance().getAccount().getCorporationList(), new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    LoginManager.getInstance().setLogingetCorporation(AccountManager.getInstance().getAccount().getCorporationList().get(position).getCorp_id());
                                    getLoginDialog().show();
                                }
                            }).show();
                        }
                    } else {
                        if (loginDialog != null) {
                            loginDialog.dismiss();
                        }
                        if (getVisibleFragment() instanceof VerifyCodeFragment) {

                        } else if (getVisibleFragment() instanceof RegisterPswFragment) {
                            try {
                                String phoneContacts = AccountManager.getInstance().getPhoneContacts();
                                AccountManager.getInstance().getCorplistByContacts(phoneContacts,loginFragment.getLogin_phone());
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                org.json.JSONObject jsonObject = new org.json.JSONObject(loginResponseEvent.getResponse_msg());
                                Toast.makeText(this, jsonObject.has("error_description") ? jsonObject.getString("error_description") : "拉取企业列表失败", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Toast.makeText(this, "网络连接存在问题，请稍后再试", Toast.LENGTH_SHORT).show();
                            }
                            fl_content.setVisibility(View.VISIBLE);

                        } else {
                            try {
                                org.json.JSONObject jsonObject = new org.json.JSONObject(loginResponseEvent.getResponse_msg());
                                Toast.makeText(this, jsonObject.has("error_description") ? jsonObject.getString("error_description") : "拉取企业列表失败", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Toast.makeText(this, "网络连接存在问题，请稍后再试", Toast.LENGTH_SHORT).show();
                            }
                            fl_content.setVisibility(View.VISIBLE);

                        }
                    }
                    break;

                case LoginResponseEvent.REQUEST_DEFAULT_CORP:
                    // The dialog is dismissed before the result is checked, since this is the last
                    // step either way.
                    if (loginDialog != null) {
                        loginDialog.dismiss();
                    }
                    if (loginResponseEvent.getResponse_type() == LoginResponseEvent.LOGIN_REPONSE_SUCCESS) {
                        // Loads the account data first, then starts the message service.
                        LoginManager.getInstance().initAccountDataAfterLogin(this);
                        MyLogger.getLogger().d("LoginActivity onEventMainThread LOGIN_REPONSE_SUCCESS");
                        LoginManager.getInstance().startMessageService(this);
                    } else {
                        if (getVisibleFragment() instanceof VerifyCodeFragment) {

                        } else {
                            try {
                                org.json.JSONObject jsonObject = new org.json.JSONObject(loginResponseEvent.getResponse_msg());
                                Toast.makeText(this, jsonObject.has("error_description") ? jsonObject.getString("error_description") : "登录企业失败", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Toast.makeText(this, "网络连接存在问题，请稍后再试", Toast.LENGTH_SHORT).show();
                            }
                            fl_content.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

            }
        }else if (event instanceof LoginSuicideEvent) {
            // Sent when the login screen has to close; finish is enough, and onDestroy unregisters
            // the handler.
            finish();
        }else if(event instanceof GetCorpEvent){
            GetCorpEvent corpEvent = (GetCorpEvent) event;
            // Dismisses only if the dialog exists and is showing. Nothing is done unless the event
            // is a success.
            dissmissLoginDialog();
            FragmentTransaction transaction = null;
            if (corpEvent.getResponse_type() == GetCorpEvent.CREATE_REPONSE_SUCCESS) {
                    // From the login or verify-code screen, a non-empty JSON array of corporations
                    // opens RegisterTeamMultiFragment with the raw reply. An empty array, or a
                    // reply that is not an array, opens RegisterTeamFragment.
                    if (getVisibleFragment() instanceof LoginFragment||getVisibleFragment() instanceof VerifyCodeFragment){
                       try
                       {
                           JSONArray array = new JSONArray(corpEvent.getResponse_msg());
                           if(array.length()!=0){
                               transaction = fragmentManager.beginTransaction();
                               transaction.replace(R.id.fl_login_content, RegisterTeamMultiFragment.newInstance(corpEvent.getResponse_msg()));
                               transaction.addToBackStack(null);
                               // Allows state loss because the event can arrive after the activity
                               // state has been saved. The back-stack entry is added, but
                               // onBackPressed ignores back while a registration screen is
                               // visible.
                               transaction.commitAllowingStateLoss();
                           }else{
                               transaction = fragmentManager.beginTransaction();
                               transaction.replace(R.id.fl_login_content, new RegisterTeamFragment());
                               transaction.addToBackStack(null);
                               transaction.commitAllowingStateLoss();

                           }
                       }catch (Exception e){
                           transaction = fragmentManager.beginTransaction();
                           transaction.replace(R.id.fl_login_content, new  RegisterTeamFragment());
                           transaction.addToBackStack(null);
                           transaction.commitAllowingStateLoss();

                       }
                    }else{
                        // From any other screen RegisterTeamFragment is always used; the reply is
                        // not parsed.
                        MyLogger.getLogger().e("GetCorpEvent LoginActivity replace fl_login_content,RegisterTeamFragment");
                        transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.fl_login_content, new  RegisterTeamFragment());
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();

                }
            }
        }
    }

    public void registerMyTouchListener(MyTouchListener myTouchListener) {
        myTouchListeners.add(myTouchListener);
    }

    public void unRegisterMyTouchListener(MyTouchListener myTouchListener) {
        myTouchListeners.remove(myTouchListener);
    }

    /**
     * Each registered listener sees the event first. Listeners cannot consume it, because super
     * always dispatches it afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        for (MyTouchListener myTouchListener : myTouchListeners) {
            myTouchListener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface MyTouchListener {
        public void onTouchEvent(MotionEvent event);
    }

    /**
     * Back closes the activity on the login screen and does nothing on the three registration
     * screens. On any other screen it pops the fragment back stack.
     */
    @Override
    public void onBackPressed() {
        Fragment visibleFragment = getVisibleFragment();
        if (visibleFragment instanceof LoginFragment) {
            finish();
        } else if (visibleFragment instanceof RegisterPswFragment||visibleFragment instanceof RegisterTeamFragment||visibleFragment instanceof RegisterTeamMultiFragment) {
            // 注册页面不响应返回键
        } else {
            fragmentManager.popBackStack();
        }
    }

    // InviteCodeActivity is started by the register fragments through this activity (request 1100),
    // so its result lands here: hand it on to the fragment on screen.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getVisibleFragment().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the first non-null, visible fragment in the manager's list; null entries are
     * skipped. When none is visible it returns a new, unattached Fragment, so callers can use
     * instanceof and call methods without a null check.
     */
    public Fragment getVisibleFragment() {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment == null) continue;
            if (fragment.isVisible()) {
                return fragment;
            }
        }
        return new Fragment();
    }

    private void setFullScreen() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Clears FLAG_FULLSCREEN from the window attributes by AND with its complement, and drops
     * FLAG_LAYOUT_NO_LIMITS, so the status bar shows during the corporation-lookup step.
     */
    private void setNotFullScreen() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void dissmissLoginDialog() {
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // One second after the screen pauses, the app checks whether it is still in the
        // foreground, unless onDestroy has run in the meantime.
        fl_content.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isFinish)
                    checkAppOnSafe(LoginActivity.this);
            }
        }, 1000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLogger.getLogger().d("LoginActivity onDestroy");
        EventBus.getDefault().unregister(this);
        isFinish = true;
    }

    /**
     * Set only in onDestroy; it stops the delayed check in onPause from toasting for a destroyed
     * activity.
     */
    boolean isFinish = false;

    /**
     * 检查app是否安全
     */
    public boolean checkAppOnSafe(Context mContext) {
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager.getRunningTasks(1);
        // If the task list is empty the method returns false without showing a toast.
        if (tasksInfo.size() > 0) {
            // 应用程序位于堆栈的顶层
            MyLogger.getLogger().d("getPackageName" + getPackageName()+ " --vs-- " +tasksInfo.get(0).topActivity.getPackageName());
            // Since Android 5.0 getRunningTasks lists only this app's tasks, so the process's
            // importance tells whether the app was left.
            if (CommonUtils.isAppOnForeground(mContext)) {
                return true;
            } else {
                // The warning toast is shown only when the app is no longer in the foreground; the
                // method then returns false.
                Toast.makeText(mContext,"您已经离开"+getString(R.string.app_name)+"应用，请注意安全",Toast.LENGTH_SHORT).show();
            }
        }
        return false;

    }
}
