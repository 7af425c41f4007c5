package com.evrerel.ercs.main.fragment;

import android.app.Activity;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.main.Steps;
import com.evrerel.ercs.main.activity.MainTabActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.stub.ApiServer;
import com.evrerel.ercs.stub.SmsInbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VerifyCodeFragmentTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = AppHost.api();
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void smsCodeLoginTakesTheCodeFromTheInboxAndOpensTheMainTabs() {
        long uid = api.addUser("13800000011", "forgotten", "赵六");
        long corp = api.addCorp("示例公司", uid);
        Activity login = Steps.loginScreen();
        Steps.tap(login.findViewById(R.id.tv_login_verify_code));
        ((EditText) login.findViewById(R.id.et_login_verify_tel_tel)).setText("13800000011");
        Steps.tap(login.findViewById(R.id.btn_login_verify_tel_next));
        AppHost.waitFor("the code", () -> api.getVerifyCode("13800000011") != null);

        SmsInbox.deliver(login.getContentResolver(), "1000000000", "您的验证码：" + api.getVerifyCode("13800000011") + "，10分钟内有效。");
        AppHost.waitFor("the code in the field", () -> ((EditText) login.findViewById(R.id.et_login_verify_code_name)).length() > 0);
        Steps.tap(login.findViewById(R.id.btn_login_verify_code_confirm));

        assertEquals(MainTabActivity.class, AppHost.awaitNext(login).getClass());
        assertEquals(corp, AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
    }
}
