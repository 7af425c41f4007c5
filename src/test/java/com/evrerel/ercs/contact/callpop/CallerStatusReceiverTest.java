package com.evrerel.ercs.contact.callpop;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.contact.ContactSteps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CallerStatusReceiverTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    /** A colleague's number rings: the receiver starts the popup service, which is started as the system would. */
    private CallerDisplayService ringingFromAColleague() throws Exception {
        long admin = api.addUser("13800000001", "secret1", "张三");
        long member = api.addUser("13800000002", "secret2", "李四");
        api.addCorp("示例公司", admin, member);
        ContactSteps.loginAndSync("13800000001", "secret1");

        Application app = RuntimeEnvironment.getApplication();
        while (Shadows.shadowOf(app).getNextStartedService() != null) {
            // the services that the login started
        }
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        RCSApp.getInstance().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "13800000002"));
        ShadowLooper.idleMainLooper();
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(CallerDisplayService.class.getName(), started.getComponent().getClassName());

        return Robolectric.buildService(CallerDisplayService.class, started).create().startCommand(0, 1).get();
    }

    private static View popup(CallerDisplayService service) throws Exception {
        Field shown = CallerDisplayService.class.getDeclaredField("mCallerDisplayView");
        shown.setAccessible(true);
        return (View) shown.get(service);
    }

    @Test
    public void aRingingCallFromAColleagueShowsTheirNameOverTheCallScreen() throws Exception {
        View popup = popup(ringingFromAColleague());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(popup.isAttachedToWindow());
        assertEquals("李四", ((TextView) popup.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("示例公司", ((TextView) popup.findViewById(R.id.tv_department)).getText().toString());
    }

    @Test
    public void theCallStartDoesNotWaitOnTheMainThreadForThePopup() throws Exception {
        View popup = popup(ringingFromAColleague());
        assertFalse("shown only after the delay, the main thread not held", popup.isAttachedToWindow());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(popup.isAttachedToWindow());
    }
}
