/*
 * Collects a password during a sign-up flow hosted by LoginActivity, checks it locally, saves it
 * in the activity's registration info and submits it two seconds later through a Handler message
 * to RegisterManager. Results come back as EventBus events on the main thread: a successful
 * password event starts an asynchronous corporation list request, and the resulting corporation
 * event decides which team screen replaces this one in fl_login_content. A skip link goes straight
 * to that corporation request. The view is inflated once and reused, while EventBus and the
 * activity touch listener are registered in onCreateView and released in onDestroyView.
 */
package com.evrerel.ercs.main.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.GetCorpEvent;
import com.evrerel.ercs.app.event.main.RegisterPswEvent;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.main.activity.LoginActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.main.manager.RegisterManager;
import com.evrerel.ercs.main.utils.AccountUtils;
import com.evrerel.ercs.main.utils.AsteriskPasswordTransformationMethod;
import com.evrerel.ercs.main.view.CheckableImageView;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;

public class RegisterPswFragment extends Fragment {

    private TextView tv_login_register_psw_psw_hint;
    private TextView tv_login_register_psw_jump;
    private TextView tv_login_register_psw_error_tip;
    private TextView tv_login_register_psw_temp_tip;
    private EditText et_login_register_psw_psw;
    private Button btn_login_register_psw_confirm;
    /**
     * Holds whichever loading dialog was shown last; the event handler calls dismiss on it without
     * a null check, so a dialog must have been shown before any RegisterPswEvent or GetCorpEvent
     * reaches this fragment.
     */
    private Dialog loginDialog;
    private CheckableImageView cb_login_register_psw_status;
    private RelativeLayout rl_login_register_psw_status;

