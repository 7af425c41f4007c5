/*
 * Runs the screen for a one-to-one audio or video call. On creation, and again on each new intent,
 * it reads the call fields inherited from the base activity and binds the widgets that match the
 * call. It then does one of three things: restores an answered call, shows a ringing or dialling
 * screen, or starts ringing or dialling out. A one-second timer posts tick events to the EventBus,
 * and onEventMainThread sends those and any other CallStateChanged code into setView, which
 * updates the shared callState, the mCount counter and the visible widgets. For video, a floating
 * window holds one surface and mRemoteRelativeLayout holds the other, and ShowViewInRightLayout
 * moves the VoIP SDK's local and remote surfaces between them. The chosen camera side and layout
 * swap are kept in app preferences, so a rebuilt screen can restore them.
 */
package com.evrerel.ercs.talk.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ScreenUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.talk.util.VoIPUtil;
import com.mobile.voip.sdk.api.VoIPManager;
import com.mobile.voip.sdk.callback.VoIP;
import com.mobile.voip.sdk.callback.VoIPDialCallBack;
import com.mobile.voip.sdk.constants.VoIPConstant;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click listener for its own call buttons, and overrides the base lifecycle hooks to
 * add and remove the floating window.
 */
public class CallActivity extends BaseCallActivity implements View.OnClickListener {
    private static final String TAG = "CallActivity";

    /**
     * Full-screen container in the activity layout. It holds the remote surface normally, or the
     * local preview when mbLocalviewInLocalLayout is false.
     */
    private RelativeLayout mRemoteRelativeLayout;
    private ImageView bgImg;
    private ToggleButton btnSwitchCamera;
    private TextView tvName;
    private ImageView imgBackground;
    private RelativeLayout rlBackground;
    private ImageView imgBack;
    private TextView tvNumber;
    private TextView tvStatus;
    private TextView tvTime;
    private TextView tvDot;
    private RoundImageView imgHeader;
    private RoundImageView imgHeaderVideo;
    private TextView tvVideoName;
    private TextView tvVideoTime;
    private TextView tvVideoStatus;
    private TextView tvVideoDot;
    private LinearLayout llVideo;
    private LinearLayout llAudio;
    private LinearLayout llBtns;

    /**
     * Root of the floating window. It stays null until a video path calls creatFloatWindow, is
     * attached in onResume and detached in onStop or before it is rebuilt.
     */
    private RelativeLayout mFloatLayout;
    private WindowManager.LayoutParams wmParams;
    private WindowManager mWindowManager;
    /**
     * Inner container of the floating window that receives whichever SDK surface is not shown full
     * screen.
     */
    private RelativeLayout mFloatRelativeLayout;

    /**
     * Surface inside the floating layout whose z-order is raised. ShowViewInRightLayout places the
     * SDK surfaces into mFloatRelativeLayout, not into this view.
     */
    private SurfaceView localSurfaceView;


    /**
     * True puts the local preview in the floating window and the remote video full screen; false
     * swaps them.
     */
    private boolean mbLocalviewInLocalLayout = true;

