package com.evrerel.ercs.main.activity;

import android.app.Activity;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final ApiServer api = new ApiServer();

    @Before
    public void setUp() throws Exception {
        api.start();
        System.setProperty("ercs.api.host", api.getBaseUrl());
        AppHost.begin();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void passwordLoginWithOneTeamOpensTheMainTabs() {
        long uid = api.addUser("13800000001", "secret1", "张三");
        long corp = api.addCorp("示例公司", uid);
        Activity login = AppHost.loginScreen("13800000001", "secret1");
        Activity main = AppHost.awaitNext(login);
        assertEquals(MainTabActivity.class, main.getClass());
        assertEquals(corp, AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
    }
}
