/*
 * Shows account and security settings: the phone number, whether a password is set, and the bound
 * email, each row opening its own flow. On creation it reads the account from AccountManager and
 * asks the server whether a password exists. The answer is cached in hasSetPsw so later taps on
 * the password row can go straight to the create or verify screen. Events delivered to
 * onEventMainThread refresh the labels after other screens change the account. The phone and
 * password rows react only when AccountManager allows editing them.
 */
package com.evrerel.ercs.main.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.AccountUpdateEvent;
import com.evrerel.ercs.app.event.main.CreateResponseEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.activity.MailListActivity;
import com.evrerel.ercs.mail.activity.MailLoginActivity;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.manager.AccountManager;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

/**
 * 账号与安全
 *
 */
public class AccountActivity extends BaseEventActivity implements View.OnClickListener {

    private RelativeLayout ll_account_change_tel;
    private RelativeLayout ll_account_change_psw;
    private RelativeLayout rl_title_bar_back;

    private TextView tv_title_bar_title;
    /**
     * Snapshot taken once in initDatas. Event handlers read fresh values from AccountManager, but
     * the email row in onClick still uses this snapshot.
     */
    private Account account;
    private TextView tv_account_change_tel;
    private TextView tv_psw;
    private TextView tv_account_set_email;

    /**
     * -1 means unknown, 0 means no password set, 1 means a password is set. Only the server
     * callback sets 0 or 1; failures and some events reset it to -1.
     */
    private int hasSetPsw = -1;

    /**
     * Shown only when the password row is tapped while the status is unknown. Either server
     * callback closes it, and onDestroy releases it.
     */
    Dialog loadingDialog = null;

    private RelativeLayout ll_account_change_email;


    public static void startAccountActivityFromMenu(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_account);
        // Views must be found before initDatas starts the request and before initViews and
        // setLinsteners use them. initDatas must also run before initViews, which reads account.
        findViews();
        initDatas();
        initViews();
        setLinsteners();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void findViews() {
        ll_account_change_tel = (RelativeLayout) findViewById(R.id.ll_account_change_tel);
        ll_account_change_psw = (RelativeLayout) findViewById(R.id.ll_account_change_psw);
        rl_title_bar_back = (RelativeLayout) findViewById(R.id.rl_title_bar_back);
        tv_title_bar_title = (TextView) findViewById(R.id.tv_title_bar_title);
        tv_account_change_tel = (TextView) findViewById(R.id.tv_account_change_tel);
        tv_psw = (TextView) findViewById(R.id.tv_psw);
        ll_account_change_email = (RelativeLayout) findViewById(R.id.ll_account_change_email);
        tv_account_set_email = (TextView) findViewById(R.id.tv_account_set_email);

    }

    private void initDatas() {
        account = AccountManager.getInstance().getAccount();
        // Passing false only fills the label and the cache; no screen is opened when the reply
        // arrives.
        checkPwdSetInfo(false);

    }

    private void initViews() {
        tv_title_bar_title.setText("账号与安全");
        tv_account_change_tel.setText(account.getPhone());
        if(TextUtils.isEmpty(account.getEmail())) {
            tv_account_set_email.setText("未设置");
        } else {
            tv_account_set_email.setText(account.getEmail());
        }

        // setClickable(false) alone would be undone by setOnClickListener, which makes the view
        // clickable again. That is why setLinsteners also skips the listener for the phone row.
        // The password row likewise gets a listener only when the password may be modified.
        if(!AccountManager.getInstance().isEditAccountTel())
            ll_account_change_tel.setClickable(false);
        if(!AccountManager.getInstance().isModifyPassword())
            ll_account_change_psw.setClickable(false);

    }

    private void setLinsteners() {
        rl_title_bar_back.setOnClickListener(this);
        if(AccountManager.getInstance().isModifyPassword())
            ll_account_change_psw.setOnClickListener(this);
        ll_account_change_email.setOnClickListener(this);
        if(AccountManager.getInstance().isEditAccountTel())
            ll_account_change_tel.setOnClickListener(this);

    }

