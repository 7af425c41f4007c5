/*
 * Runs the screen for a video conference call: it creates or joins the call, or shows an incoming
 * invitation, then lays out up to six video tiles with member names and reacts to call and
 * conference events. Member data from GetMeetingInfoTask fills conferMemberList and mPfMap (screen
 * key to ssrc), while mSoMap (ssrc to render channel) comes from VoIPManager and from ssrc-change
 * events. sortToDisplay joins the two maps to attach SurfaceViews to tiles. A one-second timer
 * posts CallStateChanged events that drive the call clock and refreshes through onEventMainThread,
 * and lists are sorted with ComparatorMember before positions are read.
 */
package com.evrerel.ercs.talk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.XmppConnectionEvent;
import com.evrerel.ercs.app.event.talk.BackGroundCallState;
import com.evrerel.ercs.app.event.talk.CallStateChanged;
import com.evrerel.ercs.app.event.talk.EventState;
import com.evrerel.ercs.app.event.talk.MemberStateChanged;
import com.evrerel.ercs.common.utils.ScreenUtil;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.talk.asyncTask.CloseMeetingTask;
import com.evrerel.ercs.talk.asyncTask.GetMeetingInfoTask;
import com.evrerel.ercs.talk.asyncTask.LockMeetingTask;
import com.evrerel.ercs.talk.callback.OnConferenceInfoCallBack;
import com.evrerel.ercs.talk.data.ConferenceMember;
import com.evrerel.ercs.talk.data.ConfernceData;
import com.evrerel.ercs.talk.util.DensityUtils;
import com.evrerel.ercs.talk.util.DialogFactoryUtils;
import com.evrerel.ercs.talk.util.DisplayUtils;
import com.evrerel.ercs.talk.util.VoIPUtil;
import com.selrilin.sdk.utils.NetworkUtil;
import com.mobile.voip.sdk.api.VoIPManager;
import com.mobile.voip.sdk.api.utils.MyLogger;
import com.mobile.voip.sdk.callback.VoIP;
import com.mobile.voip.sdk.callback.VoIPDialCallBack;
import com.mobile.voip.sdk.callback.VoIPInstantConferenceCallBack;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click listener for the call buttons and the six tiles, and as the proximity
 * sensor listener that turns the screen off while the phone is held near the face.
 */
public class ConferenceVideoActivity extends BaseCallActivity implements View.OnClickListener,SensorEventListener {
    /**
     * Error-level logging is used for routine tracing throughout, so log level here says nothing
     * about severity.
     */
    private static final MyLogger sLogger = MyLogger.getLogger("ConferenceVideoActivity");
    /**
     * Maps an ssrc to the render channel index, kept as a string because sortToDisplay parses it
     * with Integer.parseInt. It is seeded by initViewData from channels 0 to 4 and updated by
     * event 90008; it is never cleared.
     */
    private LinkedHashMap<String, String> mSoMap = new LinkedHashMap<>();
    /**
     * Maps a screen key "1" to "6" (tile one to tile six) to the ssrc the conference server
     * reports for it; initConferenceData replaces its contents on each non-incoming refresh.
     */
    private LinkedHashMap<String, String> mPfMap = new LinkedHashMap<>();
    /**
     * Maps a sorted member position to that member's user name; filled by displayMemberName and
     * rebuilt when the member count changes.
     */
    private LinkedHashMap<Integer, String> mPosMap = new LinkedHashMap<>();