    /**
     * Cached root view, kept across onCreateView calls so that returning from the back stack
     * reuses the same widgets, listeners and typed text.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and wires listeners; later calls, such as after a replacing
        // fragment is popped, return the cached view unchanged.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_login_register_psw, container, false);
            initViews();
            setLinsteners();
        }
        // Registration runs on every onCreateView and is undone in onDestroyView; EventBus rejects
        // registering the same subscriber twice, so these two calls must stay paired.
        EventBus.getDefault().register(this);
        ((LoginActivity) getActivity()).registerMyTouchListener(mTouchListener);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard whenever the fragment stops, for example when a team screen
        // replaces it.
        KeyBoardUtil.closeKeybord(et_login_register_psw_psw, getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        //统计时长
        MobclickAgent.onPageStart("RegisterPasswordFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        //统计时长
        MobclickAgent.onPageEnd("RegisterPasswordFragment");
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        ((LoginActivity) getActivity()).unRegisterMyTouchListener(mTouchListener);
    }

    public void initViews() {
        tv_login_register_psw_psw_hint = (TextView) view.findViewById(R.id.tv_login_register_psw_psw_hint);
        tv_login_register_psw_jump = (TextView) view.findViewById(R.id.tv_login_register_psw_jump);
        tv_login_register_psw_error_tip = (TextView) view.findViewById(R.id.tv_login_register_psw_error_tip);
        tv_login_register_psw_temp_tip = (TextView) view.findViewById(R.id.tv_login_register_psw_temp_tip);
        et_login_register_psw_psw = (EditText) view.findViewById(R.id.et_login_register_psw_psw);
        btn_login_register_psw_confirm = (Button) view.findViewById(R.id.btn_login_register_psw_confirm);
        cb_login_register_psw_status = (CheckableImageView) view.findViewById(R.id.cb_login_register_psw_status);
        rl_login_register_psw_status = (RelativeLayout) view.findViewById(R.id.rl_login_register_psw_status);
        // The field starts with the custom asterisk masking; the visibility toggle later swaps in
        // the platform transformations instead.
        et_login_register_psw_psw.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        // Reads the phone number from the activity's registration info, so that info must already
        // hold a number when this view is first built.
        tv_login_register_psw_temp_tip.setText("手机号：" + ((LoginActivity) getActivity()).getRegstierInfo().getTel());
    }

    public void setLinsteners() {
        //过滤空格和换行
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String text = source.subSequence(start, end).toString();
                if (text.contains(" ") || text.contains("\n"))
                    return text.replace(" ", "").replace("\n", "");
                else
                    return null;
            }
        };
        // setFilters replaces every filter already on the field with this single one.
        et_login_register_psw_psw.setFilters(new InputFilter[]{filter});

        btn_login_register_psw_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action runs only when ViewUtil.canClick() allows it; the same gate guards
                // the other click handlers.
                if (ViewUtil.canClick()) {
                    // When validation fails, the tip always shows the minimum-length message,
                    // whichever rule validateUserPsw rejected.
                    if (AccountUtils.validateUserPsw(et_login_register_psw_psw.getText().toString())) {//密码验证通过
                        loginDialog = DialogFactory.getLoadingDialog(getActivity(), "正在设置密码…");
                        loginDialog.show();
                        tv_login_register_psw_error_tip.setVisibility(View.GONE);
                        // The queued message carries a copy of the text taken now, so editing the
                        // field during the two-second delay does not change what is submitted.
                        notifyHandlerToRegisterPassword();//延迟提交密码
                        //保存到regesiterInfo
                        ((LoginActivity) getActivity()).getRegstierInfo().setPsw(et_login_register_psw_psw.getText().toString());
                    } else {
                        tv_login_register_psw_error_tip.setVisibility(View.VISIBLE);
                        tv_login_register_psw_error_tip.setText("密码不能少于6位");
                    }
                }
            }
        });


        // Skips setting a password and requests the corporation list directly; the GetCorpEvent
        // branch of onEventMainThread then picks the next screen just as after a successful
        // password.
        tv_login_register_psw_jump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()) {
                    MobclickAgent.onEvent(getActivity(), "JumpSetUpPassword");
                    loginDialog = DialogFactory.getLoadingDialog(getActivity(), "正在获取相关团队…");
                    loginDialog.show();
                    LoginManager.getInstance().getCorporationListAsync();
                }
            }
        });

        //密码输入框焦点变化
        et_login_register_psw_psw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint overlay stays hidden while the field has focus and reappears on blur
                // only if the field is empty.
                if (hasFocus) {
                    tv_login_register_psw_psw_hint.setVisibility(View.GONE);
                } else {
                    if (TextUtils.isEmpty(et_login_register_psw_psw.getText())) {
                        tv_login_register_psw_psw_hint.setVisibility(View.VISIBLE);
                    } else {
                        tv_login_register_psw_psw_hint.setVisibility(View.GONE);
                    }
                }
            }
        });

        et_login_register_psw_psw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The confirm button is enabled only while the field holds text, and typing also
                // clears an earlier error tip.
                if (!TextUtils.isEmpty(et_login_register_psw_psw.getText())) {
                    btn_login_register_psw_confirm.setEnabled(true);
                    tv_login_register_psw_error_tip.setVisibility(View.GONE);
                } else {
                    btn_login_register_psw_confirm.setEnabled(false);
                }
            }
        });

        rl_login_register_psw_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()) {
                    // Checked means the password is shown: unchecking switches to platform dot
                    // masking, checking shows plain text, and in both cases the cursor is moved
                    // back to the end after the transformation changes.
                    if (cb_login_register_psw_status.isChecked()) {
                        cb_login_register_psw_status.setChecked(false);
                        et_login_register_psw_psw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        Editable etable = et_login_register_psw_psw.getText();
                        Selection.setSelection(etable, etable.length());
                    } else {
                        cb_login_register_psw_status.setChecked(true);
                        et_login_register_psw_psw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        Editable etable = et_login_register_psw_psw.getText();
                        Selection.setSelection(etable, etable.length());
                    }
                }
            }
        });
    }

    /**
     * Runs on the thread that created the fragment: what 1 submits the password stored under
     * "psw", and what 2 passes the contacts JSON under "json" together with the registration phone
     * number to AccountManager; other codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    RegisterManager.getInstance().registerPsw(msg.getData().getString("psw"));//设置密码
                    break;
                case 2:
                    AccountManager.getInstance().getCorplistByContacts(msg.getData().getString("json"),
                            ((LoginActivity) getActivity()).getRegstierInfo().getTel());
                    break;
            }
        }
    };

    /**
     * Posts a what 1 message holding the current field text, to be handled 2000 ms later.
     */
    private void notifyHandlerToRegisterPassword() {
        Message msg = handler.obtainMessage();
        msg.what = 1;
        Bundle bundle = new Bundle();
        bundle.putString("psw", et_login_register_psw_psw.getText().toString());
        msg.setData(bundle);
        handler.sendMessageDelayed(msg, 2000);
    }

