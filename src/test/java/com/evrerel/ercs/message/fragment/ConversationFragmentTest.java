package com.evrerel.ercs.message.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.message.Incoming;
import com.evrerel.ercs.message.activity.MessageActivity2;
import com.evrerel.ercs.stub.ApiServer;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConversationFragmentTest {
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

    private RecyclerView list() {
        return Incoming.laidOut(main, R.id.list_converstaion);
    }

    private String row(int i) {
        return Incoming.texts(list().getChildAt(i));
    }

    private void menu(int row, String item) {
        list().getChildAt(row).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = findList(dialog.getWindow().getDecorView());
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(items.getItemAtPosition(i))) {
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void incomingMessagesShowWithLastMessageAndUnreadCount() {
        Incoming.contact(20001, "李四");
        Incoming.text(20001, "你好", 1000000L);
        Incoming.text(20001, "在吗", 2000000L);
        AppHost.waitFor("the conversation row", () -> list().getChildCount() == 1);
        String row = row(0);
        assertTrue(row, row.startsWith("2|李四|") && row.endsWith("|在吗|"));
    }

    @Test
    public void tappingAConversationOpensItsChat() {
        Incoming.text(20001, "你好", 1000000L);
        AppHost.waitFor("the conversation row", () -> list().getChildCount() == 1);
        Incoming.tap(list().getChildAt(0));
        Activity chat = AppHost.next(main);
        assertEquals(MessageActivity2.class, chat.getClass());
        assertTrue(Incoming.texts(Incoming.laidOut(chat, R.id.lv_message)).contains("你好|"));
    }

    @Test
    public void pinningMovesAnOlderConversationToTheTop() {
        Incoming.contact(20001, "李四");
        Incoming.contact(20002, "王五");
        Incoming.text(20001, "早", 1000000L);
        Incoming.text(20002, "晚", 2000000L);
        AppHost.waitFor("two rows", () -> list().getChildCount() == 2);
        assertTrue(row(0) + row(1), row(0).contains("王五|"));
        menu(1, "置顶聊天");
        AppHost.waitFor("李四 on top", () -> row(0).contains("李四|"));
    }

    @Test
    public void deletingHidesTheConversationUntilANewMessageComes() {
        Incoming.text(20001, "你好", 1000000L);
        AppHost.waitFor("the conversation row", () -> list().getChildCount() == 1);
        menu(0, "删除聊天");
        AppHost.waitFor("the row hidden", () -> ConversationDaoHelper.getInstance().getAllOrderData(true).isEmpty());
        assertEquals(0, list().getChildCount());
        Incoming.text(20001, "又来了", 3000000L);
        AppHost.waitFor("the row back", () -> list().getChildCount() == 1);
        assertFalse(row(0).contains("你好|"));
    }
}
