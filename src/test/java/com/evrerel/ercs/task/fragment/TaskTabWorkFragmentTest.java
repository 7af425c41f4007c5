package com.evrerel.ercs.task.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.stub.TaskApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;

import static com.evrerel.ercs.task.TaskHost.page;
import static com.evrerel.ercs.task.TaskHost.titles;
import static com.evrerel.ercs.task.TaskHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TaskTabWorkFragmentTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    @Test
    public void addCardFromThePlusMenuCreatesATaskOnTheServerAndListsIt() {
        long me = api.addUser("13800000001", "secret1", "张三");
        long corp = api.addCorp("示例公司", me);
        Activity main = AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1"));

        // The card opens by an event that only a task tab already made receives, so the tab is visited first.
        main.findViewById(R.id.task_tab_layout).performClick();
        // the first load asks the web a second later and its answer replaces the list: it is through before the add
        boolean[] loading = {false};
        waitFor("the task tab's first load", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (page(main, TaskTabFragment.Tab.ONGOING) == null) return false;
            boolean spinner = ((android.support.v4.widget.SwipeRefreshLayout) page(main, TaskTabFragment.Tab.ONGOING).getView().findViewById(R.id.swipe)).isRefreshing();
            loading[0] |= spinner;
            return loading[0] && !spinner;
        });
        main.findViewById(R.id.conv_tab_layout).performClick();
        Shadows.shadowOf(main).clickMenuItem(R.id.action_add);
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a person's pause: taps closer than ViewUtil.canClick allows are dropped
        menu.getContentView().findViewById(R.id.btn_create_task).performClick();
        waitFor("the add card", () -> page(main, TaskTabFragment.Tab.ONGOING) != null
                && page(main, TaskTabFragment.Tab.ONGOING).getView().findViewById(R.id.add_task_cv).isShown());

        View card = page(main, TaskTabFragment.Tab.ONGOING).getView().findViewById(R.id.add_task_cv);
        ((EditText) card.findViewById(R.id.add_task_et)).setText("写周报");
        card.findViewById(R.id.add_task_add_bt).performClick();

        waitFor("the new task", () -> titles(main, TaskTabFragment.Tab.ONGOING).contains("写周报") && !card.isShown());
        TaskApi.TaskRec saved = api.tasks.tasks.values().iterator().next();
        assertEquals("写周报", saved.name);
        assertEquals(corp, saved.corpId);
        assertEquals(me, saved.creator);
    }

    @Test
    public void tappingTheStarMarksTheTaskImportantForMe() {
        long me = api.addUser("13800000001", "secret1", "张三");
        long other = api.addUser("13800000002", "secret2", "李四");
        long corp = api.addCorp("示例公司", me, other);
        long task = api.tasks.addTask(corp, other, "准备发布会", me);
        Activity main = AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1"));
        main.findViewById(R.id.task_tab_layout).performClick();
        waitFor("the task row", () -> titles(main, TaskTabFragment.Tab.ONGOING).contains("准备发布会"));
        assertTrue(titles(main, TaskTabFragment.Tab.IMPORTANT).isEmpty());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // taps closer than ViewUtil.canClick allows are dropped
        View row = com.evrerel.ercs.task.TaskHost.rows(main, TaskTabFragment.Tab.ONGOING).get(0);
        ((android.view.ViewGroup) ((android.view.ViewGroup) row).getChildAt(0)).getChildAt(0).performClick();

        waitFor("the task on the important page", () -> titles(main, TaskTabFragment.Tab.IMPORTANT).contains("准备发布会"));
        assertEquals(1, (int) api.tasks.task(task).personal.get(me));
        assertEquals(null, api.tasks.task(task).personal.get(other));
    }

    @Test
    public void refreshDropsATaskTheCreatorDeleted() {
        long me = api.addUser("13800000001", "secret1", "张三");
        long other = api.addUser("13800000002", "secret2", "李四");
        long corp = api.addCorp("示例公司", me, other);
        long task = api.tasks.addTask(corp, other, "准备发布会", me);
        api.tasks.addTask(corp, me, "写周报");
        Activity main = AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1"));
        main.findViewById(R.id.task_tab_layout).performClick();
        waitFor("the task rows", () -> titles(main, TaskTabFragment.Tab.ONGOING).size() == 2);

        api.tasks.deleteAs(task, other);
        page(main, TaskTabFragment.Tab.ONGOING).onRefresh();

        waitFor("the deleted task to go", () -> titles(main, TaskTabFragment.Tab.ONGOING).equals(java.util.Collections.singletonList("写周报")));
    }

    @Test
    public void withTheServerUnreachableTheAddCardStaysOpenForAnotherTry() {
        api.addCorp("示例公司", api.addUser("13800000001", "secret1", "张三"));
        Activity main = AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1"));
        main.findViewById(R.id.task_tab_layout).performClick();
        waitFor("the task tab", () -> page(main, TaskTabFragment.Tab.ONGOING) != null);
        de.greenrobot.event.EventBus.getDefault().post(new com.evrerel.ercs.app.event.task.TaskChangeEvent(-1, null));
        View card = page(main, TaskTabFragment.Tab.ONGOING).getView().findViewById(R.id.add_task_cv);
        assertTrue(card.isShown());

        api.stop();
        ((EditText) card.findViewById(R.id.add_task_et)).setText("写周报");
        card.findViewById(R.id.add_task_add_bt).performClick();
        assertTrue(!card.findViewById(R.id.add_task_et).isEnabled());

        waitFor("the input to open again", () -> card.findViewById(R.id.add_task_et).isEnabled());
        assertTrue(card.isShown());
        assertEquals("写周报", ((EditText) card.findViewById(R.id.add_task_et)).getText().toString());
        assertEquals("网络异常，请稍后再试", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
