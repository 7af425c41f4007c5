/*
 * Collects a new password, checks it with AccountUtils.validateUserPsw, and after a two-second
 * Handler delay passes it to AccountManager.updateAccountPsw. The outcome comes back as a
 * CreateResponseEvent on the main thread. The loading dialog shown on confirm is dismissed by that
 * event handler. Success shows a toast, opens the account screen and finishes this one, while
 * failure shows the error tip. A text watcher dims the confirm button and hides the clear icon
 * while the field is empty, and an input filter strips spaces and newlines.
 */
package com.evrerel.ercs.main.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.CreateResponseEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.utils.AccountUtils;
import com.evrerel.ercs.main.utils.AsteriskPasswordTransformationMethod;

/**
 * Function: 修改密碼界面
 */
public class AccountPswActivity extends BaseEventActivity implements View.OnClickListener {

    private TextView tv_title_bar_next;
    private TextView tv_account_psw_error_tip;
    private RelativeLayout rl_title_bar_back;
    private TextView tv_title_bar_title;
    private EditText et_account_change_psw;
    private ImageView iv_account_psw_edit_clear;
    private Dialog loadingDialog;
    /**
     * Holds the tip text from the layout so it can be restored after the failure message has
     * overwritten it.
     */
    private CharSequence pswErrorTipDefault;


    /**
     * 开启修改密码界面
     *
     * @param context 需要开启修改初始密码的activity
     */
    public static void startAccountPswActivity(Context context) {
        Intent intent = new Intent(context, AccountPswActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        // The text is captured right after lookup, before any code has changed the tip.
        pswErrorTipDefault = tv_account_psw_error_tip.getText();
        et_account_change_psw = (EditText) findViewById(R.id.et_account_change_psw);
        iv_account_psw_edit_clear = (ImageView) findViewById(R.id.iv_account_psw_edit_clear);

        // AsteriskPasswordTransformationMethod masks the typed characters.
        et_account_change_psw.setTransformationMethod(new AsteriskPasswordTransformationMethod());
    }

    private void initDatas() {

    }

    public void initViews() {
        tv_title_bar_next.setText("确定");
        tv_title_bar_next.setVisibility(View.VISIBLE);
        tv_title_bar_title.setText("填写新密码");
    }

    private void setLinsteners() {
        tv_title_bar_next.setOnClickListener(this);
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
                // Only the alpha changes, so the button stays clickable, and onClick makes its own
                // emptiness check.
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
                // Only the inserted range source[start, end) is examined. Returning null keeps the
                // input as typed, and a returned string replaces it, so pasting "ab c\n" inserts
                // "abc".
                String input = source.subSequence(start, end).toString();
                if (input.contains(" ") || input.contains("\n")) {
                    return input.replace(" ", "").replace("\n", "");
                }
                return null;
            }
        }});
    }

    @Override
    public void onEventMainThread(IEventType event) {
        if (event instanceof CreateResponseEvent) {
            CreateResponseEvent resultEvent = (CreateResponseEvent) event;
            // Any response type other than success is treated as failure.
            if (resultEvent.getResponse_type() == CreateResponseEvent.CREATE_REPONSE_SUCCESS) { // 修改成功
                //开启界面 刷新用户信息
                loadingDialog.dismiss();
                Toast.makeText(AccountPswActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                AccountActivity.startAccountActivityFromMenu(AccountPswActivity.this);
                finish();
            } else {
                // This overwrites the layout's default tip; the invalid-format branch in onClick
                // puts it back from pswErrorTipDefault.
                tv_account_psw_error_tip.setVisibility(View.VISIBLE);
                tv_account_psw_error_tip.setText("密码修改失败，请稍后再试");
                loadingDialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_bar_next:
                // A click on an empty field does nothing, matching the dimmed button.
                if (!et_account_change_psw.getText().toString().equals("")) {
                    final String psw = et_account_change_psw.getText().toString();
                    if (AccountUtils.validateUserPsw(psw)) {
                        tv_account_psw_error_tip.setVisibility(View.GONE);
                        loadingDialog = DialogFactory.getLoadingDialog(AccountPswActivity.this, "正在设置新密码…");
                        loadingDialog.show();

                        // The password rides in the message bundle under "psw", which
                        // handleMessage reads back.
                        Message msg = handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString("psw", psw);
                        msg.setData(bundle);
                        // The loading dialog stays up through the 2000 ms delay and until the
                        // CreateResponseEvent arrives.
                        handler.sendMessageDelayed(msg, 2000);
                    } else {
                        tv_account_psw_error_tip.setText(pswErrorTipDefault);
                        tv_account_psw_error_tip.setVisibility(View.VISIBLE);
                    }
                }
                break;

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

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * handleMessage runs on that thread.
     */
    private Handler handler = new Handler() {//延迟两秒后提交新密码
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each queued message triggers one update call with the password stored in its bundle.
            AccountManager.getInstance().updateAccountPsw(msg.getData().getString("psw"));
        }
    };
}
