/*
 * Shows up to two teams that a newly registered user may join, lets the user apply to one or enter
 * it, and offers creating a new team with an optional invite code. newInstance passes in a JSON
 * array, and initDatas parses it into corps. Index 0 and 1 of corps map onto the two rows that
 * initViews fills. A pending application starts a Handler-driven polling chain
 * (startRefreshingCorpInfo, getCorpList, setRefresh) that relabels the buttons as answers arrive;
 * onStop halts it and onStart resumes it with a lower limit. Team creation and join requests go
 * through manager singletons, and their outcomes come back as EventBus events handled in
 * onEventMainThread.
 */
package com.evrerel.ercs.main.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.CorpJoinEvent;
import com.evrerel.ercs.app.event.main.CreateResponseEvent;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.main.activity.InviteCodeActivity;
import com.evrerel.ercs.main.activity.LoginActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.main.manager.RegisterManager;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTeamMultiFragment extends Fragment {

    /**
     * Delays in milliseconds between polls: the first two polls of a chain wait the short delay,
     * and later ones wait the long delay.
     */
    private static final int REFRESH_TIME_LONG = 60000;
    private static final int REFRESH_TIME_SHORT = 10000;

    private static final String TAG = "RegisterTeamMultiFragment";
    private View view;

    private TextView tv_login_register_team_name_hint;
    private TextView tv_login_register_team_error_tip;

    private TextView tv_login_register_corp_list_1_name;
    private TextView tv_login_register_corp_list_1_tip;
    private TextView tv_login_register_corp_list_2_name;
    private TextView tv_login_register_corp_list_2_tip;
    private Button btn_login_register_corp_list_1;
    private Button btn_login_register_corp_list_2;

    private LinearLayout ll_login_register_corp_list;
    private EditText et_login_register_team_name;
    private Button btn_login_register_team_create;
    private ArrayList<Corp> corps;
    private Dialog registerTeamDialog;
    private RelativeLayout rl_login_register_corp_list_2;
    /**
     * Raw JSON array of teams, read from the arguments in onCreate and parsed once by initDatas.
     */
    private String json;

    /**
     * Reused buffer that receives the team-name field's screen position on each touch, so no array
     * is allocated per event.
     */
    private int[] locations = new int[2];

    private Handler mHanlder;
    /**
     * Number of getCorpList calls in the current chain; it is compared against the limits 3 and 12
     * and reset by onStop and startRefreshingCorpInfo.
     */
    private int refreshNum = 0;
    /**
     * When true, the next scheduled getCorpList returns at once, which is how the polling chain is
     * stopped without removing posted callbacks.
     */
    private boolean isFinishRefreshing = false;
    private boolean hasStartRefreshing = false;
    /**
     * Set once the fragment has been stopped; from then on every chain is capped at three
     * scheduled follow-ups instead of twelve.
     */
    private boolean hadGoToBackgorund = false;

    /**
     * True while at least one button shows a pending application; onStart uses it to decide
     * whether to restart polling.
     */
    private boolean isNeedRefreshing = false;

    /**
     * 邀请码显示控件
     */
    private TextView mInviteCodeTv;

    /**
     * 邀请码
     */
    private String invite_code;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so lookups, parsing and listener setup
        // run only the first time; onCreateView always casts the host to LoginActivity.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_login_register_team_multi, container, false);
            findViews();
            initDatas();
            initViews();
            setLinsteners();
        }
        // Registered on every onCreateView and unregistered in onDestroyView, which keeps the two
        // calls paired.
        EventBus.getDefault().register(this);
        ((LoginActivity) getActivity()).registerMyTouchListener(mTouchListener);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance; without them getArguments() is null and this
        // line throws.
        json = getArguments().getString("json");
    }

    @Override
    public void onStart() {
        super.onStart();
        MyLogger.getLogger().d(TAG + " onStart()");
        // Clears the stop flag set in onStop, so a chain is only restarted here if it had been
        // halted by going to the background and an application is still pending.
        isFinishRefreshing = false;
        if (hadGoToBackgorund && isNeedRefreshing) {
            startRefreshingCorpInfo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MyLogger.getLogger().d(TAG + " onStop()");
        // Halts any pending poll and makes later chains use the short background limit in
        // getCorpList.
        isFinishRefreshing = true;
        hadGoToBackgorund = true;
        refreshNum = 0;
        KeyBoardUtil.closeKeybord(et_login_register_team_name, getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        ((LoginActivity) getActivity()).unRegisterMyTouchListener(mTouchListener);
    }

    /**
     * On each finger-down outside the team-name field, drops that field's focus and hides the
     * keyboard. It does nothing when no view has focus or the focused view has no window token.
     */
    private LoginActivity.MyTouchListener mTouchListener = new LoginActivity.MyTouchListener() {
        @Override
        public void onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (getActivity().getCurrentFocus() == null || getActivity().getCurrentFocus().getWindowToken() == null) {
                    return;
                }
                if (et_login_register_team_name != null) {
                    et_login_register_team_name.getLocationOnScreen(locations);
                    // The hit test uses raw screen coordinates against the field's on-screen
                    // origin and size, so scrolling or nested layouts do not skew it.
                    if (!MsgUtils.isTouchInsideView(event.getRawX(), event.getRawY(), et_login_register_team_name.getWidth(), et_login_register_team_name.getHeight(), locations)) {
                        et_login_register_team_name.clearFocus();
                        KeyBoardUtil.closeKeybord(et_login_register_team_name, getActivity());
                    }
                }
            }
        }
    };

    private void findViews() {
        tv_login_register_team_name_hint = (TextView) view.findViewById(R.id.tv_login_register_team_name_hint);
        tv_login_register_team_error_tip = (TextView) view.findViewById(R.id.tv_login_register_team_error_tip);

        tv_login_register_corp_list_1_name = (TextView) view.findViewById(R.id.tv_login_register_corp_list_1_name);
        tv_login_register_corp_list_1_tip = (TextView) view.findViewById(R.id.tv_login_register_corp_list_1_tip);
        tv_login_register_corp_list_2_name = (TextView) view.findViewById(R.id.tv_login_register_corp_list_2_name);
        tv_login_register_corp_list_2_tip = (TextView) view.findViewById(R.id.tv_login_register_corp_list_2_tip);
        btn_login_register_corp_list_1 = (Button) view.findViewById(R.id.btn_login_register_corp_list_1);
        btn_login_register_corp_list_2 = (Button) view.findViewById(R.id.btn_login_register_corp_list_2);

        ll_login_register_corp_list = (LinearLayout) view.findViewById(R.id.ll_login_register_corp_list);
        et_login_register_team_name = (EditText) view.findViewById(R.id.et_login_register_team_name);
        btn_login_register_team_create = (Button) view.findViewById(R.id.btn_login_register_team_create);
        rl_login_register_corp_list_2 = (RelativeLayout) view.findViewById(R.id.rl_login_register_corp_list_2);
        mInviteCodeTv = (TextView) view.findViewById(R.id.invite_code_tv);
    }

    /**
     * Labels each team row from the state parsed by initDatas: 0 is a joinable team, 4 or 8 (and
     * also 12 when there are two teams) is a pending application, and 64 is a rejected one. Any
     * other state leaves the button as the layout defines it. Any pending row sets
     * isNeedRefreshing, and polling starts at the end.
     */
    public void initViews() {
        if (corps.size() == 1) {
            // With a single team the second row is made invisible, not gone, so it still takes up
            // space in the layout.
            rl_login_register_corp_list_2.setVisibility(View.INVISIBLE);
            tv_login_register_corp_list_1_name.setText(corps.get(0).getCorp_name());
            tv_login_register_corp_list_1_tip.setText("你有" + corps.get(0).getCount() + "个通讯录朋友已加入团队");
            if (corps.get(0).getUser_state() == 0) {
                btn_login_register_corp_list_1.setEnabled(true);
                btn_login_register_corp_list_1.setText("申请加入");
            } else if (corps.get(0).getUser_state() == 8 || corps.get(0).getUser_state() == 4) {
                btn_login_register_corp_list_1.setEnabled(false);
                btn_login_register_corp_list_1.setTextColor(getActivity().getResources().getColor(R.color.cor0));
                btn_login_register_corp_list_1.setText("等待审核");
                isNeedRefreshing = true;
            } else if (corps.get(0).getUser_state() == 64) {
                btn_login_register_corp_list_1.setEnabled(false);
                btn_login_register_corp_list_1.setTextColor(getActivity().getResources().getColor(R.color.cor0));
                btn_login_register_corp_list_1.setText("申请被拒绝");
            }
        } else {
            tv_login_register_corp_list_1_name.setText(corps.get(0).getCorp_name());
            tv_login_register_corp_list_1_tip.setText("你有" + corps.get(0).getCount() + "个通讯录朋友已加入团队");
            tv_login_register_corp_list_2_name.setText(corps.get(1).getCorp_name());
            tv_login_register_corp_list_2_tip.setText("你有" + corps.get(1).getCount() + "个通讯录朋友已加入团队");

            if (corps.get(0).getUser_state() == 0) {
                btn_login_register_corp_list_1.setEnabled(true);
                btn_login_register_corp_list_1.setText("申请加入");
            } else if (corps.get(0).getUser_state() == 8 || corps.get(0).getUser_state() == 4 || corps.get(0).getUser_state() == 12) {
                btn_login_register_corp_list_1.setEnabled(false);
                btn_login_register_corp_list_1.setTextColor(getActivity().getResources().getColor(R.color.cor0));
                btn_login_register_corp_list_1.setText("等待审核");
                isNeedRefreshing = true;
            } else if (corps.get(0).getUser_state() == 64) {
                btn_login_register_corp_list_1.setEnabled(false);
                btn_login_register_corp_list_1.setTextColor(getActivity().getResources().getColor(R.color.cor0));
                btn_login_register_corp_list_1.setText("申请被拒绝");
            }
            // Unlike the first row, a joinable second team only gets enabled here; its label stays
            // as set in the layout.
            if (corps.get(1).getUser_state() == 0) {
                btn_login_register_corp_list_2.setEnabled(true);
            } else if (corps.get(1).getUser_state() == 8 || corps.get(1).getUser_state() == 4 || corps.get(1).getUser_state() == 12) {

                btn_login_register_corp_list_2.setEnabled(false);
                btn_login_register_corp_list_2.setTextColor(getActivity().getResources().getColor(R.color.cor0));
                btn_login_register_corp_list_2.setText("等待审核");
                isNeedRefreshing = true;
            } else if (corps.get(1).getUser_state() == 64) {
                btn_login_register_corp_list_2.setEnabled(false);
                btn_login_register_corp_list_2.setTextColor(getActivity().getResources().getColor(R.color.cor0));
                btn_login_register_corp_list_2.setText("申请被拒绝");
            }
        }
        if (isNeedRefreshing) {
            startRefreshingCorpInfo();
        }
    }

    /**
     * Resets the poll counter and the stop flag so a restart (from onStart or a new join request)
     * gets the full run of short-interval polls again, also after an earlier chain hit its limit.
     */
    private void startRefreshingCorpInfo() {
        refreshNum = 0;
        isFinishRefreshing = false;
        getCorpList();
    }

    /* 获取团队列表 */
    private void getCorpList() {
        if (isFinishRefreshing)
            return;
        refreshNum++;
        hasStartRefreshing = true;
        Date data = new Date();
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        MyLogger.getLogger().d(TAG + "Time: " + sdf.format(data) + " refreshNum: " + refreshNum);
        // The limit is checked after the increment: with hadGoToBackgorund set, refreshNum 4 is
        // the first value above 3, and it stops the chain.
        if (hadGoToBackgorund) {
            if (refreshNum > 3) {
                isFinishRefreshing = true;
            }
        } else {
            if (refreshNum > 12) {
                isFinishRefreshing = true;
            }
        }

        if (!isFinishRefreshing) {
            mHanlder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getCorpList();
                }
            }, (refreshNum > 2) ? REFRESH_TIME_LONG : REFRESH_TIME_SHORT);
        }
        RequestParams requestParams = new RequestParams();
        // The value 65 combines the bits 1 and 64 that setRefresh tests in each returned
        // user_state.
        requestParams.add("user_state", String.valueOf(65));
        HttpEqClient.get("/neas/v1/user/corps", requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().d(TAG + ":getCorpList:failure [" + statusCode + "]" + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                MyLogger.getLogger().d(TAG + ":getCorpList:success [" + statusCode + "]" + responseString);
                // An answer that arrives after the fragment has left its activity is dropped.
                if (statusCode == 200 && getActivity() != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(responseString);
                        jsonArray.length();
                        // Keyed by corp_id so setRefresh can look up each shown team directly;
                        // with duplicate ids the later entry wins. count is set to 0 because
                        // setRefresh does not read it.
                        Map<String, Corp> data = new HashMap<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            // Entries missing any of the three fields are skipped, so a partly
                            // malformed answer still updates the teams it does describe.
                            if (!jo.has("corp_id") || !jo.has("corp_name") || !jo.has("user_state")) {
                                continue;
                            }
                            String corp_id = jo.getString("corp_id");
                            Corp corp = new Corp(corp_id, jo.getString("corp_name"), 0, jo.getInt("user_state"));
                            data.put(corp_id, corp);
                        }

                        setRefresh(data);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        });
    }

    /**
     * Matches the polled states against the shown teams by corp_id and relabels the matching row.
     * Bit 1 is tested before bit 64, so a state of 65 counts as accepted. States with neither bit,
     * such as 8, leave the row unchanged, and an empty map changes nothing. Polling stops early
     * only when both rows read as entered, or both as rejected. A mixed outcome keeps polling
     * until getCorpList's limit ends the chain.
     */
    private void setRefresh(Map<String, Corp> data) {
        if (data.size() >= 1) {
            for (int i = 0; i < corps.size(); i++) {
                String copId = corps.get(i).getCorp_id();
                if (data.containsKey(copId)) {
                    Corp corp = data.get(copId);
                    int userState = corp.getUser_state();
                    if ((userState & 1) == 1) {
                        if (i == 0) {
                            btn_login_register_corp_list_1.setEnabled(true);
                            btn_login_register_corp_list_1.setText("点击进入");
                            btn_login_register_corp_list_1.setBackground(getResources().getDrawable(R.drawable.create_team_apply_in_slt));
                            // The stop test reads the other button's label. With one team that is
                            // the hidden second button, whose text comes from the layout.
                            if (btn_login_register_corp_list_2.getText().toString().contains("进入")) {
                                isFinishRefreshing = true;
                                isNeedRefreshing = false;
                            }
                        } else if (i == 1) {
                            btn_login_register_corp_list_2.setEnabled(true);
                            btn_login_register_corp_list_2.setText("点击进入");
                            btn_login_register_corp_list_2.setBackground(getResources().getDrawable(R.drawable.create_team_apply_in_slt));
                            if (btn_login_register_corp_list_1.getText().toString().contains("进入")) {
                                isFinishRefreshing = true;
                                isNeedRefreshing = false;
                            }
                        }
                    } else if ((userState & 64) == 64) {
                        if (i == 0) {
                            btn_login_register_corp_list_1.setEnabled(false);
                            btn_login_register_corp_list_1.setTextColor(getActivity().getResources().getColor(R.color.cor0));
                            btn_login_register_corp_list_1.setText("申请被拒绝");
                            if (btn_login_register_corp_list_2.getText().toString().contains("拒绝")) {
                                isFinishRefreshing = true;
                                isNeedRefreshing = false;
                            }
                        } else if (i == 1) {
                            btn_login_register_corp_list_2.setEnabled(false);
                            btn_login_register_corp_list_2.setTextColor(getActivity().getResources().getColor(R.color.cor0));
                            btn_login_register_corp_list_2.setText("申请被拒绝");
                            if (btn_login_register_corp_list_1.getText().toString().contains("拒绝")) {
                                isFinishRefreshing = true;
                                isNeedRefreshing = false;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Creates the Handler on the thread running onCreateView, so queued polls run on the main
     * thread and may touch views. Entries lacking any of the four fields are skipped. Any parse
     * exception is swallowed, leaving corps with the entries parsed before it.
     */
    private void initDatas() {
        mHanlder = new Handler();
        try {
            this.corps = new ArrayList<Corp>();
            JSONArray jsonArray = new JSONArray(this.json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                if (!jo.has("corp_id") || !jo.has("corp_name") || !jo.has("count") || !jo.has("user_state")) {
                    continue;
                }
                Corp corp = new Corp(jo.getString("corp_id"), jo.getString("corp_name"), jo.getInt("count"), jo.getInt("user_state"));
                corps.add(corp);
            }
        } catch (Exception e) {

        }
    }

    public void setLinsteners() {
        // A non-empty name shows a loading dialog and asks RegisterManager to create the team; the
        // dialog is closed when CreateResponseEvent arrives. invite_code stays null unless
        // onActivityResult stored one.
        btn_login_register_team_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** 屏蔽点击事件，防止快速点击触发多次 **/
                if (ViewUtil.canClick()) {
                    if (!et_login_register_team_name.getText().toString().equals("")) {
                        MobclickAgent.onEvent(getActivity(), "CreateTeamAfterRegister");
                        registerTeamDialog = DialogFactory.getLoadingDialog(getActivity(), "正在创建团队…");
                        registerTeamDialog.show();
                        tv_login_register_team_error_tip.setVisibility(View.GONE);
                        RegisterManager.getInstance().createNewTeam(et_login_register_team_name.getText().toString(), invite_code);
                    } else {
                        tv_login_register_team_error_tip.setText("团队名称不能为空");
                        tv_login_register_team_error_tip.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        btn_login_register_corp_list_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** 屏蔽点击事件，防止快速点击触发多次 **/
                if (ViewUtil.canClick()) {
                    // A label containing "申请" means the team is joinable. A rejected button also
                    // contains it but is disabled, so it never reaches this click.
                    if (btn_login_register_corp_list_1.getText().toString().contains("申请")) {
                        MobclickAgent.onEvent(getActivity(), "ApplyToJoinTeam");
                        // The button is switched to pending and polling restarts before the join
                        // request is sent. A failed request is undone in onEventMainThread.
                        btn_login_register_corp_list_1.setEnabled(false);
                        btn_login_register_corp_list_1.setText("等待审核");
                        btn_login_register_corp_list_1.setTextColor(getActivity().getResources().getColor(R.color.cor0));
                        isNeedRefreshing = true;
                        startRefreshingCorpInfo();
                        AccountManager.getInstance().applyJoinCorp(corps.get(0).getCorp_id());
                    } else {
                        ((LoginActivity) getActivity()).getLoginDialog().show();
                        LoginManager.getInstance().setLogingetCorporation(Long.parseLong(corps.get(0).getCorp_id()));
                    }
                }
            }
        });
        btn_login_register_corp_list_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** 屏蔽点击事件，防止快速点击触发多次 **/
                if (ViewUtil.canClick()) {
                    if (btn_login_register_corp_list_2.getText().toString().contains("申请")) {
                        MobclickAgent.onEvent(getActivity(), "ApplyToJoinTeam");
                        btn_login_register_corp_list_2.setEnabled(false);
                        btn_login_register_corp_list_2.setText("等待审核");
                        btn_login_register_corp_list_2.setTextColor(getActivity().getResources().getColor(R.color.cor0));
                        isNeedRefreshing = true;
                        startRefreshingCorpInfo();

                        AccountManager.getInstance().applyJoinCorp(corps.get(1).getCorp_id());
                    } else {
                        ((LoginActivity) getActivity()).getLoginDialog().show();
                        LoginManager.getInstance().setLogingetCorporation(Long.parseLong(corps.get(1).getCorp_id()));
                    }
                }
            }
        });

        mInviteCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.canClick()) {
                    InviteCodeActivity.showActivity(getActivity(), invite_code, false);
                }
            }
        });

        // The hint is shown only while the field is unfocused and empty, so it never overlaps
        // typed text.
        et_login_register_team_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(et_login_register_team_name.getText())) {
                    btn_login_register_team_create.setEnabled(true);
                    tv_login_register_team_error_tip.setVisibility(View.GONE);
                } else {
                    btn_login_register_team_create.setEnabled(false);
                }
            }
        });
    }

    /**
     * Invoked by EventBus on the main thread for any IEventType. On a successful creation,
     * response_msg carries the new team's id, which is parsed as a long for login; on failure it
     * holds the message shown to the user.
     */
    public void onEventMainThread(IEventType event) {
        if (event instanceof CreateResponseEvent) {
            if (registerTeamDialog != null && registerTeamDialog.isShowing()) {
                registerTeamDialog.dismiss();
            }
            CreateResponseEvent ev = (CreateResponseEvent) event;
            if (ev.getResponse_type() == CreateResponseEvent.CREATE_REPONSE_SUCCESS) {
                ((LoginActivity) getActivity()).getLoginDialog().show();
                LoginManager.getInstance().setLogingetCorporation(Long.parseLong(ev.getResponse_msg()));
            } else {
                tv_login_register_team_error_tip.setText(ev.getResponse_msg());
                tv_login_register_team_error_tip.setVisibility(View.VISIBLE);
            }
        } else if (event instanceof CorpJoinEvent) {
            CorpJoinEvent ev = (CorpJoinEvent) event;
            if (ev.getResponse_type() == CorpJoinEvent.CREATE_REPONSE_SUCCESS) {
                Toast.makeText(getActivity(), "申请加入成功，请等待管理员审核", Toast.LENGTH_SHORT).show();
            } else {
                // A failed join restores the "申请加入" label. With two teams, response_msg is
                // compared to the first team's id, and any other value resets the second button. A
                // polling chain started by the click keeps running.
                Toast.makeText(getActivity(), "申请加入失败，请稍后再试", Toast.LENGTH_SHORT).show();
                if (corps.size() == 1) {
                    btn_login_register_corp_list_1.setText("申请加入");
                    btn_login_register_corp_list_1.setEnabled(true);
                } else {
                    if (corps.get(0).getCorp_id().equals(ev.getResponse_msg())) {
                        btn_login_register_corp_list_1.setText("申请加入");
                        btn_login_register_corp_list_1.setEnabled(true);
                    } else {
                        btn_login_register_corp_list_2.setText("申请加入");
                        btn_login_register_corp_list_2.setEnabled(true);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a non-empty invite code from InviteCodeActivity replaces the stored one, so
        // cancelling or returning an empty value keeps the previous code.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == InviteCodeActivity.RESULT_INVITE_CODE && !TextUtils.isEmpty(data.getStringExtra("invite_code")))
                invite_code = data.getStringExtra("invite_code");
        }
    }

    /**
     * Holds one team entry. count is only meaningful for entries parsed in initDatas; polled
     * entries carry 0.
     */
    private class Corp {

        int count;
        String corp_id;
        String corp_name;
        int user_state;

        public Corp(String corp_id, String corp_name, int count, int user_state) {
            this.count = count;
            this.corp_id = corp_id;
            this.corp_name = corp_name;
            this.user_state = user_state;
        }

        public int getCount() {
            return count;
        }

        public String getCorp_name() {
            return corp_name;
        }

        public int getUser_state() {
            return user_state;
        }

        public String getCorp_id() {
            return corp_id;
        }
    }

    /**
     * Stores the JSON under the "json" key, which onCreate reads back; creating the fragment any
     * other way leaves the arguments missing.
     */
    public static RegisterTeamMultiFragment newInstance(String json) {
        Bundle bundle = new Bundle();
        bundle.putString("json", json);
        RegisterTeamMultiFragment fragment = new RegisterTeamMultiFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
