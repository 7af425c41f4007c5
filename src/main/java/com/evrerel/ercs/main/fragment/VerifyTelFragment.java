/*
 * Screen in the login flow where the user enters a phone number that must be checked before a
 * verification code is sent. onCreate reads a "tel" argument set by newInstance, and initViews
 * pre-fills the field when that value is non-empty. Pressing next validates the number locally and
 * asks the server whether it is registered. On success it swaps the content area for a code-entry
 * fragment and starts sending a code. A touch listener is registered with the hosting
 * LoginActivity in onCreateView and removed in onDestroyView; it hides the keyboard on taps
 * outside the input, so the host must be a LoginActivity.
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
import com.evrerel.ercs.common.utils.StringUtils;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.main.activity.LoginActivity;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

/**
 * 输入已验证的手机号
 */
public class VerifyTelFragment extends Fragment {

    /**
     * Kept across onCreateView calls, so returning from the back stack reuses the same inflated
     * layout and its listeners instead of inflating again.
     */
    private View view;

    private TextView et_login_verify_tel_tel_hint;
    private TextView tv_login_verify_tel_back;
    private TextView tv_login_verify_tel_error_tip;
    private EditText et_login_verify_tel_tel;
    private Button btn_login_verify_tel_next;

    /**
     * Used only to pre-fill the field; the click handler declares its own local tel that shadows
     * this one.
     */
    private String tel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and wiring happen once; initViews reads tel, which onCreate has already set
        // because onCreate runs before onCreateView.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_login_verify_tel, container, false);
            initViews();
            setLinsteners();
        }
        ((LoginActivity)getActivity()).registerMyTouchListener(mTouchListener);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle =  getArguments();
        // initViews calls tel.equals, so callers must pass a non-null string, using "" for no
        // pre-fill.
        tel = bundle.getString("tel");

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("VerifyTelFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("VerifyTelFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
        KeyBoardUtil.closeKeybord(et_login_verify_tel_tel, getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((LoginActivity)getActivity()).unRegisterMyTouchListener(mTouchListener);
    }

    public void initViews() {
        et_login_verify_tel_tel_hint = (TextView) view.findViewById(R.id.tv_login_verify_tel_tel_hint);
        tv_login_verify_tel_back = (TextView) view.findViewById(R.id.tv_login_verify_tel_back);
        tv_login_verify_tel_error_tip = (TextView) view.findViewById(R.id.tv_login_verify_tel_error_tip);
        et_login_verify_tel_tel = (EditText) view.findViewById(R.id.et_login_verify_tel_tel);
        btn_login_verify_tel_next = (Button) view.findViewById(R.id.btn_login_verify_tel_next);
        // Next is enabled by hand here because the TextWatcher that normally enables it is
        // attached later, in setLinsteners.
        if (!tel.equals("")) {
            et_login_verify_tel_tel_hint.setVisibility(View.GONE);
            et_login_verify_tel_tel.setText(tel);
            btn_login_verify_tel_next.setEnabled(true);
        }
    }

    public void setLinsteners() {
        btn_login_verify_tel_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are dropped when ViewUtil.canClick refuses them.
                if (!ViewUtil.canClick()) {
                    return;
                }
                // The button stays disabled while the check runs, which blocks duplicate requests;
                // each branch below re-enables it.
                btn_login_verify_tel_next.setEnabled(false);
                final String tel = et_login_verify_tel_tel.getText().toString();
                boolean isChiaNum = StringUtils.isChinaMobileNum(tel, true);
                if (isChiaNum) {
                    // The response body is never read, so any success status counts as a
                    // registered number.
                    HttpEqClient.get(HttpEqClient.Account.registerVerify(tel), null, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                            // A status of 0 means no HTTP response arrived. Any other failure
                            // status, for example 404, is shown as the number not being
                            // registered.
                            if (statusCode == 0) {
                                tv_login_verify_tel_error_tip.setText("网络连接存在问题，请稍后再试");
                                tv_login_verify_tel_error_tip.setVisibility(View.VISIBLE);
                            } else {
                                tv_login_verify_tel_error_tip.setText(R.string.phone_not_register);
                                tv_login_verify_tel_error_tip.setVisibility(View.VISIBLE);
                            }
                            btn_login_verify_tel_next.setEnabled(true);

                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            // Any exception is caught, such as a null activity after the fragment
                            // detaches. The not-registered tip is then shown instead of
                            // navigating.
                            try {
                                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.fl_login_content, VerifyCodeFragment.newInstance(tel,0));
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                                // The code request starts right after the transaction is queued.
                                // commit is asynchronous, so the request may begin before the next
                                // screen appears.
                                LoginManager.getInstance().sendVerifyCodeAsync(tel, 600);


                            } catch (Exception e) {
                                e.printStackTrace();
                                tv_login_verify_tel_error_tip.setText(R.string.phone_not_register);
                                tv_login_verify_tel_error_tip.setVisibility(View.VISIBLE);
                            }
                            // Re-enabled even after navigating away, because the cached view is
                            // reused when the user comes back through the back stack.
                            btn_login_verify_tel_next.setEnabled(true);
                        }
                    });

                } else {
                    tv_login_verify_tel_error_tip.setText(R.string.phone_invaild);
                    tv_login_verify_tel_error_tip.setVisibility(View.VISIBLE);
                    btn_login_verify_tel_next.setEnabled(true);
                }

            }
        });

        tv_login_verify_tel_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ViewUtil.canClick()) {
                    return;
                }
                // Back pops the back stack and returns to the previous fragment.
                getFragmentManager().popBackStack();
            }
        });

        // The hint is a separate TextView shown over the field. It is visible only while the field
        // is unfocused and empty.
        et_login_verify_tel_tel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocus) {
                if (isFocus) {
                    et_login_verify_tel_tel_hint.setVisibility(View.GONE);
                } else {
                    if (TextUtils.isEmpty(et_login_verify_tel_tel.getText())) {
                        et_login_verify_tel_tel_hint.setVisibility(View.VISIBLE);
                    } else {
                        et_login_verify_tel_tel_hint.setVisibility(View.GONE);
                    }
                }
            }
        });

        et_login_verify_tel_tel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty text enables next, and the format is checked only on click.
                // Editing also hides an earlier error tip.
                if (!TextUtils.isEmpty(et_login_verify_tel_tel.getText())) {
                    btn_login_verify_tel_next.setEnabled(true);
                    tv_login_verify_tel_error_tip.setVisibility(View.GONE);
                } else {
                    btn_login_verify_tel_next.setEnabled(false);
                }

            }
        });
    }

    /**
     * Puts the number into the arguments bundle, which survives fragment re-creation, rather than
     * using a constructor parameter.
     */
    public static VerifyTelFragment newInstance(String tel) {
        Bundle bundle = new Bundle();
        bundle.putString("tel", tel);
        VerifyTelFragment fragment = new VerifyTelFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reused buffer for the field's screen position, so each touch does not allocate an array.
     */
    private int[] locations = new int[2];
    private LoginActivity.MyTouchListener mTouchListener = new LoginActivity.MyTouchListener() {
        @Override
        public void onTouchEvent(MotionEvent ev) {
            // Only the down event is handled, so one gesture triggers at most one focus check.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // 获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）
                View v = getActivity().getCurrentFocus();
                // Returns when no view has focus or the window is gone, since there is then no
                // keyboard to hide.
                if (v == null || v.getWindowToken() == null || et_login_verify_tel_tel == null) {
                    return;
                }
                et_login_verify_tel_tel.getLocationOnScreen(locations);
                // The raw screen coordinates are compared with the field's on-screen rectangle. A
                // tap outside it, for example on the next button, clears focus and closes the
                // keyboard.
                if (!MsgUtils.isTouchInsideView(ev.getRawX(), ev.getRawY(), et_login_verify_tel_tel.getWidth(), et_login_verify_tel_tel.getHeight(), locations)) {
                    et_login_verify_tel_tel.clearFocus();
                    KeyBoardUtil.closeKeybord(et_login_verify_tel_tel, getActivity());
                }
            }
        }
    };
}
