package com.evrerel.ercs.search.activity;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.event.search.SearchMainEvent;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.app.db.daohelper.TaskDaoHelper;
import com.evrerel.ercs.contact.ContactSteps;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.message.Incoming;
import com.evrerel.ercs.message.activity.MessageActivity2;
import com.evrerel.ercs.task.TaskHost;
import com.evrerel.ercs.task.activity.TaskDetailActivity;

import de.greenrobot.event.EventBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SearchMainActivityTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    @Test
    public void searchFromTheMainMenuFindsAContactAndOpensIt() {
        long admin = api.addUser("13800000001", "secret1", "张三");
        long member = api.addUser("13800000002", "secret2", "李四");
        api.addCorp("示例公司", admin, member);
        Activity main = ContactSteps.loginAndSync("13800000001", "secret1");
        ContactSteps.settle();
        Shadows.shadowOf(main).clickMenuItem(R.id.action_search);
        Activity search = AppHost.next(main);
        assertEquals(SearchMainActivity.class, search.getClass());

        ((EditText) search.findViewById(R.id.search_et)).setText("138000000");
        AppHost.waitFor("the results", () -> AppHost.screen(search).contains("李四"));
        assertTrue(AppHost.screen(search).contains("张三"));
        ContactSteps.tapRow(search, "李四");
        Activity detail = AppHost.next(search);
        assertEquals(ContactDetailActivity.class, detail.getClass());
        assertTrue(AppHost.screen(detail).contains("13800000002"));
    }

    @Test
    public void moreThanThreeContactsOpenTheOneTypeSearchWithAllOfThem() {
        long admin = api.addUser("13800000001", "secret1", "张三");
        long corp = api.addCorp("示例公司", admin);
        api.addMember(corp, api.addUser("13800000002", "secret2", "李四"), 1);
        api.addMember(corp, api.addUser("13800000003", "secret3", "王五"), 1);
        api.addMember(corp, api.addUser("13800000004", "secret4", "赵六"), 1);
        Activity main = ContactSteps.loginAndSync("13800000001", "secret1");
        ContactSteps.settle();
        Shadows.shadowOf(main).clickMenuItem(R.id.action_search);
        Activity search = AppHost.next(main);
        ((EditText) search.findViewById(R.id.search_et)).setText("138000000");
        AppHost.waitFor("the results", () -> AppHost.screen(search).contains("更多联系人"));

        ContactSteps.tapRow(search, "更多联系人");
        Activity contacts = AppHost.next(search);
        assertEquals(SearchTypeActivity.class, contacts.getClass());
        AppHost.waitFor("all four contacts", () -> {
            String shown = AppHost.screen(contacts);
            return shown.contains("张三") && shown.contains("李四") && shown.contains("王五") && shown.contains("赵六");
        });
    }

    /** The overview results as they reach the screens (after the search screen's own delivery). */
    public static class Results {
        public volatile int got;

        public void onEventMainThread(SearchMainEvent e) {
            got++;
        }
    }

    @Test
    public void aResultArrivingAfterTheFieldIsClearedLeavesTheListEmpty() {
        long admin = api.addUser("13800000001", "secret1", "张三");
        long member = api.addUser("13800000002", "secret2", "李四");
        api.addCorp("示例公司", admin, member);
        Activity main = ContactSteps.loginAndSync("13800000001", "secret1");
        Results results = new Results();
        EventBus.getDefault().register(results);
        Activity search;
        try {
            search = search(main, "138000000");
            ((EditText) search.findViewById(R.id.search_et)).setText("");
            AppHost.waitFor("the late result", () -> results.got > 0);
        } finally {
            EventBus.getDefault().unregister(results);
        }
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.search_rv)).getAdapter().getItemCount());
    }

    /** The search screen opened from the main menu with {@code key} typed in. */
    private static Activity search(Activity main, String key) {
        ContactSteps.settle();
        Shadows.shadowOf(main).clickMenuItem(R.id.action_search);
        Activity search = AppHost.next(main);
        ((EditText) search.findViewById(R.id.search_et)).setText(key);
        return search;
    }

    /** The result row of a list that shows {@code text}, or null. */
    private static View hit(Activity screen, String text) {
        RecyclerView results = Incoming.laidOut(screen, R.id.search_rv);
        for (int i = 0; i < results.getChildCount(); i++) {
            for (int id : new int[]{R.id.search_result_rl, R.id.search_result1_rl, R.id.search_result2_rl, R.id.search_result3_rl}) {
                View row = results.getChildAt(i).findViewById(id);
                if (row != null && row.getVisibility() == View.VISIBLE && Incoming.texts(row).contains(text)) return row;
            }
        }
        return null;
    }

    private static void group(String id, String subject) {
        GroupDaoHelper.getInstance().addData(new GroupEQ(null, id, subject, 1, "", "", "", 0, 1000000L));
    }

    @Test
    public void groupsTasksAndMessagesShowUnderTheirTypesAndATaskHitOpensTheTask() throws Exception {
        long admin = api.addUser("13800000001", "secret1", "张三");
        long member = api.addUser("13800000002", "secret2", "李四");
        long corp = api.addCorp("示例公司", admin, member);
        long task = api.tasks.addTask(corp, admin, "项目周报", member);
        Incoming.reset();
        Activity main = ContactSteps.loginAndSync("13800000001", "secret1");
        main.findViewById(R.id.task_tab_layout).performClick();
        TaskHost.waitFor("the task stored", () -> !TaskDaoHelper.getInstance().queryTaskForSearch("项目", 0).isEmpty());
        group("g1", "项目组");
        Incoming.text(member, "项目进度如何", 1000000L);

        Activity search = search(main, "项目");
        AppHost.waitFor("the three hits", () -> hit(search, "项目组") != null && hit(search, "项目周报") != null && hit(search, "项目进度如何") != null);
        String shown = Incoming.texts(Incoming.laidOut(search, R.id.search_rv));
        assertTrue(shown, shown.contains("群聊|") && shown.contains("事儿|") && shown.contains("聊天记录|"));
        Incoming.tap(hit(search, "项目周报"));
        Activity detail = AppHost.next(search);
        assertEquals(TaskDetailActivity.class, detail.getClass());
        assertEquals(task, detail.getIntent().getLongExtra(TaskDetailActivity.INTENT_TASK_ID, 0));
    }

    @Test
    public void moreGroupsOpenTheGroupSearchWithAllOfThem() throws Exception {
        long admin = api.addUser("13800000001", "secret1", "张三");
        api.addCorp("示例公司", admin);
        Activity main = ContactSteps.loginAndSync("13800000001", "secret1");
        for (int i = 1; i <= 4; i++) group("g" + i, "项目组" + i);

        Activity search = search(main, "项目");
        AppHost.waitFor("the more row", () -> AppHost.screen(search).contains("更多群聊"));
        ContactSteps.tapRow(search, "更多群聊");
        Activity groups = AppHost.next(search);
        assertEquals(SearchTypeActivity.class, groups.getClass());
        AppHost.waitFor("all four groups", () -> hit(groups, "项目组4") != null && hit(groups, "项目组1") != null);
        assertTrue(Incoming.texts(Incoming.laidOut(groups, R.id.search_rv)).startsWith("群聊|"));
        Incoming.tap(hit(groups, "项目组4"));
        Activity chat = AppHost.next(groups);
        assertEquals(MessageActivity2.class, chat.getClass());
        assertEquals("g4", ((GroupEQ) chat.getIntent().getSerializableExtra("group")).getGroup_id());
    }
}
