/*
 * Abstract base for call screens. It reads the call parameters from the saved-instance bundle or
 * the launching intent, and lets the window show over the lock screen. While the activity is open,
 * the screen is kept awake. It drives a background call notification over EventBus:
 * showNotification posts a BackGroundCallState with code 1 carrying a snapshot of the call fields,
 * and onResume posts code 0 to stop it. Subclasses must assign the toggle buttons before calling
 * speakerDefaultSet or muteDeaultSet, and can format the mCount seconds value with
 * converCountToTime.
 */
package com.evrerel.ercs.talk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.talk.BackGroundCallState;
import com.evrerel.ercs.app.event.talk.EventState;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.talk.manager.FloatViewManager;
import com.evrerel.ercs.talk.util.MediaPlayerManager;
import com.evrerel.ercs.talk.util.VoIPUtil;
import com.mobile.voip.sdk.api.VoIPManager;
import com.mobile.voip.sdk.api.utils.MyLogger;
import com.mobile.voip.sdk.callback.VoIP;
import com.mobile.voip.sdk.callback.VoIPDialCallBack;

import de.greenrobot.event.EventBus;

import java.util.Timer;

public abstract class BaseCallActivity extends BaseEventActivity {

    private final static MyLogger sLogger = MyLogger.getLogger("BaseCallActivity");

