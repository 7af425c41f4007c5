package com.evrerel.ercs.talk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.BuildConfig;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.ImHost;
import com.evrerel.ercs.phone.RCSPhoneManager;
import com.fentara.sip.android.SipJni;
import com.evrerel.ercs.app.event.talk.BackGroundCallState;
import com.evrerel.ercs.message.service.MessageService;
import com.mobile.voip.sdk.api.VoIPManager;
import com.mobile.voip.sdk.config.VoIpConfig;
import com.mobile.voip.sdk.voipengine.VoIPEngine;

import de.greenrobot.event.EventBus;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * Calls for tests: ImHost (API + XMPP stand-ins) plus the VoIP SDK set up as RCSApp does (RCSPhoneManager.init) and
 * pointed at the API stand-in's imadapter; the native engine is the stand-in VoipEngineStandIn -> SipJni, whose
 * remote* / incomingCall / conferenceMessage / conferenceSsrc calls play the far end. Usage:
 * <pre>
 *   CallHost call = CallHost.start();   // in @Before; call.im.stop() in @After
 *   Activity main = call.login("138...", "pw");   // app login, IM login, then VoIP registration
 * </pre>
 */
public final class CallHost {
    public final ImHost im;

    private CallHost(ImHost im) {
        this.im = im;
    }

    public static CallHost start() throws Exception {
        ImHost im = ImHost.start();
        // the SDK's singletons outlive a test in Robolectric's sandbox: a start begins with a new engine and no
        // network monitor of the last test's application, and the engine stand-in without calls (as a new process does)
        SipJni.Dispose();
        set(VoIPEngine.class, null, "Engine_", null);
        set(VoIPManager.class, VoIPManager.getInstance(), "mNetworkMonitor", null);
        RCSPhoneManager.getInstance().init();
        // Robolectric's MediaPlayer plays a sound only when told its length: the ringback and the ringtone are 1 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        VoIpConfig.clear();
        VoIpConfig.setAdapterHost("127.0.0.1:" + im.api.getPort());
        return new CallHost(im);
    }

    /** App and IM login, then waits for the service's VoIP login and the first contact sync. */
    public Activity login(String phone, String password) {
        VoipLogin voip = new VoipLogin();
        EventBus.getDefault().register(voip);
        try {
            Activity main = im.login(phone, password);
            AppHost.waitFor("VoIP login of " + phone, () -> voip.done);
            AppHost.waitFor("the first contact sync", () -> AccountManager.getInstance().getAccount().getCorpContactUpdateTime() > 0);
            // VoIPUtil asks the system whether MessageService runs before it asks the service for a call
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(main, MessageService.class);
            Shadows.shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE))
                    .setServices(Collections.singletonList(running));
            return main;
        } finally {
            EventBus.getDefault().unregister(voip);
        }
    }

    /** The service posts VOIP_LOGIN_SUCCESS once the engine's "login" signal came. */
    public static class VoipLogin {
        volatile boolean done;

        public void onEvent(BackGroundCallState event) {
            if (event.code == MessageService.VOIP_LOGIN_SUCCESS) done = true;
        }
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The VoIP account of a user: phone_corpId followed by the appkey. */
    public static String account(String phone, long corp) {
        return phone + "_" + corp + BuildConfig.KEY_CMCC.toLowerCase();
    }
}