    /**
     * Reads the phone contacts as JSON and posts it as a what 2 message after 2000 ms; any
     * exception while reading shows a toast about contacts permission and posts nothing.
     */
    private void notifyHandlerToGetCorpList() {
        try {
            String json = AccountManager.getInstance().getPhoneContacts();
            Message msg = handler.obtainMessage();
            msg.what = 2;
            Bundle bundle = new Bundle();
            bundle.putString("json", json);
            msg.setData(bundle);
            handler.sendMessageDelayed(msg, 2000);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "获取访问通讯录权限失败，请检查权限设置", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * EventBus delivers every IEventType here on the main thread; only RegisterPswEvent and
     * GetCorpEvent are handled, and a response type of 0 means success for both.
     */
    public void onEventMainThread(IEventType event) {
        if (event instanceof RegisterPswEvent) {
            loginDialog.dismiss();
            RegisterPswEvent registerPswEvent = (RegisterPswEvent) event;
            // On success a new loading dialog replaces the dismissed one and the corporation
            // request starts; its GetCorpEvent comes back to this same method.
            if (registerPswEvent.getResponse_type() == RegisterPswEvent.CREATE_REPONSE_SUCCESS) {//请求成功 获取公司列表
                loginDialog = DialogFactory.getLoadingDialog(getActivity(), "正在获取相关团队…");
                loginDialog.show();
                LoginManager.getInstance().getCorporationListAsync();
            } else {
                // On failure the server message is shown as the error tip and the user stays on
                // this screen to retry.
                tv_login_register_psw_error_tip.setVisibility(View.VISIBLE);
                tv_login_register_psw_error_tip.setText(registerPswEvent.getResponse_msg());
            }
        } else if (event instanceof GetCorpEvent) {
            GetCorpEvent getCorpEvent = (GetCorpEvent) event;
            loginDialog.dismiss();
            if (getCorpEvent.getResponse_type() == GetCorpEvent.CREATE_REPONSE_SUCCESS) {//响应成功
                try {
                    // The response message is parsed as a JSON array of corporations: a non-empty
                    // array opens RegisterTeamMultiFragment with the raw string, while "[]", a
                    // parse error or a non-zero response type all open RegisterTeamFragment to
                    // create a team. Every transaction goes on the back stack, so Back returns to
                    // this cached view.
                    JSONArray jsonArray = new JSONArray(getCorpEvent.getResponse_msg());
                    if (jsonArray.length() != 0) {
                        MyLogger.getLogger().e("GetCorpEvent RegisterPswFragment replace fl_login_content,RegisterTeamMultiFragment");
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fl_login_content, RegisterTeamMultiFragment.newInstance(getCorpEvent.getResponse_msg()));
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();
                    } else {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fl_login_content, new RegisterTeamFragment());
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();
                    }
                } catch (Exception e) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fl_login_content, new RegisterTeamFragment());
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }
            } else {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fl_login_content, new RegisterTeamFragment());
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /***************************
     * 点击输入框以外区域时键盘消失
     ***************************/
    private int[] locations = new int[2];

    /**
     * On ACTION_DOWN, and only while some view has focus and a window token, compares the raw
     * screen coordinates with the password field's on-screen rectangle; a touch outside clears
     * focus, which lets the focus listener restore the hint, and hides the keyboard.
     */
    private LoginActivity.MyTouchListener mTouchListener = new LoginActivity.MyTouchListener() {
        @Override
        public void onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN &&
                    getActivity().getCurrentFocus() != null &&
                    getActivity().getCurrentFocus().getWindowToken() != null) {
                if (et_login_register_psw_psw != null) {
                    et_login_register_psw_psw.getLocationOnScreen(locations);
                    if (!MsgUtils.isTouchInsideView(event.getRawX(), event.getRawY(), et_login_register_psw_psw.getWidth(),
                            et_login_register_psw_psw.getHeight(), locations)) {
                        et_login_register_psw_psw.clearFocus();
                        KeyBoardUtil.closeKeybord(et_login_register_psw_psw, getActivity());

                    }
                }
            }
        }
    };
}
