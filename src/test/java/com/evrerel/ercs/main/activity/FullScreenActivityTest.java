package com.evrerel.ercs.main.activity;

import android.app.Activity;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.main.FullScreenEvent;
import com.evrerel.ercs.main.Steps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FullScreenActivityTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    @Test
    public void loggedInElsewhereTheExitLeadsBackToTheLoginScreen() {
        api.addCorp("甲公司", api.addUser("13800000061", "secret", "褚三"));
        Activity main = Steps.mainTabs("13800000061", "secret");

        EventBus.getDefault().post(new FullScreenEvent(0)); // what MessageService posts on an XMPP conflict
        Activity conflict = AppHost.awaitNext(main);
        assertTrue(AppHost.screen(conflict).contains("当前账号在另一台设备上登录"));
        Steps.tap(conflict.findViewById(R.id.dialog_ok_btn));

        Activity login = AppHost.next(conflict);
        assertEquals(LoginActivity.class, login.getClass());
    }
}
