package com.evrerel.ercs.discover.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.discover.DiscoverTabs;
import com.evrerel.ercs.discover.activity.RcsWebActivity;
import com.evrerel.ercs.discover.workmoments.activity.WorkMomentMainActivity;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DiscoverFragmentTest {
    private ApiServer api;
    private long uid;
    private long corp;

    @Before
    public void setUp() throws Exception {
        api = AppHost.api();
        DiscoverTabs.allowClicks();
        uid = api.addUser("13800000001", "secret1", "张三");
        long other = api.addUser("13800000002", "secret2", "李四");
        corp = api.addCorp("示例公司", uid, other);
        long moment = api.discover.addMoment(corp, uid, "周报已发");
        api.discover.addComment(moment, other, "收到");
        api.discover.addLike(moment, other);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void tabShowsThePlugInsWithUnreadCountsAndOpensOne() {
        String link = api.discover.addPage("notice", "<html><title>公告</title></html>");
        api.discover.addPlug(corp, "gonggao", "公告", link, 3);
        Activity main = AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1"));
        View redPoint = main.findViewById(R.id.tv_tab_discover_notify);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the main screen asks for the unread counts a moment after it opens
        AppHost.waitFor("the red point on the discover tab", () -> redPoint.getVisibility() == View.VISIBLE);
        DiscoverTabs.click(main.findViewById(R.id.discover_tab_layout));
        AppHost.waitFor("the red point to go", () -> redPoint.getVisibility() != View.VISIBLE);

        AppHost.waitFor("the corporation's plug-in", () -> AppHost.screen(main).contains("公告"));
        assertEquals("3", DiscoverTabs.badge(main, "公告"));
        AppHost.waitFor("the work moments' unread count", () -> "2".equals(DiscoverTabs.badge(main, "工作圈")));

        DiscoverTabs.tap(main, "公告");
        Intent web = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(RcsWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(link, web.getStringExtra(RcsWebActivity.INTENT_WEBURL));

        DiscoverTabs.tap(main, "工作圈");
        assertEquals(WorkMomentMainActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPlugInThatNeedsANewerClientOpensNothing() {
        api.discover.addPlug(corp, "baoxiao_up", "报销", api.discover.addPage("claims", "<html></html>"), 0);
        Activity main = DiscoverTabs.open("13800000001", "secret1");
        AppHost.waitFor("the plug-in", () -> AppHost.screen(main).contains("报销"));

        DiscoverTabs.tap(main, "报销");
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        assertEquals("该应用需要升级到最新版本才能使用", ShadowToast.getTextOfLatestToast());
    }
}
