package com.evrerel.ercs.message.activity;

import android.app.Activity;
import android.widget.ListView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.message.Incoming;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GroupListActivityTest {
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
    public void theContactsGroupEntryListsTheSavedGroupsAndOpensTheirChat() {
        GroupDaoHelper.getInstance().addData(new GroupEQ(null, "g1", "项目组", 1, "", "20001_1", "20001_1", 0, 1000L));
        GroupDaoHelper.getInstance().addData(new GroupEQ(null, "g2", "临时群", 0, "", "20001_1", "20001_1", 0, 1000L));
        Incoming.tap(main.findViewById(R.id.contact_tab_layout));
        android.support.v7.widget.RecyclerView contacts = Incoming.laidOut(main, R.id.contact_index_List);
        for (int i = 0; i < contacts.getChildCount(); i++) {
            if (Incoming.texts(contacts.getChildAt(i)).contains("群组|")) {
                Incoming.tap(contacts.getChildAt(i).findViewById(R.id.rl_contact_item));
            }
        }
        Activity groups = AppHost.next(main);
        assertEquals(GroupListActivity.class, groups.getClass());
        ListView list = (ListView) groups.findViewById(R.id.lv_group_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("项目组", ((GroupEQ) list.getAdapter().getItem(0)).getSubject());

        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        list.getAdapter().getView(0, null, list).findViewById(R.id.rl_group_list_item).performClick();
        Activity chat = AppHost.next(groups);
        assertEquals(MessageActivity2.class, chat.getClass());
        assertTrue(AppHost.screen(chat).contains("项目组"));
    }
}
