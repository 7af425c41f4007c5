package com.evrerel.ercs.message.service;

import android.app.Activity;
import android.content.Intent;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.main.activity.FullScreenActivity;
import com.evrerel.ercs.message.ImHost;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
    @Rule
    public final ImHost im = new ImHost();

    @Test
    public void imLoginAfterAppLoginAndASecondLoginElsewhereEndsIt() throws Exception {
        long a = im.api.addUser("13800000001", "secret1", "张三");
        long corp = im.api.addCorp("示例公司", a);
        Activity main = im.login("13800000001", "secret1");
        assertTrue(im.xmpp.isOnline(ImHost.imUser(a, corp)));

        XMPPTCPConnection elsewhere = im.client("13800000001", "secret1", corp, "Smack");
        try {
            AppHost.waitFor("the notice that the account is used elsewhere", () -> {
                Intent next;
                while ((next = Shadows.shadowOf(main).getNextStartedActivity()) != null) {
                    if (next.getComponent().getClassName().equals(FullScreenActivity.class.getName())) return true;
                }
                return false;
            });
        } finally {
            elsewhere.disconnect();
        }
    }

    @Test
    public void messagesSentWhileOfflineArriveWithTheLoginSync() throws Exception {
        long a = im.api.addUser("13800000001", "secret1", "张三");
        long b = im.api.addUser("13800000002", "secret2", "李四");
        long corp = im.api.addCorp("示例公司", a, b);
        XMPPTCPConnection other = im.client("13800000002", "secret2", corp, "Smack");
        PacketCollector receipts = other.createPacketCollector(new PacketExtensionFilter("received", "urn:xmpp:receipts"));
        ImHost.send(other, ImHost.jid(a, corp), Message.Type.chat, "离线时发的");
        AppHost.waitFor("the server's receipt", () -> receipts.pollResult() != null);
        other.disconnect();

        im.login("13800000001", "secret1");
        AppHost.waitFor("the message kept while offline", () -> ImHost.stored("离线时发的") != null);
        assertEquals(1, (int) ImHost.stored("离线时发的").getSend_recv());
    }

    /** Waits until the app starts the activity (by class name) from anywhere and returns its intent. */
    private static Intent started(Class<?> type) {
        Intent[] found = new Intent[1];
        AppHost.waitFor(type.getSimpleName() + " started", () -> {
            Intent next;
            while ((next = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(type.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void accountDisabledWhileConnectedIsKickedOut() throws Exception {
        long a = im.api.addUser("13800000001", "secret1", "张三");
        long corp = im.api.addCorp("示例公司", a);
        im.login("13800000001", "secret1");
        im.xmpp.endSessions(ImHost.imUser(a, corp), null, "reconect", "account-disabled");
        started(com.evrerel.ercs.main.activity.KickOutActivity.class);
    }

    @Test
    public void aServerShutdownShowsTheConnectionBarOverTheChats() throws Exception {
        long a = im.api.addUser("13800000001", "secret1", "张三");
        long corp = im.api.addCorp("示例公司", a);
        Activity main = im.login("13800000001", "secret1");
        assertFalse(AppHost.screen(main).contains("网络连接不可用，请检查网络设置\n"));
        im.xmpp.endSessions(ImHost.imUser(a, corp), null, "system-shutdown");
        AppHost.waitFor("the connection bar", () -> AppHost.screen(main).contains("网络连接不可用，请检查网络设置\n"));
    }

    @Test
    public void refusedReconnectShowsTheLoginExpiredNotice() throws Exception {
        long a = im.api.addUser("13800000001", "secret1", "张三");
        long corp = im.api.addCorp("示例公司", a);
        im.login("13800000001", "secret1");
        im.xmpp.endSessions(ImHost.imUser(a, corp), null, "reconect", "not-authorized");
        assertEquals(com.evrerel.ercs.app.event.main.FullScreenEvent.TYPE_RECONECTED_ERROR_BY_EXPIRED,
                started(FullScreenActivity.class).getIntExtra("type", 0));
    }

    @Test
    public void teamNoticePushIsStoredInTheTeamNoticeConversation() throws Exception {
        long a = im.api.addUser("13800000001", "secret1", "张三");
        long corp = im.api.addCorp("示例公司", a);
        im.login("13800000001", "secret1");
        im.xmpp.pushSystem(ImHost.imUser(a, corp), "EEC_DEVTEAM_NOTIFY_PUSH",
                "{\"notify_type\":1,\"notify_title\":\"放假通知\",\"notify_summary\":\"国庆放假七天\",\"phone\":\"13800000009\"}");
        AppHost.waitFor("the notice stored", () -> ImHost.stored("国庆放假七天") != null);
        assertEquals("放假通知", ImHost.stored("国庆放假七天").getTitle());
        assertEquals("group_team", com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper.getInstance()
                .getDataById(ImHost.stored("国庆放假七天").getConversation_id()).getRecipient_address());
    }
}
