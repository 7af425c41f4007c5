package com.evrerel.ercs.main;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.main.activity.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** Test steps shared by the account and team tests (not a test). */
public final class Steps {
    private Steps() {
    }

    /** The login screen from the program's start, the guide already seen. */
    public static Activity loginScreen() {
        RCSApp.getInstance().getPreferences().edit().putInt("YINDAO_BUILD", 1).commit();
        return AppHost.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** A person's tap: the app drops taps that follow one another too fast (ViewUtil.canClick). */
    public static void tap(View view) {
        try {
            Field last = ViewUtil.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, -1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The list of the dialog on screen, once one shows. */
    public static ListView dialogList() {
        AppHost.waitFor("a list dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && find(d.getWindow().getDecorView(), ListView.class) != null;
        });
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Logs in with the password (one team, or the last used one) and opens the main tabs, once the first load of the
     * contacts is over (screens opened later take that load's end for the end of their own team switch).
     */
    public static Activity mainTabs(String phone, String password) {
        FirstLoad firstLoad = new FirstLoad();
        de.greenrobot.event.EventBus.getDefault().register(firstLoad);
        try {
            Activity login = AppHost.loginScreen(phone, password);
            Activity main = AppHost.awaitNext(login);
            AppHost.waitFor("the first load of the contacts", () -> firstLoad.done);
            // The main tabs finished the login screen; a device destroys it (onDestroy unregisters it), Robolectric
            // does not, and it would go on answering team-list replies (LoginResponseEvent 2) by entering a team.
            if (login.isFinishing() && de.greenrobot.event.EventBus.getDefault().isRegistered(login)) {
                de.greenrobot.event.EventBus.getDefault().unregister(login);
            }
            return main;
        } finally {
            de.greenrobot.event.EventBus.getDefault().unregister(firstLoad);
        }
    }

    public static class FirstLoad {
        volatile boolean done;

        public void onEvent(com.evrerel.ercs.app.event.contact.ContactFirstLoadEvent event) {
            done = true;
        }
    }

    /** Taps {@code view} and opens the screen that this tap started. */
    public static Activity open(Activity from, View view) {
        tap(view);
        return AppHost.next(from);
    }

    /** Waits until a view showing {@code text} is laid out on the screen (lists fill late), then taps it. */
    public static void tapText(Activity activity, String text) {
        AppHost.waitFor("\"" + text + "\" on " + activity.getClass().getSimpleName(), () -> {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            return AppHost.screen(activity).contains(text + "\n");
        });
        tap(findText(activity.getWindow().getDecorView(), text));
    }

    private static View findText(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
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

    /** Taps the view showing {@code text} in the dialog on screen. */
    public static void tapInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog == null || !dialog.isShowing() ? null : findText(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in a dialog on screen");
        }
        tap(view);
    }
}
