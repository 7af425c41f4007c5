package com.evrerel.ercs.discover.workmoments.activity;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.discover.DiscoverTabs;
import com.evrerel.ercs.stub.ApiServer;
import com.evrerel.ercs.stub.DiscoverApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WorkMomentDetailActivityTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = AppHost.api();
        DiscoverTabs.allowClicks();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** Taps "删除" on the confirmation shown under {@code tag}. */
    static void confirm(Activity activity, String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        DiscoverTabs.click(DiscoverTabs.find(dialog.getDialog().getWindow().getDecorView(), "删除"));
    }

    @Test
    public void commentDeleteTheCommentSeeLikersAndDeleteTheMoment() {
        long uid = api.addUser("13800000001", "secret1", "张三");
        long other = api.addUser("13800000002", "secret2", "李四");
        long corp = api.addCorp("示例公司", uid, other);
        long id = api.discover.addMoment(corp, uid, "周报已发");
        api.discover.addComment(id, other, "收到");
        api.discover.addLike(id, other);
        DiscoverApi.Moment moment = api.discover.moments.get(id);

        Activity feed = WorkMomentMainActivityTest.openFeed("13800000001", "secret1");
        AppHost.waitFor("the feed", () -> AppHost.screen(feed).contains("周报已发"));
        DiscoverTabs.click(DiscoverTabs.find(feed.getWindow().getDecorView(), "周报已发"));
        Activity detail = AppHost.next(feed);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the comments are asked for 300 ms after the screen opens
        AppHost.waitFor("the comments", () -> AppHost.screen(detail).contains("收到"));

        ((EditText) detail.findViewById(R.id.et_send)).setText("谢谢");
        DiscoverTabs.click(detail.findViewById(R.id.tv_send));
        AppHost.waitFor("my comment", () -> AppHost.screen(detail).contains("谢谢"));
        assertEquals("谢谢", moment.comments.get(1).content);

        DiscoverTabs.click(WorkMomentMainActivityTest.row(detail, "谢谢").findViewById(R.id.rv_comment_container));
        confirm(detail, "DELETE_COMMENT_FRAGMENT");
        AppHost.waitFor("the comment to go", () -> !AppHost.screen(detail).contains("谢谢"));
        assertEquals(1, moment.comments.size());

        DiscoverTabs.click(WorkMomentMainActivityTest.row(detail, "周报已发").findViewById(R.id.tv_see_praise));
        Activity likers = AppHost.next(detail);
        AppHost.waitFor("the likers", () -> AppHost.screen(likers).contains("李四"));

        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.delete_moment, 0);
        confirm(detail, "DELETE_MOMENT_FRAGMENT");
        AppHost.waitFor("the moment to go", detail::isFinishing);
        assertTrue(api.discover.moments.isEmpty());
        AppHost.waitFor("the feed without it", () -> !AppHost.screen(feed).contains("周报已发"));
    }
}
