package com.evrerel.ercs.main.activity;

import android.app.Activity;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.main.Steps;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PersonalInfoActivityTest {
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
    public void renameChangesTheNameOnTheServerAndInTheAccount() {
        long uid = api.addUser("13800000081", "secret", "蒋五");
        api.addCorp("甲公司", uid);
        Activity main = Steps.mainTabs("13800000081", "secret");
        Activity profile = Steps.open(main, main.findViewById(R.id.tv_account_info));
        Steps.tap(profile.findViewById(R.id.rl_person_name));
        Steps.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("蒋五一");
        Steps.tapInDialog("确定");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        AppHost.waitFor("the new name", () -> "蒋五一".equals(AccountManager.getInstance().getAccount().getName()));
        assertEquals("蒋五一", api.users.get(uid).name);
    }
}
