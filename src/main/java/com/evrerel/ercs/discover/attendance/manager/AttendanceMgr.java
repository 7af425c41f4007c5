/*
 * Schedules daily attendance alarms from cached rules and performs automatic and manual sign-ins,
 * along with several attendance queries whose results go out as EventBus events. Rules downloaded
 * from the server are cached in preferences. init turns their begin and end times into four
 * AlarmManager broadcasts. doSignAlert, called with the type and time those broadcasts carry,
 * re-arms each alarm and opens a timed locating window through mHandler. During a window, a
 * matching Wi-Fi network or a location fix inside a configured fence triggers signIn; its success
 * stores the sign time that later checks read, and it ends the window early. Window flags, the
 * in-flight guard, the fence set and the location client live in the single instance and are
 * shared by handler messages, HTTP callbacks and the fence receiver.
 */
package com.evrerel.ercs.discover.attendance.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.event.attendance.AttendanceGetRulesEvent;
import com.evrerel.ercs.app.event.attendance.AttendanceLocationEvent;
import com.evrerel.ercs.app.event.attendance.AttendanceRecordsLoadEvent;
import com.evrerel.ercs.app.event.attendance.AttendanceSetEvent;
import com.evrerel.ercs.app.event.attendance.AttendanceSignInEvent;
import com.evrerel.ercs.app.event.attendance.GetCurrentAddressEvent;
import com.evrerel.ercs.app.event.attendance.MyStatisticsEvent;
import com.evrerel.ercs.app.event.attendance.StateDetailsListEvent;
import com.evrerel.ercs.app.event.attendance.TeamStatisticsEvent;
import com.evrerel.ercs.app.event.base.ErrorEvent;
import com.evrerel.ercs.common.utils.DateUtils;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.location.MLocationUtil;
import com.evrerel.ercs.contact.bean.ContactStates;
import com.evrerel.ercs.discover.attendance.activity.AlarmAlertActivty;
import com.evrerel.ercs.discover.attendance.bean.AttendanceRecordBean;
import com.evrerel.ercs.discover.attendance.bean.AttendanceRulesBean;
import com.evrerel.ercs.discover.attendance.bean.TeamStatisticsBean;
import com.evrerel.ercs.main.manager.AccountManager;
import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.Header;

public class AttendanceMgr {
    private static final String TAG = "AttendanceMgr";
    /**
     * Message codes handled by mHandler: START_LOCATING opens an auto sign-in window, END_LOCATING
     * closes it, and SIGN_IN_RETRY replays a failed sign-in from the message's bundle.
     */
    public static final int START_LOCATING = 1000;
    public static final int END_LOCATING = 1001;
    public static final int SIGN_IN_RETRY = 1002;
    /**
     * Action of the fence broadcasts that checkGeoFences sends and mGeoFenceReceiver handles; the
     * receiver listens for it only through the filter built in registLocationBroadcast.
     */
    public static final String GEOFENCE_BROADCAST_ACTION = "com.location.apis.geofencedemo.broadcast";
    private static AttendanceMgr INSTANCE = null;
    /**
     * Mirrors the per-account "notify_show_warn_" preference. While it is false, doSignAlert
     * returns at once, so no alarm of any type is handled or re-armed.
     */
    public static boolean NOTIFY_SHOW_WRAN = false;
    /**
     * Mirrors the per-account "auto_sign_in_" preference, which defaults to true in init. It
     * decides whether the work-off alarm signs in automatically and whether the two auto sign-in
     * alarms act at all.
     */
    public static boolean AUTO_SIGNIN_SWITCH = true;
    /**
     * One PendingIntent per alarm type. Each is built in alermInitTime and is null until that
     * runs; doSignAlert re-arms and deInit cancels through these same objects.
     */
    PendingIntent alermOnPendingIntent;
    PendingIntent alermOffPendingIntent;
    PendingIntent autoSignInFirstPendingIntent;
    PendingIntent autoSignInSecondPendingIntent;
    /**
     * True only between a handled START_LOCATING and the next END_LOCATING. signIn reads it to
     * choose between reporting a failure, raising the work-off alert or retrying, and the fence
     * receiver signs in only while it is set.
     */
    private boolean isAutoSignIn = false;
    /**
     * Set when a sign-in request is sent and cleared in both HTTP callbacks, so at most one
     * request is in flight; calls made in the meantime are dropped, not queued.
     */
    private boolean isSigning = false;

    /**
     * Marks a window opened by the work-off alarm. It is cleared on a successful sign-in, on a
     * failed request, or when the window ends; in the last two cases the 10002 alert is shown
     * first.
     */
    private boolean isWorkOff = false;

    /**
     * Today's end-of-work time in milliseconds, set by alermInitTime and never moved to the next
     * day. It stays -1 until then, which makes signInAfterTime return false.
     */
    private long workOffTime = -1;

