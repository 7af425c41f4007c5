/*
 * Runs a multi-party voice conference screen on top of BaseCallActivity. onCreate picks the
 * incoming, outgoing or in-progress layout from callState and incoming, then either creates or
 * joins a conference through VoIPManager or fetches the meeting info. Meeting info comes from
 * GetMeetingInfoTask, or from a JSON copy cached in preferences when that task fails. It replaces
 * conferMemberList, which initViewPageIndictor names, sorts and hands to a fresh pager adapter.
 * Call progress arrives as EventBus events in onEventMainThread, and a one-second timer posts
 * CallStateChanged(10001) ticks that drive the elapsed time and a periodic refetch while the
 * member list is empty.
 */
package com.evrerel.ercs.talk.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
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
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.common.utils.StringUtils;
import com.evrerel.ercs.common.view.dialog.DialogFragment;
import com.evrerel.ercs.common.view.dialog.SimpleDialog;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.talk.asyncTask.CloseMeetingTask;
import com.evrerel.ercs.talk.asyncTask.GetMeetingInfoTask;
import com.evrerel.ercs.talk.asyncTask.LockMeetingTask;
import com.evrerel.ercs.talk.callback.OnConferenceInfoCallBack;
import com.evrerel.ercs.talk.data.ConferenceMember;
import com.evrerel.ercs.talk.data.ConfernceData;
import com.evrerel.ercs.talk.util.DialogFactoryUtils;
import com.evrerel.ercs.talk.util.VoIPUtil;
import com.evrerel.ercs.talk.view.CirclePageIndicator;
import com.evrerel.ercs.talk.view.FragmentViewPageAdapter;
import com.evrerel.ercs.talk.view.ViewPagerConference;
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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 进行多人语音会议
 *
 */

public class ConferenceActivity extends BaseCallActivity implements View.OnClickListener, SensorEventListener {

    /**
     * Intent extra key for the ArrayList of Contact read in onCreate; initViewData turns those
     * contacts into the first conference members.
     */
    public static final String CALL_MEMBER = "call_member";
    public static final String CALL_CREATOR = "call_create_phone";
    /**
     * Single preferences key holding only the most recent successful ConfernceData as JSON, so a
     * cached entry can belong to another conference; initConferenceData rejects it when its number
     * differs from call_number.
     */
    public static final String CALL_CONFERENCE_DATA_CACHE = "conference_data_cache";
    private static final MyLogger sLogger = MyLogger.getLogger("ConferenceActivity");

    private TextView tvName;
    private TextView tvNumber;
    private TextView tvStatus;
    private TextView tvTime;

    private ImageView tipAddMemberView;

    private ToggleButton btnLock; // 锁定按钮

    private TextView tvNameIncoming; // 来电-显示名称
    private TextView tvNumberIncoming; // 来电-显示电话号码
    private TextView tvCreator;

    private ImageView titleIconLock; // Lock Tip

    private RelativeLayout mlinearlayout_presenter; // 展示界面
    private RelativeLayout mRelativeLayout_coming; // 来电

    private CirclePageIndicator mIndicator;

    private ViewPagerConference mPager;

    private FragmentViewPageAdapter mViewPageAdapter;

    private ImageView ivBtnAddMember;
    /**
     * Working member list behind the pager. initConferenceData replaces it, onActivityResult
     * removes or appends entries, initViewData fills it only while empty, and sortMember reorders
     * it in place.
     */
    private List<ConferenceMember> conferMemberList = new ArrayList<ConferenceMember>();
    /**
     * Starts as the contacts passed in the intent; initConferenceData rebuilds it from the server
     * members with only the uid set.
     */
    private ArrayList<Contact> mList;

    /**
     * Compared with getUsername() to decide creator rights (lock button, creator hang-up style and
     * dialog, member control); it starts as call_number and is replaced by the creator from server
     * data.
     */
    private String createPhone; // 创建人号码

    private VoIPInstantConferenceCallBack mInstantCallBack; // 创建会议回调

    private SensorManager mManager;

    /**
     * Remembers the user's own mute choice, so that when the host lifts a mute the toggle is only
     * cleared if the user had not muted themselves.
     */
    private boolean mUserMute = false;

    /**
     * Loaded from the "first_pref" preferences when a conference is created; it defaults to true,
     * so only the first creation shows the intro dialog.
     */
    private boolean isFirstCreate = false;

    private boolean hasShowed = false;

    private boolean isNoFreeDurationShow = false;

    /**
     * Request code for ConferenceControlActivity; a RESULT_OK reply may carry the user name of a
     * member to drop from the list.
     */
    private static final int REQUEST_CODE = 5000;

