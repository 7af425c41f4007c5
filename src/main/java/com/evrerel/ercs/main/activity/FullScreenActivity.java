/*
 * Shows a blocking full-screen notice whose content depends on an int type passed in the launching
 * intent: a login-elsewhere warning (0 or -1), a professional-edition expiry reminder (1), or an
 * account error (2). onCreate fills in the message and button labels for the type. The end
 * button's handler branches on the same type to log out, open AuthoExplainActivity, or just
 * finish. The relogin button stops the message service, shows a loading dialog and requests a
 * login to the stored corporation. The reply arrives as a LoginResponseEvent in onEventMainThread,
 * which restarts messaging on success, logs out otherwise, and then finishes.
 */
package com.evrerel.ercs.main.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.LoginResponseEvent;
import com.evrerel.ercs.auth.activity.AuthoExplainActivity;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.message.service.MessageService;
import com.umeng.analytics.MobclickAgent;

/***
 * 异地登录提示页面
 */
public class FullScreenActivity extends BaseEventActivity {

    /**
     * Intent extra key for the notice type; when the extra is missing, the type defaults to 0.
     */
    private static final String INTENT_TYPE = "type";
    /**
     * Read once in onCreate and checked again by the end-button handler, so both places must use
     * the same type values.
     */
    private int mType = 0;
    /**
     * Created on the first relogin tap and reused; onEventMainThread dismisses it when the login
     * reply arrives.
     */
    private Dialog loginDialog;

    /**
     * type=0、-1 异地登录提示，type=1 专业版到期提示，type=2 帐户异常提示
     */
    public static void startConflictActivity(Context context, int type) {
        Intent intent = new Intent(context, FullScreenActivity.class);
        intent.putExtra(INTENT_TYPE, type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common_single);
        // Swipe-back is off and the back key is swallowed, so the notice can only be left through
        // its buttons.
        setSwipeBackEnable(false);
        mType = getIntent().getIntExtra(INTENT_TYPE, 0);

        TextView messageTv = (TextView) findViewById(R.id.dialog_msg);
        Button end = (Button) findViewById(R.id.dialog_ok_btn);
        Button startBtn = (Button) findViewById(R.id.dialog_ok_relogin);
        View divider = findViewById(R.id.divider);

        // Types 0 and -1 set identical content and both hide the relogin button, so only the exit
        // action stays visible.
        if (mType == 0) {
            messageTv.setText("当前账号在另一台设备上登录，若非本人操作，你的登录密码可能已经泄露，请及时修改密码");
            startBtn.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);
            end.setText("退出");
            startBtn.setText("重新登录");
        } else if (mType == -1) {
            messageTv.setText("当前账号在另一台设备上登录，若非本人操作，你的登录密码可能已经泄露，请及时修改密码");
            startBtn.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);
            end.setText("退出");
            startBtn.setText("重新登录");
        } else if (mType == 1) {
            Account account = AccountManager.getInstance().getAccount();
            Corporation corporation = account.getLoginCorporation();
            // Expects the license to be a JSON string with an "end" time in milliseconds;
            // getLongValue gives 0 when the field is absent.
            String license = corporation.getLicense();
            JSONObject object = JSONObject.parseObject(license);
            long end_time = object.getLongValue("end");
            // Whole days remaining, truncated by integer division. For example, an end 36 hours
            // away gives 129600000 / 86400000 = 1 and shows "1天后", while anything under 24 hours
            // gives 0 and shows "1天内".
            long mEndDay = (end_time - System.currentTimeMillis()) / (1000 * 60 * 60 * 24);
            String mEndDayStr = mEndDay == 0 ? "1天内" : mEndDay + "天后";
            messageTv.setText("你购买的专业版将于" + mEndDayStr + "到期，到期后专业版的独享功能将会失效。为了不影响团队使用，建议你及时续费");
            end.setText("知道了");
        } else if (mType == 2) {
            messageTv.setText("您的帐户异常，请退出重新登录");
            end.setText("退出");
        }
        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()) {
                    // For the login-elsewhere and account-error types, exit logs out through
                    // LoginManager; this branch does not call finish itself.
                    if (mType == 0 || mType == -1) {
                        LoginManager.getInstance().logOut(FullScreenActivity.this);
                    } else if (mType == 1) {
                        // The expiry notice opens AuthoExplainActivity and closes itself; an
                        // unknown type only finishes.
                        AuthoExplainActivity.showActivity(FullScreenActivity.this);
                        finish();
                    } else if (mType == 2) {
                        LoginManager.getInstance().logOut(FullScreenActivity.this);
                    } else {
                        finish();
                    }
                }
            }
        });
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()) {
                    Account account = AccountManager.getInstance().getAccount();
                    // With no stored account or login corporation there is nothing to log back
                    // into, so the user is sent to the login screen.
                    if (account == null || account.getLoginCorporation() == null) {
                        LoginActivity.startByStart(FullScreenActivity.this);
                        finish();
                    } else {
                        // Stops messaging before re-logging in; onEventMainThread starts it again
                        // only after a successful login.
                        MessageService.stopMessageService(FullScreenActivity.this);
                        // The account is read again after the service stops, and the screen just
                        // finishes if it is gone.
                        if (AccountManager.getInstance().getAccount() == null || AccountManager.getInstance().getAccount().getLoginCorporation() == null) {
                            finish();
                        } else {
                            if (loginDialog == null) {
                                loginDialog = DialogFactory.getLoadingDialog(FullScreenActivity.this, "正在登录…");
                            }
                            if (!loginDialog.isShowing()) {
                                loginDialog.show();
                            }
                            // Logs in to the stored corp_id; the reply is expected as a
                            // LoginResponseEvent with request type 3.
                            LoginManager.getInstance().setLogingetCorporation(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
                        }
                    }
                }
            }
        });

        // Keeps the dialog-styled window open when the user taps outside it.
        setFinishOnTouchOutside(false);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume in onResume so Umeng analytics can track the session.
        MobclickAgent.onPause(this);
        MyLogger.getLogger().d("FullScreenActivity onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming the back key-up keeps the notice on screen.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onEventMainThread(IEventType event) {
        if (event instanceof LoginResponseEvent) {
            LoginResponseEvent realEvent = (LoginResponseEvent) event;
            // 3：登录默认公司的请求；0：登录成功
            if (realEvent.getRequest_type() == 3) {
                if (loginDialog != null && loginDialog.isShowing()) {
                    loginDialog.dismiss();
                }
                if (realEvent.getResponse_type() == 0) {
                    LoginManager.getInstance().initAccountDataAfterLogin(this);
                    MyLogger.getLogger().d("FullScreenActivity LOGIN_REPONSE_SUCCESS");
                    LoginManager.getInstance().startMessageService(this);
                } else {
                    LoginManager.getInstance().logOut(this);
                }
                // Finishes after both success and failure, once the login handling has run.
                finish();
            }
        }
    }

}
