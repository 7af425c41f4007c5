package com.evrerel.ercs.message.jimao.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.BuildConfig;
import com.evrerel.ercs.R;
import com.evrerel.ercs.common.utils.VoiceRecorder;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.message.ImHost;
import com.evrerel.ercs.message.activity.MessageActivity2;
import com.evrerel.ercs.message.manager.GroupManager;
import com.evrerel.ercs.stub.XmppServer;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.extentions.ExtraMessageData;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** JiMao (urgent letters) in a group: writing one from the chat, and the deck that shows a received one. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = com.evrerel.ercs.message.activity.MessageActivity2Test.Microphone.class)
public class JiMaoTest {
    private ImHost im;
    private long a, b, corp;
    private Activity main;
    private XMPPTCPConnection li;
    private GroupEQ group;

    @Before
    public void setUp() throws Exception {
        im = ImHost.start();
        a = im.api.addUser("13800000001", "secret1", "张三");
        b = im.api.addUser("13800000002", "secret2", "李四");
        corp = im.api.addCorp("示例公司", a, b);
        main = im.login("13800000001", "secret1");
        li = im.client("13800000002", "secret2", corp, "Smack");
        group = GroupManager.getInstance().creatGroupChat("项目组", "", "张三", ImHost.imUser(a, corp),
                Arrays.asList(new CMMember(ImHost.imUser(b, corp), "李四")));
    }

    @After
    public void tearDown() throws Exception {
        li.disconnect();
        im.stop();
    }

    /** Opens the group chat, taps the letter button of its "+" panel, writes the letter with {@code write} and sends it; returns what a member got. */
    private Message sendLetter(java.util.function.Consumer<Activity> write) {
        PacketCollector inbox = li.createPacketCollector(new MessageTypeFilter(Message.Type.groupchat));
        MessageActivity2.startMessageActivityFromCreateGroup(main, group);
        Activity chat = AppHost.next(main);
        chat.findViewById(R.id.plus_btn).performClick();
        chat.findViewById(R.id.send_plus_msm_btn).performClick();
        chat.findViewById(R.id.jimao_know).performClick(); // the first use's introduction
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        Activity create = Robolectric.buildActivity(JiMaoCreateActivity.class, asked.intent).setup().get();
        write.accept(create);
        create.findViewById(R.id.jimao_send_btn).performClick();
        AppHost.waitFor("the letter created", () -> Shadows.shadowOf(create).getResultIntent() != null);
        Shadows.shadowOf(chat).receiveResult(asked.intent, Shadows.shadowOf(create).getResultCode(), Shadows.shadowOf(create).getResultIntent());

        final Message[] got = new Message[1];
        AppHost.waitFor("the letter at a member", () -> (got[0] = (Message) inbox.pollResult()) != null);
        assertEquals("jimao", ((ExtraMessageData) got[0].getExtension("x", "jabber:x:message:extraData")).getExtraData());
        return got[0];
    }

    @Test
    public void letterWrittenInTheGroupChatReachesTheMembersAndTheirReadingComesBack() throws Exception {
        Message got = sendLetter(create -> ((EditText) create.findViewById(R.id.jimao_type_text_et)).setText("下午三点开会"));
        JSONObject letter = JSON.parseObject(got.getBody());
        assertEquals("下午三点开会", letter.getJSONObject("content").getString("content"));
        assertEquals(Arrays.asList(String.valueOf(b)), im.api.im.jimaos.get(letter.getLong("jid")).getJSONArray("unread_members"));
        com.evrerel.ercs.app.db.bean.Message mine = com.evrerel.ercs.app.db.daohelper.MessageDaoHelper.getInstance().getJMMessage(letter.getLong("jid"));
        assertEquals(2, (int) mine.getStatus());
        assertEquals(got.getGuid(), (long) mine.getGuid());

        im.api.im.readJimao(letter.getLong("jid"), b); // read in the member's app: the server pushes the new status
        AppHost.waitFor("the read status at the sender", () -> JSON.parseObject(com.evrerel.ercs.app.db.daohelper.MessageDaoHelper.getInstance()
                .getJMMessage(letter.getLong("jid")).getContent()).getJSONArray("unread_members").isEmpty());
    }

    @Test
    public void letterRecordedByVoiceReachesTheMembersWithItsLength() throws Exception {
        JSONObject content = JSON.parseObject(sendLetter(create -> {
            create.findViewById(R.id.jimao_type_voice_tv).performClick();
            create.findViewById(R.id.voice_action_iv).performClick();
            AppHost.waitFor("2 s recorded", () -> VoiceRecorder.getInstance().getVoiceDuration() >= 2);
            create.findViewById(R.id.voice_action_iv).performClick();
        }).getBody()).getJSONObject("content");
        assertEquals("audio", content.getString("type"));
        assertEquals("2", content.getString("duration"));
        String link = content.getString("content");
        org.junit.Assert.assertTrue(link, link.startsWith(im.api.getBaseUrl() + "/") && link.endsWith("?l=2"));
    }

    @Test
    public void receivedLetterOpensTheDeckAndReadingItTellsTheServer() throws Exception {
        JSONObject content = new JSONObject();
        content.put("type", "text");
        content.put("content", "请回电");
        long jid = im.api.im.jimao(b, corp, "[" + a + "," + b + "]", group.getGroup_id(), content).getLongValue("jid");

        Intent[] deck = new Intent[1];
        AppHost.waitFor("the deck of unread letters", () -> {
            Intent next;
            while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(JiMaoShowActivity.class.getName())) deck[0] = next;
            }
            return deck[0] != null;
        });
        Activity show = Robolectric.buildActivity(JiMaoShowActivity.class, deck[0]).setup().get();
        View read = show.findViewById(R.id.jimao_read);
        read.performClick();
        AppHost.waitFor("the letter read on the server", () -> im.api.im.jimaos.get(jid).getJSONArray("unread_members").isEmpty());
    }
}
