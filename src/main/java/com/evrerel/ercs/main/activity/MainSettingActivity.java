/*
 * Shows the settings menu and sends each row tap to another screen, logging an analytics event
 * named after the row first. Logging out takes two steps. The confirm dialog's listener posts an
 * integer event on the default EventBus, shows a loading dialog and queues message 1 on the
 * handler, and two seconds later the handler calls LoginManager to log out. The loadingDialog
 * field is shared between that listener and onDestroy.
 */
package com.evrerel.ercs.main.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.main.manager.LoginManager;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

public class MainSettingActivity extends BaseEventActivity implements View.OnClickListener {

    /**
     * 启动去MainSettingActivity
     */
    public static void startMainSettingActivity(Context context) {
        Intent i = new Intent(context, MainSettingActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
    }

    /**
     * Every row and the back bar share this activity as their click listener, and onClick tells
     * them apart by view id.
     */
    private void initView() {
        findViewById(R.id.rl_account_and_safe).setOnClickListener(this);
        findViewById(R.id.rl_notify).setOnClickListener(this);
        findViewById(R.id.rl_about_and_help).setOnClickListener(this);
        findViewById(R.id.tv_logout).setOnClickListener(this);
        findViewById(R.id.rl_set_title_bar_back).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a loading dialog that is still showing when the activity is destroyed, so its
        // window does not outlive the activity that owns it.
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    @Override
    public void onEventMainThread(IEventType event) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.rl_set_title_bar_back:
                finish();
                break;

            case R.id.rl_account_and_safe:
                MobclickAgent.onEvent(MainSettingActivity.this, "PersonalAccount");
                AccountActivity.startAccountActivityFromMenu(MainSettingActivity.this);
                break;

            case R.id.rl_notify:
                MobclickAgent.onEvent(MainSettingActivity.this, "Setting");
                NotifySetActivity.startSetActivity(MainSettingActivity.this);
                break;

            case R.id.rl_about_and_help:
                MobclickAgent.onEvent(MainSettingActivity.this, "About");
                AboutRcsActivity.showActivity(MainSettingActivity.this);
                break;

            case R.id.tv_logout:
                MobclickAgent.onEvent(MainSettingActivity.this, "Logout");
                // The listener passed here runs the whole logout sequence in order: the bus event,
                // the loading dialog, then the delayed handler message.
                Dialog dialog = DialogFactory.getConfirmDialog(MainSettingActivity.this, "退出后将接收不到消息，确认退出？", "取消", "退出", null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The integer itself is the event object, so only subscribers whose event
                        // parameter accepts an Integer receive it. It is posted before the loading
                        // dialog appears.
                        EventBus.getDefault().post(34848);
                        MyLogger.getLogger().e("AccountActivity user manual log out!");
                        // Kept in the field so onDestroy can dismiss it if the activity closes
                        // before the delayed logout runs.
                        loadingDialog = DialogFactory.getLoadingDialog(MainSettingActivity.this, "正在退出账号…");
                        loadingDialog.show();
                        // 延迟 2 秒后由 handler 执行真正的退出
                        handler.sendEmptyMessageDelayed(1, 2000);
                    }
                });
                dialog.show();
                break;
        }
    }

    private Dialog loadingDialog;

    /**
     * Built without a Looper argument, so it binds to the thread that creates the activity, and
     * handleMessage runs there. Only what == 1 does anything; other codes fall through to default.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    LoginManager.getInstance().logOut(MainSettingActivity.this);
                    break;
                default:
                    break;
            }
        }
    };
}
