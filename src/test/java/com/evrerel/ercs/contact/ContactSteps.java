package com.evrerel.ercs.contact;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.main.manager.AccountManager;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Steps shared by the contact tests: log in and wait for the first contact sync; tap a list row. */
public final class ContactSteps {
    private ContactSteps() {
    }

    /** Logs in from the start and returns MainTabActivity once the first contact sync is stored. */
    public static Activity loginAndSync(String phone, String password) {
        // ViewUtil keeps the time of the last click in a static; a clock from an earlier test would block taps
        try {
            java.lang.reflect.Field last = com.evrerel.ercs.common.utils.ViewUtil.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, -1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // AccountManager is a singleton: drop an account object that an earlier test left behind
        AccountManager.getInstance().setAccount(null);
        Activity main = AppHost.awaitNext(AppHost.loginScreen(phone, password));
        AppHost.waitFor("the first contact sync", () -> AccountManager.getInstance().getAccount().getCorpContactUpdateTime() > 0);
        return main;
    }

    /** Lets a second pass so lists lay out and click guards (ViewUtil.canClick) open again. */
    public static void settle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Taps the row (the nearest parent with a click listener) that shows {@code text}. */
    public static void tapRow(Activity activity, String text) {
        settle();
        View view = find(activity.getWindow().getDecorView(), text);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            throw new AssertionError("no row \"" + text + "\" on " + activity.getClass().getSimpleName() + ":\n" + AppHost.screen(activity));
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