    /**
     * SharedPreferences key read by displayMemberName to decide whether to show the control tip;
     * it is written back as false after the first display so the tip shows once.
     */
    public static final String ISFIRSTCREATE = "isFirstCreateVideoConf";
    public static final String CALL_CREATOR = "call_create_phone";
    /**
     * Intent extra holding an ArrayList of Contact used to seed conferMemberList before any server
     * data arrives.
     */
    public static final String CALL_MEMBER = "call_member";
    private ArrayList<Contact> mList;
    private RelativeLayout mlinearlayout_coming;
    private RelativeLayout mlinearlayout_presenter;
    private TextView tvName, tvNumber, tvNameIncoming, tvNumberIncoming;
    private ToggleButton btnLock, btnSwitchCamera;
    private TextView tvControlTips;
    private TextView tvCreator;
    private TextView tvStatus, tvTime;
    private Dialog noWifiDialog;
    /**
     * Shared member list for every layout and click handler; it is refilled in place (clear then
     * addAll), so code that holds a reference to it, such as the delayed runnables in
     * displayMemberName, sees updates.
     */
    private ArrayList<ConferenceMember> conferMemberList = new ArrayList<>();
    private ConferenceMember conferenceMember;
    private ImageView titleIconLock;
    private ImageView hostLogo;
    /**
     * User name of the conference creator, compared with getUsername() to decide whether this user
     * gets the creator hang-up button, the control tip and the member control screen.
     */
    private String createPhone;
    private ImageView ivBtnAddMember;
    private boolean isFirstCreateVideoConf = false;
    /**
     * True while the first-creation tip is on screen; displayMemberNameNF then keeps the name
     * label of tile two hidden so the tip is not covered.
     */
    private boolean tipsShowed = false;
    private RelativeLayout meeting_top;
    private RelativeLayout video_container;
    private RelativeLayout layout_one, layout_two, layout_three, layout_four, layout_five, layout_six;
    /**
     * Member count the tile grid was last built for; 0 means no grid yet, which sends the next
     * refresh through the first-display path.
     */
    private int conferMemberNum = 0;
    /**
     * Pixel height shared by the tile grid when it has fewer than five members; each tile there is
     * half this height.
     */
    private int videoContentHeight;
    private int screenWidth;
    private int screenHeight;
    private int statusBarHeight;
    /**
     * Declared but left empty here; the tiles are held in the layout_* fields instead.
     */
    private LinkedList<RelativeLayout> rl_videoScreen = new LinkedList<>();
    /**
     * Six name labels, index i sitting over tile i+1.
     */
    private LinkedList<TextView> tvMemberName = new LinkedList<>();
    /**
     * Five mute icons for tiles two to six only, so member i uses index i-1 and tile one has no
     * mute icon.
     */
    private LinkedList<ImageView> ivMuteImage = new LinkedList<>();
    /**
     * Request code for ConferenceControlActivity; its result may name a user to remove from the
     * local list.
     */
    private static final int REQUEST_CODE = 5000;
    private Boolean isSwitchCamera = false;
    private static final int REQUEST_CODE_ADD_MEMBER = 5001;
    private VoIPInstantConferenceCallBack mInstantCallBack;
    private PowerManager localPowerManager = null;
    private PowerManager.WakeLock localWakeLock = null;
    private SensorManager mManager;
    /**
     * Time of the last accepted camera switch, for the 2000 ms debounce in onClick.
     */
    private long lastClickTime = 0;
    /**
     * Time of the last accepted hang-up click, for the 3000 ms debounce in onClick.
     */
    private long lastHangupClickTime = 0;
    /**
     * Mute state the user picked with the mute button, kept apart from callMute so that lifting a
     * host-imposed mute restores the user's own choice.
     */
    private boolean mUserMute = false;
    /**
     * When true the same-count refresh skips reattaching video views; that branch then resets it
     * to false.
     */
    private boolean muteOrLock = false;
    /**
     * True once an outgoing call has been placed; if the call has ended and this is still true,
     * onUserLeaveHint and onDestroy call showNotification(true).
     */
    private boolean backShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base call activity's onCreate runs first, so call_number, callType, callState,
        // incoming and the other call fields used below are read from its state.
        super.onCreate(savedInstanceState);
        // The visible frame is not computed yet here, so its top would be 0; the status bar
        // height is read from the system dimension instead.
        int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = statusBarId > 0 ? getResources().getDimensionPixelSize(statusBarId) : 0;
        setContentView(R.layout.activity_video_meeting);
        mManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        localPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A proximity wake lock turns the screen off while held; onSensorChanged acquires and
        // releases it as the sensor reading changes.
        localWakeLock = localPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");
        mList = (ArrayList<Contact>) getIntent().getSerializableExtra(CALL_MEMBER);
        // The call number stands in as creator until initConferenceData replaces it with the
        // creator phone from the server.
        createPhone = call_number;
        sLogger.e("callType" + ":" + callType + "," + "call_number:" + call_number + ",call_show_name:" + call_show_name
                + ",incoming:" + incoming + ",ongoing:" + ongoing + "mCount:" + mCount);
        // initView must run before initViewData, because getVideoContentHeight measures
        // meeting_top, which initView assigns.
        initView();
        initViewData();
        speakerDefaultSet(true);
        muteDeaultSet(callMute);
        // A callState of 3 resumes an existing session with the clock running; any other state is
        // treated as a new call, either incoming or placed here.
        switch (callState) {
            case 3:
                initTimeTask();
                // The member refresh and the outgoing-style view follow the resume so that video
                // can be attached to the tiles.
                VoIPManager.getInstance().resumeCall(callSession);
                getConferenceData(false);
                setCallOutGoingView();
                break;
            default:
                if (incoming) {
                    setCallIncomingView();
                    // Only the conference name, creator and lock state are loaded while ringing,
                    // since isComing=true skips the member and tile setup.
                    getConferenceData(true);
                    mediaPlayerManager.startInComingMusic(this);
                } else {
                    setCallOutGoingView();
                    // initOutGoingData must come before makeCall, because makeCall passes the
                    // callbacks it creates to VoIPManager.
                    initOutGoingData();
                    makeCall(callType, callCreate);
                    // Marks that this screen placed the call, which lets leaving the screen after
                    // the call ends post the ended-call notification.
                    backShow = true;
                }
                break;
        }
    }

    /**
     * Binds views and listeners; the order of adds to tvMemberName and ivMuteImage sets which tile
     * each index belongs to.
     */
    private void initView() {
        tvName = (TextView) findViewById(R.id.tv_confer_name);
        tvNumber = (TextView) findViewById(R.id.tv_confer_number);
        tvNameIncoming = (TextView) findViewById(R.id.tv_confer_name_incoming);
        tvNumberIncoming = (TextView) findViewById(R.id.tv_confer_number_incoming);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        tvTime = (TextView) findViewById(R.id.tv_time);
        mlinearlayout_coming = (RelativeLayout) findViewById(R.id.metting_coming);
        mlinearlayout_presenter = (RelativeLayout) findViewById(R.id.metting_presenter);
        titleIconLock = (ImageView) findViewById(R.id.img_title_lock);
        btnLock = (ToggleButton) findViewById(R.id.btn_lock);
        btnMute = (ToggleButton) findViewById(R.id.btn_mute);
        btnHangUp = (ToggleButton) findViewById(R.id.btn_hangup);
        btnIncoming = (ToggleButton) findViewById(R.id.btn_incoming);
        btnSwitchCamera = (ToggleButton) findViewById(R.id.btn_switch_camera);
        tvCreator = (TextView) findViewById(R.id.tv_creator_incoming);
        tvControlTips = (TextView) findViewById(R.id.tv_control_tips);
        btnSpeaker = (ToggleButton) findViewById(R.id.btn_speaker);
        hostLogo = (ImageView) findViewById(R.id.host_logo);
        ivBtnAddMember = (ImageView) findViewById(R.id.iv_add_member);
        TextView tv = (TextView) findViewById(R.id.tv_name_one);
        tvMemberName.add(tv);
        TextView tv1 = (TextView) findViewById(R.id.tv_name_two);
        tvMemberName.add(tv1);
        TextView tv2 = (TextView) findViewById(R.id.tv_name_three);
        tvMemberName.add(tv2);
        TextView tv3 = (TextView) findViewById(R.id.tv_name_four);
        tvMemberName.add(tv3);
        TextView tv4 = (TextView) findViewById(R.id.tv_name_five);
        tvMemberName.add(tv4);
        TextView tv5 = (TextView) findViewById(R.id.tv_name_six);
        tvMemberName.add(tv5);

        // Mute icons start at tile two, so ivMuteImage index 0 belongs to tile two.
        ImageView iv = (ImageView) findViewById(R.id.conf_mute_two);
        ivMuteImage.add(iv);
        ImageView iv1 = (ImageView) findViewById(R.id.conf_mute_three);
        ivMuteImage.add(iv1);
        ImageView iv2 = (ImageView) findViewById(R.id.conf_mute_four);
        ivMuteImage.add(iv2);
        ImageView iv3 = (ImageView) findViewById(R.id.conf_mute_five);
        ivMuteImage.add(iv3);
        ImageView iv4 = (ImageView) findViewById(R.id.conf_mute_six);
        ivMuteImage.add(iv4);

        btnLock.setOnClickListener(this);
        btnMute.setOnClickListener(this);
        btnHangUp.setOnClickListener(this);
        btnIncoming.setOnClickListener(this);
        btnSwitchCamera.setOnClickListener(this);
        ivBtnAddMember.setOnClickListener(this);

        meeting_top = (RelativeLayout) findViewById(R.id.meeting_top);
        video_container = (RelativeLayout) findViewById(R.id.ll_btn_container);
        layout_one = (RelativeLayout) findViewById(R.id.relativelayout_one);
        layout_two = (RelativeLayout) findViewById(R.id.relativelayout_two);
        layout_three = (RelativeLayout) findViewById(R.id.relativelayout_three);
        layout_four = (RelativeLayout) findViewById(R.id.relativelayout_four);
        layout_five = (RelativeLayout) findViewById(R.id.relativelayout_five);
        layout_six = (RelativeLayout) findViewById(R.id.relativelayout_six);

        // Tile one gets a listener too, but onClick has no case for it, so only tiles two to six
        // react to clicks.
        layout_one.setOnClickListener(this);
        layout_two.setOnClickListener(this);
        layout_three.setOnClickListener(this);
        layout_four.setOnClickListener(this);
        layout_five.setOnClickListener(this);
        layout_six.setOnClickListener(this);
    }

    /**
     * Also called again from setView state 1, so every step here must tolerate running more than
     * once.
     */
    private void initViewData() {
        screenWidth = ScreenUtil.getScreenWidth(this);
        screenHeight = ScreenUtil.getScreenHeight(this);
        // The derived height feeds every half-height tile and label, so it must be computed before
        // conferenceScreen or the name layouts run.
        videoContentHeight = getVideoContentHeight();
        if (call_show_name != null) {
            tvName.setText(call_show_name);
            tvNameIncoming.setText(call_show_name);
            tvCreator.setText(call_show_name);
        }
        if (call_number != null) {
            // User names carry a suffix after "_"; only the part before the first underscore is
            // shown, and a value without "_" is shown whole.
            tvNumber.setText(call_number.split("_")[0]);
            tvNumberIncoming.setText(call_number.split("_")[0]);
        }
        // Seeding happens only while the list is empty, so a repeat call from setView does not add
        // the same contacts twice; null entries are skipped.
        if (mList != null && conferMemberList.isEmpty()) {
            for (Contact contact : mList) {
                if (contact == null) {
                    continue;
                }
                // Each seeded member's user name is phone + "_" + corporation id, the same shape
                // getUsername builds, so later equality checks against createPhone and server
                // names line up.
                conferMemberList.add(new ConferenceMember(contact.getPhone() + "_"
                        + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id(), "1", 0, 0, "1234", "2345"));
            }
        }

        // Probes render channels 0 to 4 and records only those with a non-empty ssrc; for example,
        // if channel 2 reports ssrc "X", mSoMap gets "X" -> "2".
        for (int i = 0; i < 5; i++) {
            String ssrc = VoIPManager.getInstance().getRemoteRenderSSRC(callSession, i);
            if (!TextUtils.isEmpty(ssrc)) {
                mSoMap.put(ssrc, Integer.toString(i));
            }
        }
    }

    /**
     * Switches to the in-call button set; it is also used for a resumed call and after picking up
     * an incoming one.
     */
    private void setCallOutGoingView() {
        mlinearlayout_coming.setVisibility(View.GONE);
        mlinearlayout_presenter.setVisibility(View.VISIBLE);
        btnMute.setVisibility(View.VISIBLE);
        btnHangUp.setVisibility(View.VISIBLE);
        btnIncoming.setVisibility(View.GONE);
        btnSwitchCamera.setVisibility(View.VISIBLE);
        String username = getUsername();
        // Only the creator gets the creator hang-up background; getUsername builds the same
        // phone_corp form as createPhone.
        if (username.equals(createPhone)) {
            btnHangUp.setBackgroundResource(R.drawable.btn_create_hangup);
        }
        // The lock button stays invisible during the call, though setLockView still updates its
        // checked state.
        btnLock.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the invitation panel with answer and hang-up only; mute, camera switch and lock are
     * hidden until the call is picked up.
     */
    private void setCallIncomingView() {
        mlinearlayout_coming.setVisibility(View.VISIBLE);
        mlinearlayout_presenter.setVisibility(View.GONE);
        btnMute.setVisibility(View.INVISIBLE);
        btnHangUp.setVisibility(View.VISIBLE);
        btnIncoming.setVisibility(View.VISIBLE);
        btnSwitchCamera.setVisibility(View.GONE);
        btnLock.setVisibility(View.GONE);
    }

    /**
     * Builds the two callbacks makeCall needs: one for creating an instant conference and one for
     * joining an existing one.
     */
    private void initOutGoingData() {
        mInstantCallBack = new VoIPInstantConferenceCallBack() {

            @Override
            public void onSuccess(String conferenceNumber, String conferenceId, int csTime) {
                sLogger.w("onSuccess,conferenceNumber:" + conferenceNumber);
                // The server-assigned conference number replaces call_number, so later info
                // requests, lock and close calls use the new number.
                call_number = conferenceNumber;
                tvNumber.setText(call_number);
                tvNumberIncoming.setText(call_number);
            }

            @Override
            public void onError(String errorString) {
                // Errors are told apart by substring match on the error text; anything not
                // matching "-1003" or "-1004" gets the generic failure toast.
                if (errorString.contains("-1003")) {
                    showToast("无法创建会议，请先结束上一次会再创建新的会议");
                } else if (errorString.contains("-1004")) {
                    showToast("会议成员达到最大数");
                } else {
                    showToast("创建会议失败");
                }
                sLogger.e("error:" + errorString);
                // Ends the screen after a short delay so the toast and the status text can be
                // read.
                doMakeCallFailed();
            }
        };

        mDialCallBack = new VoIPDialCallBack() {
            @Override
            public void onHandleDialSuccess() {
                sLogger.i("主动入会成功");
            }

            @Override
            public void onHandleDialError(int code) {
                sLogger.e("主动入会失败: " + code);
                showToast("加入会议失败");
                // A failed join closes the screen at once, unlike a failed create, which waits
                // through doMakeCallFailed.
                finish();
            }
        };
    }

    /**
     * Creates a new conference with every known member's user name when bCreate is true, otherwise
     * joins call_number; nothing happens if a call is already ongoing.
     */
    private void makeCall(int callType, boolean bCreate) {
        if (ongoing) {
            sLogger.w("ongoing ,should not call");
            return;
        }

        if (bCreate) {
            List<String> mMemberList = new ArrayList<>();
            for (ConferenceMember member : conferMemberList) {
                mMemberList.add(member.getUserName());
            }
            // The creator hang-up background is set before the create request because the caller
            // is the creator of a new conference.
            btnHangUp.setBackgroundResource(R.drawable.btn_create_hangup);
            VoIPManager.getInstance().createInstantConference(mInstantCallBack, callType, call_show_name, mMemberList);
        } else {
            VoIPManager.getInstance().joinConference(call_number, callType, mDialCallBack);
        }
    }

    /**
     * Runs the call clock: any older timer is cancelled first so only one ever ticks. Timer(true)
     * uses a daemon thread that posts CallStateChanged(10001) every 1000 ms starting now;
     * onEventMainThread brings it to the main thread, where setView advances mCount.
     */
    private void initTimeTask() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mTimer = new Timer(true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                EventBus.getDefault().post(new CallStateChanged(10001));
            }
        }, 0, 1000);
    }

    /**
     * Asks the server for conference details for this user and call_number and hands the result to
     * initConferenceData; errors are ignored, so the screen keeps its current state until a later
     * refresh.
     */
    private void getConferenceData(boolean isComing) {
        sLogger.e("getConferenceData");
        final String username = getUsername();
        GetMeetingInfoTask task = new GetMeetingInfoTask(ConferenceVideoActivity.this, username, call_number, new OnConferenceInfoCallBack() {
            @Override
            public void onSuccess(ConfernceData confernceData) {
                sLogger.w("GetMeetingInfoTask onSuccess");
                initConferenceData(username, confernceData, isComing);
            }

            @Override
            public void onError(int code, String error) {
            }
        });
        task.execute("");
    }

    /**
     * Applies server conference data in three ways. The first load builds the grid and names; a
     * refresh with the same member count only moves video views that changed tile; a changed count
     * rebuilds the grid, names and mPosMap. Incoming calls only take the name, creator and lock
     * state.
     */
    private void initConferenceData(String username, final ConfernceData confernceData, boolean isComing) {
        // Data for another conference number is dropped, so a late reply for an earlier
        // call_number cannot overwrite this screen.
        if (confernceData != null && confernceData.getConfNumber().equals(call_number)) {
            call_show_name = confernceData.getConfName();
            tvName.setText(call_show_name);
            tvNameIncoming.setText(call_show_name);
            createPhone = confernceData.getCreatePhone();
            // The server reports lock as an int; only 1 counts as locked.
            setLockView(confernceData.getIslock() == 1);

            if (username.equals(createPhone)) {
                btnHangUp.setBackgroundResource(R.drawable.btn_create_hangup);
            }

            if (!isComing) {
                btnLock.setVisibility(View.INVISIBLE);

                // The list is refilled in place rather than replaced, so the same object stays
                // shared with the sort calls and the delayed runnables that use it.
                conferMemberList.clear();
                conferMemberList.addAll(confernceData.getConferMemberList());
                // mList is rebuilt with one Contact per member, carrying only the user name as
                // uid.
                mList = new ArrayList<>();
                if (conferMemberList != null) {
                    for (ConferenceMember member : conferMemberList) {
                        Contact contact = new Contact();
                        contact.setUid(member.getUserName());
                        mList.add(contact);
                    }
                }

                mPfMap.clear();
                mPfMap.putAll(confernceData.getConferMemberSsrc());
                sLogger.e("平台返回的map" + mPfMap);
                sLogger.e("底层返回的map为" + mSoMap);
                ContactDaoHelper contactDaoHelper = ContactDaoHelper.getInstance();

                // Display names come from the local contact matched by the number before "_";
                // otherwise queryNameByPhoneNum is asked with the full user name.
                for (int i = 0; i < conferMemberList.size(); i++) {
                    ConferenceMember member = conferMemberList.get(i);
                    Contact contact = contactDaoHelper.getContactByNum(member.getUserName().split("_")[0]);
                    if (contact != null) {
                        conferMemberList.get(i).setDisplayName(contact.getName());
                    } else {
                        String displayName = contactDaoHelper.queryNameByPhoneNum(this, member.getUserName());
                        conferMemberList.get(i).setDisplayName(displayName);
                    }
                    // Each member's status is broadcast as MemberStateChanged; getStatus() must be
                    // numeric text or Integer.parseInt throws.
                    EventBus.getDefault().post(new MemberStateChanged(member.getUserName(), Integer.parseInt(member.getStatus())));
                }

                // conferMemberNum of 0 means no grid has been built yet, so the full first-display
                // path runs: size the grid, attach video, then lay out names and the tip.
                if (conferMemberNum == 0) {
                    sLogger.e("第一次进入到视频会议界面" + conferMemberList.size());
                    conferMemberNum = conferMemberList.size();
                    conferenceScreen(conferMemberNum);
                    sortToDisplay(mPfMap, mSoMap);
                    displayMemberName(conferMemberList);
                } else {
                    sLogger.i("进入人数不变的逻辑" + conferMemberList.size());
                    // With an unchanged count the grid is kept and only the names are refreshed;
                    // video is then moved tile by tile instead of clearing all tiles, which avoids
                    // detaching views that are already in place.
                    if (conferMemberNum == conferMemberList.size()) {
                        displayMemberNameNF(conferMemberList);
                        Set<String> keySet = mPfMap.keySet();
                        Iterator<String> it = keySet.iterator();
                        // When muteOrLock is set, this refresh touches only the names and leaves
                        // every video view where it is.
                        if (!muteOrLock) {
                            while (it.hasNext()) {
                                String screen = it.next();
                                String ssrc = mPfMap.get(screen);
                                // Keys outside "1" to "6" fall back to tile one.
                                RelativeLayout dstLayout = layout_one;
                                switch (screen) {
                                    case "1":
                                        dstLayout = layout_one;
                                        break;
                                    case "2":
                                        dstLayout = layout_two;
                                        break;
                                    case "3":
                                        dstLayout = layout_three;
                                        break;
                                    case "4":
                                        dstLayout = layout_four;
                                        break;
                                    case "5":
                                        dstLayout = layout_five;
                                        break;
                                    case "6":
                                        dstLayout = layout_six;
                                        break;
                                    default:
                                        break;
                                }
                                sLogger.e("test begin add view, screen:" + screen + ",ssrc:" + ssrc);
                                SurfaceView sv = null;
                                ViewGroup parent = null;
                                // These two ssrc values are shown with the local camera preview
                                // instead of a remote render view.
                                if (ssrc.equals("3456") || ssrc.equals("34567")) {
                                    sv = VoIPManager.getInstance().getLocalPreviewSurfaceView(0);
                                    if (sv == null) {
                                        continue;
                                    }
                                    parent = (ViewGroup) sv.getParent();
                                } else {
                                    // An ssrc with no known channel leaves sv null, so that tile
                                    // keeps whatever it already holds.
                                    if (mSoMap.containsKey(ssrc)) {
                                        String channel = mSoMap.get(ssrc);
                                        sv = VoIPManager.getInstance().getRemoteRenderSurfaceView(0, Integer.parseInt(channel));
                                        if (sv == null) {
                                            continue;
                                        }
                                        parent = (ViewGroup) sv.getParent();
                                    } else {
                                        sLogger.e("test add view, no ssrc");
                                    }
                                }

                                if (sv != null) {
                                    // An empty tile takes the view directly, after it is detached
                                    // from its old parent.
                                    if (dstLayout.getChildCount() == 0) {
                                        // RelativeLayout的子Views为空，直接设置视频View
                                        if( parent != null ) {
                                            // A View that still has a parent cannot be added to
                                            // another one, so the old parent is emptied first;
                                            // note that this removes every child of that parent,
                                            // not only sv.
                                            parent.removeAllViews();
                                        }
                                        dstLayout.addView(sv, 0, new RelativeLayout.LayoutParams(RelativeLayout
                                                .LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                        sLogger.e("test add view, screen:" + screen + ",sv:" + sv.toString());
                                    } else {
                                        View testView = null;
                                        boolean bSame = false;
                                        // RelativeLayout的子Views不为空，但要看是否跟视频View相同，如果相同，则跳过
                                        for (int k = 0; k < dstLayout.getChildCount(); k++) {
                                            testView = dstLayout.getChildAt(k);
                                            if (testView == sv) {
                                                bSame = true;
                                                sLogger.e("test add view2, screen:" + screen + ",same, k:" + k + ",sv:" + sv
                                                        .toString());
                                            }
                                        }
                                        // A different view in the tile is replaced: sv leaves its
                                        // old parent, the tile is emptied, and sv fills the tile.
                                        if (!bSame) {
                                            if( parent != null ) {
                                                parent.removeAllViews();
                                            }
                                            dstLayout.removeAllViews();
                                            dstLayout.addView(sv, 0, new RelativeLayout.LayoutParams(RelativeLayout
                                                    .LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                            sLogger.e("test add view2, screen:" + screen + ",sv:" + sv.toString());
                                        }
                                    }
                                }
                            }
                        }
                        muteOrLock = false;
                    } else {
                        // A changed count rebuilds the grid, sets the names, reattaches all video,
                        // then rebuilds mPosMap from the sorted list so positions match the new
                        // order.
                        sLogger.i("-------->人数变的逻辑" + conferMemberList.size());
                        conferMemberNum = conferMemberList.size();
                        conferenceScreen(conferMemberNum);
                        displayMemberNameNF(conferMemberList);
                        sortToDisplay(mPfMap, mSoMap);
                        // The sort happens after sortToDisplay and the name layout, so only
                        // mPosMap is built from this order.
                        Collections.sort(conferMemberList, new ComparatorMember());
                        mPosMap.clear();
                        for (int i = 0; i < conferMemberList.size(); i++) {
                            mPosMap.put(i, conferMemberList.get(i).getUserName());
                        }
                    }
                }
            }
        } else {
            sLogger.i("data is null or not this conference");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child screens change nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE:
                    // Removes every member whose user name matches the one returned by the control
                    // screen; a missing extra leaves the list unchanged.
                    String kick = data.getStringExtra("username");
                    if (kick != null) {
                        Iterator<ConferenceMember> iterator = conferMemberList.iterator();
                        while (iterator.hasNext()) {
                            ConferenceMember member = iterator.next();
                            if (member.getUserName().equals(kick)) {
                                iterator.remove();
                            }
                        }
                    }
                    break;
                case REQUEST_CODE_ADD_MEMBER:
                    // Selected contacts are appended with the same constructor arguments as the
                    // seeded members; the next server refresh clears and replaces the whole list,
                    // so these entries last only until then.
                    ArrayList<Contact> addList = (ArrayList<Contact>) data.getSerializableExtra("key_result_to_conference");
                    if (addList != null && !addList.isEmpty()) {
                        for (Contact temp : addList) {
                            conferMemberList.add(new ConferenceMember(temp.getPhone() + "_"
                                    + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id(), "1", 0, 0, "1234", "2345"));
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Builds this user's conference identity as phone + "_" + corporation id, the form compared
     * with createPhone and with member user names.
     */
    private String getUsername() {
        String username = AccountManager.getInstance().getAccount().getPhone() + "_" + AccountManager.getInstance()
                .getAccount().getLoginCorporation().getCorp_id();
        return username;
    }

    /**
     * Sizes the tile grid for the member count. Fewer than 3 gives two side-by-side tiles, 3 or 4
     * gives a 2x2 grid of half-width by half-height tiles, and 5 or more gives a 3x2 grid of
     * squares. Tiles past the count are hidden; video_container is always made visible.
     */
    public void conferenceScreen(int conferMemberNum) {
        video_container.setVisibility(View.VISIBLE);
        // Each tile here is half the screen width by half the content height; with width 1080 and
        // content height 1128, tiles are 540 x 564.
        if (conferMemberNum < 3) {
            layout_three.setVisibility(View.GONE);
            layout_four.setVisibility(View.GONE);
            layout_five.setVisibility(View.GONE);
            layout_six.setVisibility(View.GONE);

            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp1.height = videoContentHeight / 2;
            lp1.width = screenWidth / 2;
            layout_one.setLayoutParams(lp1);

            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp2.height = videoContentHeight / 2;
            lp2.width = screenWidth / 2;
            // Placement relies on RelativeLayout rules relative to tile ids, so tile one keeps the
            // top-left spot and the others chain off it.
            lp2.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_one);
            layout_two.setLayoutParams(lp2);
        } else if (conferMemberNum < 5 && conferMemberNum > 2) {
            layout_three.setVisibility(View.VISIBLE);
            layout_four.setVisibility(View.VISIBLE);
            layout_five.setVisibility(View.GONE);
            layout_six.setVisibility(View.GONE);

            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            lp1.height = videoContentHeight / 2;
            lp1.width = screenWidth / 2;
            layout_one.setLayoutParams(lp1);

            lp2.height = videoContentHeight / 2;
            lp2.width = screenWidth / 2;
            lp2.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_one);
            layout_two.setLayoutParams(lp2);

            lp3.height = videoContentHeight / 2;
            lp3.width = screenWidth / 2;
            lp3.addRule(RelativeLayout.BELOW, R.id.relativelayout_one);
            layout_three.setLayoutParams(lp3);

            lp4.height = videoContentHeight / 2;
            lp4.width = screenWidth / 2;
            lp4.addRule(RelativeLayout.BELOW, R.id.relativelayout_two);
            // Tile four sits below tile two and right of tile three, which closes the 2x2 grid.
            lp4.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_three);
            layout_four.setLayoutParams(lp4);
        } else {
            layout_three.setVisibility(View.VISIBLE);
            layout_four.setVisibility(View.VISIBLE);
            layout_five.setVisibility(View.VISIBLE);
            layout_six.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The side of each square tile comes only from screen width; with width 1080 each tile
            // is 360 x 360, so two rows fill 720 px whatever the content height.
            lp1.width = screenWidth / 3;
            lp1.height = screenWidth / 3;
            layout_one.setLayoutParams(lp1);

            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp2.width = screenWidth / 3;
            lp2.height = screenWidth / 3;
            lp2.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_one);
            layout_two.setLayoutParams(lp2);

            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp3.width = screenWidth / 3;
            lp3.height = screenWidth / 3;
            lp3.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_two);
            layout_three.setLayoutParams(lp3);

            RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp4.width = screenWidth / 3;
            lp4.height = screenWidth / 3;
            lp4.addRule(RelativeLayout.BELOW, R.id.relativelayout_one);
            layout_four.setLayoutParams(lp4);

            RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp5.width = screenWidth / 3;
            lp5.height = screenWidth / 3;
            lp5.addRule(RelativeLayout.BELOW, R.id.relativelayout_two);
            lp5.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_four);
            layout_five.setLayoutParams(lp5);

            RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp6.width = screenWidth / 3;
            lp6.height = screenWidth / 3;
            // Tile six sits below tile three and right of tile five, finishing the second row.
            lp6.addRule(RelativeLayout.BELOW, R.id.relativelayout_three);
            lp6.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_five);
            layout_six.setLayoutParams(lp6);
        }
    }

    /**
     * Clears all six tiles, then attaches one SurfaceView per mPfMap entry: the local preview for
     * the two fixed ssrc values, otherwise the remote render view whose channel mSoMap gives for
     * that ssrc. It takes its maps as parameters that shadow the fields, and callers pass the
     * fields.
     */
    public void sortToDisplay(LinkedHashMap<String, String> mPfMap, LinkedHashMap<String, String> mSoMap) {
        // All tiles are emptied first, so any tile without an mPfMap entry or whose ssrc is not in
        // mSoMap ends up blank.
        layout_one.removeAllViews();
        layout_two.removeAllViews();
        layout_three.removeAllViews();
        layout_four.removeAllViews();
        layout_five.removeAllViews();
        layout_six.removeAllViews();
        Set<String> keySet = mPfMap.keySet();
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            String screen = it.next();
            String ssrc = mPfMap.get(screen);
            SurfaceView sv = null;
            if (ssrc.equals("3456") || ssrc.equals("34567")) {
                sv = VoIPManager.getInstance().getLocalPreviewSurfaceView(0);
                // No preview view yet skips this screen and goes on with the next entry.
                if (sv == null) {
                    continue;
                }
                switch (screen) {
                    case "1":
                        // The view is taken out of whatever container held it before, since
                        // Android does not allow a View in two parents.
                        ViewGroup parent1 = (ViewGroup) sv.getParent();
                        if (null != parent1) {
                            parent1.removeAllViews();
                        }
                        // The view goes in at index 0 and fills the tile.
                        layout_one.addView(sv, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                                .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        break;
                    case "2":
                        ViewGroup parent2 = (ViewGroup) sv.getParent();
                        if (null != parent2) {
                            parent2.removeAllViews();
                        }
                        layout_two.addView(sv, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                                .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        break;
                    case "3":
                        ViewGroup parent3 = (ViewGroup) sv.getParent();
                        if (null != parent3) {
                            parent3.removeAllViews();
                        }
                        layout_three.addView(sv, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                                .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        break;
                    case "4":
                        ViewGroup parent4 = (ViewGroup) sv.getParent();
                        if (null != parent4) {
                            parent4.removeAllViews();
                        }
                        layout_four.addView(sv, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                                .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        break;
                    case "5":
                        ViewGroup parent5 = (ViewGroup) sv.getParent();
                        if (null != parent5) {
                            parent5.removeAllViews();
                        }
                        layout_five.addView(sv, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                                .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        break;
                    case "6":
                        ViewGroup parent6 = (ViewGroup) sv.getParent();
                        if (null != parent6) {
                            parent6.removeAllViews();
                        }
                        layout_six.addView(sv, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                                .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        break;
                    // For the local preview an unknown screen key stops the whole pass, so entries
                    // after it are not attached.
                    default:
                        // an unknown screen key for the local preview ends the layout pass
                        return;
                }
            } else {
                // Only ssrcs with a known render channel get a remote view; the channel string
                // must parse as an int.
                if (mSoMap.containsKey(ssrc)) {
                    String channel = mSoMap.get(ssrc);
                    sv = VoIPManager.getInstance().getRemoteRenderSurfaceView(0, Integer.parseInt(channel));
                    // A null render view, or a screen key outside "1" to "6" in the switch below,
                    // leaves the tile empty and goes on to the next entry.
                    if (sv != null) {
                        sLogger.w("test add view,screen:" + screen + " channel:" + channel + ",ssrc:" + ssrc + ",sv:" + sv
                                .toString());
                        switch (screen) {
                            case "1":
                                ViewGroup parent1 = (ViewGroup) sv.getParent();
                                if (null != parent1) {
                                    parent1.removeAllViews();
                                }
                                layout_one.addView(sv, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                                        .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                break;
                            case "2":
                                ViewGroup parent2 = (ViewGroup) sv.getParent();
                                if (null != parent2) {
                                    parent2.removeAllViews();
                                }
                                layout_two.addView(sv, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                                        .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                break;
                            case "3":
                                ViewGroup parent3 = (ViewGroup) sv.getParent();
                                if (null != parent3) {
                                    parent3.removeAllViews();
                                }
                                layout_three.addView(sv, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                                        .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                break;
                            case "4":
                                ViewGroup parent4 = (ViewGroup) sv.getParent();
                                if (null != parent4) {
                                    parent4.removeAllViews();
                                }
                                layout_four.addView(sv, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                                        .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                break;
                            case "5":
                                ViewGroup parent5 = (ViewGroup) sv.getParent();
                                if (null != parent5) {
                                    parent5.removeAllViews();
                                }
                                layout_five.addView(sv, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                                        .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                break;
                            case "6":
                                ViewGroup parent6 = (ViewGroup) sv.getParent();
                                if (null != parent6) {
                                    parent6.removeAllViews();
                                }
                                layout_six.addView(sv, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                                        .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                break;
                        }
                    }
                } else {
                    // An ssrc not yet mapped to a channel is skipped; a later 90008 event can add
                    // it and trigger another refresh.
                    continue;
                }
            }
        }
    }

    /**
     * Lays out names and mute icons for a refresh: sorts the list, places the host logo, resets
     * all labels and icons, then sizes and places them per grid shape. A name is hidden when its
     * tile shows video. Every branch reads index 0, so the list must not be empty.
     */
    public void displayMemberNameNF(ArrayList<ConferenceMember> confMemberList) {
        // The list is sorted in place, so the caller's list, usually the conferMemberList field
        // itself, changes order too.
        Collections.sort(confMemberList, new ComparatorMember());
        int num = confMemberList.size();
        RelativeLayout.LayoutParams logoLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                .WRAP_CONTENT);
        // The logo sits near the lower-right corner of tile one: its margins are the tile size
        // minus the pixels for 20 dp. With width 1080 and 5+ members, and 20 dp as 60 px, both
        // margins are 300.
        if (num >= 5) {
            logoLp.setMargins(screenWidth / 3 - DensityUtils.dip2px(this, 20), screenWidth / 3 - DensityUtils.dip2px
                    (this, 20), 0, 0);
        } else {
            logoLp.setMargins(screenWidth / 2 - DensityUtils.dip2px(this, 20), videoContentHeight / 2 - DensityUtils
                    .dip2px(this, 20), 0, 0);
        }
        hostLogo.setLayoutParams(logoLp);

        // Clears every label and mute icon first, so slots past the current member count stay
        // hidden; only five icons exist, hence the i < 5 guard.
        for (int i = 0; i < 6; i++) {
            tvMemberName.get(i).setText("");
            tvMemberName.get(i).setVisibility(View.GONE);
            if (i < 5) {
                ivMuteImage.get(i).setVisibility(View.GONE);
            }
        }

        // Two-tile case: only label one and label two are sized, each half width by half content
        // height.
        if (num < 3) {
            tvMemberName.get(0).setWidth(screenWidth / 2);
            tvMemberName.get(0).setHeight(videoContentHeight / 2);
            // Status "3" hides the first member's name; other statuses show it.
            if (confMemberList.get(0).getStatus().equals("3")) {
                tvMemberName.get(0).setVisibility(View.GONE);
            } else {
                TextView tv = tvMemberName.get(0);
                setMemberName(0,tv);
                tvMemberName.get(0).setVisibility(View.VISIBLE);
            }

            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp2.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_one);
            tvMemberName.get(1).setLayoutParams(lp2);
            tvMemberName.get(1).setWidth(screenWidth / 2);
            tvMemberName.get(1).setHeight(videoContentHeight / 2);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp.setMargins(screenWidth / 2 - DensityUtils.dip2px(this, 20), videoContentHeight / 2 - DensityUtils
                    .dip2px(this, 20), 0, 0);
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_one);
            // Mute icon 0 belongs to tile two and sits at its lower-right area, using the same
            // corner margins as the host logo but placed right of tile one.
            ivMuteImage.get(0).setLayoutParams(lp);

            // Member i is shown in tile i+1, so its ssrc is read from mPfMap with key i+1; for i=1
            // that is key "2".
            for (int i = 1; i < num; i++) {
                TextView tv = tvMemberName.get(i);
                setMemberName(i,tv);
                sLogger.e( "显示名字msomap" + mSoMap);
                sLogger.e("显示名字mpfmap" + mPfMap);
                // The name is hidden when that tile's ssrc has a render channel, when it is "3456"
                // and the member's status is "3", or while the tip is showing; otherwise it stays
                // visible over the tile.
                if (mSoMap.containsKey(mPfMap.get(String.valueOf(i + 1))) || (mPfMap.get(String.valueOf(i + 1)).equals
                        ("3456") && confMemberList.get(i).getStatus().equals("3")) ||
                        tipsShowed) {
                    tvMemberName.get(i).setVisibility(View.GONE);
                } else {
                    tvMemberName.get(i).setVisibility(View.VISIBLE);
                }

                // Mute state is read from the field conferMemberList; a member shows its icon only
                // when mute is 1 and status is "3", and member i uses icon i-1.
                ConferenceMember member = conferMemberList.get(i);
                if (member.getMute() == 1 && member.getStatus().equals("3")) {
                    ivMuteImage.get(i - 1).setVisibility(View.VISIBLE);
                } else {
                    ivMuteImage.get(i - 1).setVisibility(View.GONE);
                }
            }
        } else if (num < 5 && num > 2) {
            tvMemberName.get(0).setWidth(screenWidth / 2);
            tvMemberName.get(0).setHeight(videoContentHeight / 2);
            if (confMemberList.get(0).getStatus().equals("3")) {
                tvMemberName.get(0).setVisibility(View.GONE);
            } else {
                TextView tv = tvMemberName.get(0);
                setMemberName(0,tv);
                tvMemberName.get(0).setVisibility(View.VISIBLE);
            }

            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp2.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_one);
            tvMemberName.get(1).setLayoutParams(lp2);
            tvMemberName.get(1).setHeight(videoContentHeight / 2);
            tvMemberName.get(1).setWidth(screenWidth / 2);

            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            // Label three is placed below tile two, not tile one, but it is given the same size as
            // a grid tile.
            lp3.addRule(RelativeLayout.BELOW, R.id.relativelayout_two);
            tvMemberName.get(2).setLayoutParams(lp3);
            tvMemberName.get(2).setHeight(videoContentHeight / 2);
            tvMemberName.get(2).setWidth(screenWidth / 2);

            RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp4.addRule(RelativeLayout.BELOW, R.id.relativelayout_two);
            lp4.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_three);
            tvMemberName.get(3).setLayoutParams(lp4);
            tvMemberName.get(3).setHeight(videoContentHeight / 2);
            tvMemberName.get(3).setWidth(screenWidth / 2);

            RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp5.setMargins(screenWidth / 2 - DensityUtils.dip2px(this, 20), videoContentHeight / 2 - DensityUtils
                    .dip2px(this, 20), 0, 0);
            lp5.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_one);
            ivMuteImage.get(0).setLayoutParams(lp5);

            RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp6.setMargins(screenWidth / 2 - DensityUtils.dip2px(this, 20), videoContentHeight / 2 - DensityUtils
                    .dip2px(this, 20), 0, 0);
            lp6.addRule(RelativeLayout.BELOW, R.id.relativelayout_one);
            ivMuteImage.get(1).setLayoutParams(lp6);

            RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp7.setMargins(screenWidth / 2 - DensityUtils.dip2px(this, 20), videoContentHeight / 2 - DensityUtils
                    .dip2px(this, 20), 0, 0);
            lp7.addRule(RelativeLayout.BELOW, R.id.relativelayout_two);
            lp7.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_three);
            ivMuteImage.get(2).setLayoutParams(lp7);

            // Same per-member rule as the two-tile case, except tipsShowed is not part of the
            // test; the tip is handled after the loop instead.
            for (int i = 1; i < num; i++) {
                TextView tv = tvMemberName.get(i);
                setMemberName(i,tv);
                if (mSoMap.containsKey(mPfMap.get(String.valueOf(i + 1))) || (mPfMap.get(String.valueOf(i + 1)).equals
                        ("3456") && confMemberList.get(i).getStatus().equals("3"))) {
                    tvMemberName.get(i).setVisibility(View.GONE);
                } else {
                    tvMemberName.get(i).setVisibility(View.VISIBLE);
                }

                ConferenceMember member = conferMemberList.get(i);
                if (member.getMute() == 1 && member.getStatus().equals("3")) {
                    ivMuteImage.get(i - 1).setVisibility(View.VISIBLE);
                } else {
                    ivMuteImage.get(i - 1).setVisibility(View.GONE);
                }
            }

            // While the tip is up, the name over tile two stays hidden so the tip can be read.
            if (tipsShowed) {
                tvMemberName.get(1).setVisibility(View.GONE);
            }
        } else {
            // Five-or-more case: every label is a square one third of the screen width, matching
            // conferenceScreen's tiles.
            tvMemberName.get(0).setWidth(screenWidth / 3);
            tvMemberName.get(0).setHeight(screenWidth / 3);
            if (confMemberList.get(0).getStatus().equals("3")) {
                tvMemberName.get(0).setVisibility(View.GONE);
            } else {
                TextView tv = tvMemberName.get(0);
                setMemberName(0,tv);
                tvMemberName.get(0).setVisibility(View.VISIBLE);
            }

            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp2.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_one);
            tvMemberName.get(1).setLayoutParams(lp2);
            tvMemberName.get(1).setHeight(screenWidth / 3);
            tvMemberName.get(1).setWidth(screenWidth / 3);

            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp3.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_two);
            tvMemberName.get(2).setLayoutParams(lp3);
            tvMemberName.get(2).setHeight(screenWidth / 3);
            tvMemberName.get(2).setWidth(screenWidth / 3);

            RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp4.addRule(RelativeLayout.BELOW, R.id.relativelayout_one);
            tvMemberName.get(3).setLayoutParams(lp4);
            tvMemberName.get(3).setHeight(screenWidth / 3);
            tvMemberName.get(3).setWidth(screenWidth / 3);

            RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp5.addRule(RelativeLayout.BELOW, R.id.relativelayout_two);
            lp5.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_four);
            tvMemberName.get(4).setLayoutParams(lp5);
            tvMemberName.get(4).setHeight(screenWidth / 3);
            tvMemberName.get(4).setWidth(screenWidth / 3);

            RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp6.addRule(RelativeLayout.BELOW, R.id.relativelayout_three);
            lp6.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_five);
            tvMemberName.get(5).setLayoutParams(lp6);
            tvMemberName.get(5).setHeight(screenWidth / 3);
            tvMemberName.get(5).setWidth(screenWidth / 3);

            RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            // Each mute icon sits near the lower-right corner of its square tile: the tile side
            // minus the pixels for 20 dp on both axes.
            lp7.setMargins(screenWidth / 3 - DensityUtils.dip2px(this, 20), screenWidth / 3 - DensityUtils.dip2px
                    (this, 20), 0, 0);
            lp7.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_one);
            ivMuteImage.get(0).setLayoutParams(lp7);

            RelativeLayout.LayoutParams lp8 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp8.setMargins(screenWidth / 3 - DensityUtils.dip2px(this, 20), screenWidth / 3 - DensityUtils.dip2px
                    (this, 20), 0, 0);
            lp8.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_two);
            ivMuteImage.get(1).setLayoutParams(lp8);

            RelativeLayout.LayoutParams lp9 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp9.setMargins(screenWidth / 3 - DensityUtils.dip2px(this, 20), screenWidth / 3 - DensityUtils.dip2px
                    (this, 20), 0, 0);
            lp9.addRule(RelativeLayout.BELOW, R.id.relativelayout_one);
            ivMuteImage.get(2).setLayoutParams(lp9);

            RelativeLayout.LayoutParams lp10 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp10.setMargins(screenWidth / 3 - DensityUtils.dip2px(this, 20), screenWidth / 3 - DensityUtils.dip2px
                    (this, 20), 0, 0);
            lp10.addRule(RelativeLayout.BELOW, R.id.relativelayout_two);
            lp10.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_four);
            ivMuteImage.get(3).setLayoutParams(lp10);

            RelativeLayout.LayoutParams lp11 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp11.setMargins(screenWidth / 3 - DensityUtils.dip2px(this, 20), screenWidth / 3 - DensityUtils.dip2px
                    (this, 20), 0, 0);
            lp11.addRule(RelativeLayout.BELOW, R.id.relativelayout_three);
            lp11.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_five);
            ivMuteImage.get(4).setLayoutParams(lp11);

            for (int i = 1; i < num; i++) {
                TextView tv = tvMemberName.get(i);
                setMemberName(i,tv);
                if (mSoMap.containsKey(mPfMap.get(String.valueOf(i + 1))) || (mPfMap.get(String.valueOf(i + 1)).equals
                        ("3456") && confMemberList.get(i).getStatus().equals("3"))) {
                    tvMemberName.get(i).setVisibility(View.GONE);
                } else {
                    tvMemberName.get(i).setVisibility(View.VISIBLE);
                }

                ConferenceMember member = conferMemberList.get(i);
                if (member.getMute() == 1 && member.getStatus().equals("3")) {
                    ivMuteImage.get(i - 1).setVisibility(View.VISIBLE);
                } else {
                    ivMuteImage.get(i - 1).setVisibility(View.GONE);
                }
            }

            // Same tip rule as the four-tile case.
            if (tipsShowed) {
                tvMemberName.get(1).setVisibility(View.GONE);
            }
        }
    }


    /**
     * First-display name layout: sorts the list, decides whether to show the one-time control tip
     * to the creator, places the host logo, fills names and mPosMap per grid shape, then clears
     * the tip flag in preferences.
     */
    public void displayMemberName(ArrayList<ConferenceMember> conferMemberList) {
        Collections.sort(conferMemberList, new ComparatorMember());
        String name = getUsername();
        isFirstCreateVideoConf = RCSApp.getInstance().getPreferences().getBoolean(ISFIRSTCREATE, false);

        sLogger.i("display :" + name + " - " + createPhone);
        // Only the creator sees the tip; for other users the preference is still cleared below.
        if (isFirstCreateVideoConf && name.equals(createPhone)) {
            tipsShowed = true;
            // For grids of fewer than five the tip is moved next to tile one; for larger grids it
            // keeps the position from the layout file.
            if (conferMemberList.size() < 5) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = DensityUtils.dip2px(this, 70);
                lp.leftMargin = DensityUtils.dip2px(this, 50);
                lp.width = DensityUtils.dip2px(this, 90);
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_one);
                tvControlTips.setLayoutParams(lp);
                tvControlTips.setVisibility(View.VISIBLE);
                android.os.Handler handler = new android.os.Handler();
                // After 5000 ms the tip is hidden and label two is shown again unless member 1 has
                // status "3". The runnable re-sorts the list because a refresh may have changed it
                // meanwhile.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvControlTips.setVisibility(View.GONE);
                        Collections.sort(conferMemberList, new ComparatorMember());
                        if (conferMemberList.size() > 1 && !conferMemberList.get(1).getStatus().equals("3")) {
                            tvMemberName.get(1).setVisibility(View.VISIBLE);
                        }
                        tipsShowed = false;
                    }
                }, 5000);
            } else {
                tvControlTips.setVisibility(View.VISIBLE);
                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvControlTips.setVisibility(View.GONE);
                        Collections.sort(conferMemberList, new ComparatorMember());
                        // In this branch tipsShowed is cleared only when there are at least two
                        // members.
                        if (conferMemberList.size() > 1) {
                            if (!conferMemberList.get(1).getStatus().equals("3")) {
                                tvMemberName.get(1).setVisibility(View.VISIBLE);
                            }
                            tipsShowed = false;
                        }
                    }
                }, 5000);
            }
        }

        int num = conferMemberList.size();
        RelativeLayout.LayoutParams logoLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                .WRAP_CONTENT);
        if (num >= 5) {
            logoLp.setMargins(screenWidth / 3 - DensityUtils.dip2px(this, 20), screenWidth / 3 - DensityUtils.dip2px
                    (this, 20), 0, 0);
        } else {
            logoLp.setMargins(screenWidth / 2 - DensityUtils.dip2px(this, 20), videoContentHeight / 2 - DensityUtils
                    .dip2px(this, 20), 0, 0);
        }

        hostLogo.setLayoutParams(logoLp);


        // Names are cleared first so labels past the member count show no stale text.
        for (int i = 0; i < 6; i++) {
            tvMemberName.get(i).setText("");
        }

        if (num < 3) {
            for (int i = 0; i < conferMemberList.size(); i++) {
                TextView tv = tvMemberName.get(i);
                setMemberName(i,tv);
                ConferenceMember member = conferMemberList.get(i);

                // Records which user sits at each sorted position.
                mPosMap.put(i, member.getUserName());
                // Tile one has no mute icon, so member 0 is skipped for the mute check.
                if (i == 0) {
                    continue;
                }
                if (member.getMute() == 1 && member.getStatus().equals("3")) {
                    ivMuteImage.get(i - 1).setVisibility(View.VISIBLE);
                } else {
                    ivMuteImage.get(i - 1).setVisibility(View.GONE);
                }
            }

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp.setMargins(screenWidth / 2 - DensityUtils.dip2px(this, 20), videoContentHeight / 2 - DensityUtils
                    .dip2px(this, 20), 0, 0);
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_one);
            ivMuteImage.get(0).setLayoutParams(lp);

            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp2.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_one);
            tvMemberName.get(1).setHeight(videoContentHeight / 2);
            tvMemberName.get(1).setWidth(screenWidth / 2);
            tvMemberName.get(1).setLayoutParams(lp2);

            if (isFirstCreateVideoConf) {
                tvMemberName.get(1).setVisibility(View.GONE);
            } else {
                tvMemberName.get(1).setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < num; i++) {
                if (conferMemberList.get(i).getStatus().equals("3")) {
                    tvMemberName.get(i).setVisibility(View.GONE);
                } else {
                    tvMemberName.get(i).setVisibility(View.VISIBLE);
                }
            }
            // Posting runs after layout, when the label's real height is known, for logging.
            tvMemberName.get(1).post(new Runnable() {
                @Override
                public void run() {
                    sLogger.e("tvMember.heigh" + tvMemberName.get(1).getHeight());
                }
            });
        } else if (num < 5 && num > 2) {
            for (int i = 0; i < conferMemberList.size(); i++) {
                ConferenceMember member = conferMemberList.get(i);

                mPosMap.put(i, member.getUserName());
                TextView tv = tvMemberName.get(i);
                setMemberName(i,tv);
            }

            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp2.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_one);
            tvMemberName.get(1).setLayoutParams(lp2);
            tvMemberName.get(1).setHeight(videoContentHeight / 2);
            tvMemberName.get(1).setWidth(screenWidth / 2);

            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp3.addRule(RelativeLayout.BELOW, R.id.relativelayout_one);
            tvMemberName.get(2).setLayoutParams(lp3);
            tvMemberName.get(2).setHeight(videoContentHeight / 2);
            tvMemberName.get(2).setWidth(screenWidth / 2);

            RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp4.addRule(RelativeLayout.BELOW, R.id.relativelayout_two);
            lp4.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_three);
            tvMemberName.get(3).setLayoutParams(lp4);
            tvMemberName.get(3).setHeight(videoContentHeight / 2);
            tvMemberName.get(3).setWidth(screenWidth / 2);

            if (isFirstCreateVideoConf) {
                tvMemberName.get(1).setVisibility(View.GONE);
            } else {
                tvMemberName.get(1).setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < num; i++) {
                if (conferMemberList.get(i).getStatus().equals("3")) {
                    tvMemberName.get(i).setVisibility(View.GONE);
                } else {
                    tvMemberName.get(i).setVisibility(View.VISIBLE);
                }
            }
        } else {
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp2.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_one);
            tvMemberName.get(1).setLayoutParams(lp2);
            tvMemberName.get(1).setHeight(screenWidth / 3);
            tvMemberName.get(1).setWidth(screenWidth / 3);

            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp3.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_two);
            tvMemberName.get(2).setLayoutParams(lp3);
            tvMemberName.get(2).setHeight(screenWidth / 3);
            tvMemberName.get(2).setWidth(screenWidth / 3);

            RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp4.addRule(RelativeLayout.BELOW, R.id.relativelayout_one);
            tvMemberName.get(3).setLayoutParams(lp4);
            tvMemberName.get(3).setHeight(screenWidth / 3);
            tvMemberName.get(3).setWidth(screenWidth / 3);

            RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp5.addRule(RelativeLayout.BELOW, R.id.relativelayout_two);
            lp5.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_four);
            tvMemberName.get(4).setLayoutParams(lp5);
            tvMemberName.get(4).setHeight(screenWidth / 3);
            tvMemberName.get(4).setWidth(screenWidth / 3);

            RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                    .WRAP_CONTENT);
            lp6.addRule(RelativeLayout.BELOW, R.id.relativelayout_three);
            lp6.addRule(RelativeLayout.RIGHT_OF, R.id.relativelayout_five);
            tvMemberName.get(5).setLayoutParams(lp6);
            tvMemberName.get(5).setHeight(screenWidth / 3);
            tvMemberName.get(5).setWidth(screenWidth / 3);

            for (int i = 0; i < conferMemberList.size(); i++) {
                ConferenceMember member = conferMemberList.get(i);

                mPosMap.put(i, member.getUserName());
                TextView tv = tvMemberName.get(i);
                setMemberName(i,tv);
            }

            if (isFirstCreateVideoConf) {
                tvMemberName.get(1).setVisibility(View.GONE);
            } else {
                tvMemberName.get(1).setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < num; i++) {
                if (conferMemberList.get(i).getStatus().equals("3")) {
                    tvMemberName.get(i).setVisibility(View.GONE);
                } else {
                    tvMemberName.get(i).setVisibility(View.VISIBLE);
                }
            }
        }
        // Writing false here makes the tip a one-time event, even when this user is not the
        // creator.
        RCSApp.getInstance().getPreferences().edit().putBoolean(ISFIRSTCREATE, false).apply();
        isFirstCreateVideoConf = false;
    }


    /**
     * Reads the member at index num from the field conferMemberList, not from any list the caller
     * sorted, so callers pass positions into that field.
     */
    public void setMemberName(int num, TextView tv) {
        ConferenceMember member = conferMemberList.get(num);
        DisplayUtils.setText(tv,member.getDisplayName());
    }

    /**
     * Orders members for display: compare returns -1 only when the first argument's user name
     * equals createPhone and 1 otherwise. It never returns 0, so two non-creators are never ranked
     * equal.
     */
    class ComparatorMember implements Comparator<ConferenceMember> {

        @Override
        public int compare(ConferenceMember member1, ConferenceMember member2) {
            String m1 = member1.getUserName();
            int result = 1;
            if (m1.equals(createPhone)) {
                result = -1;
            }
            return result;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        sLogger.w("onSaveInstanceState");
    }

    /**
     * With this EventBus, an onEventMainThread method receives posted events on the main thread,
     * so the timer ticks and SDK events can update views here directly.
     */
    @Override
    public void onEventMainThread(IEventType iEventType) {
        if (iEventType instanceof CallStateChanged) {
            CallStateChanged state = (CallStateChanged) iEventType;
            // Call state codes, including the 10001 timer tick, are handed to setView.
            setView(callType,state.code);
        } else if (iEventType instanceof XmppConnectionEvent) {
            XmppConnectionEvent xmppConnectionEvent = (XmppConnectionEvent) iEventType;
            switch (xmppConnectionEvent.getType()) {
                case XmppConnectionEvent.TYPE_DISCONNECT:
                    showToast("当前网络不太稳定");
                    break;
            }
        } else if (iEventType instanceof EventState) {
            EventState msg = (EventState) iEventType;
            sLogger.e("onEventState,msg" + msg.msg);
            switch (msg.code) {
                // Codes 90005 and 90006 both refresh the member data from the server; 90005 also
                // names the removed member in a toast, with a special message when it is this
                // user.
                case 90006:
                    getConferenceData(false);
                    break;
                case 90005:
                    getConferenceData(false);
                    String username = getUsername();
                    if (msg.arg.equals(username)) {
                        showToast("你已被主持人移出会议，通话结束");
                    } else {
                        // Another member's name comes from local contacts matched by the number
                        // before "_"; otherwise that number itself is shown.
                        Contact contact = ContactDaoHelper.getInstance().getContactByNum(msg.arg.split("_")[0]);
                        showToast((contact != null ? contact.getName() : msg.arg.split("_")[0]) + "已被主持人移出会议");
                    }
                    break;
                case 90007:
                    // Host mute ("1") forces mute on and locks the button. Unmute unlocks it but
                    // only unchecks it if the user had not muted themselves, so a self-mute
                    // survives a host unmute.
                    if (msg.arg.equals("1")) {
                        // Only callMute and the button state change here; the input mute in
                        // VoIPManager is not set in this branch.
                        callMute = true;
                        btnMute.setChecked(true);
                        btnMute.setClickable(false);
                        showToast("您已被主持人禁言");
                    } else {
                        callMute = false;
                        btnMute.setClickable(true);
                        if (!mUserMute) {
                            btnMute.setChecked(false);
                        }
                        showToast("您已被主持人解除禁言");
                    }
                    break;
                case 90008:
                    sLogger.e("ssrc changed,screen:" + msg.msg + ",ssrc:" + msg.arg);
                    String ssrc = msg.arg;
                    String channel = msg.msg;
                    // msg.msg carries the channel and msg.arg the ssrc; the pair updates mSoMap
                    // before a refresh, so the new stream can be attached to its tile.
                    mSoMap.put(ssrc, channel);
                    getConferenceData(false);
                    break;
            }
        } else if (iEventType instanceof BackGroundCallState) {
            BackGroundCallState backGroundCallState = (BackGroundCallState) iEventType;
            switch (backGroundCallState.code) {
                // 8004 reapplies this screen's mute state to VoIPManager and turns the speaker
                // back on if it was on while callState is 3.
                case 8004:
                    VoIPManager.getInstance().setInputMute(callMute);
                    if (callSpeakerOn && callState == 3) {
                        VoIPUtil.setCallSpeakerOn(this, true);
                    }
                    break;
                // 8010 stops any ringing or media playback; doHangUp posts it too.
                case 8010:
                    mediaPlayerManager.stop();
                    break;
            }
        }
    }

    /**
     * Maps call state codes to screen changes; callType is not used in the switch. Codes without a
     * case are ignored.
     */
    private void setView(int callType,int state) {
        switch (state) {
            case 1:
                initViewData();
                callState = 1;
                break;

            case 3:
                // A network type other than "WIFI" shows a mobile data warning; a null type skips
                // the warning.
                String type = NetworkUtil.getNetType(this);
                if (type != null && !type.equals("WIFI")) {
                    sLogger.w("您处于移动网络环境下，会产生手机流量费用");
                    showToast("您处于移动网络环境下，会产生手机流量费用");
                }
                callState = 3;
                // Connecting resets the clock to 0 and restarts the timer, so a call that connects
                // again starts counting from zero.
                mCount = 0;
                initTimeTask();
                isHangupSelf = false;
                tvStatus.setVisibility(View.GONE);
                tvTime.setVisibility(View.VISIBLE);
                break;

            case 4:
                doMakeCallFailed();
                break;

            case 5:
                mCount = 0;
                callState = 5;
                break;

            case 6:
                mCount = 0;
                callState = 6;
                break;

            case 15:
                callState = 15;
                break;

            case 17:
                callState = 17;
                break;

            case 10001:
                // Shows the current count and then increments it: the tick that shows 0 leaves
                // mCount at 1, and that tick and every third one after (3, 6, 9 ...) may trigger a
                // refresh.
                tvTime.setText(converCountToTime(mCount++));
                int d = mCount % 3;
                if (mCount == 1 || d == 0) {
                    // A refresh is requested on those ticks only when there are no members yet, so
                    // a loaded list is not fetched again by the clock.
                    if (conferMemberList == null || conferMemberList.size() == 0) {
                        sLogger.d("setView,found member is empty getConferenceData");
                        getConferenceData(false);
                    }
                }
                break;

            // Codes 80 and 81 show their own toast and then end the screen the same way as a
            // failed call.
            case 80:
                showToast("此会议不存在");
                doMakeCallFailed();
                break;

            case 81:
                showToast("您没有加入此会议的权限");
                doMakeCallFailed();
                break;

            case 0:
                // Clearing backShow here means the ended-call notification is not posted when the
                // screen closes itself.
                backShow = false;
                callState = 0;
                tvStatus.setVisibility(View.VISIBLE);
                tvTime.setVisibility(View.GONE);
                // The status text shows the cancelled message when this user hung up, otherwise
                // the call-ended message; the screen closes 400 ms later.
                tvStatus.setText(isHangupSelf ? "已取消" : "通话结束");
                android.os.Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sLogger.w("CALL_STATE_RELEASED finish");
                        finish();
                    }
                }, 400);
                break;
        }
    }

    /**
     * Marks the call as failed (callState 4), clears backShow so no ended-call notification
     * follows, and closes the screen after 1400 ms.
     */
    private void doMakeCallFailed() {
        backShow = false;
        callState = 4;
        tvStatus.setText("通话结束");
        android.os.Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sLogger.w("finish");
                finish();
            }
        }, 1400);
    }

    /**
     * Cancels the clock and, when the sensor manager exists, frees the wake lock and stops sensor
     * updates. It then posts the notification only when the call ended (callState 0) while
     * backShow is still set.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sLogger.w("onDestroy");
        if (mTimer != null) {
            mTimer.cancel();
        }

        if (mManager != null) {
            // Turning reference counting off makes one release free the lock however many times it
            // was acquired.
            localWakeLock.setReferenceCounted(false);
            localWakeLock.release();
            mManager.unregisterListener(this);
        }
        if (callState == 0 && backShow) {
            showNotification(true);
        } else {
            showNotification(false);
        }
    }

    /**
     * The hang-up dialog for the creator is built by DialogFactoryUtils and shown only while the
     * activity is not finishing, since a dialog cannot be shown for a closing window.
     */
    private void showDialogHangup(String username) {
        Dialog dialog = DialogFactoryUtils.videoHangupDialog(this, username, btnHangUp);
        if (!isFinishing()) {
            dialog.show();
        }

    }

    /**
     * Marks the hang-up as this user's own so the status text reads as cancelled, hangs up the
     * session, stops media and sets callState 0 before closing. It also posts 8010 so any listener
     * stops playback.
     */
    public void doHangUp() {
        isHangupSelf = true;
        VoIPManager.getInstance().hangUpCall(callSession);
        mediaPlayerManager.stop();
        callState = 0;
        EventBus.getDefault().post(new BackGroundCallState(8010));
        finish();
    }

    /**
     * Keeps the title lock icon and the lock button's checked state in step with the given lock
     * value.
     */
    private void setLockView(Boolean lock) {
        if (lock) {
            titleIconLock.setImageResource(R.drawable.icon_text_lock);
        } else {
            titleIconLock.setImageResource(R.drawable.icon_text_unlock);
        }
        btnLock.setChecked(lock);
    }

    /**
     * Dispatches button and tile clicks; tile clicks map tile two to five to member positions 1 to
     * 5.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_mute:
                // A ToggleButton has already flipped when onClick runs, so its checked state is
                // the new mute value.
                callMute = btnMute.isChecked();
                // Records the user's own choice so that lifting a host mute can restore it.
                mUserMute = callMute;
                VoIPManager.getInstance().setInputMute(callMute);
                break;
            case R.id.btn_switch_camera:
                // Clicks closer than 2000 ms to the last accepted switch are ignored. Checked
                // selects camera 0, unchecked camera 1; each switch refreshes the data so the
                // preview view is reattached.
                int MIN_SWITCH_DELAY_TIME = 2000;
                long currentSwitchTime = Calendar.getInstance().getTimeInMillis();
                if ((currentSwitchTime - lastClickTime) > MIN_SWITCH_DELAY_TIME) {
                    lastClickTime = currentSwitchTime;
                    isSwitchCamera = !isSwitchCamera;
                    btnSwitchCamera.setChecked(isSwitchCamera);
                    if (btnSwitchCamera.isChecked()) {
                        VoIPManager.getInstance().switchCameraDevice(0, 0);
                        getConferenceData(false);
                    } else {
                        VoIPManager.getInstance().switchCameraDevice(0, 1);
                        getConferenceData(false);

                    }
                }
                break;
            case R.id.btn_hangup:
                // Taps within 3000 ms of the last accepted one are ignored and the button is
                // unchecked again. The creator gets the hang-up dialog; anyone else hangs up at
                // once.
                int MIN_CLICK_DELAY_TIME = 3000;
                long currentTime = Calendar.getInstance().getTimeInMillis();
                if ((currentTime - lastHangupClickTime) > MIN_CLICK_DELAY_TIME) {
                    lastHangupClickTime = currentTime;
                    String username = getUsername();
                    if (username != null && username.equals(createPhone)) {
                        showDialogHangup(username);
                    } else {
                        showToast("通话结束");
                        doHangUp();
                        sLogger.d("普通成员挂断");
                    }
                } else {
                    btnHangUp.setChecked(false);
                }
                // Any hang-up tap clears backShow, so leaving the screen afterwards posts no
                // ended-call notification.
                backShow = false;
                break;
            case R.id.btn_incoming:
                // Answering picks up the session, loads members, switches to the in-call buttons
                // and stops the ringtone.
                VoIPManager.getInstance().pickUpCall(callSession);
                getConferenceData(false);
                setCallOutGoingView();
                mediaPlayerManager.stop();
                break;
            case R.id.btn_lock:
                // The button has already toggled, so lock is the requested state; on failure it is
                // flipped back so the button matches the server.
                final Boolean lock = btnLock.isChecked();
                doLockMeeting(lock, new VoIP.CallBack() {
                    @Override
                    public void onSuccess() {
                        if (lock) {
                            showToast(getResources().getString(R.string.conference_lock));
                        } else {
                            showToast(getResources().getString(R.string.conference_unlock));
                        }
                        setLockView(lock);
                    }

                    @Override
                    public void onFailed(int code, String errorString) {
                        showToast(errorString);
                        btnLock.setChecked(!lock);
                    }
                });
                break;
            case R.id.iv_add_member:
                // Existing members that match a local contact are passed as preselected phones, so
                // the picker knows who is already in the conference.
                ArrayList<String> selectedPhoneList = new ArrayList<>();
                for (ConferenceMember member : conferMemberList) {
                    Contact contact = ContactDaoHelper.getInstance().getContactByNum(member.getUserName().split("_")[0]);
                    if (contact != null) {
                        selectedPhoneList.add(contact.getPhone());
                    }
                }
                Intent intent = new Intent(this, SelectContactActivity.class);
                intent.putExtra("key_request_from", 111);
                intent.putExtra("title_name", "添加会议成员");
                // Only the part of call_number before the first "_" is sent as the conference
                // number.
                intent.putExtra("conference_num", call_number.split("_")[0]);
                intent.putStringArrayListExtra("key_selected_uid_list", selectedPhoneList);
                startActivityForResult(intent, REQUEST_CODE_ADD_MEMBER);
                break;
            // Tile two always goes on to toControlActivity, which checks the size itself. Tiles
            // three to six check that a member exists at their position before opening the control
            // screen.
            case R.id.relativelayout_two:
                toControlActivity(1, conferMemberList);
                break;
            case R.id.relativelayout_three:
                if (conferMemberList.size() > 2) {
                    toControlActivity(2, conferMemberList);
                }
                break;
            case R.id.relativelayout_four:
                if (conferMemberList.size() > 3) {
                    toControlActivity(3, conferMemberList);
                }
                break;
            case R.id.relativelayout_five:
                if (conferMemberList.size() > 4) {
                    toControlActivity(4, conferMemberList);
                }
                break;
            case R.id.relativelayout_six:
                if (conferMemberList.size() > 5) {
                    toControlActivity(5, conferMemberList);
                }
                break;
        }
    }

    /**
     * Opens the control screen for the member at a sorted position, but only for the creator, only
     * for position 1 or higher, and only when there are at least two members. The list is sorted
     * in place first so the position matches the tile order.
     */
    public void toControlActivity(int position, ArrayList<ConferenceMember> conferMemberList) {
        Collections.sort(conferMemberList, new ComparatorMember());
        final String username = getUsername();
        if (conferMemberList.size() > 1) {
            ConferenceMember member = conferMemberList.get(position);
            if (username.equals(createPhone) && position != 0) {
                Intent intent = new Intent(this, ConferenceControlActivity.class);
                intent.putExtra("member", member);
                intent.putExtra("username", member.getUserName());
                intent.putExtra("call_number", call_number);
                // The access code and title are taken from the text on screen rather than from the
                // call fields.
                intent.putExtra("accessCode", tvNumber.getText().toString());
                intent.putExtra("tvName", tvName.getText().toString());
                // The nickname comes from local contacts, matched by the number before "_",
                // otherwise from the member's display name.
                Contact contact = ContactDaoHelper.getInstance().getContactByNum(member.getUserName().split("_")[0]);
                if (contact != null) {
                    intent.putExtra("nick", contact.getName());
                } else {
                    intent.putExtra("nick", member.getDisplayName());
                }
                startActivityForResult(intent, REQUEST_CODE);
            }
        }
    }

    /**
     * Sends the lock change for call_number as the creator on a background task; the callback
     * reports the result.
     */
    private void doLockMeeting(boolean lock, VoIP.CallBack callBack) {
        LockMeetingTask task = new LockMeetingTask(call_number, createPhone, lock, callBack);
        task.execute("");
    }

    /**
     * Back closes the screen in every call state except 2.
     */
    public void actionBack(View v) {
        sLogger.e("actionBack,callState:" + callState);
        if (callState != 2) {
            finish();
        }
    }

    /**
     * When the user leaves during a call, showNotification(false) is posted. If the call already
     * ended after this screen placed it, the ended-call notification is posted once and backShow
     * is cleared so onDestroy does not post it again.
     */
    @Override
    protected void onUserLeaveHint() {
        if (callState != 0) {
            sLogger.w("onUserLeaveHint showNotification");
            showNotification(false);
        }
        if (callState == 0 && backShow) {
            showNotification(true);
            backShow = false;
        }
        super.onUserLeaveHint();
    }

    @Override
    public void onBackPressed() {
        actionBack(null);
    }

    /**
     * Every finish, including the delayed ones, uses the slide-out-to-bottom exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_no_ani, R.anim.slide_out_to_bottom);
    }

    /**
     * Asks the server to close the conference for call_number as the given user; the result is
     * only logged.
     */
    public void closeMeeting(String username) {
        CloseMeetingTask closeMeetingTask = new CloseMeetingTask(call_number, username, new VoIP.CallBack() {
            @Override
            public void onSuccess() {
                sLogger.i("关闭会议成功");
            }

            @Override
            public void onFailed(int code, String errorString) {
                sLogger.e("关闭会议失败：" + errorString);
            }
        });
        closeMeetingTask.execute("");
    }

    /**
     * The proximity listener is registered here and unregistered in onDestroy.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mManager.registerListener(this, mManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * A reading of exactly 0.0 is taken as something covering the sensor and acquires the
     * screen-off wake lock; any other value releases it if held. Reference counting is turned off
     * before each change so a single release always frees it.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] its = event.values;
        if (its != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY ) {
            System.out.println("its[0]:" + its[0]);
            if (its[0] == 0.0) {
                System.out.println("hands up");
                sLogger.d("hands up in calling activity");
                if (!localWakeLock.isHeld()) {
                    localWakeLock.setReferenceCounted(false);
                    localWakeLock.acquire();
                }

            } else {
                System.out.println("hands moved");
                sLogger.d("hands moved in calling activity");
                if (localWakeLock.isHeld()) {
                    localWakeLock.setReferenceCounted(false);
                    localWakeLock.release();
                }

            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Height left for the tile grid: screen height minus the status bar, the pixels for 190 dp,
     * and meeting_top's measured height. Example: 1920 - 72 - 570 - 150 = 1128 when 190 dp is 570
     * px.
     */
    public int getVideoContentHeight() {
        // UNSPECIFIED specs let meeting_top report its natural height even though no layout pass
        // has run yet in onCreate.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        meeting_top.measure(w, h);
        int height = meeting_top.getMeasuredHeight();
        return screenHeight - statusBarHeight - DensityUtils.dip2px(this, 190) - height;
    }
}
