/*
 * Builds the login screen hosted by LoginActivity, with name and password fields, a login button,
 * and links to a verification-code screen, registration and a help phone number. newInstance
 * stores from_type and loginNumber as arguments, and onCreate reads them back before onCreateView
 * inflates the layout once. initViews then pre-fills the name field, and setLinsteners wires the
 * listeners. The login button requests an access token through LoginManager, or, for any from_type
 * other than FROM_NORMAL, reruns the post-login account setup. A touch listener registered with
 * the activity from onCreateView to onDestroyView clears focus and hides the keyboard on taps
 * outside both fields.
 */
package com.evrerel.ercs.main.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.NetUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.main.activity.LoginActivity;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.main.utils.AsteriskPasswordTransformationMethod;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.umeng.analytics.MobclickAgent;

public class LoginFragment extends Fragment {

    /**
     * Values for the FROM argument. Any value other than FROM_NORMAL makes the login button skip
     * the token request.
     */
    public static final int FROM_NORMAL = 0;
    public static final int FROM_XMPP_LOGIN_FAIL = 1;
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    public static final String FROM = "from";
    public static final String LOGINNUMBER = "loginNumber";

    /**
     * Root view kept across onCreateView calls, so the layout is inflated and its listeners are
     * attached only once per fragment instance, including when it returns from the back stack.
     */
    private View view;
    private TextView tv_login_name_hint;
    private TextView tv_login_psw_hint;
    private TextView tv_login_verify_code;
    private TextView tv_login_register;
    private EditText et_login_name;
    private EditText et_login_psw;
    private Button btn_login_login;
    private int from_type = FROM_NORMAL;
    private String loginNumber;
    private TextView helpCall;

    public String getLogin_phone() {
        return login_phone;
    }

