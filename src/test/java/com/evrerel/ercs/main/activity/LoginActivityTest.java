package com.evrerel.ercs.main.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.widget.ListView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.main.Steps;
import com.evrerel.ercs.main.manager.AccountManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    @Test
    public void passwordLoginWithOneTeamOpensTheMainTabs() {
        long uid = api.addUser("13800000001", "secret1", "张三");
        long corp = api.addCorp("示例公司", uid);
        Activity login = AppHost.loginScreen("13800000001", "secret1");
        Activity main = AppHost.awaitNext(login);
        assertEquals(MainTabActivity.class, main.getClass());
        assertEquals(corp, AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() {
        api.addCorp("示例公司", api.addUser("13800000002", "secret2", "李四"));
        Activity login = AppHost.loginScreen("13800000002", "wrong");
        AppHost.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void severalTeamsAreOfferedInAListAndTheChosenOneIsEntered() {
        long uid = api.addUser("13800000003", "secret3", "王五");
        api.addCorp("甲公司", uid);
        long second = api.addCorp("乙公司", uid);
        Activity login = AppHost.loginScreen("13800000003", "secret3");
        ListView teams = Steps.dialogList();
        assertEquals("乙公司", teams.getAdapter().getItem(1));
        teams.performItemClick(null, 1, 1);
        Activity main = AppHost.awaitNext(login);
        assertEquals(MainTabActivity.class, main.getClass());
        assertEquals(second, AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
    }

    @Test
    public void leavingTheAppFromTheLoginScreenWarnsOfIt() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ActivityManager am = (ActivityManager) login.get().getSystemService(Context.ACTIVITY_SERVICE);
        // Since Android 5.0 the running tasks are this app's own, whatever the person switched to.
        ActivityManager.RunningTaskInfo own = new ActivityManager.RunningTaskInfo();
        own.topActivity = login.get().getComponentName();
        shadowOf(am).setTasks(java.util.Collections.singletonList(own));
        ActivityManager.RunningAppProcessInfo left = new ActivityManager.RunningAppProcessInfo(login.get().getPackageName(), android.os.Process.myPid(), null);
        left.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(java.util.Collections.singletonList(left));
        login.pause();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("您已经离开" + login.get().getString(com.evrerel.ercs.R.string.app_name) + "应用，请注意安全", ShadowToast.getTextOfLatestToast());
    }
}
