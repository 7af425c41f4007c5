package com.evrerel.ercs.discover.attendance.activity;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AttendanceActivityTest {
    static final String RULES = "{\"time\":{\"begin\":\"09:00\",\"end\":\"18:00\",\"time_details\":[{\"week_day\":1},"
            + "{\"week_day\":2},{\"week_day\":3},{\"week_day\":4},{\"week_day\":5},{\"week_day\":6},{\"week_day\":7}]},"
            + "\"location_wifis\":[{\"location_name\":\"总部\",\"address\":\"中关村大街1号\",\"latitude\":39.9,"
            + "\"longitude\":116.4,\"scope\":200},{\"wifi_name\":\"ERCS-Office\",\"mac\":\"00:11:22:33:44:55\"}]}";

    private final ApiServer api = new ApiServer();
    long corp;

    @Before
    public void setUp() throws Exception {
        Attendance.begin(api);
    }

    @After
    public void tearDown() throws Exception {
        Attendance.end(api);
    }

    Activity login() {
        corp = Attendance.login(api, RULES);
        return AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1"));
    }

    @Test
    public void signsInByPlaceAndByWifiAndNotOutsideBoth() {
        Activity main = login();
        Attendance.standAt(39.9003, 116.4002);
        Activity screen = Attendance.openAttendance(main);
        AppHost.waitFor("the sign-in place", () -> AppHost.screen(screen).contains("在考勤范围内：总部"));
        Attendance.press(screen, "签到");
        AppHost.waitFor("the sign-in", () -> api.attendance.records(corp).size() == 1);
        AppHost.waitFor("the button back", () -> AppHost.screen(screen).contains("签到\n"));
        Attendance.press(screen, "签到");
        AppHost.waitFor("the sign-out", () -> api.attendance.records(corp).size() == 2);
        List<JSONObject> records = api.attendance.records(corp);
        assertEquals(1, records.get(0).getIntValue("signin_type"));
        assertEquals("总部", records.get(1).getString("location_name"));
        AppHost.waitFor("the records", () -> Attendance.shownRecords(screen) == 2);

        Attendance.standAt(31.2, 121.5);
        Attendance.joinWifi("ERCS-Office");
        Activity wifiScreen = Attendance.openAttendance(main);
        AppHost.waitFor("the Wi-Fi", () -> AppHost.screen(wifiScreen).contains("已连接考勤Wi-Fi"));
        Attendance.press(wifiScreen, "签到");
        AppHost.waitFor("the Wi-Fi sign-in", () -> api.attendance.records(corp).size() == 3);
        assertEquals(13, api.attendance.records(corp).get(2).getIntValue("signin_type"));

        Attendance.joinWifi("Cafe");
        Activity outside = Attendance.openAttendance(main);
        AppHost.waitFor("the address", () -> AppHost.screen(outside).contains("不在考勤范围内"));
        Attendance.press(outside, "外勤签到");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(3, api.attendance.records(corp).size());
        assertTrue(AppHost.screen(outside), AppHost.screen(outside).contains("外勤签到"));
    }

    @Test
    public void aSignInWithRulesChangedMeanwhileIsRefusedAndTheRulesReload() {
        Activity main = login();
        Attendance.joinWifi("ERCS-Office");
        Activity screen = Attendance.openAttendance(main);
        AppHost.waitFor("the Wi-Fi", () -> AppHost.screen(screen).contains("已连接考勤Wi-Fi"));
        // The admin drops the Wi-Fi on another device.
        api.attendance.setRules(corp, SettingsActivityTest.WEEKDAYS);
        Attendance.press(screen, "签到");
        AppHost.waitFor("the refusal", () -> "签到失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        AppHost.waitFor("the new rules", () -> AppHost.screen(screen).contains("不在考勤范围内"));
        assertEquals(0, api.attendance.records(corp).size());
    }
}
