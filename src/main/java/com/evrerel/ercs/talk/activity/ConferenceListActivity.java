/*
 * Lists the user's phone conferences and joins the one tapped. The currently talking conference
 * comes from FloatViewManager and is re-read before every list update, so the adapter always gets
 * the list and the talking conference together. The list is fetched again on resume, on four
 * EventState codes and when a hang-up completes. A tap on a different conference while in someone
 * else's call hangs up first. It sets isReceive and joins the saved conference 1.5 s after the
 * HANGUP_COMPLETE event arrives. mConfNum, mConfName and callType carry the chosen conference
 * across the dialogs and the hang-up.
 */
package com.evrerel.ercs.talk.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.talk.BackGroundCallState;
import com.evrerel.ercs.app.event.talk.EventState;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.NetUtil;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.talk.adapter.ConferenceListAdapter;
import com.evrerel.ercs.talk.asyncTask.GetMySelfMeetingsTask;
import com.evrerel.ercs.talk.callback.OnConferencesCallBack;
import com.evrerel.ercs.talk.data.ConfernceData;
import com.evrerel.ercs.talk.manager.FloatViewManager;
import com.evrerel.ercs.talk.util.VoIPUtil;
import com.mobile.voip.sdk.api.VoIPManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ConferenceListActivity extends BaseEventActivity
        implements ConferenceListAdapter.OnRecyclerItemClickListener {
    private static final String TAG = "ConferenceListActivity";

    /**
     * Compared with BackGroundCallState.code to detect that a hang-up has finished.
     */
    public static final int HANGUP_COMPLETE = 0x1010;

    private RecyclerView mConferenceListView;
    private ConferenceListAdapter mConferenceListAdapter;
    private ArrayList<ConfernceData> mLists = new ArrayList<>();
    private Dialog tipDialog = null;

    private String mConfNum = "";
    private String mConfName = "";
    private String talkingConfNum;
    private String talkingConfName;
    private int callType;
    private int talkingCallType;
    // cancel callback
    private View.OnClickListener cancelCallback = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };
    /**
     * Set when the user confirms leaving another person's conference; the HANGUP_COMPLETE handler
     * then joins mConfNum and clears it.
     */
    private boolean isReceive = false;

    public static void showActivity(Context context) {
        Intent intent = new Intent(context, ConferenceListActivity.class);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_list);

        initView();
    }

    private void initView() {
        // navi
        setTitle("电话会议列表");
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Must run before the adapter is created so the adapter is built with the current talking
        // conference; the list itself starts empty until syncConferences answers.
        getConferenceData();

        mConferenceListView = (RecyclerView) findViewById(R.id.list_conference);
        mConferenceListView.setItemAnimator(new DefaultItemAnimator());
        mConferenceListView.setLayoutManager(new LinearLayoutManager(this));

        mConferenceListAdapter = new ConferenceListAdapter(this, mLists, talkingConfNum, talkingConfName, talkingCallType);
        mConferenceListView.setAdapter(mConferenceListAdapter);

        mConferenceListAdapter.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume re-fetches the list each time the screen returns to the foreground, including
        // the first time after onCreate.
        syncConferences();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onEventMainThread(IEventType event) {
        if (event instanceof EventState) {   // 收到事件, 更新列表
            EventState eventInfo = (EventState) event;
            // Codes 90004, 90005, 90006 and 90011 all trigger a re-fetch; any other code is
            // ignored.
            switch (eventInfo.code) {
                case 90004:
                    syncConferences();
                    break;
                case 90005:
                    syncConferences();
                    break;
                case 90006:
                    syncConferences();
                    break;
                case 90011:
                    syncConferences();
                    break;
            }
        } else if (event instanceof BackGroundCallState) {
            BackGroundCallState back = (BackGroundCallState)event;
            // After a hang-up the list is always re-fetched; a join is scheduled only if a switch
            // was confirmed earlier.
            if (back.code == HANGUP_COMPLETE) {
                syncConferences();
                if (isReceive) {  // 需要 加入新的
                    MyLogger.getLogger().i("挂断电话, 加入新 " + mConfNum);
                    new Handler().postDelayed(new Runnable() {  // 延迟加入新会议
                        @Override
                        public void run() {
                            VoIPUtil.makeJoinConference(mConfNum, mConfName, callType);
                            // The flag is cleared only when the delayed join runs, so a second
                            // HANGUP_COMPLETE within the 1500 ms would schedule another join.
                            isReceive = false;
                        }
                    }, 1500);
                }
            }
        }
    }

    /**
     * 获取正在通话的信息
     *
     */
    private void getConferenceData() {
        // An empty or null talkingConfNum is read by onItemClick as "no conference in progress".
        talkingConfNum = FloatViewManager.getInstance().getTalkingNum();
        talkingConfName = FloatViewManager.getInstance().getTalkingName();
        talkingCallType = FloatViewManager.getInstance().getTalkingType();
    }

    /**
     * 获取会议列表
     *
     */
    public void syncConferences() {
        GetMySelfMeetingsTask getMySelfMeetingsTask = new GetMySelfMeetingsTask(
                AccountManager.getInstance().getAccount().getPhone() + "_" +
                AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id(),
                new OnConferencesCallBack(){
                    @Override
                    public void onSuccess(ArrayList<ConfernceData> lists) {
                        // Re-reads the talking conference first, so the adapter gets a current
                        // value along with the new list.
                        getConferenceData();
                        mConferenceListAdapter.update(lists, talkingConfNum, talkingConfName, talkingCallType);
                    }
                    @Override
                    public void onError(int errorCode, String error) {
                    }
                }
        );
        // The member id sent is phone + "_" + corp id of the logged-in account; on error the list
        // stays as it was.
        getMySelfMeetingsTask.execute("");
    }

    /**
     * item click
     *
     * @param v 点击的View
     * @param confNum 会议号码
     * @param confName 会议名称
     * @param callType  通话类型
     */
    @Override
    public void onItemClick(View v, String confNum, String confName, int callType) {
        // Nothing is stored and no dialog is shown while offline.
        if (!NetUtil.isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.conference_connect_error), Toast.LENGTH_SHORT).show();
        } else {
            // Stored in fields because the dialog callbacks and the delayed join after hang-up
            // read them later.
            mConfNum = confNum;
            mConfName = confName;
            this.callType = callType;

            if (TextUtils.isEmpty(talkingConfNum)) {  // no talking
                // With no call in progress, joining off Wi-Fi waits for the user to confirm; on
                // Wi-Fi it joins at once.
                if (!NetUtil.isWifi(this)) {  // not wifi
                    tipDialog = DialogFactory.getConfirmDialog(this, "非Wi-Fi网络环境可能会消耗一定流量 ", "取消", "继续", cancelCallback, new View.OnClickListener() {  // 点击继续
                        @Override
                        public void onClick(View view) {
                            // Reads the field saved above, since the parameter callType is
                            // shadowed here by the field of the same name.
                            VoIPUtil.makeJoinConference(mConfNum, mConfName, ConferenceListActivity.this.callType);
                        }
                    });
                    tipDialog.show();
                } else {
                    VoIPUtil.makeJoinConference(mConfNum, mConfName, callType);
                }
            } else {  // talking
                // Tapping the conference already in progress simply rejoins it.
                if (confNum.equals(talkingConfNum)) {  // 本次会议
                    VoIPUtil.makeJoinConference(mConfNum, mConfName, callType);
                } else { // 非本次会议
                    String selfNum = AccountManager.getInstance().getAccount().getPhone();
                    // A conference counts as the user's own when its number equals the account
                    // phone number, e.g. talking "1234" with phone "1234".
                    if (talkingConfNum.equals(selfNum)) {  // 自己发起的电话会议
                        tipDialog = DialogFactory.getConfirmDialog(this,
                                "加入新会议时, 需要先结束您之前发起的会议, 请返回原会议进行操作",
                                "取消", "返回会议", cancelCallback, new View.OnClickListener() {  // 点击返回会议
                                    @Override
                                    public void onClick(View view) {
                                       // Confirming goes back to the conference in progress rather
                                       // than joining the tapped one.
                                       VoIPUtil.makeJoinConference(talkingConfNum, talkingConfName, talkingCallType);
                                    }
                                });
                        tipDialog.show();
                    } else { // 别人发起的电话会议
                        tipDialog = DialogFactory.getConfirmDialog(this,
                                "加入新的电话会议将结束当前您正在进行的会议, 是否确定加入?",
                                "取消", "确定", cancelCallback, new View.OnClickListener() {  // 点击确定
                                    @Override
                                    public void onClick(View view) {
                                        //  当前有会议, 释放会议,  同时加入会议
                                        isReceive = true;
                                        // 结束会议
                                        VoIPManager.getInstance().hangUpCall(0);
                                        // The new conference is not joined here; the join happens
                                        // in onEventMainThread once a BackGroundCallState with
                                        // HANGUP_COMPLETE arrives.
                                        EventBus.getDefault().post(new BackGroundCallState(8010));
                                    }
                                });
                        tipDialog.show();
                    }
                }
            }
        }
    }
}
