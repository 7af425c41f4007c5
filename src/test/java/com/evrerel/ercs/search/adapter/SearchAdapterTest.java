package com.evrerel.ercs.search.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.message.Incoming;
import com.evrerel.ercs.message.activity.MessageActivity2;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchAdapterTest {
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
    public void aMessageHitOpensTheChatAtThatMessage() {
        Incoming.contact(20001, "李四");
        Incoming.text(20001, "早上好", 1000000L);
        Incoming.text(20001, "周五开会", 2000000L);
        Incoming.text(20001, "晚安", 3000000L);
        Shadows.shadowOf(main).clickMenuItem(R.id.action_search);
        Activity search = AppHost.next(main);
        ((EditText) search.findViewById(R.id.search_et)).setText("开会");
        final View[] hit = new View[1];
        AppHost.waitFor("the message hit", () -> {
            RecyclerView results = Incoming.laidOut(search, R.id.search_rv);
            for (int i = 0; i < results.getChildCount(); i++) {
                for (int id : new int[]{R.id.search_result1_rl, R.id.search_result2_rl, R.id.search_result3_rl}) {
                    View row = results.getChildAt(i).findViewById(id);
                    if (row != null && Incoming.texts(row).contains("开会")) {
                        hit[0] = row;
                    }
                }
            }
            return hit[0] != null;
        });
        Incoming.tap(hit[0]);
        Activity chat = AppHost.next(search);
        assertEquals(MessageActivity2.class, chat.getClass());
        String shown = Incoming.texts(Incoming.laidOut(chat, R.id.lv_message));
        assertTrue(shown, shown.startsWith("周五开会|"));
        assertFalse(shown, shown.contains("早上好"));
    }
}
