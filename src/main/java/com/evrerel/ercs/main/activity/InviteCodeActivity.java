/*
 * Lets the user view or edit an invite code and returns it to the caller as a result. showActivity
 * passes in the current code and a toolbar flag. initView then either shows the toolbar with a
 * back arrow, or hides it and shows a separate back text. The confirm button, the back text and
 * the toolbar arrow all go through finishActivity, which returns RESULT_OK with the field's
 * content under the "invite_code" extra.
 */
package com.evrerel.ercs.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.base.activity.BaseActivity;

/**
 * 邀请码
 */
public class InviteCodeActivity extends BaseActivity implements View.OnClickListener {
    private EditText mInviteCodeEt;
    private TextView mInviteCodeHintTv;
    private Button mInviteCodeBtn;
    /**
     * Back text that is made visible only in the no-toolbar mode, but its click listener is set in
     * both modes.
     */
    private TextView tv_login_register_name_back;

    /**
     * Request code the caller matches in onActivityResult to pick up the returned code.
     */
    public static final int RESULT_INVITE_CODE = 1100;

    public static void showActivity(Activity activity, String invite_code, boolean needToolbar) {
        Intent intent = new Intent(activity, InviteCodeActivity.class);
        intent.putExtra("invite_code", invite_code);
        // Toolbar flag; initView treats a missing "ntlbar" extra as true.
        intent.putExtra("ntlbar", needToolbar);
        activity.startActivityForResult(intent, RESULT_INVITE_CODE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_code);
        initView();
    }

    protected void initView() {
        tv_login_register_name_back = (TextView) findViewById(R.id.tv_login_register_name_back);

        // When the flag is false, the toolbar is made INVISIBLE, which keeps its layout space, and
        // the back text is shown instead.
        if (getIntent().getBooleanExtra("ntlbar", true)) {
            setTitle(getResources().getString(R.string.invite_code));
            initNavigation(0, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishActivity();
                }
            });
        } else {
            findViewById(R.id.toolbar).setVisibility(View.INVISIBLE);
            tv_login_register_name_back.setVisibility(View.VISIBLE);
        }

        mInviteCodeEt = (EditText) findViewById(R.id.invite_code_et);
        mInviteCodeHintTv = (TextView) findViewById(R.id.invite_code_hint_tv);
        mInviteCodeBtn = (Button) findViewById(R.id.invite_code_ok_btn);
        mInviteCodeBtn.setOnClickListener(this);
        tv_login_register_name_back.setOnClickListener(this);

        mInviteCodeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    mInviteCodeHintTv.setVisibility(View.GONE);
                } else {
                    if (TextUtils.isEmpty(mInviteCodeEt.getText())) {
                        mInviteCodeHintTv.setVisibility(View.VISIBLE);
                    } else {
                        mInviteCodeHintTv.setVisibility(View.GONE);
                    }
                }
            }
        });

        mInviteCodeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            // 通过监听输入情况来判定是否启用确定按钮
            @Override
            public void afterTextChanged(Editable editable) {
                if (!TextUtils.isEmpty(mInviteCodeEt.getText())) {
                    mInviteCodeBtn.setEnabled(true);
                } else {
                    mInviteCodeBtn.setEnabled(false);
                }
            }
        });

        if (getIntent() != null) {
            // setText triggers the TextWatcher, so a non-empty passed code also enables the
            // confirm button.
            if (!TextUtils.isEmpty(getIntent().getStringExtra("invite_code"))) {
                mInviteCodeEt.setText(getIntent().getStringExtra("invite_code"));
            }
            // No focus change has happened yet, so the hint is set directly from the pre-filled
            // content.
            if (!TextUtils.isEmpty(mInviteCodeEt.getText().toString())) {
                mInviteCodeHintTv.setVisibility(View.GONE);
            } else {
                mInviteCodeHintTv.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invite_code_ok_btn:
            // The confirm button and the back text both return the current field content as the
            // result.
            case R.id.tv_login_register_name_back:
                finishActivity();
                break;
            default:
                break;
        }
    }

    private void finishActivity() {
        // Returns RESULT_OK even when the field is empty. CreateRcsActivity ignores an empty code,
        // so returning a blank keeps its earlier value.
        Intent intent = new Intent();
        intent.putExtra("invite_code", mInviteCodeEt.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }
}
