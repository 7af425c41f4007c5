package com.evrerel.ercs.message.manager;

import android.app.Activity;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.BuildConfig;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.message.ImHost;
import com.evrerel.ercs.message.activity.MessageActivity2;
import com.evrerel.ercs.stub.XmppServer;
import com.selrilin.sdk.entity.CMMember;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GroupManagerTest {
    private ImHost im;
    private long a, b, c, d, corp;
    private Activity main;
    private XMPPTCPConnection li, wang;
    private PacketCollector liInbox, wangInbox;

    @Before
    public void setUp() throws Exception {
        im = ImHost.start();
        a = im.api.addUser("13800000001", "secret1", "张三");
        b = im.api.addUser("13800000002", "secret2", "李四");
        c = im.api.addUser("13800000003", "secret3", "王五");
        d = im.api.addUser("13800000004", "secret4", "赵六");
        corp = im.api.addCorp("示例公司", a, b, c, d);
        main = im.login("13800000001", "secret1");
        li = im.client("13800000002", "secret2", corp, "Smack");
        wang = im.client("13800000003", "secret3", corp, "Smack");
        liInbox = li.createPacketCollector(new PacketTypeFilter(Message.class));
        wangInbox = wang.createPacketCollector(new PacketTypeFilter(Message.class));
    }

    @After
    public void tearDown() throws Exception {
        li.disconnect();
        wang.disconnect();
        im.stop();
    }

    private GroupEQ createGroup() {
        GroupEQ group = GroupManager.getInstance().creatGroupChat("项目组", "", "张三", ImHost.imUser(a, corp),
                Arrays.asList(new CMMember(ImHost.imUser(b, corp), "李四"), new CMMember(ImHost.imUser(c, corp), "王五")));
        assertNotNull(group);
        return group;
    }

    private static String roomJid(GroupEQ group) {
        return group.getGroup_id() + "#" + BuildConfig.KEY_CMCC + "@" + XmppServer.GROUP_DOMAIN;
    }

    /** Waits for a message that carries the extension (element, namespace) and returns that extension. */
    private static PacketExtension await(PacketCollector inbox, String element, String namespace) {
        return await(inbox, element, namespace, null);
    }

    /** The same for a muc#user notice of the given action. */
    private static MUCUser awaitNotice(PacketCollector inbox, String action) {
        return (MUCUser) await(inbox, "x", "http://jabber.org/protocol/muc#user", action);
    }

    private static PacketExtension await(PacketCollector inbox, String element, String namespace, String action) {
        final PacketExtension[] found = new PacketExtension[1];
        AppHost.waitFor(element + " " + namespace + " " + action, () -> {
            Message m;
            while (found[0] == null && (m = (Message) inbox.pollResult()) != null) {
                PacketExtension x = m.getExtension(element, namespace);
                if (x != null && (action == null || action.equals(String.valueOf(((MUCUser) x).getActionType())))) {
                    found[0] = x;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void createdGroupCarriesMessagesBothWays() throws Exception {
        GroupEQ group = createGroup();
        await(liInbox, "x", "roomcreated");

        ImHost.send(li, roomJid(group), Message.Type.groupchat, "大家好");
        AppHost.waitFor("the group message stored", () -> ImHost.stored("大家好") != null);
        assertEquals(1, (int) ImHost.stored("大家好").getSend_recv());

        MessageActivity2.startMessageActivityFromCreateGroup(main, group);
        Activity chat = AppHost.next(main);
        ((EditText) chat.findViewById(R.id.send_et)).setText("收到");
        im.answerAfter(() -> chat.findViewById(R.id.send_btn).performClick());
        final Message[] got = new Message[1];
        AppHost.waitFor("the group message at a member", () -> {
            Message m;
            while (got[0] == null && (m = (Message) wangInbox.pollResult()) != null) {
                if ("收到".equals(m.getBody())) got[0] = m;
            }
            return got[0] != null;
        });
        assertTrue(got[0].getFrom().endsWith("/" + ImHost.imUser(a, corp) + " 张三"));
        AppHost.waitFor("the echo marks it sent", () -> ImHost.stored("收到").getStatus() == 2);
        assertEquals("the echo is not stored a second time", 1, ImHost.storedCount("收到"));
    }

    @Test
    public void renameInviteKickAndQuitReachTheMembers() throws Exception {
        GroupEQ group = createGroup();
        String gid = group.getGroup_id();

        GroupManager.getInstance().setGroupSubject(gid, "新项目组");
        await(liInbox, "x", "set-natural-name");
        assertEquals("新项目组", im.xmpp.room(gid).name);

        GroupManager.getInstance().inviteMembersToGroup(gid, Collections.singletonList(new CMMember(ImHost.imUser(d, corp), "赵六")));
        MUCUser added = awaitNotice(liInbox, "newmember");
        assertEquals(ImHost.jid(d, corp).toLowerCase(), added.getItem().getJid());

        Contact kicked = new Contact(String.valueOf(c));
        kicked.setName("王五");
        GroupManager.getInstance().kickGroupMember(gid, Collections.singletonList(kicked));
        MUCUser kick = awaitNotice(wangInbox, "bekicked");
        assertEquals(ImHost.jid(a, corp).toLowerCase(), kick.getItem().getActor());

        new MultiUserChat(li, roomJid(group)).changeGroupName("李四改的名");
        AppHost.waitFor("the rename by a member", () -> "李四改的名".equals(GroupDaoHelper.getInstance().getGroupByGroupId(gid).getSubject()));

        GroupManager.getInstance().quitGroup(gid);
        awaitNotice(liInbox, "exited");
        assertFalse(im.xmpp.room(gid).members.containsKey(ImHost.jid(a, corp).toLowerCase()));
    }

    @Test
    public void aKickedMemberCannotSendToTheGroupAnyMore() throws Exception {
        MultiUserChat service = new MultiUserChat(li, XmppServer.GROUP_DOMAIN);
        String room = service.createGroup("李四的群", ImHost.jid(b, corp) + "/李四",
                Arrays.asList(new CMMember(ImHost.imUser(a, corp), "张三"), new CMMember(ImHost.imUser(c, corp), "王五"))).getUri();
        String gid = room.substring(0, room.indexOf('#'));
        AppHost.waitFor("the group at the member", () -> GroupDaoHelper.getInstance().getGroupByGroupId(gid) != null);
        new MultiUserChat(li, gid + "#" + BuildConfig.KEY_CMCC + "@" + XmppServer.GROUP_DOMAIN).kickMember(new String[]{ImHost.jid(a, corp)});

        MessageActivity2.startMessageActivityFromCreateGroup(main, GroupDaoHelper.getInstance().getGroupByGroupId(gid));
        Activity chat = AppHost.next(main);
        ((EditText) chat.findViewById(R.id.send_et)).setText("还在吗");
        chat.findViewById(R.id.send_btn).performClick();
        AppHost.waitFor("the send failed", () -> ImHost.stored("还在吗") != null && ImHost.stored("还在吗").getStatus() == 3);
        AppHost.waitFor("the toast", () -> "你已退出该群聊".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void ownerHandingTheGroupOverMakesTheNewOwnerItsChairman() throws Exception {
        String room = new MultiUserChat(li, XmppServer.GROUP_DOMAIN).createGroup("李四的群", ImHost.jid(b, corp) + "/李四",
                Arrays.asList(new CMMember(ImHost.imUser(a, corp), "张三"), new CMMember(ImHost.imUser(c, corp), "王五"))).getUri();
        String gid = room.substring(0, room.indexOf('#'));
        AppHost.waitFor("the group at the member", () -> GroupDaoHelper.getInstance().getGroupByGroupId(gid) != null);

        new MultiUserChat(li, gid + "#" + BuildConfig.KEY_CMCC + "@" + XmppServer.GROUP_DOMAIN).transferGroup(ImHost.imUser(a, corp));
        assertEquals("newowner", String.valueOf(awaitNotice(wangInbox, "newowner").getActionType()));
        AppHost.waitFor("the new chairman", () -> ImHost.imUser(a, corp).equals(GroupDaoHelper.getInstance().getGroupByGroupId(gid).getChairman()));
    }
}
