package com.evrerel.ercs.task.manager;

import android.app.Activity;

import com.evrerel.ercs.R;
import com.evrerel.ercs.message.ImHost;
import com.evrerel.ercs.task.fragment.TaskTabFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.evrerel.ercs.task.TaskHost.titles;
import static com.evrerel.ercs.task.TaskHost.waitFor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TaskMgrTest {
    @Rule
    public final ImHost im = new ImHost();

    @Test
    public void aTaskPushOverImBringsAnotherMembersNewTaskIntoTheOpenTab() {
        long me = im.api.addUser("13800000001", "secret1", "张三");
        long other = im.api.addUser("13800000002", "secret2", "李四");
        long corp = im.api.addCorp("示例公司", me, other);
        im.api.tasks.addTask(corp, other, "写周报", me);
        Activity main = im.login("13800000001", "secret1");
        main.findViewById(R.id.task_tab_layout).performClick();
        waitFor("the first task", () -> titles(main, TaskTabFragment.Tab.ONGOING).contains("写周报"));

        im.api.tasks.addTask(corp, other, "准备发布会", me); // pushed to me as module "task"

        waitFor("the pushed task", () -> titles(main, TaskTabFragment.Tab.ONGOING).contains("准备发布会"));
    }

    @Test
    public void aMemberRemovedByAnotherIsToldOverImAndTheTaskLeavesTheirTab() {
        long me = im.api.addUser("13800000001", "secret1", "张三");
        long other = im.api.addUser("13800000002", "secret2", "李四");
        long corp = im.api.addCorp("示例公司", me, other);
        long task = im.api.tasks.addTask(corp, other, "写周报", me);
        Activity main = im.login("13800000001", "secret1");
        main.findViewById(R.id.task_tab_layout).performClick();
        waitFor("the task", () -> titles(main, TaskTabFragment.Tab.ONGOING).contains("写周报"));

        im.api.tasks.changeMembersAs(task, other, me); // the creator takes me out

        waitFor("the task gone from my tab", () -> !titles(main, TaskTabFragment.Tab.ONGOING).contains("写周报"));
    }
}