    /**
     * Stays true until the user presses answer or hang-up. hangupUpdateUI combines it with
     * incoming to pick the hang-up drawable.
     */
    private boolean autoHangup = true;
    /**
     * Set once a non-audio call reaches state 3, so updateHangupUi also brings back tvVideoTime
     * when it reshows the controls.
     */
    private boolean isAnswered = false;
    /**
     * Message codes for mDismissUiHandler. Both lead to the same toggle, so the code mainly
     * decides which queued duplicates get dropped.
     */
    private static final int SHOW_UI = 0x01;
    private static final int HIDE_UI = 0x02;
    /**
     * Whether the button bar and back image are showing. Only updateHangupUi and the state-3 path
     * change it.
     */
    private boolean isShow = true;
    private int count = 0;
    /**
     * Camera-side values passed to switchCameraDevice and stored under the "faceInfo" preference
     * key.
     */
    private int FACE_FRONT = 1;
    private int FACE_BACK = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLogger.getLogger("CallActivity").e("onCreate");
        // The layout must be set before doOnCreate, because initView looks up every widget in it.
        setContentView(R.layout.activity_call);
        doOnCreate();
    }


    /**
     * Shared by onCreate and onNewIntent, so every step must tolerate running again on the same
     * views. The flags are reset first for that reason.
     */
    private void doOnCreate() {
        autoHangup = true;
        isShow = true;
        MyLogger.getLogger("CallActivity").e("callState:" + callState + ",callType:" + callType + ",call_number:" + call_number + ",call_show_name:" + call_show_name + ",incoming:" + incoming + ",ongoing:" + ongoing);
        // initView must run before initViewData and the branches below, because they write to the
        // fields it binds.
        initView();
        initViewData();
        speakerDefaultSet(callSpeakerOn);
        muteDeaultSet(callMute);
        // State 3 rebuilds an answered call. State 5 only redraws the pre-answer screen without
        // starting anything. Any other value starts the call: an incoming call starts ringing, and
        // an outgoing call dials.
        switch (callState) {
            case 3: {//电话已接听
                tvStatus.setVisibility(View.GONE);
                tvVideoStatus.setVisibility(View.GONE);
                tvDot.setVisibility(View.GONE);
                tvVideoDot.setVisibility(View.GONE);

                tvTime.setVisibility(View.VISIBLE);
                tvVideoTime.setVisibility(View.VISIBLE);
                if (callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO)) {
                    mRemoteRelativeLayout.setVisibility(View.VISIBLE);
                    // The floating window is rebuilt and the saved swap flag restores the previous
                    // layout. resumeCall runs before the surfaces are placed.
                    creatFloatWindow();
                    Boolean hasSwaped = RCSApp.getInstance().getPreferences().getBoolean(HAS_CAMERA_SWAP, false);
                    mbLocalviewInLocalLayout = !hasSwaped;
                    VoIPManager.getInstance().resumeCall(callSession);
                    ShowViewInRightLayout();
                }
                setIncomingAnswerView();
            }
            break;
            case 5: {//正在呼叫
                if (callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO)) {
                    mRemoteRelativeLayout.setVisibility(View.VISIBLE);
                }
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(
                        incoming ? (callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_AUDIO) ? "语音来电" : "视频来电") : "正在呼叫"
                );
                tvTime.setVisibility(View.GONE);
                tvVideoTime.setVisibility(View.GONE);

                if (incoming) {
                    setCallIncomingView();
                } else {
                    setCallOutGoingView();
                }
                // Clears the saved swap so a call that is not yet answered starts with the default
                // layout.
                RCSApp.getInstance().getPreferences().edit().putBoolean(HAS_CAMERA_SWAP, false).commit();
            }
            break;
            default: {//0或其他
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(
                        incoming ? (callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_AUDIO) ? "语音来电" : "视频来电") : "正在呼叫"
                );
                tvTime.setVisibility(View.GONE);

                if (incoming) {
                    setCallIncomingView();
                    mediaPlayerManager.startInComingMusic(this);
                } else {
                    setCallOutGoingView();
                    // initOutGoingData must run before makeCall, because makeCall hands
                    // mDialCallBack to callOut.
                    initOutGoingData();
                    makeCall(callType);
                }
                RCSApp.getInstance().getPreferences().edit().putBoolean(HAS_CAMERA_SWAP, false).commit();
            }
            break;
        }
        // Rerun on every doOnCreate. initTimeTask cancels the previous timer first, so onNewIntent
        // does not leave two timers ticking.
        initTimeTask();
        // A saved back-camera choice is reapplied only to an answered video call. Setting
        // isSwitchCamera first keeps the switch button's next press in step with the camera now in
        // use.
        if (RCSApp.getInstance().getPreferences().getInt("faceInfo", FACE_FRONT) == FACE_BACK) {
            if (callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO)) {
                if (callState == 3) {
                    isSwitchCamera = true;
                    switchToBackCamera();
                }
            }
        }
    }

    /**
     * Ticks run on a daemon Timer thread and only post events; the widgets change later in
     * onEventMainThread. The first tick fires at once, then one every 1000 ms.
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
                // While the status text is visible, ticks animate the dots; once it is hidden
                // after answer, they advance the call clock.
                if (tvStatus.getVisibility() == View.VISIBLE) {
                    EventBus.getDefault().post(new CallStateChanged(EVENT_DOT));
                } else {
                    EventBus.getDefault().post(new CallStateChanged(EVENT_TIMER));
                }
            }
        }, 0, 1000);
    }

    /**
     * When the inherited ongoing flag is set, callOut is skipped and only a warning is logged.
     */
    private void makeCall(int callType) {
        if (ongoing) {
            MyLogger.getLogger("CallActivity").w("ongoing ,should not call");
        } else {
            VoIPManager.getInstance().callOut(call_number, callType, mDialCallBack);
        }
    }

    /**
     * The contact is looked up by the part of call_number before the first underscore, so
     * "alice_2" looks up "alice". With no match, the number and avatars keep their layout
     * defaults.
     */
    private void initViewData() {
        if (call_show_name != null) {
            tvName.setText(call_show_name);
            tvVideoName.setText(call_show_name);
        }
        Contact contact = ContactDaoHelper.getInstance().getContactByNum(call_number.split("_")[0]);
        // tvNumber is bound only outside the outgoing-video branch of initView, hence the null
        // check.
        if (null != tvNumber && null != contact)
            tvNumber.setText(contact.getPhone());
        //获取联系人头像
        if (null != contact) {
            // The background avatar is requested with an empty name, unlike the two header images.
            HeadImgCreate.getAvatarBitmap(imgBackground, contact.getUid(), contact.getAvatarTime(), "");
            HeadImgCreate.getAvatarBitmap(imgHeader, contact.getUid(), contact.getAvatarTime(), contact.getName());
            HeadImgCreate.getAvatarBitmap(imgHeaderVideo, contact.getUid(), contact.getAvatarTime(), contact.getName());
        }
    }

    /**
     * Builds the dial callback used by makeCall. Only the error path acts.
     */
    private void initOutGoingData() {
        mDialCallBack = new VoIPDialCallBack() {
            @Override
            public void onHandleDialSuccess() {
            }

            @Override
            public void onHandleDialError(int error_code) {
                MyLogger.getLogger("CallActivity").w("onHandleDialError finish");
                // Setting callState to 0 here makes setView ignore a later release event, so the
                // end text and delayed finish are not applied twice.
                callState = 0;

                tvDot.setVisibility(View.GONE);
                tvTime.setVisibility(View.GONE);
                tvVideoTime.setVisibility(View.GONE);

                tvStatus.setVisibility(View.VISIBLE);
                tvVideoStatus.setVisibility(View.VISIBLE);
                // isHangupSelf decides whether the text reads as cancelled or as call ended.
                tvStatus.setText(isHangupSelf ? "已取消" : "通话结束");
                tvVideoStatus.setText(isHangupSelf ? "已取消" : "通话结束");
                postDelayedFinish();
            }
        };
    }

    /**
     * For an outgoing video call, the shared fields tvStatus, tvName, tvTime, tvDot and imgHeader
     * point at the video widgets, so they alias the tvVideo* fields bound below, and tvNumber
     * stays null.
     */
    private void initView() {
        mRemoteRelativeLayout = (RelativeLayout) findViewById(R.id.rl_remote);
        imgBackground = (ImageView) findViewById(R.id.img_background);
        rlBackground = (RelativeLayout) findViewById(R.id.rl_background);
        if (callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO) && !incoming) {//视频去电
            tvStatus = (TextView) findViewById(R.id.tv_status_video);
            tvName = (TextView) findViewById(R.id.tv_name_video);
            tvTime = (TextView) findViewById(R.id.tv_time_video);
            tvDot = (TextView) findViewById(R.id.tv_dot_video);
            imgHeader = (RoundImageView) findViewById(R.id.img_header_video);
        } else {//语音去电或者语音和视频来电
            MyLogger.getLogger("CallActivity").w("初始化音频去电或者音频和视频来电findViewById");
            tvName = (TextView) findViewById(R.id.tv_name);
            tvNumber = (TextView) findViewById(R.id.tv_number);
            tvStatus = (TextView) findViewById(R.id.tv_status);
            tvTime = (TextView) findViewById(R.id.tv_time);
            tvDot = (TextView) findViewById(R.id.tv_dot);
            imgHeader = (RoundImageView) findViewById(R.id.img_header);
        }

        // The video widgets are bound in every case, so the video updates elsewhere never meet a
        // null field.
        tvVideoName = (TextView) findViewById(R.id.tv_name_video);
        tvVideoTime = (TextView) findViewById(R.id.tv_time_video);
        tvVideoStatus = (TextView) findViewById(R.id.tv_status_video);
        tvVideoDot = (TextView) findViewById(R.id.tv_dot_video);
        imgHeaderVideo = (RoundImageView) findViewById(R.id.img_header_video);

        imgBack = (ImageView) findViewById(R.id.img_back);
        btnMute = (ToggleButton) findViewById(R.id.btn_mute);
        btnHangUp = (ToggleButton) findViewById(R.id.btn_hangup);
        btnIncoming = (ToggleButton) findViewById(R.id.btn_incoming);
        btnSpeaker = (ToggleButton) findViewById(R.id.btn_speaker);
        btnSwitchCamera = (ToggleButton) findViewById(R.id.btn_switch_camera);
        llVideo = (LinearLayout) findViewById(R.id.ll_video);
        llAudio = (LinearLayout) findViewById(R.id.ll_audio);
        llBtns = (LinearLayout) findViewById(R.id.ll_btns);
        btnMute.setOnClickListener(this);
        btnHangUp.setOnClickListener(this);
        btnIncoming.setOnClickListener(this);
        btnSpeaker.setOnClickListener(this);
        btnSwitchCamera.setOnClickListener(this);
        // Re-enables the controls that hangupUpdateUI disables, because doOnCreate can run again
        // through onNewIntent.
        btnHangUp.setEnabled(true);
        btnHangUp.setBackgroundDrawable(getResources().getDrawable(R.drawable.tel_button_calloff_on));
        btnMute.setEnabled(true);
        btnSwitchCamera.setEnabled(true);
        btnSpeaker.setEnabled(true);
    }

    /**
     * Before answering, only hang-up and answer are shown, and the audio panel is used even for
     * video.
     */
    private void setCallIncomingView() {
        btnMute.setVisibility(View.GONE);
        btnHangUp.setVisibility(View.VISIBLE);
        btnIncoming.setVisibility(View.VISIBLE);
        btnSpeaker.setVisibility(View.GONE);
        btnSwitchCamera.setVisibility(View.GONE);
        llAudio.setVisibility(View.VISIBLE);
        llVideo.setVisibility(View.GONE);

        if (callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO)) {//视频
            // The floating window is created before answer, so the answer button can place both
            // surfaces at once.
            creatFloatWindow();
        }
    }

    /**
     * Button layout for a live call. It is also used when restoring state 3 and when an incoming
     * call is hung up.
     */
    private void setIncomingAnswerView() {
        btnMute.setVisibility(View.VISIBLE);
        btnHangUp.setVisibility(View.VISIBLE);
        btnIncoming.setVisibility(View.GONE);
        if (callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO)) {//视频
            btnSwitchCamera.setVisibility(View.VISIBLE);
            btnSpeaker.setVisibility(View.GONE);
            llAudio.setVisibility(View.GONE);
            llVideo.setVisibility(View.VISIBLE);
        } else {//语音
            btnSpeaker.setVisibility(View.VISIBLE);
            btnSwitchCamera.setVisibility(View.GONE);
            llAudio.setVisibility(View.VISIBLE);
            llVideo.setVisibility(View.GONE);
        }
    }

    /**
     * Locks the controls once a call ends. An incoming call ended without the user pressing answer
     * or hang-up keeps the "on" drawable; every other end shows "off".
     */
    private void hangupUpdateUI() {
        btnHangUp.setEnabled(false);
        if (incoming && autoHangup) {
            btnHangUp.setBackgroundDrawable(getResources().getDrawable(R.drawable.tel_button_calloff_on));
        } else {
            btnHangUp.setBackgroundDrawable(getResources().getDrawable(R.drawable.tel_button_calloff_off));
        }
        btnMute.setEnabled(false);
        if (callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO)) {//视频
            btnSwitchCamera.setEnabled(false);
        } else {//语音
            btnSpeaker.setEnabled(false);
        }
        // Drops pending show and hide messages, so the bar is not animated after the call ends.
        mDismissUiHandler.removeCallbacksAndMessages(null);
    }

    private void setCallOutGoingView() {
        btnMute.setVisibility(View.VISIBLE);
        btnHangUp.setVisibility(View.VISIBLE);
        btnIncoming.setVisibility(View.GONE);

        // While an outgoing video call rings, the local preview fills the screen and the floating
        // window is hidden. changeScreen records that setView must restore the normal layout at
        // state 3.
        if (callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO)) {//视频
            btnSwitchCamera.setVisibility(View.VISIBLE);
            btnSpeaker.setVisibility(View.GONE);
            llAudio.setVisibility(View.GONE);
            llVideo.setVisibility(View.VISIBLE);
            creatFloatWindow();
            changeScreen = true;
            mbLocalviewInLocalLayout = false;
            mFloatRelativeLayout.setVisibility(View.GONE);
            ShowViewInRightLayout();
        } else {//语音
            btnSpeaker.setVisibility(View.VISIBLE);
            btnSwitchCamera.setVisibility(View.GONE);
            llAudio.setVisibility(View.VISIBLE);
            llVideo.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MyLogger.getLogger("CallActivity").w("onSaveInstanceState");
    }

    /**
     * 重新读取intent数据并重新初始化界面
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the call fields from the new extras, then rebuilds the screen on the existing
        // views.
        super.onNewIntent(intent);
        MyLogger.getLogger("CallActivity").w("onNewIntent");
        initIntentData(intent.getExtras());
        doOnCreate();
    }


    /**
     * 一秒之后关闭本页面（callState为2时除外）
     */
    private void postDelayedFinish() {
        // The Handler binds to the calling thread's looper, which is the main thread on every
        // caller here. callState is checked when the delay expires, not when it is scheduled.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callState != 2) {
                    MyLogger.getLogger("CallActivity").w("CALL_STATE_RELEASED finish");
                    finish();
                }
            }
        }, 1000);
    }

    /**
     * 通知显示电话时长
     */
    private void updateTime() {
        // Publishes the current mCount with code 8005 so other listeners can show the duration.
        BackGroundCallState msg = new BackGroundCallState(8005);
        msg.count = mCount;
        EventBus.getDefault().post(msg);
    }


    /**
     * Codes below 10000 are call states and are stored in callState. EVENT_DOT and EVENT_TIMER are
     * the timer's ticks and leave callState unchanged.
     */
    private void setView(int callType, int state) {
        switch (state) {
            case 0: {
                MyLogger.getLogger("CallActivity").w("callState:" + callState);
                // Any earlier path that already set callState to 0 (dial error, hang-up button or
                // a previous release) stops the end screen here.
                if (callState == 0) {//预防重复执行该方法，
                    MyLogger.getLogger("CallActivity").w("CALL_STATE_RELEASED alearldy");
                    break;
                }
                MyLogger.getLogger("CallActivity").w("CALL_STATE_RELEASED,rlBackground.getVisibility():" + rlBackground.getVisibility());
                // The duration is posted before any counter reset, so listeners get the final
                // value.
                updateTime();
                if (callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO)) {
                    rlBackground.setVisibility(View.VISIBLE);
                }
                callState = 0;
                tvTime.setVisibility(View.GONE);
                tvDot.setVisibility(View.GONE);
                tvVideoTime.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                tvVideoStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(isHangupSelf ? "已取消" : "通话结束");
                tvVideoStatus.setText(isHangupSelf ? "已取消" : "通话结束");
                hangupUpdateUI();
                postDelayedFinish();
            }
            break;
            case 5: {//对方正在振铃，呼叫中
                // Resetting the counter restarts the dot cycle and the 25-second check below from
                // zero.
                mCount = 0;
                callState = 5;
                if (callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO)) {//视频
                    MyLogger.getLogger().e("CALL_STATE_ALERTING ,  rlBackground.setVisibility gone");
                    // The remote container stays hidden if the user already hung up.
                    if (!isHangupSelf) mRemoteRelativeLayout.setVisibility(View.VISIBLE);
                }
                // During an outgoing video call the preview stays full screen until answer.
                if (changeScreen) {
                    mbLocalviewInLocalLayout = false;
                    ShowViewInRightLayout();
                }
            }
            break;
            case 6: {
                mCount = 0;
                callState = 6;
            }
            break;
            case 1: {
                // Reloads the name and avatars in case the contact data has changed since the
                // screen opened.
                initViewData();
                callState = 1;
            }
            break;
            case 3: {//电话已接听
                callState = 3;
                // The counter is reset so the call clock starts at zero on the first EVENT_TIMER
                // tick.
                mCount = 0;
                isHangupSelf = false;
                if (callType != VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_AUDIO)) {//视频
                    isAnswered = true;
                    // A hidden bar is made visible directly, without the toggle animation, before
                    // the 5000 ms auto-hide is scheduled.
                    if (!isShow) {
                        isShow = true;
                        llBtns.setVisibility(View.VISIBLE);
                    }
                    mDismissUiHandler.sendEmptyMessageDelayed(HIDE_UI, TIMEOUT_DELAY);
                }
                tvStatus.setVisibility(View.GONE);
                tvDot.setVisibility(View.GONE);
                tvTime.setVisibility(View.VISIBLE);
                if (callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO) && incoming) {//视频
                    tvVideoTime.setVisibility(View.VISIBLE);
                    tvVideoStatus.setVisibility(View.GONE);
                }
                if (callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO)) {//视频
                    // Applied once: the floating window comes back, the default layout is restored
                    // and changeScreen is cleared, so later state-3 events only re-place the
                    // surfaces.
                    if (changeScreen) {
                        mFloatRelativeLayout.setVisibility(View.VISIBLE);
                        mRemoteRelativeLayout.setVisibility(View.VISIBLE);
                        mbLocalviewInLocalLayout = true;
                        changeScreen = false;
                    }
                    ShowViewInRightLayout();
                }
            }
            break;
            case 4: {
                // Unlike state 0, this path has no repeat guard and always shows the call-ended
                // text.
                callState = 4;
                tvTime.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText("通话结束");
                tvVideoStatus.setVisibility(View.VISIBLE);
                tvVideoStatus.setText("通话结束");
                tvDot.setVisibility(View.GONE);
                hangupUpdateUI();
                postDelayedFinish();
            }
            break;
            // States 15 and 17 are only recorded, with no change to the screen.
            case 15: {
                callState = 15;
            }
            break;
            case 17: {
                callState = 17;
            }
            break;
            case EVENT_DOT: {//正在呼叫中更新ui
                StringBuilder sb = new StringBuilder();
                // Shows d+1 dots: mCount 0, 1, 2 and 3 give one, two, three and one dot again.
                int d = mCount % 3;
                for (int i = 0; i <= d; i++) {
                    sb.append(".");
                }
                tvDot.setText(sb.toString());
                if (!incoming) tvVideoDot.setText(sb.toString());
                ++mCount;
                // The first tick fires at 0 ms and makes mCount 1, so it reaches 26 on the tick 25
                // seconds after the last reset. The equality test shows the toast only once, and
                // only for outgoing calls.
                if (mCount == 26 && !incoming) {//25s超时
                    showToast("手机可能不在用户身边");
                }
                break;
            }
            case EVENT_TIMER: {//通话中更新ui
                // An incoming video call shows its clock on tvVideoTime; every other call uses
                // tvTime. Each tick then publishes the count.
                if (callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO) && incoming) {
                    tvVideoTime.setText(converCountToTime(mCount++));
                } else {
                    tvTime.setText(converCountToTime(++mCount));
                }
                updateTime();
                break;
            }
        }
    }

    /**
     * Any previous floating window that is still attached is detached first, so rebuilding does
     * not leave an orphan overlay. The new one is only attached in onResume.
     */
    private void creatFloatWindow() {
        if (mFloatLayout != null && mFloatLayout.getParent() != null) {
            mWindowManager.removeView(mFloatLayout);
        }
        wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // On Oreo and later, an application-overlay window is used. From KitKat, a toast-type
        // window is used, except on Samsung devices. Older versions and Samsung devices use a
        // phone-type window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && !Build.BRAND.toLowerCase().contains("samsung")) {
            wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Not focusable, so keys and touches outside the window still reach the activity. It is
        // anchored top-right, 20 px in and 30 px down.
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity = Gravity.RIGHT | Gravity.TOP;
        wmParams.x = 20;
        wmParams.y = 30;
        // For a 1080x1920 screen the window is 360 px wide and (int)(1920/3.5) = 548 px high.
        wmParams.width = ScreenUtil.getScreenWidth(this) / 3;
        wmParams.height = (int) (ScreenUtil.getScreenHeight(this) / 3.5);
        // Inflated from the application context with no parent, because the window manager owns
        // it.
        mFloatLayout = (RelativeLayout) LayoutInflater.from(getApplication()).inflate(R.layout.window_float_view, null);
        localSurfaceView = (SurfaceView) mFloatLayout.findViewById(R.id.localSurfaceView);
        mFloatRelativeLayout = (RelativeLayout) mFloatLayout.findViewById(R.id.float_layout);
        // The raised z-order lets the small window's surface draw above the full-screen video
        // surface.
        localSurfaceView.setZOrderMediaOverlay(true);
        localSurfaceView.setZOrderOnTop(true);

        mFloatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A tap swaps the two surfaces, and the preference write keeps the swap across a
                // screen rebuild.
                mbLocalviewInLocalLayout = !mbLocalviewInLocalLayout;
                ShowViewInRightLayout();
                ++count;
                // Each tap flips the layout. Whether the layout is currently swapped is saved so
                // doOnCreate can restore it.
                if (!mbLocalviewInLocalLayout) {
                    RCSApp.getInstance().getPreferences().edit().putBoolean(HAS_CAMERA_SWAP, true).commit();
                } else {
                    RCSApp.getInstance().getPreferences().edit().putBoolean(HAS_CAMERA_SWAP, false).commit();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_mute: {
                // The toggle's own checked state becomes the mute value, which is kept in callMute
                // so event 8004 can reapply it.
                callMute = btnMute.isChecked();
                VoIPManager.getInstance().setInputMute(callMute);
            }
            break;
            case R.id.btn_switch_camera: {
                // isSwitchCamera is the source of truth and the toggle is forced to match it, so
                // the two cannot drift.
                isSwitchCamera = isSwitchCamera ? false : true;
                btnSwitchCamera.setChecked(isSwitchCamera);
                if (btnSwitchCamera.isChecked()) {
                    switchToBackCamera();
                } else {
                    switchToFrontCamera();
                }
                // Clicks are blocked for 2000 ms so repeated presses cannot queue camera switches.
                btnSwitchCamera.setClickable(false);
                btnSwitchCamera.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnSwitchCamera.setClickable(true);
                    }
                }, 2000);
            }
            break;
            case R.id.btn_hangup: {
                if (incoming) {
                    setIncomingAnswerView();
                }
                autoHangup = false;
                isHangupSelf = true;
                if (callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO)) {//视频
                    rlBackground.setVisibility(View.VISIBLE);
                    // After a video call, the front camera is stored as the start side for the
                    // next call.
                    RCSApp.getInstance().getPreferences().edit().putInt("faceInfo", FACE_FRONT).commit();
                }
                VoIPManager.getInstance().hangUpCall(callSession);
                mediaPlayerManager.stop();
                // Setting callState to 0 before finishing makes a later release event skip the
                // end-screen work.
                callState = 0;
                EventBus.getDefault().post(new BackGroundCallState(8010));
                // Closes at once rather than through postDelayedFinish.
                finish();
            }
            break;
            case R.id.btn_incoming: {//接听电话
                autoHangup = false;
                // For video, the float container and remote container become visible, and the
                // default layout is forced before the button layout changes.
                VoIPManager.getInstance().pickUpCall(callSession);
                if (callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO)) {//视频
                    mFloatRelativeLayout.setVisibility(View.VISIBLE);
                    mRemoteRelativeLayout.setVisibility(View.VISIBLE);
                    mbLocalviewInLocalLayout = true;
                    ShowViewInRightLayout();
                }
                setIncomingAnswerView();
                mediaPlayerManager.stop();
                tvVideoTime.setVisibility(View.VISIBLE);
            }
            break;
            case R.id.btn_speaker: {
                // The toggle's state is kept in callSpeakerOn, which event 8004 reads to reapply
                // the speaker.
                callSpeakerOn = btnSpeaker.isChecked();
                VoIPUtil.setCallSpeakerOn(this, callSpeakerOn);
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLogger.getLogger("CallActivity").w("onResume");
        // Attaches the floating window on the first resume after creatFloatWindow and again after
        // onStop detached it. Audio calls skip this because mFloatLayout stays null.
        if (mFloatLayout != null && mFloatLayout.getParent() == null) {
            mWindowManager.addView(mFloatLayout, wmParams);
            mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {
        if (iEventType instanceof CallStateChanged) {
            CallStateChanged state = (CallStateChanged) iEventType;
            setView(callType, state.code);
        } else if (iEventType instanceof XmppConnectionEvent) {
            XmppConnectionEvent xmppConnectionEvent = (XmppConnectionEvent) iEventType;
            switch (xmppConnectionEvent.getType()) {
                // A disconnect only shows a toast; the call is left running.
                case XmppConnectionEvent.TYPE_DISCONNECT: {
                    showToast("当前网络不太稳定");
                }
                break;
                // A conflicting or destroyed account ends the current call.
                case XmppConnectionEvent.TYPE_ACCOUNT_CONFLICT: {
                    VoIPManager.getInstance().hangUpCall(callSession);
                }
                break;
                case XmppConnectionEvent.TYPE_ACCOUNT_DESTROYED: {
                    VoIPManager.getInstance().hangUpCall(callSession);
                }
                break;
            }
        } else if (iEventType instanceof BackGroundCallState) {
            BackGroundCallState backGroundCallState = (BackGroundCallState) iEventType;
            switch (backGroundCallState.code) {
                // Reapplies the stored mute, and turns the speaker on again only for an answered
                // call that had it on.
                case 8004: {
                    VoIPManager.getInstance().setInputMute(callMute);
                    if (callSpeakerOn && callState == 3)
                        VoIPUtil.setCallSpeakerOn(this, true);
                }
                break;
                case 8010: {
                    // Also received for this screen's own hang-up post, so the ringtone is stopped
                    // even if another listener started it.
                    mediaPlayerManager.stop();
                }
                break;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyLogger.getLogger("CallActivity").w("onStop");
        // Detaches the floating window while the screen is stopped so it does not float over other
        // apps. One device model, matched by a substring, is excluded.
        if (mFloatLayout != null) {
            MyLogger.getLogger("CallActivity").e("removeView mFloatLayout");
            if (!VoIPConstant.VOIP_PHONE_MODEL.contains("ZTE U9815"))
                mWindowManager.removeView(mFloatLayout);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLogger.getLogger("CallActivity").w("onDestroy");
        // The timer thread and the pending hide or show messages hold references to this activity,
        // so both are cleared.
        if (mTimer != null) mTimer.cancel();
        mDismissUiHandler.removeCallbacksAndMessages(null);
        showNotification(false);
    }

    @Override
    protected void onUserLeaveHint() {
        showNotification(false);
        super.onUserLeaveHint();
    }

    /**
     * Every closing path goes through here, so each one slides out to the bottom.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_no_ani, R.anim.slide_out_to_bottom);
    }

    /**
     * Uses the SDK's first local preview and remote render surfaces. Each surface is moved only if
     * its parent is not already the target container, so calling this again is cheap.
     */
    private void ShowViewInRightLayout() {
        SurfaceView sv_local = VoIPManager.getInstance().getLocalPreviewSurfaceView(0);
        SurfaceView sv_remote = VoIPManager.getInstance().getRemoteRenderSurfaceView(0, 0);

        if (sv_local != null && sv_remote != null && mFloatRelativeLayout != null && mRemoteRelativeLayout != null) {
            if (mbLocalviewInLocalLayout) {
                // Moving a surface clears the target container and also the surface's old parent,
                // which can detach the other surface. When swapping from the default layout,
                // placing the local surface clears both containers, so the remote surface has no
                // parent and is simply added to the float container.
                ViewGroup vg_local = (ViewGroup) (sv_local.getParent());
                if (vg_local != mFloatRelativeLayout) {
                    mFloatRelativeLayout.removeAllViews();
                    if (vg_local != null) {
                        vg_local.removeAllViews();
                    }
                    // The surface is added at index 0 with size -1 by -1, which means MATCH_PARENT
                    // in both directions.
                    mFloatRelativeLayout.addView(sv_local, 0, new RelativeLayout.LayoutParams(-1, -1));
                }
                ViewGroup vg_remote = (ViewGroup) sv_remote.getParent();
                if (vg_remote != mRemoteRelativeLayout) {
                    mRemoteRelativeLayout.removeAllViews();
                    if (vg_remote != null) {
                        vg_remote.removeAllViews();
                    }
                    mRemoteRelativeLayout.addView(sv_remote, 0, new RelativeLayout.LayoutParams(-1, -1));
                }
            } else {
                ViewGroup vg_local = (ViewGroup) (sv_local.getParent());
                if (vg_local != mRemoteRelativeLayout) {
                    mRemoteRelativeLayout.removeAllViews();
                    if (vg_local != null) {
                        vg_local.removeAllViews();
                    }
                    mRemoteRelativeLayout.addView(sv_local, 0, new RelativeLayout.LayoutParams(-1, -1));
                }

                ViewGroup vg_remote = (ViewGroup) sv_remote.getParent();
                if (vg_remote != mFloatRelativeLayout) {
                    mFloatRelativeLayout.removeAllViews();
                    if (vg_remote != null) {
                        vg_remote.removeAllViews();
                    }
                    mFloatRelativeLayout.addView(sv_remote, 0, new RelativeLayout.LayoutParams(-1, -1));
                }
            }
        } else {
            // If either surface or either container is missing, nothing moves; the next call
            // retries.
            MyLogger.getLogger().e("ShowViewInRightLayout, can't get surfaceview");
        }
    }

    /**
     * Switches camera 0 to the back side and stores the choice, so an answered video call rebuilt
     * by doOnCreate reapplies it.
     */
    private void switchToBackCamera() {
        VoIPManager.getInstance().switchCameraDevice(0, FACE_BACK);
        RCSApp.getInstance().getPreferences().edit().putInt("faceInfo", FACE_BACK).commit();
       	// 后置摄像头
        ShowViewInRightLayout(); // update the voip's surface view
    }

    private void switchToFrontCamera() {
        VoIPManager.getInstance().switchCameraDevice(0, FACE_FRONT);
        RCSApp.getInstance().getPreferences().edit().putInt("faceInfo", FACE_FRONT).commit(); 
       	// 前置摄像头
        ShowViewInRightLayout(); // update the voip's surface view
    }

    /**
     * Runs on the main looper of the thread that creates the activity. Each message first drops
     * queued copies of its own code, then toggles the controls.
     */
    private Handler mDismissUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_UI: {
                    mDismissUiHandler.removeMessages(SHOW_UI);
                }
                break;
                case HIDE_UI: {
                    mDismissUiHandler.removeMessages(HIDE_UI);
                }
                break;
            }
            updateHangupUi();
            super.handleMessage(msg);
        }
    };

    /**
     * Toggles visibility. INVISIBLE keeps the bar's space, so the layout does not shift when it
     * hides.
     */
    private void updateHangupUi() {
        if (isShow) {
            MyLogger.getLogger(TAG).i("hide hangup ui");
            Animation outBtn = AnimationUtils.loadAnimation(this, R.anim.translate_btns_out);
            Animation outBack = AnimationUtils.loadAnimation(this, R.anim.translate_back_out);
            llBtns.setAnimation(outBtn);
            llBtns.setVisibility(View.INVISIBLE);
            imgBack.setAnimation(outBack);
            imgBack.setVisibility(View.INVISIBLE);
            isShow = false;
        } else {
            MyLogger.getLogger(TAG).i("show hangup ui");
            Animation enterBtn = AnimationUtils.loadAnimation(this, R.anim.translate_btns_enter);
            Animation enterBack = AnimationUtils.loadAnimation(this, R.anim.translate_back_enter);
            llBtns.setAnimation(enterBtn);
            llBtns.setVisibility(View.VISIBLE);
            imgBack.setAnimation(enterBack);
            imgBack.setVisibility(View.VISIBLE);
            if (isAnswered) {
                tvVideoTime.setAnimation(enterBtn);
                tvVideoTime.setVisibility(View.VISIBLE);
            }
            isShow = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only an answered non-audio call hides its controls on a timer.
        if (callType != VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_AUDIO) && callState == 3) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Touching down cancels the pending hide, so the controls stay up while a
                    // finger is down.
                    mDismissUiHandler.removeMessages(HIDE_UI);
                }
                break;
                case MotionEvent.ACTION_UP: {
                    // Lifting the finger restarts the 5000 ms countdown if the bar is shown. If it
                    // is hidden, the bar is shown at once and then hides 5000 ms later.
                    if (isShow) {
                        MyLogger.getLogger(TAG).i("after five seconds hide hangup ui");
                        mDismissUiHandler.sendEmptyMessageDelayed(HIDE_UI, TIMEOUT_DELAY);
                    } else {
                        MyLogger.getLogger(TAG).i("first show hangup ui, then delay five seconds hide");
                        mDismissUiHandler.sendEmptyMessage(SHOW_UI);
                        mDismissUiHandler.sendEmptyMessageDelayed(HIDE_UI, TIMEOUT_DELAY);
                    }
                }
                break;
            }
        }
        // Returning false leaves the touch unconsumed.
        return false;
    }

    /**
     * Bound by the back image and the back key. It only calls finish and sends no hang-up, and it
     * does nothing while callState is 2.
     */
    public void actionBack(View v) {
        MyLogger.getLogger("CallActivity").e("actionBack,callState:" + callState);
        if (callState != 2) finish();
    }

    @Override
    public void onBackPressed() {
        actionBack(null);
    }

    /**
     * The tick codes are far above the call-state values handled in setView, so the two sets do
     * not collide.
     */
    private static final int EVENT_DOT = 10000;
    private static final int EVENT_TIMER = 10001;
    private static final int TIMEOUT_DELAY = 5000;
    /**
     * Preference key that stores whether the two video surfaces are swapped.
     */
    private static final String HAS_CAMERA_SWAP = "hasCameraSwap";

    /**
     * True from the outgoing video setup until state 3 restores the default layout.
     */
    private boolean changeScreen = false;
    /**
     * True means the back camera is in use. doOnCreate sets it before reapplying a saved
     * back-camera choice.
     */
    private Boolean isSwitchCamera = false;

}