    /**
     * Request code for SelectContactActivity; the reply carries the contacts to append as members.
     */
    private static final int REQUEST_CODE_ADD_MEMBER = 5001;

    private int statusBarHeight;

    /**
     * Timestamp of the last accepted hang-up tap, used by onClick's 3000 ms debounce; starting at
     * 0 lets the first tap through.
     */
    private long lastClickTime = 0;

    /**
     * The order matters: the layout must be set before initview looks up views, initview must run
     * before initViewData writes to them, and mList must be read before initViewData converts it
     * into members that makeCall sends when creating. A callState of 3 restarts the timer and
     * refetches; otherwise an incoming call shows the answer layout and rings, and an outgoing
     * call prepares its callbacks and then creates or joins.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sLogger.e("onCreate");
        Rect frame = new Rect();

        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        // The visible frame is not computed yet here, so its top is 0; the first-create dialog
        // reads it again before it is placed.
        statusBarHeight = frame.top;

        setContentView(R.layout.activity_metting);
        mManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        localPowerManager = ((PowerManager) getSystemService(POWER_SERVICE));
        // The wake lock is acquired and released by onSensorChanged as the proximity reading
        // changes, and released again in onDestroy.
        localWakeLock = localPowerManager.newWakeLock(32, "MyPower");

        mList = (ArrayList<Contact>) getIntent().getSerializableExtra(CALL_MEMBER);
        // Until server data arrives, the creator check compares the user name against the dialled
        // number.
        createPhone = call_number;

        sLogger.e("callType:" + callType + ",call_number:" + call_number + ",call_show_name:" + call_show_name + ",incoming:" + incoming + ",ongoing:" + ongoing + "mCount:" + mCount);

        initview();

        initViewData();

        speakerDefaultSet(callSpeakerOn);

        muteDeaultSet(callMute);

        switch (callState) {
            case 3: // 进行中
                initTimeTask();
                getConferenceData();
                setCallOutGoingView();
                break;

            default:
                if (incoming) {
                    setCallIncomingView();
                    getConferenceData();
                    mediaPlayerManager.startInComingMusic(this);
                } else {
                    setCallOutGoingView();
                    initOutGoingData();
                    makeCall(callType, callCreate);
                }
                break;
        }
    }

    /**
     * Builds the "phone_corpId" form used for member user names and createPhone, e.g. phone 1001
     * in corporation 7 gives "1001_7"; split("_")[0] elsewhere recovers the phone part.
     */
    private String getUsername() {
        String username = AccountManager.getInstance().getAccount().getPhone() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
        return username;
    }

    /**
     * Applies meeting info to the screen: title, lock state, creator controls, the member list,
     * the add-member tip and a rebuilt mList, then recreates the pager. Data that is null or for a
     * different conference number is ignored, which keeps a stale cache entry from overwriting the
     * current call. The creator controls are only ever made visible here.
     */
    private void initConferenceData(String username, ConfernceData confernceData) {

        if (confernceData == null || !confernceData.getConfNumber().equals(call_number)) {
            sLogger.i("data is null or not this conference");
            return;
        }

        call_show_name = confernceData.getConfName();
        tvName.setText(call_show_name);
        tvNameIncoming.setText(call_show_name);

        createPhone = confernceData.getCreatePhone();
        setLockView(confernceData.getIslock() == 1);

        if (username.equals(createPhone)) {

            btnLock.setVisibility(View.VISIBLE);
            btnHangUp.setBackgroundResource(R.drawable.btn_create_hangup);
        }
        if (incoming) {
            sLogger.i("来电同步");
        }

        conferMemberList.clear();
        conferMemberList.addAll(confernceData.getConferMemberList());

        // Exactly one member shows the add-member tip, e.g. a conference holding just its creator;
        // zero or several members hide it.
        if (conferMemberList.size() == 1) {
            tipAddMemberView.setVisibility(View.VISIBLE);
        } else {
            tipAddMemberView.setVisibility(View.GONE);
        }

        mList = new ArrayList<Contact>();
        if (conferMemberList != null) {

            for (ConferenceMember member : conferMemberList) {
                Contact contact = new Contact();
                contact.setUid(member.getUserName());
                mList.add(contact);
            }
        }

        initViewPageIndictor();
    }

