package com.evrerel.ercs.discover.workmoments.activity;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.discover.DiscoverTabs;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WorkMomentMainActivityTest {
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

    /** Opens the work moments from the discover tab after a login as the first user. */
    static Activity openFeed(String phone, String password) {
        Activity main = DiscoverTabs.open(phone, password);
        AppHost.waitFor("the discover grid", () -> AppHost.screen(main).contains("工作圈"));
        DiscoverTabs.tap(main, "工作圈");
        return AppHost.next(main);
    }

    /** The row of the feed (or list) whose text view shows {@code text}. */
    static View row(Activity activity, String text) {
        View view = DiscoverTabs.find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName() + ":\n" + AppHost.screen(activity));
        }
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void feedShowsTheCorpsMomentsAndUnreadCountAndTakesALike() {
        long uid = api.addUser("13800000001", "secret1", "张三");
        long other = api.addUser("13800000002", "secret2", "李四");
        long corp = api.addCorp("示例公司", uid, other);
        long mine = api.discover.addMoment(corp, uid, "周报已发");
        api.discover.addComment(mine, other, "收到");
        long theirs = api.discover.addMoment(corp, other, "明天团建");
        api.discover.addMoment(api.addCorp("别的公司", other), other, "别家的动态");

        Activity feed = openFeed("13800000001", "secret1");
        AppHost.waitFor("the feed", () -> AppHost.screen(feed).contains("明天团建"));
        assertTrue(AppHost.screen(feed).contains("周报已发"));
        assertTrue(!AppHost.screen(feed).contains("别家的动态"));
        assertEquals("1", ((TextView) feed.findViewById(R.id.tv_count)).getText().toString());

        DiscoverTabs.click(row(feed, "明天团建").findViewById(R.id.img_praise));
        AppHost.waitFor("the like", () -> "1".contentEquals(((TextView) row(feed, "明天团建").findViewById(R.id.tv_praise)).getText()));
        assertTrue(api.discover.moments.get(theirs).likes.containsKey(uid));
    }

    @Test
    public void likingAMomentDeletedMeanwhileDropsItFromTheFeed() {
        long uid = api.addUser("13800000001", "secret1", "张三");
        long other = api.addUser("13800000002", "secret2", "李四");
        long corp = api.addCorp("示例公司", uid, other);
        long theirs = api.discover.addMoment(corp, other, "明天团建");
        Activity feed = openFeed("13800000001", "secret1");
        AppHost.waitFor("the feed", () -> AppHost.screen(feed).contains("明天团建"));

        api.discover.moments.remove(theirs);
        DiscoverTabs.click(row(feed, "明天团建").findViewById(R.id.img_praise));
        AppHost.waitFor("the moment to leave the feed", () -> !AppHost.screen(feed).contains("明天团建"));
        assertEquals("动态已被删除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scrollingToTheEndLoadsTheOlderPage() {
        long uid = api.addUser("13800000001", "secret1", "张三");
        long corp = api.addCorp("示例公司", uid);
        for (int i = 1; i <= 21; i++) {
            api.discover.addMoment(corp, uid, "动态" + i);
        }
        Activity feed = openFeed("13800000001", "secret1");
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.listMoments);
        AppHost.waitFor("the first page", () -> list.getAdapter().getItemCount() == 21);

        list.smoothScrollToPosition(20);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppHost.waitFor("the older page", () -> list.getAdapter().getItemCount() == 22);
    }
}
