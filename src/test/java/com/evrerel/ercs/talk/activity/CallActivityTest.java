package com.evrerel.ercs.talk.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.message.activity.MessageActivity2;
import com.evrerel.ercs.message.ImHost;
import com.evrerel.ercs.phone.view.FloatWindowSmallView;
import com.evrerel.ercs.talk.CallHost;
import com.fentara.sip.android.SipJni;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** 1:1 VoIP calls: the VoIP login after the IM login, calls out and in, the call screen and its floating window. */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    private CallHost call;
    private long a, b, corp;

    @Before
    public void setUp() throws Exception {
        call = CallHost.start();
        a = call.im.api.addUser("13800000001", "secret1", "张三");
        b = call.im.api.addUser("13800000002", "secret2", "李四");
        corp = call.im.api.addCorp("示例公司", a, b);
    }

    @After
    public void tearDown() {
        call.im.stop();
    }

    /** Logs in as 张三 and taps the audio call on 李四's contact page: the screen that opens. */
    private Activity audioCallFromContactPage() {
        Activity main = call.login("13800000001", "secret1");
        ContactDetailActivity.showDetailActivity(main, String.valueOf(b));
        Activity detail = AppHost.next(main);
        detail.findViewById(R.id.tx_make_audio).performClick();
        return AppHost.awaitNext(detail);
    }

    @Test
    public void audioCallFromContactRingsIsAnsweredAndHungUpWithARecordInTheChat() {
        Activity screen = audioCallFromContactPage();
        assertEquals(CallActivity.class, screen.getClass());
        String peer = CallHost.account("13800000002", corp);
        AppHost.waitFor("the ring", () -> SipJni.getSessionByPeer(peer) >= 0
                && "正在呼叫".contentEquals(((TextView) screen.findViewById(R.id.tv_status)).getText()));
        int session = SipJni.getSessionByPeer(peer);

        SipJni.remoteAnswer(session);
        AppHost.waitFor("the answer", () -> screen.findViewById(R.id.tv_time).getVisibility() == View.VISIBLE);
        assertFalse(screen.findViewById(R.id.tv_time_video).isShown()); // not the video call's time
        screen.findViewById(R.id.btn_mute).performClick();
        assertTrue(SipJni.isInputMuted(session));
        screen.findViewById(R.id.btn_speaker).performClick();
        assertTrue(((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        screen.findViewById(R.id.btn_hangup).performClick();
        assertEquals(-1, SipJni.getSessionByPeer(peer));
        AppHost.waitFor("the call record", () -> record("通话时长") != null);
        assertEquals(ImHost.imUser(b, corp), record("通话时长").getAddress());
    }

    @Test
    public void videoCallFromChatSwitchesCameraAndIsRecordedAsVideo() {
        Activity main = call.login("13800000001", "secret1");
        MessageActivity2.startMessageActivityFromContactDetail(main, ContactDaoHelper.getInstance().getDataById(String.valueOf(b)));
        Activity chat = AppHost.next(main);
        chat.findViewById(R.id.send_plus_voip_video_btn).performClick();
        Activity screen = AppHost.awaitNext(chat);
        String peer = CallHost.account("13800000002", corp);
        AppHost.waitFor("the ring", () -> SipJni.getSessionByPeer(peer) >= 0);
        int session = SipJni.getSessionByPeer(peer);
        SipJni.remoteAnswer(session);
        AppHost.waitFor("the answer", () -> screen.findViewById(R.id.tv_time_video).getVisibility() == View.VISIBLE);
        assertFalse(screen.findViewById(R.id.tv_name).isShown()); // not the voice call's name

        screen.findViewById(R.id.btn_switch_camera).performClick();
        assertEquals(0, SipJni.getCamera(session));
        SipJni.remoteHangup(session, "");
        AppHost.waitFor("the call record", () -> record("通话时长") != null);
        assertEquals(101, (int) record("通话时长").getContent_type());
    }

    @Test
    public void busyCalleeEndsTheCallWithARefusedRecord() {
        Activity screen = audioCallFromContactPage();
        String peer = CallHost.account("13800000002", corp);
        AppHost.waitFor("the ring", () -> SipJni.getSessionByPeer(peer) >= 0);

        SipJni.remoteHangup(SipJni.getSessionByPeer(peer), "486");
        AppHost.waitFor("the call record", () -> record("对方已挂断") != null);
        assertEquals(0, (int) record("对方已挂断").getSend_recv());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void incomingCallIsAnsweredAndEndsWhenTheCallerHangsUp() {
        Activity screen = answeredCall();
        assertEquals("李四", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());

        SipJni.remoteHangup(SipJni.getSessionByPeer(CallHost.account("13800000002", corp)), "");
        AppHost.waitFor("the call record", () -> record("通话时长") != null);
        assertEquals(1, (int) record("通话时长").getSend_recv());
        assertEquals("通话结束", ((TextView) screen.findViewById(R.id.tv_status)).getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void secondIncomingCallDuringACallIsTurnedAway() {
        answeredCall();
        int first = SipJni.getSessionByPeer(CallHost.account("13800000002", corp));

        String other = CallHost.account("13800000003", corp);
        SipJni.incomingCall(other, "", 0);
        AppHost.waitFor("the second call hung up", () -> SipJni.getSessionByPeer(other) == -1);
        assertEquals(null, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(first, SipJni.getSessionByPeer(CallHost.account("13800000002", corp)));
    }

    @Test
    public void refusedIncomingCallEndsTheCallAndIsRecorded() {
        call.login("13800000001", "secret1");
        int session = SipJni.incomingCall(CallHost.account("13800000002", corp), "", 1);
        Activity screen = incomingScreen();
        screen.findViewById(R.id.btn_hangup).performClick();
        assertFalse(SipJni.remoteAnswer(session));
        AppHost.waitFor("the call record", () -> record("未接听") != null);
        assertEquals(1, (int) record("未接听").getSend_recv());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavingAnAnsweredCallShowsTheFloatWindowAndNotificationThatReturnToIt() {
        CallActivity screen = (CallActivity) answeredCall();
        int session = SipJni.getSessionByPeer(CallHost.account("13800000002", corp));

        screen.onUserLeaveHint();
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ongoing = Shadows.shadowOf(nm).getAllNotifications().get(0);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(CallActivity.class.getName(), Shadows.shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());

        View floating = floatWindow(screen);
        long t = SystemClock.uptimeMillis();
        floating.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        Intent back = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("call_ongoing", false));
        assertEquals(3, back.getIntExtra("call_state", -1));

        SipJni.remoteHangup(session, "");
        AppHost.waitFor("the float window removed", () -> floatWindow(screen) == null);
    }

    /** Logs in as 张三, lets 李四 call him, and answers on the call screen. */
    private Activity answeredCall() {
        call.login("13800000001", "secret1");
        SipJni.incomingCall(CallHost.account("13800000002", corp), "", 0);
        Activity screen = incomingScreen();
        screen.findViewById(R.id.btn_incoming).performClick();
        AppHost.waitFor("the answer", () -> screen.findViewById(R.id.tv_time).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** The call screen that the service opened for an incoming call. */
    private static Activity incomingScreen() {
        Intent[] started = new Intent[1];
        AppHost.waitFor("the call screen", () -> (started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(CallActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(CallActivity.class, started[0]).setup().get();
    }

    /** The floating call window on the screen, or null. */
    private static View floatWindow(Activity any) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v instanceof FloatWindowSmallView) return v;
        }
        return null;
    }

    /** The stored call record whose text begins with {@code prefix}, or null. */
    private static Message record(String prefix) {
        for (Object o : MessageDaoHelper.getInstance().getAllData()) {
            Message m = (Message) o;
            if (m.getContent() != null && m.getContent().startsWith(prefix)) return m;
        }
        return null;
    }

    @Test
    public void voipLoginFollowsImLogin() {
        call.login("13800000001", "secret1");
        assertEquals(CallHost.account("13800000001", corp), SipJni.getRegisteredAccount());
        assertEquals("127.0.0.1:5061", SipJni.getServer());
    }
}
