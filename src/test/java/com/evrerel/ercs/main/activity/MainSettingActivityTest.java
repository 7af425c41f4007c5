package com.evrerel.ercs.main.activity;

import android.app.Activity;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.main.Steps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainSettingActivityTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    @Test
    public void logoutLeadsBackToTheLoginScreenWithTheNumber() {
        api.addCorp("甲公司", api.addUser("13800000071", "secret", "卫四"));
        Activity main = Steps.mainTabs("13800000071", "secret");
        Activity settings = Steps.open(main, main.findViewById(R.id.rl_menu_left_set));
        Steps.tap(settings.findViewById(R.id.tv_logout));
        Steps.tapInDialog("退出");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        Activity login = AppHost.next(settings);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals("13800000071", login.getIntent().getStringExtra("loginNumber"));
    }

    @Test
    public void smsForwardSwitchIsKeptOnTheServer() {
        long uid = api.addUser("13800000072", "secret", "卫五");
        long corp = api.addCorp("甲公司", uid);
        Activity main = Steps.mainTabs("13800000072", "secret");
        Activity settings = Steps.open(main, main.findViewById(R.id.rl_menu_left_set));
        Activity notify = Steps.open(settings, settings.findViewById(R.id.rl_notify));
        android.widget.Switch sms = notify.findViewById(R.id.switch_set_msn_get);
        assertEquals(true, sms.isChecked());
        Steps.tap(sms);

        AppHost.waitFor("the switch on the server", () -> (api.corps.get(corp).stateOf(uid) & 512) != 0);
        AppHost.waitFor("the new state in the account", () -> "545".equals(com.evrerel.ercs.main.manager.AccountManager.getInstance().getAccount().getContact().getUser_state()));
        assertEquals(false, sms.isChecked());
    }
}
