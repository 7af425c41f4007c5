/*
 * Runs the first registration step: it collects a name, checks it with
 * AccountUtils.validateUserName, and hands it to LoginActivity inside a new RegstierInfo. It then
 * replaces itself with RegisterTelFragment on the back stack. The view is inflated once and
 * reused, and initViews must run before setLinsteners, which uses the widgets it looks up. An
 * invalid name shows an inline error instead of moving on. A tap outside the name field, reported
 * through the activity's touch listener, clears focus and hides the keyboard. A link opens the
 * privacy policy page in RcsWebActivity.
 */
package com.evrerel.ercs.main.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.discover.activity.RcsWebActivity;
import com.evrerel.ercs.main.activity.LoginActivity;
import com.evrerel.ercs.main.bean.RegstierInfo;
import com.evrerel.ercs.main.utils.AccountUtils;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.umeng.analytics.MobclickAgent;

public class RegisterNameFragment extends Fragment {

    /**
     * Kept across onCreateView calls so that coming back from RegisterTelFragment reuses the same
     * widgets and the text already typed.
     */
    private View view;

    private TextView tv_login_register_name_name_hint;
    private TextView tv_login_register_name_error_tip;
    private TextView tv_login_register_name_back;
    private EditText et_login_register_name_name;
    private Button btn_login_register_name_next;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating again would rebuild the widgets and attach a second set of listeners.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_login_register_name, container, false);
            initViews();
            setLinsteners();
        }
        ((LoginActivity) getActivity()).registerMyTouchListener(mTouchListener);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("RegisterNameFragment"); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("RegisterNameFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard when the screen stops being visible.
        KeyBoardUtil.closeKeybord(et_login_register_name_name, getActivity());
    }

    @Override
    public void onDestroyView() {
        // Matches the registration in onCreateView, which happens each time the view is shown.
        super.onDestroyView();
        ((LoginActivity) getActivity()).unRegisterMyTouchListener(mTouchListener);
    }

    /**
     * 初始化界面控件
     */
    public void initViews() {
        // All widget lookups must finish before setLinsteners runs, because it dereferences each
        // of these fields.
        tv_login_register_name_name_hint = (TextView) view.findViewById(R.id.tv_login_register_name_name_hint);
        tv_login_register_name_back = (TextView) view.findViewById(R.id.tv_login_register_name_back);
        tv_login_register_name_error_tip = (TextView) view.findViewById(R.id.tv_login_register_name_error_tip);
        et_login_register_name_name = (EditText) view.findViewById(R.id.et_login_register_name_name);
        btn_login_register_name_next = (Button) view.findViewById(R.id.btn_login_register_name_next);
    }

    /**
     * 申请监听
     */
    public void setLinsteners() {
        btn_login_register_name_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ViewUtil.canClick()) {
                    // Validates the raw, untrimmed text, then stores that same text in a new
                    // RegstierInfo that holds only the name. It passes this to the activity before
                    // moving to the phone step.
                    if (AccountUtils.validateUserName(et_login_register_name_name.getText().toString())) {
                        tv_login_register_name_error_tip.setVisibility(View.GONE);
                        RegstierInfo registerInfo = new RegstierInfo();
                        registerInfo.setName(et_login_register_name_name.getText().toString());
                        ((LoginActivity) getActivity()).setRegstierInfo(registerInfo);
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fl_login_content, new RegisterTelFragment());
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    } else {
                        // The screen stays in place with the error shown; the text watcher hides
                        // the error again on the next edit that leaves the field non-empty.
                        tv_login_register_name_error_tip.setText("姓名含有非法字符");
                        tv_login_register_name_error_tip.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        tv_login_register_name_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops this step off the back stack, returning to the screen that added it.
                getFragmentManager().popBackStack();
            }
        });
        // Hint overlay rule: hidden while focused, and shown on blur only when the name is empty.
        et_login_register_name_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tv_login_register_name_name_hint.setVisibility(View.GONE);
                } else {
                    if (TextUtils.isEmpty(et_login_register_name_name.getText())) {
                        tv_login_register_name_name_hint.setVisibility(View.VISIBLE);
                    } else {
                        tv_login_register_name_name_hint.setVisibility(View.GONE);
                    }
                }
            }
        });

        et_login_register_name_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The next button is enabled only while the name is non-empty. Any non-empty edit
                // also clears a previous validation error.
                if (!TextUtils.isEmpty(et_login_register_name_name.getText())) {
                    btn_login_register_name_next.setEnabled(true);
                    tv_login_register_name_error_tip.setVisibility(View.GONE);
                } else {
                    btn_login_register_name_next.setEnabled(false);
                }
            }
        });
        // Opens the privacy policy page in RcsWebActivity, titled with R.string.about_go_policy,
        // only when ViewUtil.canClick() allows it.
        view.findViewById(R.id.about_go_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ViewUtil.canClick()){
                    RcsWebActivity.showActivity(getActivity(), getResources().getString(R.string.about_go_policy), "https://corpmessenger.example/webapp/UserPrivacy/index.html",false);
                }
            }
        });
    }

    /**
     * Screen x and y of the name field, refilled on each touch before the hit test.
     */
    private int[] locations = new int[2];
    private LoginActivity.MyTouchListener mTouchListener = new LoginActivity.MyTouchListener() {
        @Override
        public void onTouchEvent(MotionEvent event) {
            // On ACTION_DOWN, while a focused view is attached to a window, a tap outside the name
            // field clears its focus and closes the keyboard. A tap inside it changes nothing.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (getActivity().getCurrentFocus() != null) {
                    if (getActivity().getCurrentFocus().getWindowToken() != null) {
                        if (et_login_register_name_name != null) {
                            et_login_register_name_name.getLocationOnScreen(locations);
                            if (!MsgUtils.isTouchInsideView(event.getRawX(), event.getRawY(), et_login_register_name_name.getWidth(), et_login_register_name_name.getHeight(), locations)) {
                                et_login_register_name_name.clearFocus();
                                KeyBoardUtil.closeKeybord(et_login_register_name_name, getActivity());
                            }
                        }
                    }
                }
            }
        }
    };

}
