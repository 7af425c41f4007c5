/*
 * Collects a new phone number for the logged-in account and hands it on to code verification. The
 * text watcher keeps the title-bar Next button dimmed and the clear icon hidden while the field is
 * empty. On Next, a throttled tap is checked with StringUtils.isChinaMobileNum. A valid number
 * sends a verification-code request through LoginManager and opens VerifyCodeActivity; an invalid
 * one shows the error tip, which stays up until the user types again.
 */
package com.evrerel.ercs.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.StringUtils;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;

public class AccountTelInputActivity extends BaseEventActivity implements View.OnClickListener {
    private TextView tv_title_bar_title;
    private RelativeLayout rl_title_bar_back;
    private TextView tv_title_bar_next;
    private TextView tv_account_change_tel_error_tip;
    private TextView tv_account_change_tel_tip;
    private EditText et_account_change_tel;
    private ImageView iv_account_change_tel_clear;

    /**
     * Starts the screen with no extras; the number being replaced is read from AccountManager
     * instead of being passed in.
     */
    public static void startAccountTelInputActivity(Context context){
        Intent intent = new Intent(context, AccountTelInputActivity.class);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_account_tel);
        // The order matters: findViews fills the view fields that initViews and setLinsteners
        // dereference, so calling either of them first would throw a NullPointerException.
        findViews();
        initDatas();
        initViews();
        setLinsteners();
    }

    public void findViews() {
        rl_title_bar_back = (RelativeLayout) findViewById(R.id.rl_title_bar_back);
        tv_title_bar_title = (TextView) findViewById(R.id.tv_title_bar_title);
        tv_title_bar_next = (TextView) findViewById(R.id.tv_title_bar_next);
        tv_account_change_tel_error_tip = (TextView) findViewById(R.id.tv_account_change_tel_error_tip);
        tv_account_change_tel_tip = (TextView) findViewById(R.id.tv_account_change_tel_tip);
        et_account_change_tel = (EditText) findViewById(R.id.et_account_change_tel);
        iv_account_change_tel_clear = (ImageView) findViewById(R.id.iv_account_change_tel_clear);
    }

    private void initDatas() {

    }

    public void initViews() {
        tv_title_bar_next.setText("下一步");
        tv_title_bar_next.setVisibility(View.VISIBLE);
        tv_title_bar_title.setText("填写新手机号");
        // Dereferences getAccount() directly, so a logged-in account must exist before this screen
        // opens.
        tv_account_change_tel_tip.setText("更换手机号后，下次可以使用新手机号登录\n当前手机号：" + AccountManager.getInstance().getAccount().getPhone());
    }

    private void setLinsteners() {
        tv_title_bar_next.setOnClickListener(this);
        rl_title_bar_back.setOnClickListener(this);
        iv_account_change_tel_clear.setOnClickListener(this);
        et_account_change_tel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field only dims Next to 0.4 alpha and hides the clear icon. It does not
                // hide an error tip that is already showing, which disappears only once text is
                // typed again.
                if (!TextUtils.isEmpty(et_account_change_tel.getText())) {
                    tv_title_bar_next.setAlpha(1.0f);
                    tv_account_change_tel_error_tip.setVisibility(View.GONE);
                    iv_account_change_tel_clear.setVisibility(View.VISIBLE);
                } else {
                    tv_title_bar_next.setAlpha(0.4f);
                    iv_account_change_tel_clear.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onEventMainThread(IEventType eventType) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_bar_next:
                // The dimmed alpha does not disable the button, so the empty check is repeated
                // here. ViewUtil.canClick filters out rapid repeat taps before anything else runs.
                if (!ViewUtil.canClick() || et_account_change_tel.getText().toString().equals("")) {
                    return;
                }
                String tel = et_account_change_tel.getText().toString();
                // The boolean argument is passed through unchanged to the validator.
                if (StringUtils.isChinaMobileNum(tel, true)) {
                    tv_account_change_tel_error_tip.setVisibility(View.GONE);
                    // The request is asynchronous and VerifyCodeActivity opens right away, without
                    // waiting for the send to succeed or fail.
                    LoginManager.getInstance().sendVerifyCodeAsync(tel, 600);
                    VerifyCodeActivity.startVerifyCodeActivity(this, tel, 1);
                } else {
                    tv_account_change_tel_error_tip.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.iv_account_change_tel_clear:
                // Clearing the text fires afterTextChanged, which dims Next and hides this icon
                // again.
                et_account_change_tel.setText("");
                break;
            case R.id.rl_title_bar_back:
                finish();
                break;
            default:
                break;
        }
    }
}
