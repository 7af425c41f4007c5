package com.evrerel.ercs.message.manager;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.message.Incoming;
import com.evrerel.ercs.message.activity.MessageActivity2;
import com.evrerel.ercs.app.db.daohelper.NotificationDaoHelper;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {
    private ApiServer api;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        api = AppHost.api();
        Incoming.reset();
        long uid = api.addUser("13800000001", "secret1", "张三");
        api.addCorp("示例公司", uid);
        main = AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1"));
        Incoming.contact(20001, "李四");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private ShadowNotificationManager notifications() {
        return Shadows.shadowOf((android.app.NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void messagesInQuickSuccessionGiveOneNotificationWhoseTapOpensTheChat() throws Exception {
        Incoming.text(20001, "你好", 1000000L);
        Incoming.text(20001, "在吗", 2000000L);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, notifications().size());
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("李四", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("[2条]李四:在吗", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));

        Activity again = AppHost.openFromNotification(shown);
        Activity chat = AppHost.next(again);
        assertEquals(MessageActivity2.class, chat.getClass());
        String shownText = Incoming.texts(Incoming.laidOut(chat, R.id.lv_message));
        assertTrue(shownText, shownText.contains("在吗|"));
    }

    @Test
    public void aMessageInTheOpenChatIsNotNotified() {
        Incoming.text(20001, "你好", 1000000L);
        AppHost.waitFor("the conversation row", () -> Incoming.laidOut(main, R.id.list_converstaion).getChildCount() == 1);
        Incoming.tap(Incoming.laidOut(main, R.id.list_converstaion).getChildAt(0));
        AppHost.next(main);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        ((android.app.NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Incoming.text(20001, "在吗", 2000000L);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(0, notifications().size());
    }

    @Test
    public void aMutedChatIsNotNotifiedAndShowsOnlyADot() {
        // what the mute switch of the chat details writes locally
        com.evrerel.ercs.app.db.bean.Notification mute = MsgUtils.createNotificationIfNotExits(Incoming.address(20001));
        mute.set_notify(1);
        NotificationDaoHelper.getInstance().updateData(mute);
        Incoming.text(20001, "你好", 1000000L);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(0, notifications().size());
        AppHost.waitFor("the conversation row", () -> Incoming.laidOut(main, R.id.list_converstaion).getChildCount() == 1);
        String row = Incoming.texts(Incoming.laidOut(main, R.id.list_converstaion).getChildAt(0));
        assertTrue(row, row.startsWith("|李四|"));
    }
}
