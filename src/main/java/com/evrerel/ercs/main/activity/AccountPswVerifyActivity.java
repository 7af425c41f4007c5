/*
 * Reuses the password layout to check the user's current password before the change-password
 * screen is opened. The next button first checks the format locally. checkPwdSetInfo then sends
 * the DES-encrypted input as "key" in a GET, and error 0 opens AccountPswActivity, while anything
 * else shows a tip. The forgot link requests a verification code for the account's phone and opens
 * VerifyCodeActivity. Results arrive through HTTP callbacks, so the event-bus hook does nothing.
 */
package com.evrerel.ercs.main.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DESEncrypt_iv;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.main.utils.AccountUtils;
import com.evrerel.ercs.main.utils.AsteriskPasswordTransformationMethod;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class AccountPswVerifyActivity extends BaseEventActivity implements View.OnClickListener {

    private TextView tv_title_bar_next;
    private TextView tv_account_psw_error_tip;
    private TextView tv_account_psw_forgot;
    private RelativeLayout rl_title_bar_back;
    private TextView tv_title_bar_title;
    private EditText et_account_change_psw;
    private ImageView iv_account_psw_edit_clear;
    private Dialog loadingDialog;


    /**
     * 开启验证原密码界面
     *
     * @param context 需要开启验证原密码界面的activity
     */
    public static void startAccountPswActivity(Context context) {
        Intent intent = new Intent(context, AccountPswVerifyActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the same layout as AccountPswActivity, and initViews relabels it and reveals the
        // forgot link, which that screen leaves as laid out.
        setContentView(R.layout.fragment_account_psw);

        findViews();
        initDatas();
        initViews();
        setLinsteners();
    }

    public void findViews() {

        rl_title_bar_back = (RelativeLayout) findViewById(R.id.rl_title_bar_back);
        tv_title_bar_title = (TextView) findViewById(R.id.tv_title_bar_title);
        tv_title_bar_next = (TextView) findViewById(R.id.tv_title_bar_next);
        tv_account_psw_error_tip = (TextView) findViewById(R.id.tv_account_psw_error_tip);
        tv_account_psw_forgot = (TextView) findViewById(R.id.tv_account_psw_forgot);
        et_account_change_psw = (EditText) findViewById(R.id.et_account_change_psw);
        iv_account_psw_edit_clear = (ImageView) findViewById(R.id.iv_account_psw_edit_clear);

        et_account_change_psw.setTransformationMethod(new AsteriskPasswordTransformationMethod());
    }

    private void initDatas() {

    }

    public void initViews() {
        tv_title_bar_next.setText("下一步");
        tv_title_bar_next.setVisibility(View.VISIBLE);
        tv_account_psw_forgot.setVisibility(View.VISIBLE);
        tv_title_bar_title.setText("验证原密码");
        et_account_change_psw.setHint("原密码");
    }

    private void setLinsteners() {
        tv_title_bar_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!et_account_change_psw.getText().toString().equals("")) {
                    final String psw = et_account_change_psw.getText().toString();
                    // The format check runs before any network call, so invalid input shows a
                    // fixed tip without contacting the server.
                    if (AccountUtils.validateUserPsw(psw)) {
                        tv_account_psw_error_tip.setVisibility(View.GONE);
                        checkPwdSetInfo();
                    } else {
                        tv_account_psw_error_tip.setText("密码不能少于6位");
                        tv_account_psw_error_tip.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        tv_account_psw_forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is requested only when ViewUtil.canClick returns true.
                if (ViewUtil.canClick()) {
                    String phone = AccountManager.getInstance().getAccount().getPhone();
                    // The code request is sent and the code screen opens at once, without waiting
                    // for the send result.
                    LoginManager.getInstance().sendVerifyCodeAsync(phone, 600);
                    VerifyCodeActivity.startVerifyCodeActivity(AccountPswVerifyActivity.this, phone, 2);
                }
            }
        });

        // Only back and clear go through onClick, because next and forgot have their own listeners
        // above.
        rl_title_bar_back.setOnClickListener(this);
        iv_account_psw_edit_clear.setOnClickListener(this);
        et_account_change_psw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(et_account_change_psw.getText())) {
                    tv_title_bar_next.setAlpha(1.0f);
                    tv_account_psw_error_tip.setVisibility(View.GONE);
                    iv_account_psw_edit_clear.setVisibility(View.VISIBLE);
                } else {
                    tv_title_bar_next.setAlpha(0.4f);
                    iv_account_psw_edit_clear.setVisibility(View.GONE);
                }
            }
        });
        //密码输入设置过滤器：不允许输入空格和换行符
        et_account_change_psw.setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // An insertion is dropped only when the whole source is a single space or newline.
                // A multi-character paste such as "a b" passes through unchanged, unlike the
                // stripping filter in AccountPswActivity.
                if (source.toString().equals(" ") || source.toString().contentEquals("\n")) {
                    return "";
                }
                return null;
            }
        }});
    }

    /**
     * Nothing is handled here, because verification results come through the HTTP callbacks in
     * checkPwdSetInfo.
     */
    @Override
    public void onEventMainThread(IEventType event) {

    }

    private void checkPwdSetInfo() {
        // The dialog is kept in a field so both response callbacks can dismiss it.
        loadingDialog = DialogFactory.getLoadingDialog(AccountPswVerifyActivity.this, "正在查询…");
        loadingDialog.show();
        RequestParams params = new RequestParams();
        try {
            // If encryption throws, the stack trace is printed and the request still goes out
            // without a "key" parameter.
            params.put("key", DESEncrypt_iv.encrypt(et_account_change_psw.getText().toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpEqClient.get("/neas/v1/user/password", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                // The isShowing check skips dismissing a dialog that is already closed.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                tv_account_psw_error_tip.setText("网络异常，请稍后再试");
                tv_account_psw_error_tip.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                try {
                    // fastjson's getIntValue returns 0 when "error" is absent, so a JSON body
                    // without that key counts as a correct password.
                    int error = JSONObject.parseObject(s).getIntValue("error");
                    if (error == 0) {
                        // This screen is not finished, so it stays under the change-password
                        // screen in the back stack.
                        AccountPswActivity.startAccountPswActivity(AccountPswVerifyActivity.this);
                    } else {
                        tv_account_psw_error_tip.setText("密码错误");
                        tv_account_psw_error_tip.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // A body that cannot be parsed, or that yields no object, ends up here, and
                    // the user sees a parse tip instead of a crash.
                    tv_account_psw_error_tip.setText("数据解析异常");
                    tv_account_psw_error_tip.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_title_bar_back:
                finish();
                break;

            case R.id.iv_account_psw_edit_clear:
                et_account_change_psw.setText("");
                break;

            default:
                break;
        }
    }
}
