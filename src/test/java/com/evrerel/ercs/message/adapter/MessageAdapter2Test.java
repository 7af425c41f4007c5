package com.evrerel.ercs.message.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.message.Incoming;
import com.evrerel.ercs.stub.ApiServer;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessageAdapter2Test {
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

    @Test
    public void theChatShowsStoredMessagesOfEachKind() {
        Incoming.contact(20001, "李四");
        String none = api.getBaseUrl() + "/none.png";
        Incoming.text(20001, "你好", 1000000L);
        Incoming.chat(20001, new ImageMessageBody("a.jpg", none, none, none, none), null, 1100000L);
        Incoming.chat(20001, new AudioMessageBody("a.amr", api.getBaseUrl() + "/a.amr", 3), null, 1200000L);
        Incoming.chat(20001, new TextMessageBody("{\"latitude\":\"39.9\",\"longitude\":\"116.4\",\"title\":\"天安门广场\",\"url\":\"" + none + "\"}"), "location", 1300000L);
        Incoming.chat(20001, new TextMessageBody("{\"name\":\"报告.pdf\",\"path\":\"/disk/1\",\"size_string\":\"1.2M\"}"), "cloud_file", 1400000L);
        Incoming.chat(20001, new TextMessageBody("{\"subject\":\"新闻标题\",\"picture\":\"" + none + "\",\"contentUrl\":\"http://127.0.0.1/n\",\"preview\":\"新闻摘要\"}"), "urlRichText", 1500000L);
        Incoming.chat(20001, new TextMessageBody("?"), "vote", 1600000L);
        AppHost.waitFor("the conversation row", () -> Incoming.laidOut(main, R.id.list_converstaion).getChildCount() == 1);
        Incoming.tap(Incoming.laidOut(main, R.id.list_converstaion).getChildAt(0));
        Activity chat = AppHost.next(main);

        RecyclerView list = Incoming.laidOut(chat, R.id.lv_message);
        String[] shown = {"你好|", "", "3''|", "天安门广场|", "报告.pdf|", "新闻标题|", "当前版本无法支持"};
        assertEquals(shown.length, list.getAdapter().getItemCount());
        for (int i = 0; i < shown.length; i++) {
            String row = Incoming.texts(list.getLayoutManager().findViewByPosition(i));
            assertTrue(i + ": " + row, row.contains(shown[i]));
        }
    }

    @Test
    public void approvingACardTellsTheServerAndMarksTheCardApproved() {
        Incoming.contact(20001, "李四");
        Incoming.chat(20001, new TextMessageBody("{\"type\":\"create\",\"approveId\":\"77\",\"state\":0,\"approveCreateId\":\"20001\","
                + "\"approveTypeName\":\"请假\",\"content\":\"事假一天\",\"approveUrl\":\"" + api.getBaseUrl() + "/approve\",\"creator\":\"c=1\",\"receiver\":\"r=1\"}"),
                "approve", 1000000L);
        AppHost.waitFor("the conversation row", () -> Incoming.laidOut(main, R.id.list_converstaion).getChildCount() == 1);
        Incoming.tap(Incoming.laidOut(main, R.id.list_converstaion).getChildAt(0));
        Activity chat = AppHost.next(main);

        android.view.View card = Incoming.laidOut(chat, R.id.lv_message).getLayoutManager().findViewByPosition(0);
        assertTrue(Incoming.texts(card), Incoming.texts(card).contains("李四的请假申请|事假一天|"));
        Incoming.tap(card.findViewById(R.id.tv_msg_list_item_approve_from_apply_agree));
        AppHost.waitFor("the approval on the server", () -> "tongyi".equals(api.im.approvals.get("77")));
        AppHost.waitFor("the card approved", () -> com.alibaba.fastjson.JSON.parseObject(
                com.evrerel.ercs.app.db.daohelper.MessageDaoHelper.getInstance().getApproveMsg("77", true).getContent()).getIntValue("state") == 1);
    }
}
