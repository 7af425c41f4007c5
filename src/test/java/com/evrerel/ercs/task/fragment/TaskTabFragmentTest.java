package com.evrerel.ercs.task.fragment;

import android.app.Activity;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static com.evrerel.ercs.task.TaskHost.titles;
import static com.evrerel.ercs.task.TaskHost.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TaskTabFragmentTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    @Test
    public void taskTabSortsTheServersTasksIntoOngoingImportantAndClosed() {
        long me = api.addUser("13800000001", "secret1", "张三");
        long other = api.addUser("13800000002", "secret2", "李四");
        long corp = api.addCorp("示例公司", me, other);
        api.tasks.addTask(corp, me, "写周报");
        long starred = api.tasks.addTask(corp, other, "准备发布会", me);
        api.tasks.setPersonal(starred, me, 1);
        long done = api.tasks.addTask(corp, me, "订会议室");
        api.tasks.task(done).complete = true;
        api.tasks.addTask(corp, other, "别人的事");

        Activity main = AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1"));
        main.findViewById(R.id.task_tab_layout).performClick();

        waitFor("the ongoing page", () -> titles(main, TaskTabFragment.Tab.ONGOING).size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("写周报", "准备发布会")), new HashSet<>(titles(main, TaskTabFragment.Tab.ONGOING)));
        assertEquals(Collections.singletonList("准备发布会"), titles(main, TaskTabFragment.Tab.IMPORTANT));
        assertEquals(Collections.singletonList("订会议室"), titles(main, TaskTabFragment.Tab.CLOSED));
    }
}