    @Override
    public void onEventMainThread(IEventType event) {
        if (event instanceof AccountUpdateEvent) {
            AccountUpdateEvent e = (AccountUpdateEvent) event;
            switch (e.getRequest_type()) {
                // The phone label is refreshed for this request type regardless of the response
                // type.
                case AccountUpdateEvent.TYPE_UPDATE_TEL: // 手机号已更新
                    tv_account_change_tel.setText(AccountManager
                            .getInstance().getAccount().getPhone());
                    break;

                case AccountUpdateEvent.TYPE_UPDATE_EMAIL: // 邮箱已更新
                    int response_type = ((AccountUpdateEvent) event).getResponse_type();
                    // The email label changes only on a successful update; an empty email shows
                    // the not-set text again.
                    if(response_type == AccountUpdateEvent.ACCOUNT_UPDATE_REPONSE_SUCCESS) {
                        String email = AccountManager.getInstance().getAccount().getEmail();
                        if(TextUtils.isEmpty(email))
                            tv_account_set_email.setText("未设置");
                        else
                            tv_account_set_email.setText(email);
                    }
                    break;

                default:
                    break;
            }
        } else if (event instanceof CreateResponseEvent) {
            CreateResponseEvent e = (CreateResponseEvent) event;
            // A password create response of 0 marks the password as set. Any other value shows it
            // as not set. A response of 0 (also sent for a phone change or an avatar upload)
            // makes hasSetPsw unknown, so the next tap asks the server again.
            if(e.getResponse_type() == CreateResponseEvent.CREATE_REPONSE_SUCCESS) {
                hasSetPsw = -1;
                tv_psw.setText("已设置");
            } else {
                tv_psw.setText("未设置");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the dialog if the screen closes while a status request is still pending.
        if(loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }

    /**
     * needJump decides whether the reply also opens the create screen (no password) or the verify
     * screen (password set), or only updates the label and cache.
     */
    private void checkPwdSetInfo(final boolean needJump) {


        RequestParams params = new RequestParams();

        // The request is sent with an empty parameter set.
        HttpEqClient.get("/neas/v1/user/psd_status", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();

                Toast.makeText(AccountActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
                // Resetting to unknown makes the next tap on the password row query the server
                // again.
                hasSetPsw = -1;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();

                try {
                    JSONObject obj = JSONObject.parseObject(responseString);
                    // getIntValue returns 0 when the error field is absent, so a reply without
                    // that field also counts as a password that is set.
                    if (obj.getIntValue("error") == 0) {//已设置
                        hasSetPsw = 1;
                        tv_psw.setText("已设置");
                        if(needJump) {
                            AccountPswVerifyActivity.startAccountPswActivity(AccountActivity.this);
                        }
                    } else {
                        hasSetPsw = 0;
                        tv_psw.setText("未设置");
                        if(needJump) {
                            AccountPswActivity.startAccountPswActivity(AccountActivity.this);
                        }
                    }
                } catch (Exception e) {
                    // If the reply cannot be parsed, for example when it is empty, hasSetPsw keeps
                    // its previous value and no screen is opened.
                    Toast.makeText(AccountActivity.this, "数据解析异常", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_account_change_tel:
                MobclickAgent.onEvent(AccountActivity.this, "UpdatePhoneNumber");
                AccountTelInputActivity.startAccountTelInputActivity(AccountActivity.this);
                break;
            case R.id.ll_account_change_psw:
                // The throttle check comes first, so a dropped tap sends no analytics event.
                if(!ViewUtil.canClick()){
                    return;
                }
                MobclickAgent.onEvent(AccountActivity.this, "UpdatePassword");
                // With an unknown status, the loading dialog covers the request and the reply
                // opens the right screen; a known status opens it at once.
                if(hasSetPsw == -1) {
                    loadingDialog = DialogFactory.getLoadingDialog(AccountActivity.this, "");
                    loadingDialog.show();
                    checkPwdSetInfo(true);
                } else if(hasSetPsw == 0) {//未设置
                    AccountPswActivity.startAccountPswActivity(AccountActivity.this);
                } else if(hasSetPsw == 1) {//已设置
                    AccountPswVerifyActivity.startAccountPswActivity(AccountActivity.this);
                }
                break;

            case R.id.ll_account_change_email:
                MobclickAgent.onEvent(AccountActivity.this, "UpdateMail");
                // The mail account currently logged in through the mail module, or null if none.
                MailAccount mAccount = Preferences.getIntance(this).getDefaultAccount();
                // With no bound email, the mail list opens whether or not a mail account is logged
                // in; only the logged-in branch returns early.
                if(TextUtils.isEmpty(account.getEmail())) {//没有绑定邮箱

                    //没有绑定邮箱，但是登录了切换的邮箱,进入邮箱列表界面，查看状态
                    if(mAccount != null){
                        MailListActivity.showMailListActivity(this);
                        return;
                    }else{//没有绑定邮箱，也未登录邮箱
                        MailListActivity.showMailListActivity(this);
                    }
                } else {//已经绑定邮箱
                    if(mAccount == null) {//未登录邮箱，跳转到放登录的邮箱地址，然后用户输入密码登录
                        // A bound but not logged-in email opens the mail login screen prefilled
                        // with the bound address.
                        MailLoginActivity.showMailLoginActivity(this,"","登录邮箱",account.getEmail(),null);
                    } else {
                        // The same address opens the mail management screen. A different logged-in
                        // address only clears the stored mail data, and this screen stays open.
                        if(mAccount.getEmail().equals(account.getEmail())) {
                            AccountManagerMailActivity.showAccountManagerMailActity(this,account.getEmail());
                        } else {//当前已登录其他邮箱账号
                            Preferences.getIntance(this).clearMailData();
                        }
                    }
                }
                break;

            case R.id.rl_title_bar_back:
                finish();
                break;
        }
    }


}
