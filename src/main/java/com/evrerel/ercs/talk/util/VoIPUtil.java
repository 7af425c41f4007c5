/*
 * Static helpers for the call screens: they switch the AudioManager between loudspeaker and
 * earpiece, start the incoming-call activities from a Service, and request outgoing calls or
 * conferences by posting BackGroundCallState events on the default EventBus. Each outgoing request
 * except the floating-window one is posted only when an activity is current and the message
 * service is found running by its class name; otherwise a failure toast is shown. Each event
 * carries a numeric code plus the number, display name, call type or member list in its public
 * fields. A separate formatter turns seconds into a clock string.
 */
package com.evrerel.ercs.talk.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.widget.Toast;

import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.talk.BackGroundCallState;
import com.evrerel.ercs.common.base.activity.FrameworkActivityManager;
import com.evrerel.ercs.common.utils.xutils.ServiceUtil;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.talk.activity.CallActivity;
import com.evrerel.ercs.talk.activity.ConferenceActivity;
import com.evrerel.ercs.talk.activity.ConferenceVideoActivity;
import com.mobile.voip.sdk.api.utils.MyLogger;
import com.mobile.voip.sdk.callback.VoIP;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VoIPUtil {
    private static final MyLogger sLogger = MyLogger.getLogger("VoIPUtil");

    /**
     * Routes call audio to the loudspeaker when speaker is true, otherwise to the earpiece in
     * communication mode; the context is used only to fetch the AudioManager.
     */
    public static void setCallSpeakerOn(Context context, boolean speaker) {
        sLogger.w("speaker:" + speaker);

        AudioManager mAudioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        if (speaker) {

            // The speaker path first resets to communication mode with the speaker off, then
            // switches to in-call mode unless the lowercased device model contains "mi 4", and
            // only then turns the speaker on.
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setSpeakerphoneOn(false);


            if (!Build.MODEL.toLowerCase().contains("mi 4")) {

                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            mAudioManager.setSpeakerphoneOn(true);
            sLogger.w("speaker open action have done");
            // Reads the state back; if the speaker still reports off, it is toggled off and on
            // once more, with no further check after that retry.
            if (!mAudioManager.isSpeakerphoneOn()) {
                mAudioManager.setSpeakerphoneOn(false);
                mAudioManager.setSpeakerphoneOn(true);
                sLogger.w("speaker open action try again!");
            }
        } else {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setSpeakerphoneOn(false);
        }
    }

    public static void setNormalAudio(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * With id -1, scans up to 100 running tasks in order and brings forward, together with home,
     * the first whose top activity belongs to this package, returning its id; returns -1 if none
     * matches or the list is empty. Any other id is moved to the front directly and returned
     * unchanged.
     */
    private static int moveTaskToFront(Context mContext, int id) {
        ActivityManager mAm = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        sLogger.w("moveTaskToFront,");
        if (id == -1) {
            List<ActivityManager.RunningTaskInfo> taskList = mAm.getRunningTasks(100);
            for (Iterator<ActivityManager.RunningTaskInfo> iterator = taskList.iterator(); iterator.hasNext(); ) {
                ActivityManager.RunningTaskInfo rti = iterator.next();
                if (rti != null && rti.topActivity != null && rti.topActivity.getPackageName().equals(mContext.getPackageName())) {
                    sLogger.e("moveTaskToFront," + rti.id);
                    mAm.moveTaskToFront(rti.id, ActivityManager.MOVE_TASK_WITH_HOME);
                    id = rti.id;
                    break;
                }
                id = -1;
            }
        } else {
            mAm.moveTaskToFront(id, ActivityManager.MOVE_TASK_WITH_HOME);
        }
        return id;
    }

    /**
     * 启动来电呼叫界面-多方
     */
    public static void startInComingConferenceCall(Service context, int session, int callType, String callNumber, String showName) {
        // The current foreground activity, when there is one, serves only as the Intent's context;
        // the activity is always started through the service.
        Context activity = FrameworkActivityManager.getInstance().currentActivity();
        if (activity == null) {
            activity = context;
        }
        sLogger.e("startInComingConferenceCall");
        // A callType of 2 opens the audio conference screen; every other value opens the video
        // one.
        Intent intent = new Intent(activity, (callType == 2) ? ConferenceActivity.class : ConferenceVideoActivity.class);
        // NEW_TASK is required because startActivity is called on a Service, not an activity;
        // SINGLE_TOP reuses the screen if it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("call_type", callType);
        intent.putExtra("call_number", callNumber);
        intent.putExtra("call_show_name", showName);
        intent.putExtra("call_incoming", true);
        intent.putExtra("call_state", 2);
        intent.putExtra("call_session", session);
        context.startActivity(intent);
    }

    /**
     * 启动来电呼叫界面-1 v 1
     */
    public static void startInComing1V1Call(Service context, int session, int callType, String callNumber, String showName) {
        Context activity = FrameworkActivityManager.getInstance().currentActivity();
        if (activity == null) {
            activity = context;
        }
        sLogger.e("startInComing1V1Call");
        Intent intent = new Intent(activity, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("call_type", callType);
        intent.putExtra("call_incoming", true);
        intent.putExtra("call_state", 2);
        intent.putExtra("call_number", callNumber);
        intent.putExtra("call_show_name", showName);
        // call_speaker_on is true only when the call type equals the SDK's 1V1 video value, and
        // false for every other type.
        intent.putExtra("call_speaker_on", callType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO) ? true : false);
        intent.putExtra("call_session", session);
        context.startActivity(intent);
    }



    /**
     * 1v1 语音
     */
    public static void makeOneVOneAudio(String number, String nick) {

        // Both checks are made at request time; placing the call is left to whichever subscriber
        // handles code 8000.
        Context activity = FrameworkActivityManager.getInstance().currentActivity();
        if (activity != null && ServiceUtil.isServiceRun(activity, "com.evrerel.ercs.message.service.MessageService")) {
            BackGroundCallState msg = new BackGroundCallState(8000);
            msg.call_number = number;
            msg.call_show_name = nick;
            EventBus.getDefault().post(msg);
        } else {
            // Reached also when no activity is current, in which case the application context
            // shows the toast.
            Toast.makeText(activity != null ? activity : RCSApp.getInstance(), "呼叫失败,请检查网络设置", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 1 v 1 视频
     */
    public static void makeOneVOneVideo(String number, String nick) {
        // Same checks and fallback toast as the audio variant; only the event code differs, 8001
        // instead of 8000.
        Context activity = FrameworkActivityManager.getInstance().currentActivity();
        if (activity != null && ServiceUtil.isServiceRun(activity, "com.evrerel.ercs.message.service.MessageService")) {
            BackGroundCallState msg = new BackGroundCallState(8001);
            msg.call_number = number;
            msg.call_show_name = nick;
            EventBus.getDefault().post(msg);
        } else {
            Toast.makeText(activity != null ? activity : RCSApp.getInstance(), "呼叫失败,请检查网络设置", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 加入会议
     */
    public static void makeJoinConference(String number, String nick, int type) {

        Context activity = FrameworkActivityManager.getInstance().currentActivity();
        if (activity != null && ServiceUtil.isServiceRun(activity, "com.evrerel.ercs.message.service.MessageService")) {
            BackGroundCallState msg = new BackGroundCallState(8003);
            msg.call_number = number;
            msg.call_show_name = nick;
            msg.callType = type;
            EventBus.getDefault().post(msg);
        } else {
            Toast.makeText(activity != null ? activity : RCSApp.getInstance(), "加入失败,请检查网络设置", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 发起一个全新的会议
     *
     * @param fromGroup    true 群成员发起的  false  表示在会议列表上 发起一个新的会议
     */
    public static void makeConference(String theme, ArrayList<Contact> selectedList, boolean fromGroup, int type) {

        Context activity = FrameworkActivityManager.getInstance().currentActivity();
        if (activity != null && ServiceUtil.isServiceRun(activity, "com.evrerel.ercs.message.service.MessageService")) {
            BackGroundCallState msg = new BackGroundCallState(8002);
            sLogger.w("会议的主题是-----------------》" + theme);
            msg.callType = type;
            msg.call_show_name = theme;
            msg.con_member = selectedList;
            // Looks up the logged-in user's Contact by account user id; its phone becomes
            // call_number, and the same object may join the member list.
            Contact me = ContactDaoHelper.getInstance().getContactByUid(AccountManager.getInstance().getAccount().getUserId());
            if (!fromGroup) {//表示在会议列表上 发起一个新的会议
                // Adds the user to the caller's own selectedList, since con_member refers to that
                // list rather than a copy; a group-started call leaves the list as passed.
                msg.con_member.add(me);
            }
            msg.call_number = me.getPhone();
            EventBus.getDefault().post(msg);

            // After the call event, a bare Integer 4660 is posted as a second, separate event on
            // the same bus.
            EventBus.getDefault().post(4660);
        } else {
            Toast.makeText(activity != null ? activity : RCSApp.getInstance(), "呼叫失败,请检查网络设置", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 悬浮框发起呼叫
     */
    public static void makeFloatOpenCall(String number, String nick, int type) {
            // Posts code 8007 straight away, without the activity or service checks the other
            // request methods make, so no failure toast is ever shown here.
            BackGroundCallState msg = new BackGroundCallState(8007);
            msg.call_number = number;
            msg.call_show_name = nick;
            msg.callType = type;
            EventBus.getDefault().post(msg);
    }


    /**
     * Formats seconds as mm:ss, or hh:mm:ss once there is at least one hour, padding each part
     * below 10 with a zero; e.g. 3725 gives hor 1, min 125 / 60 = 2, sec 5, so "01:02:05", while
     * 59 gives "00:59".
     */
    public static String converCountToTime(int count) {
        StringBuilder sb = new StringBuilder();

        int hor = count / 3600;
        int min = (count % 3600) / 60;
        int sec = count % 60;
        if (hor > 0) {
            if (hor <= 9) {
                sb.append("0");
            }
            sb.append(hor);
            sb.append(":");
        }
        if (min <= 9) {
            sb.append("0");
        }
        sb.append(min);
        sb.append(":");
        if (sec <= 9) {
            sb.append("0");
        }
        sb.append(sec);

        return sb.toString();
    }

}
