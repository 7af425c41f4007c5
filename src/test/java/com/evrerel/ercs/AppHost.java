package com.evrerel.ercs;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.common.utils.CrashHandler;
import com.evrerel.ercs.common.utils.FileSuffix;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.k9mail_library.internet.BinaryTempFileBody;
import com.evrerel.ercs.k9mail_library.ssl.LocalKeyStore;
import com.evrerel.ercs.main.manager.LoginManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.manager.CMIMHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The host's part for tests and the start: RCSApp's certificate check stays in force (this machine has no signed
 * package, so Robolectric creates a plain Application), and this helper begins behind it by setting up what the
 * accepted branch of RCSApp.onCreate sets up, with the project's own classes.
 */
public final class AppHost {
    private AppHost() {
    }

    public static RCSApp begin() throws Exception {
        // Robolectric keeps the app's static state from test to test; a start begins without it, as a new process does
        set(de.greenrobot.event.EventBus.class, null, "defaultInstance", null);
        set(com.evrerel.ercs.common.utils.ViewUtil.class, null, "lastClickTime", -1L);
        com.evrerel.ercs.common.utils.app.HttpEqClient.reInit();
        set(com.evrerel.ercs.mail.preferences.Preferences.class, null, "sInstance", null);
        set(com.evrerel.ercs.mail.controller.MessagingController.class, null, "sInstance", null);
        set(com.evrerel.ercs.discover.manager.UploadManager.class, null, "instance", null);
        set(com.evrerel.ercs.location.MLocationUtil.class, null, "instance", null);
        // the last test's delayed fetches would reach this test's API stand-in before its login, and the 401's token
        // refresh would then end the refresh token that this login's IM service logs in with
        forget(com.evrerel.ercs.contact.ContactMgr.class, "instance");
        forget(com.evrerel.ercs.task.manager.TaskMgr.class, "INSTANCE");
        // a timer that fired after the last test ended left its work queued on the shared main looper
        if (RCSApp.getInstance() != null) {
            RCSApp.getInstance().getMainThreadHandler().removeCallbacksAndMessages(null);
        }
        Field receiver = com.evrerel.ercs.message.service.MessageReceiver.class.getDeclaredField("mMessageReceiver");
        receiver.setAccessible(true);
        if (receiver.get(null) != null) {
            ((com.evrerel.ercs.message.service.MessageReceiver) receiver.get(null)).clearCurrentRecipient();
        }
        if (com.evrerel.ercs.app.db.DbManager.isDbExist()) {
            com.evrerel.ercs.app.db.DbManager.getInstance().release();
        }
        RCSApp app = new RCSApp();
        set(ContextWrapper.class, app, "mBase", RuntimeEnvironment.getApplication().getBaseContext());
        set(RCSApp.class, null, "INSTANCE", app);
        set(RCSApp.class, app, "preferences", app.getSharedPreferences("eq", Context.MODE_PRIVATE));
        FileUtil.initApplicationFile();
        CMIMHelper.getCmAccountManager().init(app, BuildConfig.KEY_CMCC);
        CMChatConfig.APPConfig.setDebuggerEnabled(false);
        // Smack gives up on a reply after 5 s; here the XMPP stand-in shares this JVM and a loaded machine's CPUs
        // (two test forks, garbage collection), so a login's reply can take longer than from a server of its own
        org.jivesoftware.smack.SmackConfiguration.setDefaultPacketReplyTimeout(30000);
        SQLiteDatabase.loadLibs(app);
        CrashHandler.getInstance().init(app);
        LoginManager.getInstance().initConfig();
        app.defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app).defaultDisplayImageOptions(app.defaultOptions).build());
        FileSuffix.initData(app);
        BinaryTempFileBody.setTempDirectory(app.getExternalCacheDir());
        LocalKeyStore.setKeyStoreLocation(app.getDir("KeyStore", Context.MODE_PRIVATE).toString());
        return app;
    }

    /** Stops the timers of a manager that the last test left and forgets it. */
    private static void forget(Class<?> type, String instance) throws Exception {
        Field single = type.getDeclaredField(instance);
        single.setAccessible(true);
        for (Field timer : type.getDeclaredFields()) {
            timer.setAccessible(true);
            if (single.get(null) != null && timer.get(single.get(null)) instanceof java.util.Timer) {
                ((java.util.Timer) timer.get(single.get(null))).cancel();
            }
        }
        single.set(null, null);
    }

    /** Starts an API stand-in, points the app at it (ercs.api.host) and begins; the test stops it in @After. */
    public static com.evrerel.ercs.stub.ApiServer api() throws Exception {
        return serve(new com.evrerel.ercs.stub.ApiServer());
    }

    private static <T extends com.evrerel.ercs.stub.ApiServer> T serve(T api) throws Exception {
        api.start();
        System.setProperty("ercs.api.host", api.getBaseUrl());
        begin();
        return api;
    }

    /** The API stand-in as a test rule: served as {@link #api()} does before each test, stopped after it. */
    public static class Api extends com.evrerel.ercs.stub.ApiServer implements org.junit.rules.TestRule {
        @Override
        public org.junit.runners.model.Statement apply(org.junit.runners.model.Statement test, org.junit.runner.Description description) {
            return new org.junit.runners.model.Statement() {
                @Override
                public void evaluate() throws Throwable {
                    serve(Api.this);
                    try {
                        test.evaluate();
                    } finally {
                        stop();
                    }
                }
            };
        }
    }

    /** Opens the activity that {@code from} started last, or null when it started none. */
    public static Activity next(Activity from) {
        ShadowLooper.idleMainLooper();
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until {@code done} holds, so the stand-in servers' answers arrive; fails after 60 s. */
    public static void waitFor(String what, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // what each thread was doing, for a wait that something blocked
                for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                    System.err.println("thread " + t.getKey().getName() + ": " + java.util.Arrays.toString(t.getValue()));
                }
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps a shown notification: the main tabs reopen with its extras and, after their delayed start, open its screen. */
    public static Activity openFromNotification(android.app.Notification shown) throws Exception {
        shown.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent toMain;
        do {
            toMain = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!toMain.hasExtra("notification_type"));
        Activity again = Robolectric.buildActivity(com.evrerel.ercs.main.activity.MainTabActivity.class, toMain).setup().get();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        return again;
    }

    /** Waits for {@code from} to start another activity and opens it. */
    public static Activity awaitNext(Activity from) {
        final Intent[] started = new Intent[1];
        waitFor("a screen after " + from.getClass().getSimpleName(), () -> (started[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        try {
            Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, started[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The password login from the program's start (guide already seen): fills in the login form and sends it. */
    public static Activity loginScreen(String phone, String password) {
        RCSApp.getInstance().getPreferences().edit().putInt("YINDAO_BUILD", 1).commit();
        Activity login = next(Robolectric.buildActivity(com.evrerel.ercs.main.activity.SplashActivity.class).setup().get());
        ((EditText) login.findViewById(R.id.et_login_name)).setText(phone);
        ((EditText) login.findViewById(R.id.et_login_psw)).setText(password);
        login.findViewById(R.id.btn_login_login).performClick();
        return login;
    }

    /** Clicks the visible view that shows {@code text}. */
    public static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName());
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    /** The texts and hints that a person sees on the screen, one a line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(view instanceof EditText ? "[" + shown + "]" : shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
