package com.evrerel.ercs.discover.attendance.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.message.Incoming;
import com.evrerel.ercs.stub.AmapStandIn;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    static final String WEEKDAYS = "{\"time\":{\"begin\":\"09:00\",\"end\":\"18:00\",\"time_details\":[{\"week_day\":2},"
            + "{\"week_day\":3},{\"week_day\":4},{\"week_day\":5},{\"week_day\":6}]},\"location_wifis\":[{\"id\":5,"
            + "\"location_name\":\"总部\",\"address\":\"中关村大街1号\",\"latitude\":39.9,\"longitude\":116.4,\"scope\":200}]}";

    private final ApiServer api = new ApiServer();

    @Before
    public void setUp() throws Exception {
        Attendance.begin(api);
    }

    @After
    public void tearDown() throws Exception {
        Attendance.end(api);
    }

    private static Activity menu(Activity screen, int item) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Shadows.shadowOf(screen).clickMenuItem(item);
        return AppHost.next(screen);
    }

    @Test
    public void anAdminAddsSaturdayAndTheOfficeWifiAndTheRulesShowThem() {
        long corp = Attendance.login(api, WEEKDAYS);
        Activity screen = Attendance.openAttendance(AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1")));
        AppHost.waitFor("the rules", () -> AppHost.screen(screen).contains("不在考勤范围内"));

        Activity settings = menu(screen, 4);
        assertTrue(AppHost.screen(settings), AppHost.screen(settings).contains("周一、周二、周三、周四、周五"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        settings.findViewById(R.id.rl_signin_set_days).performClick();
        ShadowLooper.idleMainLooper();
        Dialog days = ShadowDialog.getLatestDialog();
        android.widget.ListView weekDays = Attendance.find(days.getWindow().getDecorView(), android.widget.ListView.class);
        weekDays.performItemClick(null, 6, 6);
        Attendance.clickIn(days.getWindow().getDecorView(), "确定");

        ScanResult office = new ScanResult();
        office.SSID = "ERCS-Office";
        office.BSSID = "00:11:22:33:44:55";
        Shadows.shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Collections.singletonList(office));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Attendance.row((android.widget.ListView) settings.findViewById(R.id.tv_location_name), 0, R.id.tv_add_wifi).performClick();
        Intent started = Shadows.shadowOf(settings).peekNextStartedActivity();
        Activity wifi = AppHost.next(settings);
        Attendance.row((android.widget.ListView) wifi.findViewById(R.id.tv_wifi_name), 0, R.id.ck_wifi).performClick();
        wifi.findViewById(R.id.title_confirm_btn).performClick();
        Shadows.shadowOf(settings).receiveResult(started, Shadows.shadowOf(wifi).getResultCode(),
                Shadows.shadowOf(wifi).getResultIntent());
        assertTrue(AppHost.screen(settings), AppHost.screen(settings).contains("周一、周二、周三、周四、周五、周六"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        settings.findViewById(R.id.title_cancel_btn).performClick();

        // the app stores its copy once the server has answered, which the rules screen shows
        AppHost.waitFor("the saved rules", () -> com.evrerel.ercs.discover.attendance.manager.AttendanceMgr.getInstance()
                .getRules().getTime().getTime_details().size() == 6);
        JSONObject place = api.attendance.rules(corp).getJSONArray("location_wifis").getJSONObject(0);
        assertEquals("ERCS-Office", place.getString("wifi_name"));
        assertEquals(7, api.attendance.rules(corp).getJSONObject("time").getJSONArray("time_details")
                .getJSONObject(5).getIntValue("week_day"));

        Activity rules = menu(screen, 1);
        assertTrue(AppHost.screen(rules), AppHost.screen(rules).contains("考勤日：周一、周二、周三、周四、周五、周六"));
    }

    /** Hours set but no workday chosen yet: the settings open on the hours and an empty day list. */
    @Test
    public void anAdminWhoHasNotChosenWorkdaysYetOpensTheSettings() {
        Attendance.login(api, WEEKDAYS.replaceAll("\"time_details\":\\[[^\\]]*]", "\"time_details\":[]"));
        Activity screen = Attendance.openAttendance(AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1")));
        AppHost.waitFor("the rules", () -> AppHost.screen(screen).contains("不在考勤范围内"));

        Activity settings = menu(screen, 4);
        assertEquals("09:00", ((TextView) settings.findViewById(R.id.tv_signin_begintime)).getText().toString());
        assertEquals("", ((TextView) settings.findViewById(R.id.tv_signin_set_days)).getText().toString());
    }

    /** The office's id is the one the app gives the new place; the new place gets the server's own and a sign-in there names it. */
    @Test
    public void aPlacePickedOnTheMapScreenBecomesAnOfficeOfTheRule() {
        long corp = Attendance.login(api, WEEKDAYS.replace("\"id\":5", "\"id\":" + (ViewUtil.generateViewId() + 1)));
        Attendance.standAt(40.05, 116.3);
        AmapStandIn.addPlace("上地分部", "上地十街10号", 40.0504, 116.3003);
        Activity main = AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1"));
        Activity screen = Attendance.openAttendance(main);
        AppHost.waitFor("the rules", () -> AppHost.screen(screen).contains("不在考勤范围内"));
        Activity settings = menu(screen, 4);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        settings.findViewById(R.id.rl_add_location).performClick();
        Intent started = Shadows.shadowOf(settings).peekNextStartedActivity();
        Activity map = AppHost.next(settings);
        RecyclerView rows = (RecyclerView) map.findViewById(R.id.locations_rv);
        AppHost.waitFor("the nearby place", () -> rows.getAdapter().getItemCount() == 2);
        assertTrue(Incoming.texts(Incoming.laidOut(map, R.id.locations_rv)).contains("上地分部|上地十街10号"));
        Incoming.tap(rows.getChildAt(1));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Shadows.shadowOf(map).clickMenuItem(R.id.action_location_send);
        // The map takes the screenshot when it draws its next frame.
        View drawn = map.findViewById(R.id.map);
        drawn.draw(new Canvas(Bitmap.createBitmap(drawn.getWidth(), drawn.getHeight(), Bitmap.Config.ARGB_8888)));
        AppHost.waitFor("the picked place", map::isFinishing);
        Shadows.shadowOf(settings).receiveResult(started, Shadows.shadowOf(map).getResultCode(), Shadows.shadowOf(map).getResultIntent());
        ShadowLooper.idleMainLooper();
        Attendance.clickIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        settings.findViewById(R.id.title_cancel_btn).performClick();

        AppHost.waitFor("the saved place", () -> api.attendance.rules(corp).getJSONArray("location_wifis").size() == 2);
        JSONObject place = api.attendance.rules(corp).getJSONArray("location_wifis").getJSONObject(1);
        assertEquals("上地分部", place.getString("location_name"));
        assertEquals(40.0504, place.getDoubleValue("latitude"), 1e-9);

        Activity there = Attendance.openAttendance(main);
        // the screen fetches the rules again, and the stored place then holds the server's id
        AppHost.waitFor("the server's id", () -> com.evrerel.ercs.discover.attendance.manager.AttendanceMgr.getInstance().getRules()
                .getLocation_wifis().get(1).getId() == api.attendance.rules(corp).getJSONArray("location_wifis").getJSONObject(1).getIntValue("id"));
        AppHost.waitFor("the new place", () -> AppHost.screen(there).contains("在考勤范围内：上地分部"));
        Attendance.press(there, "签到");
        AppHost.waitFor("the sign-in", () -> api.attendance.records(corp).size() == 1);
        assertEquals("上地分部", api.attendance.records(corp).get(0).getString("location_name"));
    }

    /** Turns the hour wheel of the time dialog shown last to {@code hour}, as a fling that settles there would. */
    private static void pickHour(int hour) {
        ShadowLooper.idleMainLooper();
        View picker = ShadowDialog.getLatestDialog().findViewById(R.id.select_dt).findViewById(R.id.np_hour);
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, picker, "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, hour), ReflectionHelpers.ClassParameter.from(boolean.class, true));
        Attendance.clickIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), picker.getContext().getString(R.string.task_make_ok));
    }

    @Test
    public void anAdminMovesTheWorkingHoursAndAnEndTooEarlyIsRefused() {
        long corp = Attendance.login(api, WEEKDAYS);
        Activity screen = Attendance.openAttendance(AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1")));
        AppHost.waitFor("the rules", () -> AppHost.screen(screen).contains("不在考勤范围内"));
        Activity settings = menu(screen, 4);

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        settings.findViewById(R.id.rl_signin_set_begintime).performClick();
        pickHour(8);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        settings.findViewById(R.id.rl_signin_set_endtime).performClick();
        pickHour(8);
        ShadowLooper.idleMainLooper();
        Attendance.clickIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "知道了");
        assertEquals("08:00", ((TextView) settings.findViewById(R.id.tv_signin_begintime)).getText().toString());
        assertEquals("18:00", ((TextView) settings.findViewById(R.id.tv_signin_set_endtime)).getText().toString());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        settings.findViewById(R.id.rl_signin_set_endtime).performClick();
        pickHour(17);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        settings.findViewById(R.id.title_cancel_btn).performClick();

        AppHost.waitFor("the saved hours", () -> "17:00".equals(api.attendance.rules(corp).getJSONObject("time").getString("end")));
        assertEquals("08:00", api.attendance.rules(corp).getJSONObject("time").getString("begin"));
    }
}