    /**
     * Fetches meeting info asynchronously. On success it updates the screen and then caches the
     * data with a synchronous commit. On error it falls back to the cached JSON, and with no cache
     * nothing changes.
     */
    private void getConferenceData() {
        sLogger.e("getConferenceData");

        final String username = getUsername();

        GetMeetingInfoTask task = new GetMeetingInfoTask(this, username, call_number, new OnConferenceInfoCallBack() {
            @Override
            public void onSuccess(ConfernceData confernceData) {
                sLogger.w("GetMeetingInfoTask onSuccess");
                initConferenceData(username, confernceData);

                RCSApp.getInstance().getPreferences().edit().putString(CALL_CONFERENCE_DATA_CACHE, JSON.toJSONString(confernceData)).commit();
            }

            @Override
            public void onError(int code, String error) {
                sLogger.w("getConferenceData error then use cache:" + error);
                String confStr = RCSApp.getInstance().getPreferences().getString(CALL_CONFERENCE_DATA_CACHE, null);
                if (confStr != null) {
                    ConfernceData confernceData = JSON.parseObject(confStr, ConfernceData.class);
                    initConferenceData(username, confernceData);
                }
            }
        });
        task.execute("");
    }

    /**
     * Cancels any earlier timer first so that only one ticks. The daemon Timer runs off the main
     * thread, so it posts an event each second (the first immediately) and onEventMainThread
     * updates the views on the main thread.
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
     * Switches to the in-call layout; the lock button and creator hang-up style appear only when
     * the user name equals createPhone, and nothing here hides them for others.
     */
    private void setCallOutGoingView() {
        mRelativeLayout_coming.setVisibility(View.GONE);
        mlinearlayout_presenter.setVisibility(View.VISIBLE);
        btnMute.setVisibility(View.VISIBLE);
        btnHangUp.setVisibility(View.VISIBLE);
        btnIncoming.setVisibility(View.GONE);
        btnSpeaker.setVisibility(View.VISIBLE);

        String username = getUsername();
        if (username.equals(createPhone)) {

            btnLock.setVisibility(View.VISIBLE);
            btnHangUp.setBackgroundResource(R.drawable.btn_create_hangup);
        }

    }

