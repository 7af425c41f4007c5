package com.evrerel.ercs.main.activity;

import android.app.Activity;
import android.widget.ListView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.main.Steps;
import com.evrerel.ercs.main.manager.AccountManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
}
