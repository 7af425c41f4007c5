package com.evrerel.ercs.discover.workmoments.activity;

import android.app.Activity;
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

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WorkMomentNotifyActivityTest {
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

    @Test
    public void notificationsListTheCommentsRepliesAndLikesOnMyMoments() {
        long uid = api.addUser("13800000001", "secret1", "张三");
        long other = api.addUser("13800000002", "secret2", "李四");
        long third = api.addUser("13800000003", "secret3", "王五");
        long corp = api.addCorp("示例公司", uid, other, third);
        long id = api.discover.addMoment(corp, uid, "周报已发");
        api.discover.addComment(id, other, "收到");
        api.discover.addLike(id, third);

        Activity feed = WorkMomentMainActivityTest.openFeed("13800000001", "secret1");
        AppHost.waitFor("the unread count", () -> "2".contentEquals(((TextView) feed.findViewById(R.id.tv_count)).getText()));
        DiscoverTabs.click(feed.findViewById(R.id.iv_notify));
        Activity notify = AppHost.next(feed);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the list is asked for 300 ms after the screen opens

        AppHost.waitFor("the notifications", () -> AppHost.screen(notify).contains("王五"));
        String screen = AppHost.screen(notify);
        assertTrue(screen, screen.contains("李四\n") && screen.contains("收到"));
        assertTrue(screen, screen.indexOf("王五") < screen.indexOf("李四"));
        assertEquals(WorkMomentNotifyActivity.class, notify.getClass());
    }
}