    /**
     * These keys are shared by intent extras and the saved bundle: initIntentData reads the same
     * names that onSaveInstanceState writes.
     */
    public static final String CALL_INCOMING = "call_incoming";
    public static final String CALL_TYPE = "call_type";
    public static final String CALL_NUMBER = "call_number";
    public static final String CALL_SHOW_NAME = "call_show_name";
    public static final String CALL_ONGOING = "call_ongoing";
    public static final String CALL_STATE = "call_state";
    public static final String CALL_COUNT = "call_count";
    public static final String CALL_CREATE = "call_create";
    public static final String CALL_SPEAKER_ON = "call_speaker_on";
    public static final String CALL_SESSION = "call_session";
    public static final String CALL_MUTE = "call_mute";
    public static final String CALL_CAMERA_BACK = "CALL_CAMERA_BACK";
    protected MediaPlayerManager mediaPlayerManager;
    protected VoIPDialCallBack mDialCallBack;
    /**
     * Once the Integer event 34848 arrives this is set to false, and it is never set back here, so
     * showNotification posts nothing from then on.
     */
    protected boolean isShowNotify = true;
    protected ToggleButton btnIncoming;
    protected ToggleButton btnHangUp;
    protected ToggleButton btnSpeaker;
    protected ToggleButton btnMute;
    /**
     * Defaults to 3 when the intent has no count extra; it is sent as the notification count and
     * saved across recreation.
     */
    protected int mCount = 3;
    protected boolean incoming;
    /**
     * CALLTYPE_1V1_AUDIO,
     * CALLTYPE_1V1_VIDEO,
     * CALLTYPE_MPC_INVITER,
     * CALLTYPE_MPC_MEMBER
     */
    protected int callType;
    protected boolean isHangupSelf;
    protected String call_number;
    protected String call_show_name;
    protected boolean ongoing;
    protected int callState;
    protected boolean callSpeakerOn;
    protected boolean callMute;
    protected int callSession;
    protected Timer mTimer;
    protected boolean callCreate;
    protected final static int EVENT_TIME_COUNT = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_no_ani);
        // Call fields are filled straight after super.onCreate, before the media player is created
        // and before any subclass code that follows reads them.
        initIntentData(savedInstanceState);
        mediaPlayerManager = new MediaPlayerManager(this);
        // Shows over and dismisses the lock screen, turns the screen on and keeps it on; onDestroy
        // clears the same four flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }


    protected void initIntentData(Bundle savedInstanceState) {
        // A saved bundle takes priority over the intent. The defaults differ between the two: from
        // the bundle, callState and mCount default to 0; from the intent, they default to -1000
        // and 3.
        if (savedInstanceState != null) {
            incoming = savedInstanceState.getBoolean(CALL_INCOMING, false);
            callType = savedInstanceState.getInt(CALL_TYPE, -1);
            call_number = savedInstanceState.getString(CALL_NUMBER);
            call_show_name = savedInstanceState.getString(CALL_SHOW_NAME);
            ongoing = savedInstanceState.getBoolean(CALL_ONGOING, false);
            callState = savedInstanceState.getInt(CALL_STATE);
            mCount = savedInstanceState.getInt(CALL_COUNT);
            callSpeakerOn = savedInstanceState.getBoolean(CALL_SPEAKER_ON);
            callMute = savedInstanceState.getBoolean(CALL_MUTE);
            callSession = savedInstanceState.getInt(CALL_SESSION);
            callCreate = savedInstanceState.getBoolean(CALL_CREATE, false);
        } else {
            Intent intent = getIntent();
            incoming = intent.getBooleanExtra(CALL_INCOMING, false);
            callType = intent.getIntExtra(CALL_TYPE, -1);
            call_number = intent.getStringExtra(CALL_NUMBER);
            call_show_name = intent.getStringExtra(CALL_SHOW_NAME);
            ongoing = intent.getBooleanExtra(CALL_ONGOING, false);
            callState = intent.getIntExtra(CALL_STATE, -1000);
            mCount = intent.getIntExtra(CALL_COUNT, 3);
            callSpeakerOn = intent.getBooleanExtra(CALL_SPEAKER_ON, false);
            callMute = intent.getBooleanExtra(CALL_MUTE, false);
            callSession = intent.getIntExtra(CALL_SESSION, 0);
            callCreate = intent.getBooleanExtra(CALL_CREATE, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts a code 0 BackGroundCallState on every resume, the counterpart of the code 1 event
        // from showNotification.
        stopNotificationTimeTask();
    }


    /**
     * 开启默认扬声器 设置默认值
     */
    protected void speakerDefaultSet(boolean speakerOn) {
        // btnSpeaker must already be assigned by the subclass, because it is used directly here.
        btnSpeaker.setChecked(speakerOn);
        VoIPUtil.setCallSpeakerOn(this, speakerOn);
    }

    /**
     * 开启默认静音 设置默认值
     */
    protected void muteDeaultSet(boolean isMute) {
        btnMute.setChecked(isMute);
        VoIPManager.getInstance().setInputMute(isMute);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        sLogger.w("onSaveInstanceState");
        // callCreate is not written to the bundle, so a restored activity reads its false default
        // in initIntentData.
        outState.putBoolean(CALL_INCOMING, incoming);
        outState.putInt(CALL_TYPE, callType);
        outState.putString(CALL_NUMBER, call_number);
        outState.putString(CALL_SHOW_NAME, call_show_name);
        outState.putBoolean(CALL_ONGOING, ongoing);
        outState.putInt(CALL_STATE, callState);
        outState.putInt(CALL_COUNT, mCount);
        outState.putBoolean(CALL_SPEAKER_ON, callSpeakerOn);
        outState.putBoolean(CALL_MUTE, callMute);
        outState.putInt(CALL_SESSION, callSession);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * 显示通常通话界面
     */
    protected void showNotification(final boolean videoFastBack) {
        if (isShowNotify) {
            // Nothing is posted when callState is 0 or 4, unless videoFastBack is true. For
            // example, state 4 without fast back posts nothing, while state 4 with fast back posts
            // the event.
            if (!(((callState == 0 || callState == 4) && !videoFastBack))) {
                FloatViewManager.getInstance().setTalkingNum(call_number);
                FloatViewManager.getInstance().setTalkingName(call_show_name);
                FloatViewManager.getInstance().setTalkingType(callType);
                VoIPManager.getInstance().setCallState(true);//启动监听
                // Calls other than one-to-one audio or video also post an EventState with code
                // 90011 and the call number.
                if (callType != VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_AUDIO) && callType != VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO)) {
                    EventBus.getDefault().post(new EventState(90011, call_number));
                }
                sLogger.w("showNotification count:" + mCount);
                // The code 1 message copies the current field values, including the elapsed
                // mCount, so later changes to the fields do not update it.
                BackGroundCallState msg = new BackGroundCallState(1);
                msg.incoming = incoming;
                msg.call_number = call_number;
                msg.callType = callType;
                msg.call_show_name = call_show_name;
                msg.count = mCount;
                msg.call_speaker_on = callSpeakerOn;
                msg.call_mute = callMute;
                EventBus.getDefault().post(msg);
            }
        }
    }

    /**
     * 停止notification 计时
     */
    protected void stopNotificationTimeTask() {
        BackGroundCallState msg = new BackGroundCallState(0);
        EventBus.getDefault().post(msg);
    }

    protected String converCountToTime(int count) {
        StringBuilder s = new StringBuilder();
        // For example, 3725 gives hor 1, min 2 and sec 5, returned as "01:02:05"; 65 gives
        // "01:05".
        int hor = count / (3600);
        int min = count % 3600 / 60;
        int sec = count % 60;
        // The hours part appears only when it is above 0; minutes and seconds are always
        // zero-padded to two digits.
        if (hor > 0) {
            if (hor <= 9) {
                s.append("0");
            }
            s.append(hor).append(":");
        }
        if (min <= 9) {
            s.append("0");
        }
        s.append(min).append(":");
        if (sec <= 9) {
            s.append("0");
        }
        s.append(sec);

        return s.toString();
    }

    @Override
    public void onEventMainThread(IEventType baseEvent) {
        if (baseEvent instanceof BackGroundCallState) {
            BackGroundCallState msg = (BackGroundCallState) baseEvent;
            switch (msg.code) {
                // On code 8004 the speaker is switched on again only if callSpeakerOn is set;
                // otherwise the audio route is left as it is.
                case 8004:
                    if (callSpeakerOn) {
                        VoIPUtil.setCallSpeakerOn(this, true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void onEventMainThread(Integer code) {
        // Integer events with any value other than 34848 are ignored.
        if (code.intValue() == 34848) {
            isShowNotify = false;
        }
    }

    /*
     *点击HOME按键立即触发
     */
    @Override
    protected void onUserLeaveHint() {
        sLogger.w("onUserLeaveHint");
        super.onUserLeaveHint();
    }

    protected void showToast(String toast) {
        Toast.makeText(getApplicationContext(),toast,Toast.LENGTH_SHORT).show();
    }
}
