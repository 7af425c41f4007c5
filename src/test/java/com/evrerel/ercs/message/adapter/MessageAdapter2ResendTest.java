package com.evrerel.ercs.message.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.message.ImHost;
import com.evrerel.ercs.message.Incoming;
import com.evrerel.ercs.message.service.MessageSender;
import com.evrerel.ercs.message.utils.MsgUtils;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** The retry button of a text that failed to send, with the IM stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class MessageAdapter2ResendTest {
    private ImHost im;

    @Before
    public void setUp() throws Exception {
        im = ImHost.start();
        Incoming.reset();
    }

    @After
    public void tearDown() {
        im.stop();
    }

    @Test
    public void aFailedTextIsSentAgainFromItsRetryButton() throws Exception {
        long a = im.api.addUser("13800000001", "secret1", "张三");
        long b = im.api.addUser("13800000002", "secret2", "李四");
        long corp = im.api.addCorp("示例公司", a, b);
        Activity main = im.login("13800000001", "secret1");
        XMPPTCPConnection other = im.client("13800000002", "secret2", corp, "Smack");
        PacketCollector inbox = other.createPacketCollector(new MessageTypeFilter(org.jivesoftware.smack.packet.Message.Type.chat));
        try {
            // a text the sender stored and then marked failed (status 3), as its error callback does
            Conversation conversation = MsgUtils.createConvertionIfNoExits(ImHost.imUser(b, corp), 0);
            Message failed = MessageSender.getInstance().saveTextMessageAndReadyToSend(conversation, "重发我", 0, null);
            failed.setStatus(3);
            MessageDaoHelper.getInstance().updateData(failed);

            AppHost.waitFor("the conversation row", () -> Incoming.laidOut(main, R.id.list_converstaion).getChildCount() == 1);
            Incoming.tap(Incoming.laidOut(main, R.id.list_converstaion).getChildAt(0));
            Activity chat = AppHost.next(main);
            RecyclerView list = Incoming.laidOut(chat, R.id.lv_message);
            Incoming.tap(list.getChildAt(0).findViewById(R.id.btn_msg_list_item_text_to_retry));
            im.answerAfter(() -> Incoming.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认"));

            final org.jivesoftware.smack.packet.Message[] got = new org.jivesoftware.smack.packet.Message[1];
            AppHost.waitFor("the text at the other user", () -> (got[0] = (org.jivesoftware.smack.packet.Message) inbox.pollResult()) != null);
            assertEquals("重发我", got[0].getBody());
            AppHost.waitFor("the receipt", () -> ImHost.stored("重发我").getStatus() == 2);
        } finally {
            other.disconnect();
        }
    }
}
