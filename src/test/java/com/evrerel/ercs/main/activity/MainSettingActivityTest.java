package com.evrerel.ercs.main.activity;

import android.app.Activity;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.main.Steps;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainSettingActivityTest {
    private final ApiServer api = new ApiServer();

    @Before
    public void setUp() throws Exception {
        Steps.freshEventBus();
        api.start();
        System.setProperty("ercs.api.host", api.getBaseUrl());
        AppHost.begin();
    }

    @After
    public void tearDown() {
        api.stop();
    }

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
}
