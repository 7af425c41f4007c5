package com.evrerel.ercs.discover.attendance.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.activity.MainTabActivity;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlarmAlertActivtyTest {
    private final ApiServer api = new ApiServer();

    @Before
    public void setUp() throws Exception {
        Attendance.begin(api);
    }

    @After
    public void tearDown() throws Exception {
        Attendance.end(api);
    }

    /** Fires the scheduled attendance alarm of this type, as the alarm manager would at its time. */
    private static void fire(int type) throws Exception {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarms).getScheduledAlarms()) {
            PendingIntent operation = alarm.operation;
            Intent saved = operation == null ? null : Shadows.shadowOf(operation).getSavedIntent();
            if (saved != null && saved.getIntExtra("attendanceAlermType", 0) == type) {
                operation.send();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no alarm " + type);
    }

    private static Intent nextStarted() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Logs in, loads the rules on the attendance screen (which sets the alarms) and turns the reminders on. */
    private long remindersOn() {
        long corp = Attendance.login(api, AttendanceActivityTest.RULES);
        Activity screen = Attendance.openAttendance(AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1")));
        AppHost.waitFor("the rules", () -> AppHost.screen(screen).contains("不在考勤范围内"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Shadows.shadowOf(screen).clickMenuItem(3);
        Activity reminders = AppHost.next(screen);
        ((Switch) reminders.findViewById(R.id.switch_signin_set_notify)).performClick();
        while (nextStarted() != null) {
        }
        return corp;
    }

    @Test
    public void theMorningAlarmRemindsAndTheAutoAlarmSignsInByWifi() throws Exception {
        long corp = remindersOn();

        fire(AlarmAlertActivty.WORK_ON);
        Intent remind = nextStarted();
        assertEquals(AlarmAlertActivty.class.getName(), remind.getComponent().getClassName());
        Activity alert = Robolectric.buildActivity(AlarmAlertActivty.class, remind).setup().get();
        Attendance.clickIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "马上去签到");
        Intent toSignIn = Shadows.shadowOf(alert).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), toSignIn.getComponent().getClassName());
        assertEquals(9, toSignIn.getIntExtra("notification_type", -1));

        Attendance.joinWifi("ERCS-Office");
        fire(AlarmAlertActivty.AUTO_FIRST);
        AppHost.waitFor("the automatic sign-in", () -> api.attendance.records(corp).size() == 1);
        assertEquals(13, api.attendance.records(corp).get(0).getIntValue("signin_type"));
        // Signed in today: the next reminder stays away.
        AppHost.waitFor("the sign time", () -> RuntimeEnvironment.getApplication().getSharedPreferences("eq", Context.MODE_PRIVATE)
                .getAll().keySet().stream().anyMatch(k -> k.endsWith("_ATTENDANCE_SIGN_TIME")));
        while (nextStarted() != null) {
        }
        fire(AlarmAlertActivty.WORK_ON);
        assertNull(nextStarted());
    }

    @Test
    public void aSignInEarlyThisMorningStillCountsAsToday() throws Exception {
        long corp = remindersOn();
        Calendar morning = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        morning.set(Calendar.HOUR_OF_DAY, 0);
        morning.set(Calendar.MINUTE, 30);
        RCSApp.getInstance().getPreferences().edit().putString(corp + "_"
                + AccountManager.getInstance().getAccount().getUserId() + "_ATTENDANCE_SIGN_TIME",
                String.valueOf(morning.getTimeInMillis())).commit();
        fire(AlarmAlertActivty.WORK_ON);
        assertNull(nextStarted());
    }

    @Test
    public void theAutoAlarmSignsInInsideThePlace() throws Exception {
        long corp = remindersOn();
        Attendance.standAt(39.9004, 116.4003);
        fire(AlarmAlertActivty.AUTO_FIRST);
        AppHost.waitFor("the automatic sign-in", () -> api.attendance.records(corp).size() == 1);
        assertEquals("总部", api.attendance.records(corp).get(0).getString("location_name"));
    }
}