    /**
     * Holds the name text as it was when the last online login request was sent; it stays null
     * until the first such request.
     */
    private String login_phone;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLogger.getLogger().e("Halvorsen onCreateView, view=" + view);
        // Reusing the existing view avoids inflating again and stacking a second set of listeners
        // on the same widgets.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_login, container, false);
            initViews();
            setLinsteners();
        }
        ((LoginActivity) getActivity()).registerMyTouchListener(mTouchListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        ((LoginActivity) getActivity()).unRegisterMyTouchListener(mTouchListener);
        // Pairs with the registration in onCreateView, which runs again each time the view is
        // shown, so the activity does not keep notifying a detached screen.
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0, which is FROM_NORMAL, when the key is missing.
            from_type = bundle.getInt(FROM);
            loginNumber = bundle.getString(LOGINNUMBER);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("LoginFragment"); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LoginFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard for both fields whenever the fragment leaves the screen.
        KeyBoardUtil.closeKeybord(et_login_name, getActivity());
        KeyBoardUtil.closeKeybord(et_login_psw, getActivity());
    }

    public void initViews() {
        tv_login_name_hint = (TextView) view.findViewById(R.id.tv_login_name_hint);
        tv_login_psw_hint = (TextView) view.findViewById(R.id.tv_login_psw_hint);
        tv_login_verify_code = (TextView) view.findViewById(R.id.tv_login_verify_code);
        tv_login_register = (TextView) view.findViewById(R.id.tv_login_register);
        et_login_name = (EditText) view.findViewById(R.id.et_login_name);
        et_login_psw = (EditText) view.findViewById(R.id.et_login_psw);
        // A supplied number fills the name field and hides its hint here, because the focus
        // listener only updates the hint when focus changes.
        if (!TextUtils.isEmpty(loginNumber)) {
            et_login_name.setText(loginNumber);
            tv_login_name_hint.setVisibility(View.GONE);
        }
        btn_login_login = (Button) view.findViewById(R.id.btn_login_login);
        et_login_psw.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        helpCall = (TextView) view.findViewById(R.id.tv_login_help_call);
        // Rejects an insertion only when its whole text is exactly one space or one newline:
        // returning "" drops it, and returning null keeps the input as typed.
        et_login_psw.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.toString().equals(" ") || source.toString().contentEquals("\n"))
                    return "";
                else
                    return null;
            }
        }});
    }

    /**
     * 申请监听
     */
    public void setLinsteners() {
        btn_login_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "LoginFragmentLogin");
                ((LoginActivity) getActivity()).getLoginDialog().show();
                // The loading dialog is already showing at this point; only the offline branch
                // dismisses it here.
                if (from_type == FROM_NORMAL) {
                    if (NetUtil.getNetworkState(getActivity())) { //有网络
                        // Saves the name for getLogin_phone, then passes the name, the password
                        // and the fixed string "password" to LoginManager, whose result is not
                        // awaited here.
                        login_phone = et_login_name.getText().toString();
                        LoginManager.getInstance().getLoginAccessTokenAsync(et_login_name.getText().toString(), et_login_psw.getText().toString(), "password");
                    } else {  //没网络提示
                        ((LoginActivity) getActivity()).getLoginDialog().dismiss();
                        Toast.makeText(getActivity(), "连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                    }

                } else { //xmpp登录失败之后，点击登录界面
                    // For a login that failed after a token was already obtained, this reruns the
                    // account setup with the existing data instead of sending the credentials
                    // again.
                    LoginManager.getInstance().initAccountDataAfterLogin(getActivity());
                }

            }
        });

        tv_login_verify_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen switch runs only when ViewUtil.canClick() returns true; otherwise the
                // tap is ignored.
                if (ViewUtil.canClick()) {
                    MobclickAgent.onEvent(getActivity(), "LoginFragmentVerifyCode");
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // Hands the current name text to VerifyTelFragment. The back-stack entry makes
                    // Back return to this login screen.
                    fragmentTransaction.replace(R.id.fl_login_content, VerifyTelFragment.newInstance(et_login_name.getText().toString()));
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        });
        tv_login_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ViewUtil.canClick()) {
                    MobclickAgent.onEvent(getActivity(), "LoginFragmentRegister");
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fl_login_content, new RegisterNameFragment());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        });
        helpCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials whatever number the help text currently shows.
                doCall(helpCall.getText().toString());
            }
        });

        // The hint overlay hides while the field has focus, and reappears on blur only if the
        // field is empty.
        et_login_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tv_login_name_hint.setVisibility(View.GONE);
                } else {
                    if (TextUtils.isEmpty(et_login_name.getText())) {
                        tv_login_name_hint.setVisibility(View.VISIBLE);
                    } else {
                        tv_login_name_hint.setVisibility(View.GONE);
                    }
                }
            }
        });
        et_login_psw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tv_login_psw_hint.setVisibility(View.GONE);
                } else {
                    if (TextUtils.isEmpty(et_login_psw.getText())) {
                        tv_login_psw_hint.setVisibility(View.VISIBLE);
                    } else {
                        tv_login_psw_hint.setVisibility(View.GONE);
                    }
                }
            }
        });

        et_login_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both watchers apply the same rule: the button is enabled only while neither
                // field is empty. For example, a name of "138" with an empty password keeps it
                // disabled.
                if (!TextUtils.isEmpty(et_login_name.getText()) && !TextUtils.isEmpty(et_login_psw.getText())) {
                    btn_login_login.setEnabled(true);
                } else {
                    btn_login_login.setEnabled(false);
                }
            }
        });

        et_login_psw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(et_login_name.getText()) && !TextUtils.isEmpty(et_login_psw.getText())) {
                    btn_login_login.setEnabled(true);
                } else {
                    btn_login_login.setEnabled(false);
                }
            }
        });
    }


    public static LoginFragment newInstance(int from_type, String loginNumber) {
        Bundle bundle = new Bundle();
        bundle.putInt(FROM, from_type);
        bundle.putString(LOGINNUMBER, loginNumber);
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setArguments(bundle);
        return loginFragment;
    }

    /**
     * Strips hyphens, so "400-123-4567" becomes "4001234567", and starts a direct ACTION_CALL.
     * Without call permission, the SecurityException is caught and a permission toast is shown.
     */
    private void doCall(String phone) {
        try {
            String number = phone.replace("-", "");
            Intent phoneIntent = new Intent();
            phoneIntent.setAction(Intent.ACTION_CALL);
            phoneIntent.setData(Uri.parse("tel:" + number));
            startActivity(phoneIntent);
        } catch (SecurityException e) {
            Toast.makeText(getActivity(), R.string.permission_denial, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Scratch buffer that getLocationOnScreen fills with a field's screen x and y, reused for each
     * field.
     */
    private int[] locations = new int[2];
    private boolean isTouchName = false;
    private boolean isTouchPsw = false;

    private LoginActivity.MyTouchListener mTouchListener = new LoginActivity.MyTouchListener() {
        @Override
        public void onTouchEvent(MotionEvent event) {
            // Acts only on ACTION_DOWN, and only while some view holds focus in an attached
            // window. A tap inside either field leaves focus alone.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (getActivity().getCurrentFocus() != null) {
                    if (getActivity().getCurrentFocus().getWindowToken() != null) {
                        if (et_login_name != null && et_login_psw != null) {
                            float t_x = event.getRawX();
                            float t_y = event.getRawY();

                            // The second getLocationOnScreen overwrites locations, so each hit
                            // test must run right after its own field's call.
                            et_login_name.getLocationOnScreen(locations);
                            isTouchName = MsgUtils.isTouchInsideView(t_x, t_y, et_login_name.getWidth(), et_login_name.getHeight(), locations);
                            et_login_psw.getLocationOnScreen(locations);
                            isTouchPsw = MsgUtils.isTouchInsideView(t_x, t_y, et_login_psw.getWidth(), et_login_psw.getHeight(), locations);
                            if (!isTouchName && !isTouchPsw) {
                                et_login_psw.clearFocus();
                                et_login_name.clearFocus();
                                KeyBoardUtil.closeKeybord(et_login_name, getActivity());
                            }
                        }
                    }
                }
            }
        }
    };

}