    /**
     * Rebuilds the member pager. Each member gets a display name from the local contact matching
     * its phone part, falling back to queryNameByPhoneNum with the full user name. A
     * MemberStateChanged event is posted per member, and the list is sorted and wrapped in a new
     * adapter. An empty list leaves the old adapter in place, and a null pager (after onDestroy)
     * returns at once.
     */
    private void initViewPageIndictor() {
        if (mPager == null) {
            sLogger.w("mPager is null");
            return;
        } else {
            sLogger.w("new mViewPageAdapter");
        }

        final String username = getUsername();

        ContactDaoHelper contactDaoHelper = ContactDaoHelper.getInstance();
        for (int i = 0; i < conferMemberList.size(); i++) {

            ConferenceMember member = conferMemberList.get(i);
            Contact contact = contactDaoHelper.getContactByNum(member.getUserName().split("_")[0]);
            if (contact != null) {
                conferMemberList.get(i).setDisplayName(contact.getName());
            } else {
                String displayName = contactDaoHelper.queryNameByPhoneNum(this, member.getUserName());
                conferMemberList.get(i).setDisplayName(displayName);
            }

            sLogger.w("new data:" + conferMemberList.get(i).getUserName() + "," + conferMemberList.get(i).getStatus() + ",createPhone:" + createPhone + " ,displayName: " + conferMemberList.get(i).getDisplayName());
            // The status string is parsed as an int for the event, e.g. "3" becomes 3.
            EventBus.getDefault().post(new MemberStateChanged(member.getUserName(), Integer.parseInt(member.getStatus())));
        }

        sortMember();

        if (conferMemberList.size() > 0) {
            // Detaches the old adapter before attaching a new one built from the same list.
            mPager.setAdapter(null);

            mViewPageAdapter = new FragmentViewPageAdapter(getSupportFragmentManager(), createPhone, conferMemberList);

            mViewPageAdapter.setData(conferMemberList);
            mViewPageAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    sLogger.w("onItemClick," + position);
                    ConferenceMember member = conferMemberList.get(position);
                    sLogger.w("onItemClick:" + member.getUserName() + "," + member.getStatus());

                    // Only the creator can open member control, and position 0 is skipped;
                    // sortMember's second pass pushes the creator toward the front.
                    if (username.equals(createPhone)) {

                        if (position != 0) {
                            Intent intent = new Intent(ConferenceActivity.this, ConferenceControlActivity.class);
                            intent.putExtra("member", member);
                            intent.putExtra("username", member.getUserName());
                            intent.putExtra("call_number", call_number);
                            intent.putExtra("accessCode", tvNumber.getText().toString());
                            intent.putExtra("tvName", tvName.getText().toString());
                            // The nickname prefers the local contact name over the resolved
                            // display name.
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
            });

            mPager.setAdapter(mViewPageAdapter);
            mIndicator.setViewPager(mPager);

            mViewPageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Answer layout: mute and speaker stay hidden until the call is picked up in onClick.
     */
    private void setCallIncomingView() {
        mRelativeLayout_coming.setVisibility(View.VISIBLE);
        mlinearlayout_presenter.setVisibility(View.GONE);
        btnMute.setVisibility(View.GONE);
        btnHangUp.setVisibility(View.VISIBLE);
        btnIncoming.setVisibility(View.VISIBLE);
        btnSpeaker.setVisibility(View.GONE);

    }

    /**
     * Only RESULT_OK replies are handled. A kick reply removes every member with the returned user
     * name, an add reply appends the chosen contacts, and both rebuild the pager. These are local
     * edits until the next server fetch replaces the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE:
                    String kick = data.getStringExtra("username");

                    if (kick != null) {
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while looping.
                        Iterator<ConferenceMember> iterator = conferMemberList.iterator();
                        while (iterator.hasNext()) {
                            ConferenceMember member = iterator.next();
                            if (member.getUserName().equals(kick)) {
                                iterator.remove();
                            }
                        }
                        initViewPageIndictor();
                    }
                    break;

                case REQUEST_CODE_ADD_MEMBER:
                    ArrayList<Contact> addList = (ArrayList<Contact>) data.getSerializableExtra("key_result_to_conference");

                    if (addList != null && !addList.isEmpty()) {
                        for (Contact temp : addList) {
                            // Each pick becomes a member with status "1", e.g. phone 1001 in
                            // corporation 7 becomes ("1001_7", "1", 0). Existing entries are not
                            // checked, but the picker was given the current phones as already
                            // selected.
                            conferMemberList.add(new ConferenceMember(temp.getPhone() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id(), "1", 0));
                        }
                        initViewPageIndictor();
                    }

                    break;

            }

        }
    }

    /**
     * Prepares both callbacks for makeCall: mInstantCallBack for a creator and mDialCallBack for a
     * joiner. It then shows the members built from the intent.
     */
    private void initOutGoingData() {
        mInstantCallBack = new VoIPInstantConferenceCallBack() {
            @Override
            public void onSuccess(String conferenceNumber, String conferenceId, int csTime) {
                sLogger.w("onSuccess,conferenceNumber:" + conferenceNumber);
                // The server's conference number replaces call_number, so later fetches, locking
                // and the add-member picker use it.
                call_number = conferenceNumber;
                tvNumber.setText(conferenceNumber);
                tvNumberIncoming.setText(conferenceNumber);

                SharedPreferences preferences = getSharedPreferences("first_pref", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                isNoFreeDurationShow = preferences.getBoolean("isNoFreeDurationShowed", false);
                isFirstCreate = preferences.getBoolean("isFirstCreate", true);
                sLogger.w("isFirstCreate" + isFirstCreate);

                if (isFirstCreate) {
                    Rect frame = new Rect();
                    // The frame is read again here because the window is laid out by now, giving
                    // the dialog a real status bar height.
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                    statusBarHeight = frame.top;
                    Dialog dialog = DialogFactoryUtils.firstCreateMeeting(ConferenceActivity.this, csTime, statusBarHeight);
                    dialog.show();
                    hasShowed = true;
                    editor.putBoolean("isFirstCreate", false);
                    editor.commit();
                }
                // Checked separately from the first-create dialog, so with csTime 0 on a first
                // creation both dialogs appear.
                if (csTime <= 0) {
                    showLessDialog();
                }

            }

            @Override
            public void onError(String errorString) {
                sLogger.e("error:" + errorString);
                // Errors are classified by substring, so any message containing "-1003" or "-1004"
                // gets its specific toast. All errors end in doMakeCallFailed's delayed finish.
                if (errorString.contains("-1003")) {
                    showToast("无法创建会议，请先结束上一次会再创建新的会议");
                } else if (errorString.contains("-1004")) {
                    showToast("会议成员达到最大数");
                } else {
                    showToast("创建会议失败");
                }
                doMakeCallFailed();
            }
        };

        mDialCallBack = new VoIPDialCallBack() {
            @Override
            public void onHandleDialSuccess() {
                sLogger.i("主动入会成功");
            }

            @Override
            public void onHandleDialError(int errorCode) {
                sLogger.e("主动入会失败: " + errorCode);
                showToast("加入会议失败");
                // A failed join closes the screen immediately, unlike the delayed close used for
                // creation errors.
                finish();
            }
        };

        initViewPageIndictor();
    }

    /**
     * 发起会议通话
     *
     * @param callType 音频、视频
     * @param isCreator 是创建人（区别于普通加入会议成员）
     */
    private void makeCall(int callType, boolean isCreator) {

        // A call already in progress is never created or joined again.
        if (ongoing) {
            sLogger.w("ongoing ,should not call");
            return;
        }

        if (isCreator) {
            // The invite list is the member user names that initViewData built from the intent
            // contacts.
            List<String> mMemberList = new ArrayList<String>();
            for (ConferenceMember member : conferMemberList) {
                mMemberList.add(member.getUserName());
            }

            //创建人使用专用挂断按钮样式
            btnHangUp.setBackgroundResource(R.drawable.btn_create_hangup);
            VoIPManager.getInstance().createInstantConference(mInstantCallBack, callType, call_show_name, mMemberList);
        } else {
            VoIPManager.getInstance().joinConference(call_number, callType, mDialCallBack);
        }
    }

    /**
     * 填充会议名称、号码及成员数据
     */
    private void initViewData() {
        // Fills names and numbers from the call extras. Numbers are shown without their "_"
        // suffix, e.g. "8888_7" shows as "8888". Members are added only while conferMemberList is
        // empty, so repeated calls from setView case 1 add no duplicates, and null contacts are
        // skipped.
        if (call_show_name != null) {
            tvName.setText(call_show_name);
            tvNameIncoming.setText(call_show_name);
            tvCreator.setText(call_show_name);
        }

        if (call_number != null) {
            tvNumber.setText(call_number.split("_")[0]);
            tvNumberIncoming.setText(call_number.split("_")[0]);
        }

        if (mList != null && conferMemberList.isEmpty()) {
            for (Contact contact : mList) {
                if (contact != null) {
                    conferMemberList.add(new ConferenceMember(contact.getPhone() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id(), "1", 0));
                }
            }
        }

    }

    /**
     * 初始化视图控件
     */
    @SuppressWarnings("ConstantConditions")
    public void initview() {
        // Binds the views, including the button fields it shares with BaseCallActivity, and routes
        // all six clickable controls to onClick.
        tvName = (TextView) findViewById(R.id.tv_confer_name);
        tvNumber = (TextView) findViewById(R.id.tv_confer_number);

        tvNameIncoming = (TextView) findViewById(R.id.tv_confer_name_incoming);
        tvNumberIncoming = (TextView) findViewById(R.id.tv_confer_number_incoming);

        tvStatus = (TextView) findViewById(R.id.tv_status);
        tvTime = (TextView) findViewById(R.id.tv_time);

        mRelativeLayout_coming = (RelativeLayout) findViewById(R.id.metting_coming);
        mlinearlayout_presenter = (RelativeLayout) findViewById(R.id.metting_presenter);

        tipAddMemberView = (ImageView) findViewById(R.id.tip_add_msg);

        titleIconLock = (ImageView) findViewById(R.id.img_title_lock);
        btnLock = (ToggleButton) findViewById(R.id.btn_lock);
        btnMute = (ToggleButton) findViewById(R.id.btn_mute);
        btnHangUp = (ToggleButton) findViewById(R.id.btn_hangup);
        btnIncoming = (ToggleButton) findViewById(R.id.btn_incoming);
        btnSpeaker = (ToggleButton) findViewById(R.id.btn_speaker);

        tvCreator = (TextView) findViewById(R.id.tv_creator_incoming);

        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mPager = (ViewPagerConference) findViewById(R.id.pager);

        ivBtnAddMember = (ImageView) findViewById(R.id.iv_add_member);

        btnLock.setOnClickListener(this);
        btnMute.setOnClickListener(this);
        btnHangUp.setOnClickListener(this);
        btnIncoming.setOnClickListener(this);
        btnSpeaker.setOnClickListener(this);
        ivBtnAddMember.setOnClickListener(this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        sLogger.w("onSaveInstanceState");
    }

    /**
     * Runs on the main thread and dispatches on the event's type. Call state codes go to setView,
     * connection events can toast or hang up, EventState carries meeting changes, and
     * BackGroundCallState restores audio settings or stops playback.
     */
    @Override
    public void onEventMainThread(IEventType iEventType) {
        if (iEventType instanceof CallStateChanged) {
            CallStateChanged state = (CallStateChanged) iEventType;
            setView(callType, state.code);
        } else if (iEventType instanceof XmppConnectionEvent) {
            XmppConnectionEvent xmppConnectionEvent = (XmppConnectionEvent) iEventType;
            switch (xmppConnectionEvent.getType()) {
                case XmppConnectionEvent.TYPE_DISCONNECT:
                    showToast("当前网络不太稳定");
                    break;

                // A conflicting or destroyed account hangs up the current call session.
                case XmppConnectionEvent.TYPE_ACCOUNT_CONFLICT:
                case XmppConnectionEvent.TYPE_ACCOUNT_DESTROYED:
                    VoIPManager.getInstance().hangUpCall(callSession);
                    break;
            }
        } else if (iEventType instanceof EventState) {

            EventState msg = (EventState) iEventType;
            sLogger.e("onEventState,msg" + msg.msg);
            switch (msg.code) {
                case 90005: { // 成员被移出会议
                    // A removal triggers a refetch, then a toast. The text addresses the user
                    // directly when the removed name is their own; otherwise it names the local
                    // contact, or the phone part when no contact matches.
                    getConferenceData();
                    String username = getUsername();
                    if (msg.arg.equals(username)) {
                        showToast("你已被主持人移出会议，通话结束");
                    } else {
                        Contact contact = ContactDaoHelper.getInstance().getContactByNum(msg.arg.split("_")[0]);
                        showToast((contact != null ? contact.getName() : msg.arg.split("_")[0]) + "已被主持人移出会议");
                    }
                    break;
                }

                case 90006: {
                    getConferenceData();
                    break;
                }
                case 90007: { // 主持人禁言/解除禁言
                    // An arg of "1" forces mute and locks the toggle. Any other value unlocks it
                    // and clears the check only if mUserMute is false, so a self-mute survives.
                    if (msg.arg.equals("1")) {
                        callMute = true;
                        btnMute.setChecked(callMute);
                        btnMute.setClickable(false);
                        showToast("您已被主持人禁言");
                    } else {
                        callMute = false;
                        btnMute.setClickable(true);
                        if (!mUserMute) btnMute.setChecked(callMute);
                        showToast("您已被主持人解除禁言");
                    }
                    break;
                }

            }

        } else if (iEventType instanceof BackGroundCallState) {

            BackGroundCallState backGroundCallState = (BackGroundCallState) iEventType;

            switch (backGroundCallState.code) {
                case 8004:
                    // Reapplies the stored mute, and the speaker only when it was on and callState
                    // is 3.
                    VoIPManager.getInstance().setInputMute(callMute);
                    if (callSpeakerOn && (callState == 3)) {
                        VoIPUtil.setCallSpeakerOn(this, true);
                    }
                    break;

                case 8010:
                    // doHangUp posts this same code, so hanging up also stops playback through
                    // this path.
                    mediaPlayerManager.stop();
                    break;
            }
        }
    }

    /**
     * 根据通话状态设置视图显示
     *
     * @param calltype 音频、视频
     * @param state 通话状态
     */
    private void setView(int calltype, int state) {

        switch (state) {

            case 0: // 通话结束
                callState = state;
                tvStatus.setVisibility(View.VISIBLE);
                tvTime.setVisibility(View.GONE);
                tvStatus.setText(isHangupSelf ? "已取消" : "通话结束");
                // The Handler is created on the main thread because events arrive there; the
                // screen closes one second after showing the end text.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sLogger.w("CALL_STATE_RELEASED finish");
                        finish();
                    }
                }, 1000);
                break;

            case 1:
                initViewData();
                callState = state;
                break;

            case 3: // 通话中

                String type = NetworkUtil.getNetType(this);

                // A null network type shows no warning; any non-"WIFI" type warns about mobile
                // data.
                if (type != null && !type.equals("WIFI")) {
                    sLogger.w("您处于移动网络环境下，会产生手机流量费用");
                    showToast("您处于移动网络环境下，会产生手机流量费用");
                }

                callState = state;
                // Resetting the count before restarting the timer makes the first tick display
                // zero.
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
            case 6:
                mCount = 0;
                callState = state;

                break;

            case 15:
            case 17:
                callState = state;
                break;

            case 80: // 会议不存在

                showToast("此会议不存在");
                doMakeCallFailed();
                break;

            case 81:

                showToast("您没有加入此会议的权限");

                doMakeCallFailed();
                break;

            case 10001: // 计时
                // Shows the current count, then increments it. With an empty member list, the
                // refetch runs at mCount 1 and every multiple of 3: after ticks showing 0, 1, 2
                // and 5, mCount is 1, 2, 3 and 6, so fetches happen at 1, 3 and 6 but not at 2.
                tvTime.setText(converCountToTime(mCount++));

                int d = mCount % 3;
                if (((mCount == 1 || d == 0)) && (conferMemberList == null || conferMemberList.size() == 0)) {
                    sLogger.d("setView,found member is empty getConferenceData");
                    getConferenceData();
                }
                break;
        }
    }

    /**
     * 处理通话出错显示
     */
    private void doMakeCallFailed() {
        //稍后退出
        callState = 4;
        tvStatus.setText("通话结束");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sLogger.w("finish");
                finish();
            }
        }, 1400);
    }

    @Override
    protected void onUserLeaveHint() {
        sLogger.w("onUserLeaveHint showNotification");
        showNotification(false);
        super.onUserLeaveHint();
    }

    @Override
    public void onBackPressed() {
        actionBack(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        sLogger.w("onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sLogger.w("onDestroy");
        if (mTimer != null) {
            mTimer.cancel();
        }
        mPager = null;

        if (mManager != null) {
            localWakeLock.setReferenceCounted(false);
            localWakeLock.release();
            mManager.unregisterListener(this);
        }

        showNotification(false);
    }

    /**
     * Only the creator reaches this confirmation dialog; it is not shown while the activity is
     * finishing.
     */
    private void showDialogHangup(final String username) {
        Dialog dialog = DialogFactoryUtils.hangupDialog(this, username, btnHangUp);
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Sets isHangupSelf, hangs up the session, stops playback and marks callState 0 before
     * closing. The posted 8010 event also stops the media player through onEventMainThread.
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
     * Keeps the title lock icon and the lock toggle showing the same state.
     */
    private void setLockView(Boolean lock) {
        if (lock) {
            titleIconLock.setImageResource(R.drawable.icon_text_lock);
        } else {
            titleIconLock.setImageResource(R.drawable.icon_text_unlock);
        }
        btnLock.setChecked(lock);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        switch (id) {

            case R.id.btn_mute:
                // The toggle has already flipped when the click arrives, so its checked state is
                // the new mute value.
                callMute = btnMute.isChecked();
                mUserMute = callMute;
                VoIPManager.getInstance().setInputMute(callMute);
                break;

            case R.id.btn_hangup:

                // A tap within 3000 ms of the last accepted one only unchecks the toggle. For
                // example, taps at 10000 and 11500 ms differ by 1500, so the second is ignored.
                final int MIN_CLICK_DELAY_TIME = 3000;
                long currentTime = Calendar.getInstance().getTimeInMillis();

                if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                    lastClickTime = currentTime;

                    String username = getUsername();
                    // The creator gets a confirmation dialog, while other members hang up at once.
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

                break;

            case R.id.btn_incoming:
                // Answering turns the speaker off, switches to the in-call layout and stops the
                // ring.
                VoIPManager.getInstance().pickUpCall(callSession);
                VoIPUtil.setCallSpeakerOn(this, false);
                setCallOutGoingView();
                mediaPlayerManager.stop();
                break;

            case R.id.btn_speaker:
                callSpeakerOn = btnSpeaker.isChecked();
                VoIPUtil.setCallSpeakerOn(this, callSpeakerOn);
                break;

            case R.id.btn_lock:

                // The toggle already shows the requested state. Success syncs the icon, and
                // failure flips the toggle back.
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
                    public void onFailed(int errcode, String errorString) {
                        showToast(errorString);
                        btnLock.setChecked(!lock);
                    }
                });
                break;
            case R.id.iv_add_member:
                // Only members found in local contacts are passed as preselected phones to the
                // picker.
                ArrayList<String> selectedPhoneList = new ArrayList<String>();
                for (ConferenceMember member : conferMemberList) {
                    Contact contact = ContactDaoHelper.getInstance().getContactByNum(member.getUserName().split("_")[0]);
                    if (contact != null) {
                        selectedPhoneList.add(contact.getPhone());
                    }
                }
                Intent intent = new Intent(this, SelectContactActivity.class);
                intent.putExtra("key_request_from", 105);
                intent.putExtra("title_name", "添加会议成员");
                // The picker gets the conference number without its "_" suffix.
                intent.putExtra("conference_num", call_number.split("_")[0]);
                intent.putStringArrayListExtra("key_selected_uid_list", selectedPhoneList);
                startActivityForResult(intent, REQUEST_CODE_ADD_MEMBER);

                break;
        }
    }

    /**
     * Runs the lock request asynchronously with the current conference number and creator; results
     * reach the callback passed from onClick.
     */
    private void doLockMeeting(boolean lock, VoIP.CallBack callBack) {
        LockMeetingTask task = new LockMeetingTask(call_number, createPhone, lock, callBack);
        task.execute("");
    }

    /**
     * Closes the screen in every call state except 2, in which back does nothing.
     */
    public void actionBack(View v) {
        sLogger.e("actionBack,callState:" + callState);

        if (callState != 2) {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_no_ani, R.anim.slide_out_to_bottom);
    }

    /**
     * Asks the server to close the meeting for the given user; both outcomes are only logged.
     */
    public void closeMeeting(String username) {

        CloseMeetingTask closeMeetingTask = new CloseMeetingTask(call_number, username, new VoIP.CallBack() {
            @Override
            public void onSuccess() {
                sLogger.i("关闭会议成功");
            }

            @Override
            public void onFailed(int errcode, String errorString) {
                sLogger.e("关闭会议失败：" + errorString);
            }
        });
        closeMeetingTask.execute("");

    }

    /**
     * Sorts in two passes, relying on Collections.sort being stable. The first pass places numeric
     * names after others, keeps numeric names in their order and compares the rest by pinyin. The
     * second moves members with status "3" ahead of the others. For example, Li (1), Wang (3) and
     * 1002 (3) become Li, Wang, 1002 after the first pass and Wang, 1002, Li after the second.
     */
    private void sortMember() {
        if (conferMemberList != null) {
            Comparator pinCom = new Comparator<ConferenceMember>() {

                public int compare(ConferenceMember lhs, ConferenceMember rhs) {

                    if(StringUtils.isNumeric(lhs.getDisplayName()) && !StringUtils.isNumeric(rhs.getDisplayName())) {
                        return 1;
                    } else if(!StringUtils.isNumeric(lhs.getDisplayName()) && StringUtils.isNumeric(rhs.getDisplayName())) {
                        return -1;
                    } else if(StringUtils.isNumeric(lhs.getDisplayName()) && StringUtils.isNumeric(rhs.getDisplayName())){
                        return 0;
                    } else {
                        return PinYinUtility.compare(lhs.getDisplayName(), rhs.getDisplayName());
                    }

                }
            };
            Collections.sort(conferMemberList, pinCom);

            Comparator talkingCom = new Comparator<ConferenceMember>() {

                public int compare(ConferenceMember lhs, ConferenceMember rhs) {

                    if (!(lhs.getUserName().equals(createPhone))) {//lhs不是创建者
                        if ((lhs.getStatus().equals("3")) && (!rhs.getStatus().equals("3")) && (!(rhs.getUserName().equals(createPhone))))//lhs通话中、 rhs等待中
                            return -1;
                        else if ((!lhs.getStatus().equals("3")) && (rhs.getStatus().equals("3")) && (!(rhs.getUserName().equals(createPhone))))//lhs等待中、 rhs通话中
                            return 1;
                        else
                            return 0;
                    } else {//lhs是创建者
                        return -1;
                    }

                }
            };
            Collections.sort(conferMemberList, talkingCom);
        }
    }

    /**
     * Set in onCreate and used by onSensorChanged and onDestroy.
     */
    private PowerManager localPowerManager = null;
    private PowerManager.WakeLock localWakeLock = null;

    @Override
    public void onResume() {
        super.onResume();
        mManager.registerListener(this, mManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        float[] its = event.values;

        if ((its == null) || (event.sensor.getType() != Sensor.TYPE_PROXIMITY)) {
            return;
        }

        System.out.println("its[0]:" + its[0]);

        if (its[0] == 0.0D) {// 贴近手机
            System.out.println("hands up");
            sLogger.d("hands up in calling activity");
            if (this.localWakeLock.isHeld())
                return;
            this.localWakeLock.setReferenceCounted(false);
            this.localWakeLock.acquire();

        } else {// 远离手机
            System.out.println("hands moved");
            sLogger.d("hands moved in calling activity");
            if (!localWakeLock.isHeld())
                return;
            this.localWakeLock.setReferenceCounted(false);
            this.localWakeLock.release();
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Warns that no free duration is left, using a dialog whose single action dismisses it.
     */
    private void showLessDialog() {
        com.evrerel.ercs.common.view.dialog.Dialog.Builder warming_builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {

                fragment.dismiss();
                super.onPositiveActionClicked(fragment);
            }
        };

        ((SimpleDialog.Builder) warming_builder)
                .message(getString(R.string.no_free_duration))
                .line(true, true)
                .cancel(false, false)
                .positiveAction("知道了");

        DialogFragment warming_fragment = DialogFragment.newInstance(warming_builder);
        // Not cancelable, so back cannot dismiss it; only the positive action closes it.
        warming_fragment.setCancelable(false);
        warming_fragment.show(getSupportFragmentManager(), "");
    }
}