    /**
     * These exist only during a locating window: startLocating creates them, and stopLocating
     * destroys and nulls them.
     */
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;


    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * every message, including the delayed END_LOCATING and SIGN_IN_RETRY, runs on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_LOCATING:
                    MyLogger.getLogger(TAG).i("handle start locating!");
                    // The flag is set before locating starts, so any sign-in triggered by a fence
                    // entry in this window takes the auto sign-in paths in signIn.
                    isAutoSignIn = true;
                    startLocating(RCSApp.getInstance());
                    break;
                case END_LOCATING:
                    MyLogger.getLogger(TAG).i("handle stop locating!");
                    isAutoSignIn = false;
                    // A work-off window that closes without a successful sign-in falls back to the
                    // manual alert. A success clears isWorkOff, and then no alert is shown here.
                    if (isWorkOff) {
                        AlarmAlertActivty.startActivity(RCSApp.getInstance(), 10002);
                        isWorkOff = false;
                    }
                    // stopLocating also clears every pending handler message, so a SIGN_IN_RETRY
                    // queued in this window never runs.
                    stopLocating(RCSApp.getInstance());
                    break;
                case SIGN_IN_RETRY:
                    MyLogger.getLogger(TAG).i("SIGN_IN_RETRY!");
                    // startRetrySignIn fills this bundle with the same id, type and address as the
                    // failed request.
                    Bundle bundle = msg.getData();
                    String id = bundle.getString("id");
                    int type = bundle.getInt("type");
                    String address = bundle.getString("address");
                    // The replay passes the same isSigning guard, so it is dropped if another
                    // request is still in flight.
                    signIn(id, type, address);
                    break;
            }
        }
    };

    /**
     * initReceiver creates it lazily and unregistLocationBroadcast nulls it, so a non-null value
     * means it was registered and not yet released.
     */
    private BroadcastReceiver mGeoFenceReceiver = null;
    /**
     * Ids of the fences the last good fix was inside; only changes in membership send enter or
     * leave events. stopLocating clears it, so the next window reports entry again.
     */
    private final java.util.Set<String> insideFences = new java.util.HashSet<>();

    /**
     * Random for each instance and sent as the "i_permission" extra of fence broadcasts; the
     * receiver drops any fence broadcast whose extra differs.
     */
    private final String mGeoFenceToken = UUID.randomUUID().toString();

    /**
     * Lazily creates the single instance; every caller shares its flags, handler and location
     * state.
     */
    public static synchronized AttendanceMgr getInstance() {
        synchronized (AttendanceMgr.class) {
            if (INSTANCE == null) {
                INSTANCE = new AttendanceMgr();
            }
        }
        return INSTANCE;
    }

    private AttendanceMgr() {
    }

    /**
     * Requires a logged-in account with a login corporation, because every preference key is built
     * from its corp id and user id. getAttendanceRules calls this again after each successful
     * download, so the alarms follow the latest rules.
     */
    public void init() {
        // Both keys combine corp id and user id, so each account keeps its own switches; alerts
        // default to off and auto sign-in defaults to on.
        NOTIFY_SHOW_WRAN = RCSApp.getInstance().getPreferences().getBoolean("notify_show_warn_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_" + AccountManager.getInstance().getAccount().getUserId(), false);
        AUTO_SIGNIN_SWITCH = RCSApp.getInstance().getPreferences().getBoolean("auto_sign_in_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_" + AccountManager.getInstance().getAccount().getUserId(), true);
        // getRules never returns null, but the time section may be absent, and then no alarm is
        // scheduled.
        AttendanceRulesBean rulesBean = getRules();

        if (rulesBean.getTime() != null) {
            if (rulesBean.getTime().hasTimeDetail()) {
                alermInitTime(rulesBean.getTime().getBegin(), rulesBean.getTime().getEnd());
            }
        }

    }

    /**
     * Cancels the four alarms through the PendingIntent fields, which only alermInitTime assigns.
     */
    public void deInit() {
        alermDeInitTime();
    }

    /**
     * Stores the switch under the same per-account key that init reads, so the choice survives a
     * restart.
     */
    public void autoSignInSwitchClick(boolean switchState) {
        AUTO_SIGNIN_SWITCH = switchState;
        RCSApp.getInstance().getPreferences().edit().putBoolean("auto_sign_in_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_" + AccountManager.getInstance().getAccount().getUserId(), switchState).commit();
    }

    /**
     * Once any change has been stored, the "notify_show_hander_" flag is set and later calls with
     * isByMe false are ignored. For example, (true, false) on a fresh account stores true and sets
     * the flag; a later (false, false) returns unchanged, while (false, true) stores false.
     */
    public void set_notify_show_warn(boolean notify_show_warn, boolean isByMe) {
        boolean isHander = RCSApp.getInstance().getPreferences().getBoolean("notify_show_hander_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_" + AccountManager.getInstance().getAccount().getUserId(), false);
        if (isHander && !isByMe) {
            return;
        }

        NOTIFY_SHOW_WRAN = notify_show_warn;
        RCSApp.getInstance().getPreferences().edit().putBoolean("notify_show_warn_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_" + AccountManager.getInstance().getAccount().getUserId(), notify_show_warn).commit();

        if (!isHander) {
            RCSApp.getInstance().getPreferences().edit().putBoolean("notify_show_hander_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_" + AccountManager.getInstance().getAccount().getUserId(), true).commit();
        }
    }

    /**
     * Handles one fired alarm: typeStatut is the "attendanceAlermType" value (10001 to 10004) and
     * time is the "time" extra from the four alarm intents. Only the first time detail whose
     * week_day equals today's Calendar.DAY_OF_WEEK (1 is Sunday, 7 is Saturday) is used. Re-arming
     * happens only inside that branch, so if a guard returns early or no detail matches today, no
     * next alarm is set here on KitKat and later, where the alarms are one-shot.
     */
    public void doSignAlert(Context context, int typeStatut, long time) {

        // An alarm can fire while no account is logged in; in that case nothing is done.
        if (AccountManager.getInstance().getAccount() == null) {
            return;
        }

        if (!NOTIFY_SHOW_WRAN) {
            return;
        }

        // A stored leave flag for this account stops both alerts and auto sign-in for this alarm.
        boolean isLeave = RCSApp.getInstance().getPreferences().getBoolean("is_leave" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_" + AccountManager.getInstance().getAccount().getUserId(), false);
        if (isLeave) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) RCSApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        AttendanceRulesBean rulesBean = getRules();
        if (rulesBean.getTime() == null) {
            return;
        }

        if (!rulesBean.getTime().hasTimeDetail()) {
            return;
        }
        int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        for (AttendanceRulesBean.TimeBean.TimeDetailsBean timeDetailsBean : rulesBean.getTime().getTime_details()) {

            if (timeDetailsBean.getWeek_day() == week) {

                // Begin alarm: re-arm it, then show the 10001 alert only if no sign-in time is
                // stored for today.
                if (typeStatut == 10001) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Re-arms the same one-shot alarm at the next future occurrence of the
                        // time carried by the intent, moved forward by whole days.
                        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, nextAlarmTime(time), 60 * 1000, alermOnPendingIntent);
                    } else {
                        // Before KitKat the alarm repeats daily by itself. Setting it again with
                        // the same PendingIntent replaces the existing alarm instead of adding a
                        // second one.
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, 24 * 3600 * 1000, alermOnPendingIntent);
                    }
                    if (!checkIfSignIn()) {
                        AlarmAlertActivty.startActivity(context, 10001);
                    }
                    return;

                } else if (typeStatut == 10002) {
                    MyLogger.getLogger(TAG).i("WORK_OFF sign in!");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, nextAlarmTime(time), 60 * 1000, alermOffPendingIntent);
                    } else {
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, 24 * 3600 * 1000, alermOffPendingIntent);
                    }

                    // With auto sign-in on, the work-off window lasts 30 seconds, and isWorkOff
                    // makes a failure or timeout fall back to the 10002 alert. With auto sign-in
                    // off, the alert is shown at once.
                    if (AUTO_SIGNIN_SWITCH) {
                        isWorkOff = true;
                        trySignIn(30 * 1000);
                    } else {
                        AlarmAlertActivty.startActivity(RCSApp.getInstance(), 10002);
                    }
                    return;
                } else if (typeStatut == 10003) {
                    if (AUTO_SIGNIN_SWITCH) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, nextAlarmTime(time), 60 * 1000, autoSignInFirstPendingIntent);
                        } else {
                            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, 24 * 3600 * 1000, autoSignInFirstPendingIntent);
                        }

                        if (!checkIfSignIn()) {
                            MyLogger.getLogger(TAG).i("AUTO_FIRST sign in!");
                            trySignIn(30 * 1000);
                        }
                    }
                    return;
                } else if (typeStatut == 10004) {
                    if (AUTO_SIGNIN_SWITCH) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, nextAlarmTime(time), 60 * 1000, autoSignInSecondPendingIntent);
                        } else {
                            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, 24 * 3600 * 1000, autoSignInSecondPendingIntent);
                        }

                        if (!checkIfSignIn()) {
                            MyLogger.getLogger(TAG).i("AUTO_SECOND sign in!");
                            trySignIn(1000 * 60 * 10);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Moves a past alarm time forward by whole days until it is later than now. Example: time is
     * Monday 08:50 and now is Wednesday 08:50:20. Tuesday 08:50 and Wednesday 08:50 are not later
     * than now, so Thursday 08:50 is returned. Because each intent's "time" extra stays fixed, the
     * loop may add several days.
     */
    private static long nextAlarmTime(long time) {
        long now = System.currentTimeMillis();
        while (time <= now) {
            time += AlarmManager.INTERVAL_DAY;
        }
        return time;
    }

    /**
     * Opens a locating window of the given length: START_LOCATING runs first and END_LOCATING
     * after time ms. If a sign-in succeeds earlier, END_LOCATING is posted at once, and its
     * stopLocating call removes this delayed one.
     */
    private void addSignInListener(long time) {
        mHandler.sendEmptyMessage(START_LOCATING);
        mHandler.sendEmptyMessageDelayed(END_LOCATING, time);
    }

    /**
     * Tries Wi-Fi first: if the connected network matches a Wi-Fi in the rules, a type 13 sign-in
     * is sent with that id. The locating window opens either way, and a fence sign-in during it is
     * dropped while the Wi-Fi request is still in flight.
     */
    private void trySignIn(long time) {
        int wifId = checkWifi(RCSApp.getInstance());

        // -1 means the connected network matches no Wi-Fi in the rules.
        if (wifId != -1) {
            signIn(wifId + "", 13, null);

            try {
                // Blocks the calling thread for one second between sending the Wi-Fi request and
                // opening the window.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        addSignInListener(time);
    }

    /**
     * Reuses the client and option if they already exist. registLocationBroadcast then starts
     * fixes only when the cached rules contain a location list.
     */
    public void startLocating(Context context) {
        if (locationClient == null) {
            locationClient = new AMapLocationClient(context.getApplicationContext());
        }
        if (locationOption == null) {
            locationOption = new AMapLocationClientOption();
        }
        registLocationBroadcast(context, locationClient, locationOption);
    }

    public void stopLocating(Context context) {

        // Teardown happens only when a client exists; if there is no client, even the pending
        // handler messages stay queued.
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
            // Removes every pending message, including a delayed END_LOCATING and any
            // SIGN_IN_RETRY, so nothing from this window runs later.
            mHandler.removeCallbacksAndMessages(null);
            unregistLocationBroadcast(context);
            // This makes the next window's first fix inside a fence count as an entry again.
            insideFences.clear();
        }
    }

    /**
     * Schedules a repeat of a failed auto sign-in after 10 seconds. signIn calls this on each
     * failure in a window that is not a work-off window, so retries continue every 10 seconds
     * until one succeeds or END_LOCATING clears the queue.
     */
    private void startRetrySignIn(String id, int type, String address) {
        Message message = Message.obtain();
        Bundle bundleData = new Bundle();
        bundleData.putString("id", id);
        bundleData.putInt("type", type);
        bundleData.putString("address", address);
        message.setData(bundleData);
        message.what = SIGN_IN_RETRY;
        mHandler.sendMessageDelayed(message, 10 * 1000);
    }

    /**
     * All four alarm intents share one action, but each uses its own request code (10001 to
     * 10004), so the PendingIntents stay distinct. FLAG_UPDATE_CURRENT replaces the "time" extra
     * of an existing one with the new value.
     */
    private void initAlermOnIntent(long time) {
        Intent alermOnIntent = new Intent("com.evrerel.ercs.qiye.receiver_attendance_task");
        alermOnIntent.putExtra("i_permission", "23r89yf8h234yr823y89");
        alermOnIntent.putExtra("attendanceAlermType", 10001);
        alermOnIntent.putExtra("time", time);

        alermOnPendingIntent = PendingIntent.getBroadcast(RCSApp.getInstance(), 10001, alermOnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Work-off counterpart under request code 10002; its "time" is the end time plus three
     * minutes.
     */
    private void initAlermOffIntent(long time) {
        Intent alermOffIntent = new Intent("com.evrerel.ercs.qiye.receiver_attendance_task");
        alermOffIntent.putExtra("i_permission", "23r89yf8h234yr823y89");
        alermOffIntent.putExtra("attendanceAlermType", 10002);
        alermOffIntent.putExtra("time", time);
        alermOffPendingIntent = PendingIntent.getBroadcast(RCSApp.getInstance(), 10002, alermOffIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * First auto sign-in intent, under request code 10003, scheduled 30 minutes before the begin
     * time.
     */
    private void initAutoSignInFirstIntent(long time) {
        Intent autoSignInFirstIntent = new Intent("com.evrerel.ercs.qiye.receiver_attendance_task");
        autoSignInFirstIntent.putExtra("i_permission", "23r89yf8h234yr823y89");
        autoSignInFirstIntent.putExtra("attendanceAlermType", 10003);
        autoSignInFirstIntent.putExtra("time", time);
        autoSignInFirstPendingIntent = PendingIntent.getBroadcast(RCSApp.getInstance(), 10003, autoSignInFirstIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Second auto sign-in intent, under request code 10004, scheduled 20 minutes before the begin
     * time.
     */
    private void initAutoSignInSecondIntent(long time) {
        Intent autoSignInSecondIntent = new Intent("com.evrerel.ercs.qiye.receiver_attendance_task");
        autoSignInSecondIntent.putExtra("i_permission", "23r89yf8h234yr823y89");
        autoSignInSecondIntent.putExtra("attendanceAlermType", 10004);
        autoSignInSecondIntent.putExtra("time", time);
        autoSignInSecondPendingIntent = PendingIntent.getBroadcast(RCSApp.getInstance(), 10004, autoSignInSecondIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Cancelling matches on action and request code and ignores extras, so it also removes alarms
     * that were set with an earlier "time".
     */
    private void alermDeInitTime() {
        AlarmManager alarmManager = (AlarmManager) RCSApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alermOnPendingIntent);
        alarmManager.cancel(alermOffPendingIntent);
        alarmManager.cancel(autoSignInFirstPendingIntent);
        alarmManager.cancel(autoSignInSecondPendingIntent);
    }

    /**
     * Turns the rule's begin and end strings, completed with ":00" and parsed as HH:mm:ss on
     * today's date, into four alarm times. Example: with begin "09:00", the begin alarm is at
     * 08:50, the second auto sign-in at 08:40 and the first at 08:30.
     */
    private void alermInitTime(String begin, String end) {
        AlarmManager alarmManager = (AlarmManager) RCSApp.getInstance().getSystemService(Context.ALARM_SERVICE);

        String beginTimeStr = DateUtils.getDateString(System.currentTimeMillis(), "yyyy-MM-dd") + " " + begin + ":00";
        long beginTime = DateUtils.parse(beginTimeStr, "yyyy-MM-dd HH:mm:ss") - 10 * 60 * 1000;

        long SecondAutoSignTime = DateUtils.parse(beginTimeStr, "yyyy-MM-dd HH:mm:ss") - 20 * 60 * 1000;
        long firstAutoSignTime = DateUtils.parse(beginTimeStr, "yyyy-MM-dd HH:mm:ss") - 30 * 60 * 1000;

        // The first auto sign-in moves to tomorrow as soon as now reaches the second's time. For
        // example, at 08:45 with begin 09:00 it becomes tomorrow 08:30.
        if (System.currentTimeMillis() >= SecondAutoSignTime) {
            firstAutoSignTime = firstAutoSignTime + AlarmManager.INTERVAL_DAY;
        }

        // 如果参数设置时间在当前系统时间之前，则设为第二天这个时间进行提醒
        if (System.currentTimeMillis() > beginTime) {
            // The begin and second alarms move together, and only once now has passed the begin
            // alarm. At 10:00 with begin 09:00, both become tomorrow's 08:50 and 08:40.
            beginTime += AlarmManager.INTERVAL_DAY;
            SecondAutoSignTime += AlarmManager.INTERVAL_DAY;
        }

        MyLogger.getLogger().d(TAG + " parse attendanceAlerm, beginTime=" + beginTimeStr);

        //下班时间3分钟后未打卡则唤醒
        String endTimeStr = DateUtils.getDateString(System.currentTimeMillis(), "yyyy-MM-dd") + " " + end + ":00";
        // workOffTime keeps today's end time even when endTime below moves to tomorrow, and
        // signInAfterTime compares against it. Example: with end "18:00", workOffTime is today
        // 18:00 and endTime is 18:03, or tomorrow 18:03 once now is past 18:03.
        workOffTime = DateUtils.parse(endTimeStr, "yyyy-MM-dd HH:mm:ss");
        long endTime = workOffTime + 3 * 60 * 1000;
        if (System.currentTimeMillis() > endTime) {//如果参数设置时间在当前系统时间之前，则设为第二天这个时间进行提醒
            endTime = endTime + AlarmManager.INTERVAL_DAY;
        }
        MyLogger.getLogger().d(TAG + " parse attendanceAlerm, endtime=" + endTimeStr);

        // The intents must be built before alermDeInitTime, because it cancels through these
        // fields.
        initAlermOnIntent(beginTime);
        initAlermOffIntent(endTime);
        initAutoSignInFirstIntent(firstAutoSignTime);
        initAutoSignInSecondIntent(SecondAutoSignTime);

        alermDeInitTime();

        // On KitKat and later the alarms are one-shot and may fire within one minute of the set
        // time; doSignAlert re-arms each one when it fires. On earlier versions each alarm repeats
        // every 24 hours by itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, beginTime, 60 * 1000, alermOnPendingIntent);
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, firstAutoSignTime, 60 * 1000, autoSignInFirstPendingIntent);
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, SecondAutoSignTime, 60 * 1000, autoSignInSecondPendingIntent);
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, endTime, 60 * 1000, alermOffPendingIntent);
        } else {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, beginTime, 24 * 3600 * 1000, alermOnPendingIntent);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstAutoSignTime, 24 * 3600 * 1000, autoSignInFirstPendingIntent);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, SecondAutoSignTime, 24 * 3600 * 1000, autoSignInSecondPendingIntent);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, endTime, 24 * 3600 * 1000, alermOffPendingIntent);
        }
    }

    /**
     * Signed in today means the stored sign time is not earlier than getTodayZero. With no stored
     * time the result is false; signIn writes the value on success as a millisecond string.
     */
    private boolean checkIfSignIn() {
        boolean isSigned = false;
        String temp = RCSApp.getInstance().getPreferences().getString(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_" + AccountManager.getInstance().getAccount().getUserId() + "_ATTENDANCE_SIGN_TIME", "");

        if (!TextUtils.isEmpty(temp)) {
            Long signTime = Long.parseLong(temp);
            long todayZero = getTodayZero();

            if (signTime >= todayZero) {
                isSigned = true;
            }
        }
        return isSigned;
    }

    /**
     * True when the stored sign time is at or after today's workOffTime. Example: end 18:00 and
     * last sign-in at 08:55 gives false, so the fence receiver still signs in during the work-off
     * window; a sign-in at 18:02 gives true.
     */
    private boolean signInAfterTime() {
        boolean isSigned = false;

        String temp = RCSApp.getInstance().getPreferences().getString(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_" + AccountManager.getInstance().getAccount().getUserId() + "_ATTENDANCE_SIGN_TIME", "");
        if (workOffTime != -1 && !TextUtils.isEmpty(temp)) {
            Long signTime = Long.parseLong(temp);

            if (signTime >= workOffTime) {
                isSigned = true;
            }
        }
        return isSigned;
    }

    /**
     * 00:00:01 today in Shanghai time.
     */
    public static long getTodayZero() {
        // The zone is set before setTime, so the fields describe the Shanghai day whatever the
        // device's zone is. A sign-in stamped in the first second after midnight there falls
        // before this cut-off.
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 1);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * 获取签到纪录
     *
     * @param type
     * @param day
     * @param isContinue
     * @param isPullDown 是否是下拉刷新
     */
    public void getAttendanceRecords(String recordId, String type, String day, final boolean isContinue, final boolean isPullDown) {
        // Loads one page of sign-in records and posts exactly one AttendanceRecordsLoadEvent. On
        // failure or an unparsable body it posts RESULT_ERROR; otherwise it posts a pull-down or
        // pull-up success type, chosen by isPullDown. Optional filters are sent only when
        // non-empty, and isContinue is passed back untouched.
        RequestParams requestParams = new RequestParams();
        requestParams.add("user_id", AccountManager.getInstance().getAccount().getUserId());
        requestParams.add("corp_id", "" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        if (isPullDown) {
            requestParams.add("direction", "1");// 1:下拉刷新，0：第一次获取或者上拉获取
        } else {
            requestParams.add("direction", "0");
        }
        if (!TextUtils.isEmpty(recordId)) {
            requestParams.add("record_id", recordId);
        }
        if (!TextUtils.isEmpty(type)) {
            requestParams.add("signin_type", type);
        }
        if (!TextUtils.isEmpty(day)) {
            requestParams.add("day", day);
        }


        HttpEqClient.get(HttpEqClient.Attendance.getAttendanceRecords(), requestParams, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                MyLogger.getLogger().d(TAG + ":get_attendance_records:failure [" + i + "]" + s);
                EventBus.getDefault().post(new AttendanceRecordsLoadEvent(AttendanceRecordsLoadEvent.RESULT_ERROR));
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                MyLogger.getLogger().d(TAG + ":get_attendance_records:success [" + i + "]" + s);
                List<AttendanceRecordBean> list = new ArrayList<>();
                AttendanceRecordsLoadEvent mEvent;
                if (isPullDown) {
                    mEvent = new AttendanceRecordsLoadEvent(AttendanceRecordsLoadEvent.PULL_DOWN_RESULT_SUCCESS);
                } else {
                    mEvent = new AttendanceRecordsLoadEvent(AttendanceRecordsLoadEvent.PULL_UP_RESULT_SUCCESS);
                }
                String time;
                boolean hasMoreRecords;
                JSONArray taskArray;
                try {
                    JSONObject temp = JSON.parseObject(s);
                    time = temp.getString("res_time");
                    // getInteger returns null when "has_more" is absent, and unboxing it throws
                    // into the catch below, so such a body is reported as an error. Only the value
                    // 1 means more pages.
                    if (temp.getInteger("has_more") == 1) {
                        hasMoreRecords = true;
                    } else {
                        hasMoreRecords = false;
                    }
                    taskArray = temp.getJSONArray("signin_records");

                    // The "out" object is optional; when present, it is attached to the event as a
                    // ContactStates.
                    JSONObject stateObj = temp.getJSONObject("out");
                    if (stateObj != null) {
                        ContactStates state = new ContactStates();
                        state.setEnd_time(stateObj.getString("end_time"));
                        state.setStart_time(stateObj.getString("start_time"));
                        state.setState(stateObj.getString("state"));
                        state.setUser_id(stateObj.getLong("user_id"));
                        mEvent.setContactStates(state);
                    }
                } catch (Exception e) {
                    MyLogger.getLogger().d("TaskMgr::getTaskListFormWeb, success back [" + s + "]is not JSON");
                    EventBus.getDefault().post(new AttendanceRecordsLoadEvent(AttendanceRecordsLoadEvent.RESULT_ERROR));
                    return;
                }

                // Records keep the server's order, and the list may be empty.
                for (int i1 = 0; i1 < taskArray.size(); i1++) {
                    JSONObject obj = taskArray.getJSONObject(i1);
                    AttendanceRecordBean arb = new AttendanceRecordBean();
                    arb.setId(obj.getInteger("id"));
                    arb.setLocation(obj.getString("location_name"));
                    arb.setState(obj.getString("state"));
                    arb.setTime(obj.getString("time"));
                    arb.setType(obj.getInteger("signin_type"));
                    arb.setAddress(obj.getString("address"));
                    list.add(arb);
                }
                mEvent.setTime(time);
                mEvent.setList(list);
                mEvent.setHasMoreRecords(hasMoreRecords);
                mEvent.setContinue(isContinue);
                EventBus.getDefault().post(mEvent);

            }
        });
    }

    /**
     * 签到
     *
     * @param id wifi或围栏id
     * @param type 签到类型
     * @param address 地址
     */
    public void signIn(final String id, final int type, final String address) {

        // Guards against overlapping requests: a call made while one is in flight returns at once
        // and posts no event.
        if (isSigning) {
            return;
        }

        // Both callbacks clear the flag before doing anything else, so a retry or follow-up
        // sign-in started from them is not blocked.
        isSigning = true;
        RequestParams requestParams = new RequestParams();
        requestParams.add("user_id", AccountManager.getInstance().getAccount().getUserId());
        requestParams.add("corp_id", "" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        requestParams.add("signin_type", type + "");
        if (!TextUtils.isEmpty(address)) {
            requestParams.add("address", address);
        }
        // trySignIn passes a Wi-Fi id with type 13 and the fence receiver passes a fence id with
        // type 1; both are sent as location_wifi_id.
        if (!TextUtils.isEmpty(id)) {
            requestParams.add("location_wifi_id", id);
        }
        HttpEqClient.post(HttpEqClient.Attendance.getAttendanceSignIn(), requestParams, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                MyLogger.getLogger(TAG).i("sign in failed: " + s);
                isSigning = false;
                // Failure handling depends on context. Outside a window the UI gets result 0. In a
                // work-off window the 10002 alert replaces any retry. In any other window the same
                // request repeats after 10 seconds.
                if (!isAutoSignIn) {
                    EventBus.getDefault().post(new AttendanceSignInEvent(0));
                } else if (isWorkOff) {
                    AlarmAlertActivty.startActivity(RCSApp.getInstance(), 10002);
                    isWorkOff = false;
                } else {
                    startRetrySignIn(id, type, address);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                isSigning = false;
                try {
                    // res_code is read even though the HTTP call succeeded; if the code is
                    // missing, the read throws and the catch handles it as a failure.
                    int result = JSON.parseObject(s).getInteger("res_code");
                    if (200 == result) {
                        MyLogger.getLogger(TAG).i("sign in success!");
                        // checkIfSignIn and signInAfterTime read this stored value; it is the
                        // device clock at the moment the response arrived.
                        RCSApp.getInstance().getPreferences().edit().putString(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_" + AccountManager.getInstance().getAccount().getUserId() + "_ATTENDANCE_SIGN_TIME", "" + System.currentTimeMillis()).commit();

                        if (isAutoSignIn) {
                            // Ends the window at once instead of waiting for the delayed
                            // END_LOCATING.
                            mHandler.sendEmptyMessage(END_LOCATING);
                        }
                        EventBus.getDefault().post(new AttendanceSignInEvent(1));

                        if (isWorkOff) {
                            isWorkOff = false;
                        }
                    } else {
                        // A non-200 code counts as a failure and refreshes the rules, which also
                        // reschedules the alarms if the download succeeds. No retry is scheduled
                        // here, even inside a window.
                        EventBus.getDefault().post(new AttendanceSignInEvent(0));
                        getAttendanceRules();
                    }
                } catch (Exception e) {
                    MyLogger.getLogger().e(e.toString());
                    EventBus.getDefault().post(new AttendanceSignInEvent(0));
                    getAttendanceRules();
                }
            }
        });
    }

    /**
     * Returns the id of the first Wi-Fi in the rules whose name equals the connected SSID, or -1
     * if none does. getSSID wraps the name in double quotes when it decodes as UTF-8, so both
     * forms are compared: a rule named Office matches both "\"Office\"" and "Office".
     */
    public int checkWifi(Context context) {
        int result = -1;
        AttendanceRulesBean rules = getRules();
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiMan.getConnectionInfo();
        String ssid = info.getSSID();
        if (!TextUtils.isEmpty(ssid)) {

            List<AttendanceRulesBean.LocationWifisBean> wifis = rules.getLocation_wifis();
            // With no Wi-Fi in the rules there can be no match.
            if (wifis == null) {
                return result;
            }
            for (int i = 0; i < wifis.size(); i++) {
                if (ssid.equals("\"" + wifis.get(i).getWifi_name() + "\"") || ssid.equals(wifis.get(i).getWifi_name())) {
                    result = wifis.get(i).getId();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Fetches the rules, caches them and rebuilds the alarms; every outcome posts at least one
     * AttendanceGetRulesEvent.
     */
    public void getAttendanceRules() {
        RequestParams requestParams = new RequestParams();
        requestParams.add("user_id", AccountManager.getInstance().getAccount().getUserId());
        requestParams.add("corp_id", "" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        HttpEqClient.get(HttpEqClient.Attendance.getAttendanceRules(), requestParams, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                MyLogger.getLogger().d(TAG + ":get_attendance_rules:failure [" + i + "]" + s);
                // An empty body posts RESULT_NET_ERROR and then RESULT_ERROR as well, because
                // there is no return between them; any other failure posts only RESULT_ERROR.
                if (TextUtils.isEmpty(s)) {
                    AttendanceGetRulesEvent mEvent = new AttendanceGetRulesEvent();
                    mEvent.setResult(AttendanceGetRulesEvent.RESULT_NET_ERROR);
                    EventBus.getDefault().post(mEvent);
                }
                AttendanceGetRulesEvent mEvent = new AttendanceGetRulesEvent();
                mEvent.setResult(AttendanceGetRulesEvent.RESULT_ERROR);
                EventBus.getDefault().post(mEvent);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                try {
                    int result = JSON.parseObject(s).getInteger("res_code");
                    if (200 == result) {
                        MyLogger.getLogger().d(TAG + ":get_attendance_rules:success [" + i + "]" + s);
                        // The body is parsed twice: once for res_code, then in full into the bean.
                        AttendanceRulesBean rules = JSON.parseObject(s, AttendanceRulesBean.class);
                        // Saving must come before init, because init reads the rules back from
                        // preferences to schedule the alarms.
                        saveRules(serialize(rules));
                        // Besides the alarms, init also re-reads both per-account switches.
                        AttendanceMgr.getInstance().init();
                        EventBus.getDefault().post(new AttendanceGetRulesEvent(AttendanceGetRulesEvent.RESULT_SUCCESS, rules));
                    } else {
                        MyLogger.getLogger().d(TAG + ":get_attendance_rules:failed [" + i + "]" + s);
                        AttendanceGetRulesEvent mEvent = new AttendanceGetRulesEvent();
                        mEvent.setResult(AttendanceGetRulesEvent.RESULT_ERROR);
                        EventBus.getDefault().post(mEvent);
                    }
                } catch (Exception e) {
                    MyLogger.getLogger().e(e.toString());
                    AttendanceGetRulesEvent mEvent = new AttendanceGetRulesEvent();
                    mEvent.setResult(AttendanceGetRulesEvent.RESULT_ERROR);
                    EventBus.getDefault().post(mEvent);
                }

            }

        });
    }

    /**
     * Sends the rules as Base64-encoded JSON in the "rule" parameter. The local cache is not
     * updated here; only getAttendanceRules writes it. Any HTTP success posts AttendanceSetEvent
     * without reading the body, and any failure posts an ErrorEvent with an empty message.
     */
    public void setRules(AttendanceRulesBean rule) {
        String json = JSON.toJSONString(rule);
        // Base64.DEFAULT wraps long output with line breaks, and those are sent as part of the
        // parameter.
        String body = Base64.encodeToString(json.getBytes(), Base64.DEFAULT);
        final RequestParams params = new RequestParams();
        params.add("user_id", AccountManager.getInstance().getAccount().getUserId());
        params.add("corp_id", AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "");
        params.add("rule", body);
        MyLogger.getLogger(AttendanceMgr.class.getName()).d(" set json = " + json);
        HttpEqClient.post(HttpEqClient.Attendance.getAttendanceSetRule(), params, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                MyLogger.getLogger().d(TAG + ":setRules:failure [" + i + "]" + s);
                EventBus.getDefault().post(new ErrorEvent(""));
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                MyLogger.getLogger().d(TAG + ":setRules:success [" + i + "]" + s);
                EventBus.getDefault().post(new AttendanceSetEvent());
            }

        });
    }

    public String serialize(AttendanceRulesBean rules) {
        return JSON.toJSONString(rules);
    }

    private AttendanceRulesBean deSerialization(String json) {
        return JSON.parseObject(json, AttendanceRulesBean.class);
    }

    /**
     * The cache key holds only the corp id, so all users of one corporation on this device share a
     * single cached rule set, unlike the per-user keys elsewhere.
     */
    public void saveRules(String strObject) {
        RCSApp.getInstance().getPreferences().edit().putString(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_" + "ATTENDANCE_RULES", strObject).commit();
    }

    /**
     * Never returns null: a null parse result is replaced by an empty bean, whose sections can
     * still be null, so callers check them.
     */
    public AttendanceRulesBean getRules() {
        String result = RCSApp.getInstance().getPreferences().getString(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_" + "ATTENDANCE_RULES", "");
        AttendanceRulesBean bean = deSerialization(result);
        return bean == null ? new AttendanceRulesBean() : bean;

    }

    /**
     * Does nothing when the rules list no locations. Each location becomes a fence keyed by its
     * id, checked on every location fix.
     */
    public void registLocationBroadcast(Context context, AMapLocationClient locationClient, AMapLocationClientOption mLocationOption) {
        AttendanceRulesBean rules = getRules();
        if (rules == null) {
            rules = new AttendanceRulesBean();
        }
        List<AttendanceRulesBean.LocationWifisBean> list = rules.getLocation_wifis();
        // Returning here leaves a client created but not started; stopLocating still destroys it.
        if (list == null) {
            return;
        }
        // CONNECTIVITY_ACTION broadcasts also reach the receiver, but it only logs them.
        IntentFilter fliter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        fliter.addAction(GEOFENCE_BROADCAST_ACTION);
        initReceiver();

        MyLogger.getLogger(TAG).i("registLocationBroadcast!");
        // Registered with no permission and no scheduler handler, so onReceive runs on the main
        // thread.
        context.registerReceiver(mGeoFenceReceiver, fliter, null, null);
        Intent intent2 = new Intent(GEOFENCE_BROADCAST_ACTION);
        // The package restriction and the mGeoFenceToken extra limit which broadcasts the receiver
        // acts on.
        intent2.setPackage(RCSApp.getInstance().getApplicationContext().getPackageName());
        intent2.putExtra("i_permission", mGeoFenceToken);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across windows; each
        // send adds that event's extras to it.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(RCSApp.getInstance().getApplicationContext(), 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        final AMapLocationListener fenceListener = new AMapLocationListener() {

            @Override
            public void onLocationChanged(AMapLocation loc) {
                if (null != loc) {
                    int errorCode = loc.getErrorCode();
                    // A failed fix posts result 2 and skips the fence check, so fence membership
                    // stays as it was until the next good fix.
                    if (errorCode != 0) {
                        StringBuffer sb = new StringBuffer();
                        //errCode等于0代表定位成功，其他的为定位失败
                        sb.append("定位失败" + "\n");
                        sb.append("错误码:" + loc.getErrorCode() + "\n");
                        sb.append("错误信息:" + loc.getErrorInfo() + "\n");
                        sb.append("错误描述:" + loc.getLocationDetail() + "\n");
                        MyLogger.getLogger().d(TAG + "获取位置失败：" + sb.toString());
                        AttendanceLocationEvent mEvent = new AttendanceLocationEvent();
                        mEvent.setResult(2);
                        EventBus.getDefault().post(mEvent);
                    } else {
                        checkGeoFences(list, loc, mPendingIntent);
                    }
                }
            }
        };
        // The listener is set before startLocation so that the first fix already reaches the fence
        // check.
        locationClient.setLocationListener(fenceListener);
        // High-accuracy fixes every 2 seconds for as long as the window lasts.
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setInterval(2000);
        locationClient.setLocationOption(mLocationOption);
        locationClient.startLocation();
        // The served amap client gives no fix without Amap's network location: the device's own fix goes to the
        // same listener.
        MLocationUtil.getInstance().getLocation(MLocationUtil.toAMap(fenceListener));
    }

    /**
     * The served location library has no fence alerts, so each fix is checked against the fences here: entering
     * one sends the fence PendingIntent with event 1, leaving it with event 2, as the receiver reads them.
     */
    private void checkGeoFences(List<AttendanceRulesBean.LocationWifisBean> list, AMapLocation loc, PendingIntent pendingIntent) {
        // distanceBetween puts the distance in metres into distance[0], and it is compared with
        // the scope unchanged. Example: with scope 200, fixes at 150, 180 and 250 send an enter
        // event on the first, nothing on the second and a leave event on the third.
        for (AttendanceRulesBean.LocationWifisBean fence : list) {
            float[] distance = new float[1];
            android.location.Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), fence.getLatitude(), fence.getLongitude(), distance);
            String id = fence.getId() + "";
            boolean inside = distance[0] <= fence.getScope();
            if (inside != insideFences.contains(id)) {
                if (inside) {
                    insideFences.add(id);
                } else {
                    insideFences.remove(id);
                }
                try {
                    // The fill-in intent adds "event" and "fenceid" to the base intent, which
                    // already carries the token the receiver checks.
                    pendingIntent.send(RCSApp.getInstance().getApplicationContext(), 0, new Intent().putExtra("event", inside ? 1 : 2).putExtra("fenceid", id));
                } catch (PendingIntent.CanceledException e) {
                    MyLogger.getLogger().e(TAG + e.getMessage());
                }
            }
        }
    }

    /**
     * After the first call the field is null, so repeated calls do nothing.
     */
    public void unregistLocationBroadcast(Context context) {
        if (mGeoFenceReceiver != null) {
            MyLogger.getLogger(TAG).i("unregistLocationBroadcast!");
            context.unregisterReceiver(mGeoFenceReceiver);
            mGeoFenceReceiver = null;
        }
    }

    /**
     * For each non-null fix it posts one GetCurrentAddressEvent. The result is 1 with the trimmed
     * address and position, or 0 when the fix failed or the trimmed address is empty. A null
     * location posts nothing.
     */
    public void getCurrentAddress(Context context) {
        MyLogger.getLogger().d(TAG + " getCurrentAddress!");
        // A new one-shot client is created per call and destroyed on its first callback.
        AMapLocationClient onceClient = new AMapLocationClient(RCSApp.getInstance().getApplicationContext());
        AMapLocationClientOption onceOption = new AMapLocationClientOption();
        onceOption.setOnceLocation(true);
        onceClient.setLocationOption(onceOption);
        final AMapLocationListener onceListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation loc) {
                // The client is stopped and destroyed before the result is handled, whichever
                // source delivered the fix.
                onceClient.stopLocation();
                onceClient.onDestroy();
                if (null != loc) {
                    int errorCode = loc.getErrorCode();
                    if (errorCode == 0) {
                        // replaceFirst treats its first argument as a regex and removes the first
                        // match of province followed by city. Example: address "ProvinceCityStreet
                        // 1" with province "Province" and city "City" becomes "Street 1".
                        String result = loc.getAddress().replaceFirst(loc.getProvince() + loc.getCity(), "");
                        LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
                        GetCurrentAddressEvent mEvent = new GetCurrentAddressEvent();
                        if (TextUtils.isEmpty(result)) {
                            mEvent.setResult(0);
                        } else {
                            mEvent.setAddress(result);
                            mEvent.setLatLng(latLng);
                            mEvent.setResult(1);
                        }
                        MyLogger.getLogger().d(TAG + " current postion: " + result);
                        EventBus.getDefault().post(mEvent);
                    } else {
                        MyLogger.getLogger().d(TAG + " location error: " + loc.getErrorCode());
                        GetCurrentAddressEvent mEvent = new GetCurrentAddressEvent();
                        mEvent.setResult(0);
                        EventBus.getDefault().post(mEvent);
                    }
                }
            }
        };
        onceClient.setLocationListener(onceListener);
        onceClient.startLocation();
        // The served amap client gives no fix without Amap's network location: the device's own fix goes to the
        // same listener.
        MLocationUtil.getInstance().getLocation(MLocationUtil.toAMap(onceListener));
    }

    /**
     * Builds the receiver only once. registLocationBroadcast registers it in each window, and
     * unregistLocationBroadcast releases it.
     */
    private void initReceiver() {
        if (mGeoFenceReceiver == null) {
            mGeoFenceReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    MyLogger.getLogger().d(TAG + "location receive!");
                    String action = intent.getAction();
                    if (action.equals(GEOFENCE_BROADCAST_ACTION)) {
                        // Fence broadcasts that do not carry this instance's token are ignored.
                        if (!mGeoFenceToken.equals(intent.getStringExtra("i_permission"))) {
                            return;
                        }
                        Bundle bundle = intent.getExtras();
                        int status = bundle.getInt("event");
                        String geoFenceId = bundle.getString("fenceid");
                        if (status == 1) {
                            // Entry triggers a sign-in only inside a window, and then only if the
                            // work-off window has no sign-in since today's end time, or there is
                            // no sign-in today at all. Example: with end 18:00 and a sign-in at
                            // 08:55, a work-off window signs in; a morning window with a sign-in
                            // already stored sends nothing.
                            if (isAutoSignIn && ((isWorkOff && !signInAfterTime()) || !checkIfSignIn())) {
                                signIn(geoFenceId, 1, "");
                            }
                            // The entry event is posted whether or not a sign-in was sent, with
                            // result 1 and the fence id.
                            AttendanceLocationEvent mEvent = new AttendanceLocationEvent();
                            mEvent.setLocationId(geoFenceId);
                            mEvent.setResult(1);
                            EventBus.getDefault().post(mEvent);
                            MyLogger.getLogger().d(TAG + "进入围栏区域");
                        } else if (status == 2) {
                            MyLogger.getLogger().d(TAG + "离开围栏区域");
                            AttendanceLocationEvent mEvent = new AttendanceLocationEvent();
                            mEvent.setLocationId(geoFenceId);
                            mEvent.setResult(0);
                            EventBus.getDefault().post(mEvent);
                        }
                    }
                }
            };
        }
    }

    /**
     * The day filter is optional. The whole body is parsed into a TeamStatisticsBean, and parse
     * errors and HTTP failures both post RESULT_ERROR.
     */
    public void getTeamStatistics(String day) {
        RequestParams requestParams = new RequestParams();
        requestParams.add("user_id", AccountManager.getInstance().getAccount().getUserId());
        requestParams.add("corp_id", "" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        if (!TextUtils.isEmpty(day)) {
            requestParams.add("day", day);
        }

        HttpEqClient.get(HttpEqClient.Attendance.getTeamStatistics(), requestParams, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                MyLogger.getLogger().d(TAG + " get team statistics: " + s);
                TeamStatisticsEvent mEvent = new TeamStatisticsEvent();
                mEvent.setResult(TeamStatisticsEvent.RESULT_ERROR);
                EventBus.getDefault().post(mEvent);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                try {
                    TeamStatisticsBean teamStatistics = JSON.parseObject(s, TeamStatisticsBean.class);
                    TeamStatisticsEvent mEvent = new TeamStatisticsEvent();
                    mEvent.setTeamStatisticsBean(teamStatistics);
                    mEvent.setResult(TeamStatisticsEvent.RESULT_SUCCESS);
                    EventBus.getDefault().post(mEvent);
                } catch (Exception e) {
                    MyLogger.getLogger().d(TAG + " get team statistics: " + s);
                    MyLogger.getLogger().e(e.toString());
                    TeamStatisticsEvent mEvent = new TeamStatisticsEvent();
                    mEvent.setResult(TeamStatisticsEvent.RESULT_ERROR);
                    EventBus.getDefault().post(mEvent);
                }
            }
        });
    }

    /**
     * The month filter is optional. Each element of "states" becomes an integer through its string
     * form, so 3 and "3" both give 3. A non-integer throws into the catch and posts RESULT_ERROR,
     * while a missing array gives a successful empty list.
     */
    public void getMyStatistics(String month) {
        RequestParams requestParams = new RequestParams();
        requestParams.add("user_id", AccountManager.getInstance().getAccount().getUserId());
        requestParams.add("corp_id", "" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        if (!TextUtils.isEmpty(month)) {
            requestParams.add("month", month);
        }

        HttpEqClient.get(HttpEqClient.Attendance.getMyStatistics(), requestParams, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                MyLogger.getLogger().d(TAG + " get my statistics: " + s);
                MyStatisticsEvent mEvent = new MyStatisticsEvent();
                mEvent.setResult(MyStatisticsEvent.RESULT_ERROR);
                EventBus.getDefault().post(mEvent);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                try {
                    JSONArray jsonArray = JSON.parseObject(s).getJSONArray("states");
                    ArrayList<Integer> states = new ArrayList<>();
                    if (jsonArray != null) {
                        for (int i1 = 0; i1 < jsonArray.size(); i1++) {
                            states.add(Integer.valueOf(jsonArray.get(i1).toString()));
                        }
                    }
                    MyStatisticsEvent mEvent = new MyStatisticsEvent();
                    mEvent.setResult(MyStatisticsEvent.RESULT_SUCCESS);
                    mEvent.setStatusList(states);
                    EventBus.getDefault().post(mEvent);
                } catch (Exception e) {
                    MyLogger.getLogger().d("TaskMgr::getTaskListFormWeb, success back [" + s + "]is not JSON");
                    MyStatisticsEvent mEvent = new MyStatisticsEvent();
                    mEvent.setResult(MyStatisticsEvent.RESULT_ERROR);
                    EventBus.getDefault().post(mEvent);
                }
            }
        });
    }


    /**
     * day and state are always sent. Elements of "user_ids" become strings, and a missing array
     * gives a successful empty list.
     */
    public void getStateDetailList(String day, String state) {
        RequestParams requestParams = new RequestParams();
        requestParams.add("user_id", AccountManager.getInstance().getAccount().getUserId());
        requestParams.add("corp_id", "" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        requestParams.add("day", day);
        requestParams.add("state", state);

        HttpEqClient.get(HttpEqClient.Attendance.getStateList(), requestParams, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                MyLogger.getLogger().d(TAG + " get state detail list: " + s);
                StateDetailsListEvent mEvent = new StateDetailsListEvent();
                mEvent.setResult(StateDetailsListEvent.RESULT_ERROR);
                EventBus.getDefault().post(mEvent);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                try {
                    JSONArray jsonArray = JSON.parseObject(s).getJSONArray("user_ids");
                    ArrayList<String> states = new ArrayList<>();
                    if (jsonArray != null) {
                        for (int i1 = 0; i1 < jsonArray.size(); i1++) {
                            states.add(jsonArray.get(i1).toString());
                        }
                    }
                    StateDetailsListEvent mEvent = new StateDetailsListEvent();
                    mEvent.setResult(StateDetailsListEvent.RESULT_SUCCESS);
                    mEvent.setStateDetailList(states);
                    EventBus.getDefault().post(mEvent);
                } catch (Exception e) {
                    MyLogger.getLogger().d("TaskMgr::get state detail list, success back [" + s + "]is not JSON");
                    StateDetailsListEvent mEvent = new StateDetailsListEvent();
                    mEvent.setResult(StateDetailsListEvent.RESULT_ERROR);
                    EventBus.getDefault().post(mEvent);
                }
            }
        });

    }

    /**
     * Looks up uid in the login corporation's states list, and the first entry with that user id
     * decides: state "7" gives 1, "8" gives 2 and any other value gives 0. A null or empty list,
     * an empty uid or no matching entry all give 0.
     */
    public int getLeaveState(String uid) {
        int leaveState = 0;
        List<ContactStates> states = AccountManager.getInstance().getAccount().getLoginCorporation().getStatesList();
        if (states != null && states.size() > 0) {
            if (!TextUtils.isEmpty(uid)) {
                for (int index = 0; index < states.size(); index++) {
                    ContactStates dummy = states.get(index);
                    // User ids are compared as strings, since getUser_id is concatenated with an
                    // empty string.
                    if (uid.equals(dummy.getUser_id() + "")) {
                        if (dummy.getState().equals("7")) {
                            return 1;
                        } else if (dummy.getState().equals("8")) {
                            leaveState = 2;
                        }

                        return leaveState;
                    }
                }
            }
        }
        return leaveState;
    }

}
