package com.evrerel.ercs.discover.attendance.activity;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.stub.ApiServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** Helpers of the attendance tests: the stand-in, the device's position and Wi-Fi, presses. */
final class Attendance {
    private Attendance() {
    }

    static void begin(ApiServer api) throws Exception {
        api.start();
        System.setProperty("ercs.api.host", api.getBaseUrl());
        AppHost.begin();
        // The attendance manager (its sign-in in flight) outlives a test.
        Field manager = com.evrerel.ercs.discover.attendance.manager.AttendanceMgr.class.getDeclaredField("INSTANCE");
        manager.setAccessible(true);
        manager.set(null, null);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    /**
     * Ends the run: the stand-in stops and the screens that are still open leave the event bus, as they would when
     * the app's process ends (the bus is static, so the next test would see them otherwise).
     */
    static void end(ApiServer api) throws Exception {
        api.stop();
        Field subscribers = de.greenrobot.event.EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        for (Object subscriber : new java.util.ArrayList<Object>(((java.util.Map<?, ?>) subscribers.get(
                de.greenrobot.event.EventBus.getDefault())).keySet())) {
            if (subscriber instanceof Activity || subscriber instanceof android.support.v4.app.Fragment) {
                de.greenrobot.event.EventBus.getDefault().unregister(subscriber);
            }
        }
    }

    /** An admin (13800000001 / secret1) of a corp with these attendance rules; gives the corp id. */
    static long login(ApiServer api, String rules) {
        long uid = api.addUser("13800000001", "secret1", "张三");
        long corp = api.addCorp("示例公司", uid);
        api.attendance.setRules(corp, rules);
        return corp;
    }

    static Activity openAttendance(Activity main) {
        AttendanceActivity.showActivity(main);
        return AppHost.next(main);
    }

    /** The device's position, as its location service reports it. */
    static void standAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    static void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setSSID(ssid);
        Shadows.shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(info);
    }

    /** Clicks the view with this text under {@code root} (a dialog's window, say). */
    static void clickIn(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\"");
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A view of a list's row (the row as its adapter makes it). */
    static View row(android.widget.ListView list, int position, int id) {
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    /** A press a while after the last one (the screen ignores presses closer than its click interval). */
    static void press(Activity activity, String text) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppHost.click(activity, text);
    }

    /** How many sign-ins the screen's record list holds. */
    static int shownRecords(Activity screen) {
        return find(screen.getWindow().getDecorView(), android.support.v7.widget.RecyclerView.class).getAdapter().getItemCount();
    }

    static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

}
