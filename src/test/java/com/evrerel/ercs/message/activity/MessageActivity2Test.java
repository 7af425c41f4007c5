package com.evrerel.ercs.message.activity;

import android.app.Activity;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.message.ImHost;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessageActivity2Test {
    private ImHost im;

    @Before
    public void setUp() throws Exception {
        im = ImHost.start();
    }

    @After
    public void tearDown() {
        im.stop();
    }

    @Test
    public void textToAnotherUserIsReceiptedDeliveredAndTheAnswerStored() throws Exception {
        long a = im.api.addUser("13800000001", "secret1", "张三");
        long b = im.api.addUser("13800000002", "secret2", "李四");
        long corp = im.api.addCorp("示例公司", a, b);
        Activity main = im.login("13800000001", "secret1");
        XMPPTCPConnection other = im.client("13800000002", "secret2", corp, "Smack");
        PacketCollector inbox = other.createPacketCollector(new MessageTypeFilter(org.jivesoftware.smack.packet.Message.Type.chat));

        Contact li = new Contact(String.valueOf(b));
        li.setName("李四");
        MessageActivity2.startMessageActivityFromContactDetail(main, li);
        Activity chat = AppHost.next(main);
        ((EditText) chat.findViewById(R.id.send_et)).setText("你好");
        chat.findViewById(R.id.send_btn).performClick();

        final org.jivesoftware.smack.packet.Message[] got = new org.jivesoftware.smack.packet.Message[1];
        AppHost.waitFor("the text at the other user", () -> (got[0] = (org.jivesoftware.smack.packet.Message) inbox.pollResult()) != null);
        assertEquals("你好", got[0].getBody());
        AppHost.waitFor("the receipt", () -> ImHost.stored("你好").getStatus() == 2);
        assertEquals(got[0].getGuid(), (long) ImHost.stored("你好").getGuid());

        ImHost.send(other, ImHost.jid(a, corp), org.jivesoftware.smack.packet.Message.Type.chat, "收到");
        AppHost.waitFor("the answer stored", () -> ImHost.stored("收到") != null);
        assertEquals(1, (int) ImHost.stored("收到").getSend_recv());
        other.disconnect();
    }
}
