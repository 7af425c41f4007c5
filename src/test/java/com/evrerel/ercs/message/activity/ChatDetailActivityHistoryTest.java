package com.evrerel.ercs.message.activity;

import android.app.Activity;
import android.widget.Switch;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.message.Incoming;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** The chat details of a 1:1 chat, opened from the chat's title bar: the local parts (pin, clear history). */
@RunWith(RobolectricTestRunner.class)
public class ChatDetailActivityHistoryTest {
    private ApiServer api;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        api = AppHost.api();
        Incoming.reset();
        long uid = api.addUser("13800000001", "secret1", "张三");
        api.addCorp("示例公司", uid);
        main = AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1"));
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private Activity details() {
        AppHost.waitFor("the conversation row", () -> Incoming.laidOut(main, R.id.list_converstaion).getChildCount() == 1);
        Incoming.tap(Incoming.laidOut(main, R.id.list_converstaion).getChildAt(0));
        Activity chat = AppHost.next(main);
        Incoming.tap(chat.findViewById(R.id.rl_msg_list_title_bar_detail));
        Activity details = AppHost.next(chat);
        assertEquals(ChatDetailActivity.class, details.getClass());
        return details;
    }

    private static Conversation conversation() {
        return (Conversation) ConversationDaoHelper.getInstance().getAllOrderData(true).get(0);
    }

    @Test
    public void clearingTheHistoryDeletesTheChatsMessages() {
        Incoming.contact(20001, "李四");
        Incoming.text(20001, "你好", 1000000L);
        Incoming.text(20001, "在吗", 2000000L);
        Activity details = details();
        Incoming.tap(details.findViewById(R.id.ll_msg_detail_clean));
        Incoming.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "清空");
        assertEquals(0, MessageDaoHelper.getInstance().getAllMessageByConversation(conversation().getId()).size());
    }

    @Test
    public void thePinSwitchPinsTheConversation() {
        Incoming.contact(20001, "李四");
        Incoming.text(20001, "你好", 1000000L);
        Activity details = details();
        ((Switch) details.findViewById(R.id.switch_msg_detail_up)).setChecked(true);
        assertEquals(1, (int) conversation().getTop());
    }
}
