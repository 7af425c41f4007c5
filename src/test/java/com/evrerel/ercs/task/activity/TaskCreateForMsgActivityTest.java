package com.evrerel.ercs.task.activity;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.discover.skydisk.activity.SkyDiskActivityTest;
import com.evrerel.ercs.message.Incoming;
import com.evrerel.ercs.stub.ApiServer;
import com.evrerel.ercs.stub.TaskApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.evrerel.ercs.task.TaskHost.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TaskCreateForMsgActivityTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = AppHost.api();
        Incoming.reset();
        api.addCorp("示例公司", api.addUser("13800000001", "secret1", "张三"));
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void aChatMessageTurnedIntoATaskIsQuotedInIt() {
        Activity main = AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1"));
        Incoming.contact(20001, "李四");
        Incoming.text(20001, "周五前交报价单", 1000000L);
        AppHost.waitFor("the conversation row", () -> Incoming.laidOut(main, R.id.list_converstaion).getChildCount() == 1);
        Incoming.tap(Incoming.laidOut(main, R.id.list_converstaion).getChildAt(0));
        Activity chat = AppHost.next(main);

        Incoming.laidOut(chat, R.id.lv_message).getLayoutManager().findViewByPosition(0).findViewById(R.id.tv_msg_list_item_text_from_content).performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = SkyDiskActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        menu.performItemClick(null, 0, 0); // 转事儿
        Activity create = AppHost.next(chat);
        assertEquals(TaskCreateForMsgActivity.class, create.getClass());
        waitFor("the quoted message", () -> AppHost.screen(create).contains("周五前交报价单"));

        ((EditText) create.findViewById(R.id.create_tv)).setText("准备报价单");
        ((Toolbar) create.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_ok, 0);

        waitFor("the task on the server", () -> api.tasks.tasks.values().stream().anyMatch(t -> "准备报价单".equals(t.name)));
        TaskApi.TaskRec task = api.tasks.tasks.values().stream().filter(t -> "准备报价单".equals(t.name)).findFirst().get();
        JSONObject quote = JSON.parseObject(task.quote);
        assertEquals("message", quote.getString("type"));
        assertEquals("周五前交报价单", quote.getJSONArray("list").getJSONObject(0).getString("content"));
        waitFor("the screen to close", create::isFinishing);
    }
}
