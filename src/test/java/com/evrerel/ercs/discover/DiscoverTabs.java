package com.evrerel.ercs.discover;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.common.utils.ViewUtil;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** Test helpers for the discover tab's screens (not a test). */
public final class DiscoverTabs {
    private DiscoverTabs() {
    }

    /** ViewUtil.canClick keeps the last tap's time in a static, which outlives the clock of an earlier test. */
    public static void allowClicks() throws Exception {
        Field last = ViewUtil.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, -1);
    }

    /** Logs in from the program's start and opens the discover tab of the main screen. */
    public static Activity open(String phone, String password) {
        Activity main = AppHost.awaitNext(AppHost.loginScreen(phone, password));
        main.findViewById(R.id.discover_tab_layout).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The unread count shown on the grid cell named {@code name}, or null when none shows. */
    public static String badge(Activity activity, String name) {
        View count = cell(activity, name).findViewById(R.id.count_tv);
        return count.getVisibility() == View.VISIBLE ? ((TextView) count).getText().toString() : null;
    }

    /** Taps the grid cell named {@code name} (half a second after any earlier tap, as a person would). */
    public static void tap(Activity activity, String name) {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        cell(activity, name).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks {@code view} half a second after any earlier tap (ViewUtil.canClick). */
    public static void click(View view) {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View cell(Activity activity, String name) {
        View card = find(activity.getWindow().getDecorView(), name);
        while (card != null && card.getId() != R.id.main_rl) {
            card = (View) card.getParent();
        }
        if (card == null) {
            throw new AssertionError("no cell \"" + name + "\"");
        }
        return card;
    }

    public static View find(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
