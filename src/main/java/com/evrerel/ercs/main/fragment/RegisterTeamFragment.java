/*
 * Lets the user name a new team during the sign-up flow hosted by LoginActivity, optionally with
 * an invite code passed on to InviteCodeActivity, and calls RegisterManager.createNewTeam. The
 * result comes back as a CreateResponseEvent on the main thread: success shows the activity's
 * login dialog and hands the returned number to LoginManager, failure shows the server message.
 * The view is inflated once and cached, while EventBus and the activity touch listener are
 * registered in onCreateView and released in onDestroyView.
 */
package com.evrerel.ercs.main.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.CreateResponseEvent;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.main.activity.InviteCodeActivity;
import com.evrerel.ercs.main.activity.LoginActivity;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.main.manager.RegisterManager;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

public class RegisterTeamFragment extends Fragment {
    private TextView tv_login_register_team_name_hint;
    private TextView tv_login_register_team_error_tip;
    private EditText et_login_register_team_name;
    private Button btn_login_register_team_create;
    private Dialog registerTeamDialog;
    private TextView invite_code_tv;
    /**
     * Stays null until onActivityResult delivers a non-empty code; it is passed unchanged,
     * possibly null, to createNewTeam and InviteCodeActivity.
     */
    private String invite_code;
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the first call inflates and wires the widgets; later calls return the cached view
        // with its typed name intact.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_login_register_team, container, false);
            findViews();
            initDatas();
            initViews();
            setLinsteners();
        }
        // Runs on every onCreateView and is undone in onDestroyView; EventBus rejects a second
        // registration of the same subscriber, so the two must stay paired.
        EventBus.getDefault().register(this);
        ((LoginActivity) getActivity()).registerMyTouchListener(mTouchListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        //统计时长
        MobclickAgent.onPageStart("RegisterTeamFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        //统计时长
        MobclickAgent.onPageEnd("RegisterTeamFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard whenever the fragment stops.
        KeyBoardUtil.closeKeybord(et_login_register_team_name, getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops event delivery and touch callbacks together, matching the registrations in
        // onCreateView.
        EventBus.getDefault().unregister(this);
        ((LoginActivity) getActivity()).unRegisterMyTouchListener(mTouchListener);
    }

    private void findViews() {
        tv_login_register_team_name_hint = (TextView) view.findViewById(R.id.tv_login_register_team_name_hint);
        tv_login_register_team_error_tip = (TextView) view.findViewById(R.id.tv_login_register_team_error_tip);
        invite_code_tv = (TextView) view.findViewById(R.id.invite_code_tv);
        et_login_register_team_name = (EditText) view.findViewById(R.id.et_login_register_team_name);
        btn_login_register_team_create = (Button) view.findViewById(R.id.btn_login_register_team_create);
    }

    public void initViews() {
    }

    private void initDatas() {

    }

    public void setLinsteners() {
        btn_login_register_team_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()) {
                    // Only the exact empty string is rejected; a name made of spaces passes and is
                    // sent as typed.
                    if (!et_login_register_team_name.getText().toString().equals("")) {
                        registerTeamDialog = DialogFactory.getLoadingDialog(getActivity(), "正在创建团队…");
                        registerTeamDialog.show();
                        tv_login_register_team_error_tip.setVisibility(View.GONE);
                        // The loading dialog shown here is dismissed when the CreateResponseEvent
                        // arrives.
                        RegisterManager.getInstance().createNewTeam(et_login_register_team_name.getText().toString(), invite_code);
                    } else {
                        tv_login_register_team_error_tip.setText("团队名称不能为空");
                        tv_login_register_team_error_tip.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        invite_code_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ViewUtil.canClick()) {
                    // Hands the current code, which may still be null, to InviteCodeActivity.
                    InviteCodeActivity.showActivity(RegisterTeamFragment.this.getActivity(), invite_code, false);
                }
            }
        });

        //团队名称输入框焦点变化
        et_login_register_team_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint is hidden while the field has focus and shown again on blur only if the
                // field is empty.
                if (hasFocus) {
                    tv_login_register_team_name_hint.setVisibility(View.GONE);
                } else {
                    if (TextUtils.isEmpty(et_login_register_team_name.getText())) {
                        tv_login_register_team_name_hint.setVisibility(View.VISIBLE);
                    } else {
                        tv_login_register_team_name_hint.setVisibility(View.GONE);
                    }
                }
            }
        });

        et_login_register_team_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The create button is enabled only while the name field holds text, and typing
                // also clears an earlier error tip.
                if (!TextUtils.isEmpty(et_login_register_team_name.getText())) {
                    btn_login_register_team_create.setEnabled(true);
                    tv_login_register_team_error_tip.setVisibility(View.GONE);
                } else {
                    btn_login_register_team_create.setEnabled(false);
                }
            }
        });
    }


    public void onEventMainThread(IEventType event) {
        if (event instanceof CreateResponseEvent) {
            // Events are handled only when they are CreateResponseEvent; the null check covers an
            // event arriving before this fragment showed its dialog.
            if (registerTeamDialog != null) registerTeamDialog.dismiss();
            CreateResponseEvent createResponseEvent = (CreateResponseEvent) event;
            if (createResponseEvent.getResponse_type() == CreateResponseEvent.CREATE_REPONSE_SUCCESS) {//新建团队成功
                ((LoginActivity) getActivity()).getLoginDialog().show();
                // On success the response message must be a decimal number, for example "42"
                // becomes 42L; a non-numeric message makes Long.parseLong throw.
                LoginManager.getInstance().setLogingetCorporation(Long.parseLong(createResponseEvent.getResponse_msg()));
            } else {
                // On failure the server message is shown and the user stays here to change the
                // name and retry.
                tv_login_register_team_error_tip.setText(createResponseEvent.getResponse_msg());
                tv_login_register_team_error_tip.setVisibility(View.VISIBLE);
            }
        }
    }


    /***************************
     * 点击输入框以外区域时键盘消失
     ***************************/
    private int[] locations = new int[2];
    /**
     * On ACTION_DOWN, while some view has focus with a window token, checks the raw touch point
     * against the name field's on-screen rectangle; a touch outside clears focus and hides the
     * keyboard.
     */
    private LoginActivity.MyTouchListener mTouchListener = new LoginActivity.MyTouchListener() {
        @Override
        public void onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN &&
                    getActivity().getCurrentFocus() != null &&
                    getActivity().getCurrentFocus().getWindowToken() != null) {
                if (et_login_register_team_name != null) {
                    et_login_register_team_name.getLocationOnScreen(locations);
                    if (!MsgUtils.isTouchInsideView(event.getRawX(), event.getRawY(), et_login_register_team_name.getWidth(),
                            et_login_register_team_name.getHeight(), locations)) {
                        et_login_register_team_name.clearFocus();
                        KeyBoardUtil.closeKeybord(et_login_register_team_name, getActivity());
                    }
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Takes the code only when the result is RESULT_OK, data is present, the request code is
        // 1100 and the "invite_code" extra is non-empty; otherwise the previous code is kept.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == InviteCodeActivity.RESULT_INVITE_CODE && !TextUtils.isEmpty(data.getStringExtra("invite_code")))
            invite_code = data.getStringExtra("invite_code");
    }
}
