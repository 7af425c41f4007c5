/*
 * Tracks one phone-based group call for the whole app and talks to a server over HTTP to create
 * it, add or remove members, poll its details, end it and check remaining call time. A lazily
 * created shared instance holds one Conference, a status value and a listener list, and
 * notifyAllListener turns HTTP results and timer ticks into listener events.
 * startSdConferenceActivity starts a one-second timer that raises TIME_UPDATE on each tick and
 * polls conference details on odd ticks. A poll that yields an error body or an empty member array
 * marks the call released and tears everything down through resetIncomingNumber. Add and kick
 * requests build their URL from the stored conference id, so that id must be set before they are
 * called.
 */
package com.evrerel.ercs.conference.manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.conference.activity.TeleConferenceSdActivity;
import com.evrerel.ercs.conference.bean.Conference;
import com.evrerel.ercs.conference.bean.CreateConfInfo;
import com.evrerel.ercs.conference.bean.ParticipantInfo;
import com.evrerel.ercs.conference.constant.ConferenceListenerResult;
import com.evrerel.ercs.conference.constant.ConferenceRequestStatus;
import com.evrerel.ercs.conference.constant.ConferenceStatus;
import com.evrerel.ercs.conference.listener.IConferenceListener;
import com.evrerel.ercs.conference.listener.ITeleConferenceCallBack;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.manager.NotificationManager;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class TeleConferenceManager {
    public static final String TAG = "TeleConferenceManager";
    /**
     * Expiry window of 5 × 60 × 1000 = 300000 ms, which isPushMessageExpired compares against a
     * participant's begin time.
     */
    public static final long expiredTime = 5 * 60 * 1000;//5分钟的过期时间
    private static TeleConferenceManager instance = null;
    /**
     * Read once when the shared instance is built.
     */
    private Account profile = AccountManager.getInstance().getAccount();//当前手机自己的账户
    private Conference conference = null;//多方通话会议详情
    private List<IConferenceListener> conferenceListenerList = null;//多方通话会议状态监听
    //会议状态
    public ConferenceStatus status = ConferenceStatus.NULL;
    /**
     * 来电号码
     */
    private String incoming_number = "";
    private String calling_number = "";//呼出号码
    //注册的回调，分别是添加号码和踢人的回调函数
    private ITeleConferenceCallBack callback = new ITeleConferenceCallBack() {
        // Left empty: conference creation reports its result through CreateConferenceCallBack in
        // createTeleConfRequest, not through this callback.
        @Override
        public void onCreateMeeting(ConferenceRequestStatus status, CreateConfInfo confInfo) {
        }

        @Override
        public void onAddMeetingMembers(ConferenceRequestStatus status) {
            // Both success and failure of an add request reach every registered listener as an ADD
            // event carrying the request status.
            notifyAllListener(ConferenceListenerResult.ADD, status);
        }

        @Override
        public void onKickMembers(ConferenceRequestStatus status) {
            notifyAllListener(ConferenceListenerResult.KICK, status);
        }
    };
    private Timer timer = null;
    public boolean hasStartTimer = false;//timer是否已经起来
    /**
     * Seconds counted since startTimer; stopTimer puts it back to 0, and getTimeCount formats it
     * for display.
     */
    private int recTime = 0;//一共记录的时间多少s

    /**
     * Used by createTeleConfRequest; both methods receive the raw response body unchanged.
     */
    public interface CreateConferenceCallBack {
        void onSuccess(String responseString);

        void onFailure(String responseString);
    }

    /**
     * Used by requestConferenceTime; onLeftTimeLow replaces onSuccess when free + paid − used is
     * 10 or less.
     */
    public interface RequestConferenceTimeCallBack {
        void onSuccess(String responseString);

        void onFailure(String responseString);

        void onLeftTimeLow(float lefttime, float free, float paid, float used);
    }

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private TeleConferenceManager() {
        conference = new Conference();
        conferenceListenerList = new ArrayList<IConferenceListener>();
        setStatus(ConferenceStatus.NULL);
    }

    /**
     * Created on the first call and the same object is returned afterwards.
     */
    public static TeleConferenceManager getInstance() {
        if (instance == null) {
            instance = new TeleConferenceManager();
        }
        return instance;
    }

    /**
     * NULL and RELEASE mean no call is active; every other status, such as the WAITING set by
     * createConference, counts as being in a conference.
     */
    public boolean isInConference() {
        if (status == ConferenceStatus.NULL || status == ConferenceStatus.RELEASE) {
            return false;
        }
        return true;
    }


    public void setStatus(ConferenceStatus status) {
        this.status = status;
        MyLogger.getLogger(TAG).i("set status : " + status);
    }

    public ConferenceStatus getStatus() {
        return status;
    }

    /**
     * The contact loop only builds a space-separated phone string for the log. data and info must
     * be non-null. The status moves to WAITING only when a Conference object exists.
     */
    public void createConference(CreateConfInfo info, String hostPhone, List<Contact> data) {
        MyLogger.getLogger(TAG).i("Init Conference By Self.");
        MyLogger.getLogger(TAG).i("Create conference info : " + info.toString());
        MyLogger.getLogger(TAG).i("Create conference info, the host phone is : " + hostPhone);
        String phones = "";
        for (Contact contact : data) {
            phones = phones + contact.getPhone() + " ";
        }
        MyLogger.getLogger(TAG).i("Create conference info, the contact phone are : " + phones);
        if (conference != null) {
            conference.initConferenceBySelf(data, hostPhone, info.getPhone(), info.getConferenceId());
            setStatus(ConferenceStatus.WAITING);
        }
    }

    //添加群呼成员
    public void requestAddParticipant(ArrayList<Contact> temp) {
        // A null list is ignored and no listener event is raised.
        if (temp == null) {
            return;
        }
        // Phones are joined with commas. For example, contacts 111 and 222 give "111,222", which
        // is sent as members "[111,222]" and also appended to the member URL. An empty list gives
        // "" and returns before any request is made.
        String callee = getCallee2(temp);
        if (callee.equals("")) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("members", "[" + callee + "]");
        HttpEqClient.post(HttpEqClient.TeleConference.getAddConfMemberUri(conference.conferenceId) + callee, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The HTTP result is routed through callback so that listeners receive it as an
                // ADD event.
                callback.onAddMeetingMembers(ConferenceRequestStatus.FAILED);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                callback.onAddMeetingMembers(ConferenceRequestStatus.SUCCESS);
            }
        });
    }

    //删除成员
    public void kickParticipant(String uid) {
        // A null or empty uid is skipped silently, and listeners get no KICK event in that case.
        if (!TextUtils.isEmpty(uid)) {
            // Sends a DELETE to the conference's member path with the uid appended; the outcome
            // reaches listeners as a KICK event.
            HttpEqClient.delete(HttpEqClient.TeleConference.getAddConfMemberUri(conference.conferenceId) + uid, null, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    callback.onKickMembers(ConferenceRequestStatus.FAILED);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    callback.onKickMembers(ConferenceRequestStatus.SUCCESS);
                }
            });
        }
    }

    //电话挂断后初始化数据
    public void clearConference() {
        MyLogger.getLogger(TAG).i("clear conference");
        // Stopping the timer first resets recTime to 0 and ends the periodic polling before the
        // conference data is wiped.
        stopTimer();
        conference.clear();
        setStatus(ConferenceStatus.NULL);
    }

    /**
     * Null listeners and duplicates are ignored. The method is synchronized on the same lock as
     * notifyAllListener, so the list is not changed while a dispatch loop is running.
     */
    public synchronized void registerListener(IConferenceListener listener) {
        if (conferenceListenerList == null || listener == null) {
            return;
        }
        if (!conferenceListenerList.contains(listener)) {
            conferenceListenerList.add(listener);
        }
    }

    /**
     * Removing a listener that was never registered does nothing.
     */
    public synchronized void unRegisterListener(IConferenceListener listener) {
        if (conferenceListenerList == null || conferenceListenerList.size() <= 0) {
            return;
        }
        if (conferenceListenerList.contains(listener)) {
            conferenceListenerList.remove(listener);
        }
    }

    private boolean isListenerListEmpty() {
        return conferenceListenerList == null || conferenceListenerList.size() <= 0;
    }

    /**
     * Runs on the caller's thread while holding the instance lock. ADD, KICK, RECALL and
     * DESTROY_VIEW need a non-null param, and without one the event is dropped. TIME_UPDATE casts
     * param to String, and ADD, KICK and RECALL cast it to ConferenceRequestStatus, so a param of
     * the wrong type throws ClassCastException. NOTIFY, RELEASE and VIEW_CHANGE ignore param.
     */
    private synchronized void notifyAllListener(ConferenceListenerResult result, Object param) {
        if (isListenerListEmpty())
            return;
        MyLogger.getLogger(TAG).i("Notify all listener : " + result);
        for (int i = 0; i < conferenceListenerList.size(); i++) {
            IConferenceListener temp = conferenceListenerList.get(i);
            if (result == ConferenceListenerResult.ADD && param != null) {
                temp.onAdd((ConferenceRequestStatus) param);
            } else if (result == ConferenceListenerResult.KICK && param != null) {
                temp.onKick((ConferenceRequestStatus) param);
            } else if (result == ConferenceListenerResult.NOTIFY) {
                temp.onNotify();
            } else if (result == ConferenceListenerResult.RECALL && param != null) {
                temp.onReCall((ConferenceRequestStatus) param);
            } else if (result == ConferenceListenerResult.RELEASE) {
                temp.onRelease();
            } else if (result == ConferenceListenerResult.TIME_UPDATE) {
                temp.onTimeUpdate((String) param);
            } else if (result==ConferenceListenerResult.VIEW_CHANGE){
                temp.onViewChange();
            }else if (result==ConferenceListenerResult.DESTROY_VIEW&&param!=null){
                temp.onDestroyView((Integer) param);
            }
        }
    }

    //启动群呼activity
    public void startSdConferenceActivity() {
        // startTimer does nothing if the timer is already running, so reopening the screen does
        // not restart the elapsed count.
        startTimer();
        NotificationManager.getInstance().showConferenceNotification();
        final Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(RCSApp.getInstance(), TeleConferenceSdActivity.class);
        RCSApp.getInstance().startActivity(intent);
    }

    public Contact getHost() {
        return conference.getHost();
    }

    public boolean isHost() {
        return conference.isHost();
    }


    public List<Contact> getParticipantList() {
        return conference.getParticipantList();
    }

    public ParticipantInfo getParicipantInfoByUid(String uid) {
        return conference.getParticipantInfoByUid(uid);
    }


    /**
     * Produces the bracketed form. For example, contacts 111 and 222 give "[111,222]", and an
     * empty list gives "[]".
     */
    public String getCallee(List<Contact> list) {//"[186xxxxxxxx,186xxxxxxx]",
        String callee = "[";
        for (int i = 0; i < list.size(); i++) {
            if (i == list.size() - 1) {
                callee = callee + list.get(i).getPhone();
            } else {
                callee = callee + list.get(i).getPhone() + ",";
            }
        }
        return callee + "]";
    }

    /**
     * Same as getCallee but without brackets, so an empty list gives "".
     */
    public String getCallee2(List<Contact> list) {//"186xxxxxxxx,186xxxxxxx",
        String callee = "";
        for (int i = 0; i < list.size(); i++) {
            if (i == list.size() - 1) {
                callee = callee + list.get(i).getPhone();
            } else {
                callee = callee + list.get(i).getPhone() + ",";
            }
        }
        return callee;
    }

    /**
     * Exact string match against a fixed list of numbers. TextUtils.equals makes a null phone
     * return false instead of throwing.
     */
    public boolean isGroupCallTele(String phone) {
        String[] array = new String[]{
                "95013733018", "95013733712", "95013733713",
                "95013733714", "95013733715", "95013733716",
                "95013733717", "95013733718", "95013733719",
                "95013733720", "95013733722", "95013733723",
                "95013733724", "95013733725", "95013733726",
                "95013733727", "95013733728", "95013733729",
                "95013733730", "95013733731", "95013733732",
                "95013733733", "95013733734", "95013733735",
                "95013733736", "95013733738", "95013733739",
                "95013733740", "95013733741", "95013733742",
                "95013733743", "95013733635", "95013733245",
                "95013733018", "057156272234", "057156272288",
                "057156159643"
        };
        for (String tmp : array) {
            if (TextUtils.equals(tmp, phone)) {
                return true;
            }
        }
        return false;
    }

    public String getIncomingNumber() {
        return incoming_number;
    }

    /**
     * Performs a full teardown, not just a reset of the number. RELEASE is sent after
     * clearConference has set the status to NULL, so listeners reacting to it already see
     * isInConference() return false.
     */
    public void resetIncomingNumber() {

        MyLogger.getLogger(TAG).i("Idle");
        MyLogger.getLogger(TAG).i("calling_number is " + calling_number);
        MyLogger.getLogger(TAG).i("incoming_number is " + incoming_number);
        NotificationManager.getInstance().clearConferenceNotification();
        clearConference();
        notifyAllListener(ConferenceListenerResult.RELEASE, null);
        calling_number = "";
        incoming_number = "";
    }

    /**
     * Only numbers accepted by isGroupCallTele change the status; any other number leaves it
     * untouched.
     */
    public void setStatusRelease(String phoneNumber) {
        if (isGroupCallTele(phoneNumber)) {
            setStatus(ConferenceStatus.RELEASE);
        }
    }

    /**
     * Parses the begin time as "yyyy-MM-dd HH:mm:ss" in the device's default time zone. A begin
     * time six minutes ago gives 360000 > 300000, so it is expired. An unparseable string is
     * logged and treated as not expired.
     */
    private boolean isPushMessageExpired(ParticipantInfo info) {
        boolean ret = false;
        SimpleDateFormat sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            long sysTime = sDate.parse(info.getBegin()).getTime();
            ret = (System.currentTimeMillis() - sysTime) > (expiredTime);
        } catch (ParseException e) {
            MyLogger.getLogger("all").e("", e);
        }
        return ret;
    }

    /**
     * Gives the elapsed time as display text; for example, recTime 75 gives "01:15".
     */
    public String getCurrentTime() {
        return getTimeCount(recTime);
    }

    public void startTimer() {
        // This guard keeps repeated calls from creating a second timer that would double the tick
        // rate.
        if (hasStartTimer==false){
            timer = new Timer();
            // The first tick fires after 1 s and then every 1 s on the Timer's own background
            // thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Locks the same monitor as stopTimer and notifyAllListener, so incrementing
                    // and reporting the count cannot interleave with a reset.
                    synchronized (TeleConferenceManager.this) {
                        recTime += 1;
                        notifyAllListener(ConferenceListenerResult.TIME_UPDATE, getTimeCount(recTime));
                    }
                    // Polls every other second, on ticks 1, 3, 5 and so on.
                    if (recTime % 2 == 1) {
                        getConferenceInfo(conference.getConferenceId());
                    }
                }
            }, 1000, 1000);
            hasStartTimer = true;
        }
    }

    /**
     * Without a stored id, an active status is forced to NULL by direct assignment. This skips
     * setStatus logging, raises no listener event and leaves the timer running.
     */
    public void getConferenceInfo() {
        if (conference != null && !TextUtils.isEmpty(conference.getConferenceId())) {
            getInstance().getConferenceInfo(conference.getConferenceId());
        } else {
            if (status != ConferenceStatus.NULL && status != ConferenceStatus.RELEASE) {
                status = ConferenceStatus.NULL;
            }
        }
    }

    public void getConferenceInfo(final String conferenceId) {
        // Posts to the main thread handler, so the request is started from the main thread instead
        // of the Timer thread that usually calls this method.
        RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                HttpEqClient.get(HttpEqClient.TeleConference.getConferenceDetail(conferenceId), null, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Only a JSON object with an "error" key ends the call. A body that cannot
                        // be parsed as a JSON object falls into the catch and changes nothing.
                        try {
                            JSONObject jsonObject = JSONObject.parseObject(responseString);
                            if (jsonObject.containsKey("error")) {
                                getInstance().setStatus(ConferenceStatus.RELEASE);
                                getInstance().resetIncomingNumber();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {

                        MyLogger.getLogger().d("TeleConfManager responseString:" + responseString);
                        if (!TextUtils.isEmpty(responseString)) {
                            try {
                                JSONObject jsonobj = JSONObject.parseObject(responseString);
                                String cropId = jsonobj.getString("crop_id");
                                String confId = jsonobj.getString("conf_id");
                                String phone = jsonobj.getString("phone");
                                String confPhone = jsonobj.getString("conf_phone");
                                String hostPhone = jsonobj.getString("creator");
                                // The creator and members values update the stored conference.
                                // VIEW_CHANGE is raised before the empty check, so listeners
                                // redraw even on the poll that ends the call.
                                getInstance().updateConferenceHostPhone(hostPhone);
                                String member = jsonobj.getString("members");
                                getInstance().updateConferenceParticpantInfo(member);
                                notifyAllListener(ConferenceListenerResult.VIEW_CHANGE, null);
                                try {
                                    JSONArray memberArray = JSONArray.parseArray(member);
                                    // An empty member array means no one is left in the call, so
                                    // the call is released and resetIncomingNumber stops the timer
                                    // and clears all state.
                                    if (memberArray.size() <= 0) {
                                        getInstance().setStatus(ConferenceStatus.RELEASE);
                                        getInstance().resetIncomingNumber();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    }
                });

            }
        });
    }



    /**
     * Cancels and purges the timer, then clears hasStartTimer so a later startTimer can create a
     * new one.
     */
    public synchronized void stopTimer() {
        if (hasStartTimer){
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            recTime = 0;
            hasStartTimer=false;
        }
    }

    /**
     * Converts seconds into zero-padded parts by prefixing "0" and keeping the last two
     * characters. For example, 3725 gives hour 1 → "01", minutes (3725 − 3600) / 60 = 2 → "02" and
     * seconds 5, so "01:02:05". Zero hours drops the hour part, as in "02:05". Counts of 360000
     * (100 hours) or more return "00:00:00", because the hour would not fit in two digits.
     */
    private String getTimeCount(int count) {
        String min = "";
        String sec = "";
        String hour = "";
        String gettingTimeCount = "";
        if (count >= 360000) {
            return "00:00:00";

        } else {
            int time1 = count / 3600;
            hour = "0" + time1;
            hour = hour.substring(hour.length() - 2, hour.length());
            int time2 = (count - time1 * 3600) / 60;
            min = "0" + time2;
            min = min.substring(min.length() - 2, min.length());
            int time3 = count - time1 * 3600 - time2 * 60;
            sec = "0" + time3;
            sec = sec.substring(sec.length() - 2, sec.length());
            if (hour.equals("00")) {
                gettingTimeCount = min + ":" + sec;
            } else {
                gettingTimeCount = hour + ":" + min + ":" + sec;
            }
            return gettingTimeCount;
        }

    }

    //主持人主动关闭该会议
    public void endTeleConferenceByHost(String phone) {
        // Acts only for numbers accepted by isGroupCallTele. Both HTTP outcomes are ignored, and
        // local state is not cleared here.
        if (isGroupCallTele(phone)) {
            if (conference != null) {
                RequestParams params = new RequestParams();
                HttpEqClient.delete(HttpEqClient.TeleConference.getEndConferenceUrl(conference.getConferenceId()), params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    }
                });
            }

        }
    }

    public void initConferenceId(String conferenceId) {
        conference.setConferenceId(conferenceId);
    }

    public void updateConferenceHostPhone(String hostPhone) {
        conference.updateHostInfo(hostPhone);
    }

    public void updateConferenceParticpantInfo(String member) {
        conference.updateParticipantInfo(member);
    }

    public void sucideIn3sencods(int milliSeconds){
        // The int is boxed to a non-null Integer, so DESTROY_VIEW always reaches the listeners
        // with the given milliseconds.
        notifyAllListener(ConferenceListenerResult.DESTROY_VIEW,milliSeconds);
    }

    /**
     * Members are sent in the bracketed getCallee form. On failure, a toast is shown on the given
     * context before callBack.onFailure is called. On success, the raw body is passed on unparsed.
     */
    public void createTeleConfRequest(final Context context, List<Contact> selectedContactList, final CreateConferenceCallBack callBack) {
        RequestParams params = new RequestParams();
        params.put("members", TeleConferenceManager.getInstance().getCallee(selectedContactList));
        HttpEqClient.post("/neas/v1/teleconfs", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().w("创建电话会议失败，" + responseString);
                Toast.makeText(context, "群呼创建失败，请重试", Toast.LENGTH_SHORT).show();
                callBack.onFailure(responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                callBack.onSuccess(responseString);

            }
        });
    }

    public void requestConferenceTime(final Context context,final RequestConferenceTimeCallBack callBack) {
        RequestParams params = new RequestParams();
        HttpEqClient.get(HttpEqClient.TeleConference.getConferenceStatistics(), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callBack.onFailure(responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // An empty body or the literal text "null" is reported as success without checking
                // the remaining time.
                if (!TextUtils.isEmpty(responseString)&&!responseString.equals("null")){
                    JSONObject jsonobj = JSONObject.parseObject(responseString);
                    float free_time = jsonobj.getFloatValue("teleconf_free");
                    float paid_time = jsonobj.getFloatValue("teleconf_paid");
                    float used_time = jsonobj.getFloatValue("teleconf_used");
                    // For example, free 30, paid 0 and used 25 give 5, which leads to
                    // onLeftTimeLow. Exactly 10 also counts as low, because success requires a
                    // value strictly above 10.
                    float left_time = free_time + paid_time - used_time;
                    if (left_time > 10) {
                        callBack.onSuccess(responseString);
                    } else {
                        callBack.onLeftTimeLow(left_time, free_time, paid_time, used_time);
                    }
                }else {
                    callBack.onSuccess(responseString);
                }

            }
        });
    }
}
