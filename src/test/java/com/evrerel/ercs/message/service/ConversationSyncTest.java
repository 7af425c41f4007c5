package com.evrerel.ercs.message.service;

import android.app.Activity;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.BuildConfig;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.NotificationDaoHelper;
import com.evrerel.ercs.message.ImHost;
import com.evrerel.ercs.message.activity.MessageActivity2;
import com.evrerel.ercs.stub.XmppServer;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Conversation state kept on the server and shared between the logins of one user. */
@RunWith(RobolectricTestRunner.class)
public class ConversationSyncTest {
    private ImHost im;
    private long a, b, corp;

    @Before
    public void setUp() throws Exception {
        im = ImHost.start();
        a = im.api.addUser("13800000001", "secret1", "张三");
        b = im.api.addUser("13800000002", "secret2", "李四");
        corp = im.api.addCorp("示例公司", a, b);
    }

    @After
    public void tearDown() {
        im.stop();
    }

    private Conversation conversationWith(long user) {
        return ConversationDaoHelper.getInstance().getConversationByAddress(ImHost.imUser(user, corp), false);
    }

    @Test
    public void readHereAndDeletedElsewhereReachTheOtherLogin() throws Exception {
        Activity main = im.login("13800000001", "secret1");
        XMPPTCPConnection pc = im.client("13800000001", "secret1", corp, "pc");
        PacketCollector pcSync = pc.createPacketCollector(new PacketExtensionFilter("received", "urn:xmpp:receipts"));
        XMPPTCPConnection li = im.client("13800000002", "secret2", corp, "Smack");
        ImHost.send(li, ImHost.jid(a, corp), Message.Type.chat, "在吗");
        AppHost.waitFor("the unread conversation", () -> conversationWith(b) != null && conversationWith(b).getUnread_count() > 0);

        MessageActivity2.startMessageActivityFromConversation(main, conversationWith(b).getId());
        AppHost.next(main);
        final DeliveryReceipt[] read = new DeliveryReceipt[1];
        AppHost.waitFor("the read sync at the other login", () -> {
            Message m = (Message) pcSync.pollResult();
            if (m != null) read[0] = (DeliveryReceipt) m.getExtension("received", "urn:xmpp:receipts");
            return read[0] != null;
        });
        assertEquals("conversation_readed", read[0].getReceiptType());
        assertEquals(ImHost.imUser(b, corp) + "#" + BuildConfig.KEY_CMCC, read[0].getConversation_id());

        Message delete = new Message("conversation@" + XmppServer.DOMAIN, Message.Type.chat);
        DeliveryReceipt receipt = new DeliveryReceipt("conversation_delete");
        receipt.setConversation_id(ImHost.imUser(b, corp) + "#" + BuildConfig.KEY_CMCC);
        delete.addExtension(receipt);
        pc.sendPacket(delete);
        AppHost.waitFor("the conversation hidden", () -> conversationWith(b).getHide() == 1);
        pc.disconnect();
        li.disconnect();
    }

    @Test
    public void contactMutedOnAnotherLoginIsMutedAfterLogin() throws Exception {
        XMPPTCPConnection pc = im.client("13800000001", "secret1", corp, "pc");
        IQ mute = new IQ() {
            @Override
            public CharSequence getChildElementXML() {
                return "<query xmlns='http://jabber.org/protocol/pushsilence'><item silent='1' jid='" + ImHost.jid(b, corp) + "'/></query>";
            }
        };
        mute.setTo("silentpush1@pushsilence." + XmppServer.DOMAIN);
        mute.setType(IQ.Type.SET);
        pc.createPacketCollectorAndSend(mute).nextResultOrThrow();
        pc.disconnect();

        im.login("13800000001", "secret1");
        AppHost.waitFor("the mute list read at login", () -> {
            for (Object o : NotificationDaoHelper.getInstance().getAllData()) {
                com.evrerel.ercs.app.db.bean.Notification n = (com.evrerel.ercs.app.db.bean.Notification) o;
                if (ImHost.imUser(b, corp).equals(n.get_address()) && n.get_notify() == 1) return true;
            }
            return false;
        });
    }

    @Test
    public void aTextSentFromTheOtherLoginIsStoredAsSentInTheConversation() throws Exception {
        im.login("13800000001", "secret1");
        XMPPTCPConnection pc = im.client("13800000001", "secret1", corp, "pc");
        ImHost.send(pc, ImHost.jid(b, corp), Message.Type.chat, "从电脑发的");
        AppHost.waitFor("the copy stored", () -> ImHost.stored("从电脑发的") != null);
        assertEquals(0, (int) ImHost.stored("从电脑发的").getSend_recv());
        assertEquals(String.valueOf(conversationWith(b).getId()), ImHost.stored("从电脑发的").getConversation_id());
        pc.disconnect();
    }
}
