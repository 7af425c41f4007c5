package com.evrerel.ercs.task.activity;

import android.app.Activity;
import android.widget.Switch;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import static com.evrerel.ercs.task.TaskHost.clickInDialog;
import static com.evrerel.ercs.task.TaskHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TaskSetActivityTest {
    private ApiServer api;
    private long me;
    private long other;
    private long corp;

    @Before
    public void setUp() throws Exception {
        api = AppHost.api();
        me = api.addUser("13800000001", "secret1", "张三");
        other = api.addUser("13800000002", "secret2", "李四");
        corp = api.addCorp("示例公司", me, other);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private static Activity openSettings(String name) {
        Activity detail = TaskDetailActivityTest.openDetail(name);
        Shadows.shadowOf(detail).clickMenuItem(R.id.action_set);
        Activity set = AppHost.next(detail);
        assertEquals(TaskSetActivity.class, set.getClass());
        return set;
    }

    @Test
    public void muteSwitchMutesTheTaskForMeOnly() {
        long task = api.tasks.addTask(corp, other, "准备发布会", me);
        Activity set = openSettings("准备发布会");

        ((Switch) set.findViewById(R.id.trouble_s)).setChecked(true);

        waitFor("the mute on the server", () -> api.tasks.task(task).personal.getOrDefault(me, 0) == 2);
        assertEquals(0, (int) api.tasks.task(task).personal.getOrDefault(other, 0));
    }

    @Test
    public void creatorCompletesTheTask() {
        long task = api.tasks.addTask(corp, me, "写周报", other);
        Activity set = openSettings("写周报");

        set.findViewById(R.id.finish_btn).performClick();
        clickInDialog(set.getString(R.string.task_make_complete));

        waitFor("the settings to close", set::isFinishing);
        assertTrue(api.tasks.task(task).complete);
    }

    @Test
    public void memberLeavesTheTask() {
        long task = api.tasks.addTask(corp, other, "准备发布会", me);
        Activity set = openSettings("准备发布会");
        assertFalse(set.findViewById(R.id.delete_btn).isShown());

        set.findViewById(R.id.exit_btn).performClick();
        clickInDialog(set.getString(R.string.task_make_exit));

        waitFor("the settings to close", set::isFinishing);
        assertFalse(api.tasks.task(task).members.contains(me));
        assertTrue(api.tasks.task(task).members.contains(other));
    }

    @Test
    public void creatorDeletesTheTaskForEveryone() {
        long task = api.tasks.addTask(corp, me, "写周报", other);
        Activity set = openSettings("写周报");

        set.findViewById(R.id.delete_btn).performClick();
        clickInDialog(set.getString(R.string.task_make_delete));

        waitFor("the settings to close", set::isFinishing);
        assertTrue(api.tasks.task(task).members.isEmpty());
    }
}
