package com.evrerel.ercs.main.activity;

import android.app.Activity;
import android.widget.EditText;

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
public class AccountPswVerifyActivityTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    @Test
    public void changePasswordAfterTheOldOneIsChecked() {
        long uid = api.addUser("13800000101", "oldpass1", "韩七");
        api.addCorp("甲公司", uid);
        Activity main = Steps.mainTabs("13800000101", "oldpass1");
        Activity settings = Steps.open(main, main.findViewById(R.id.rl_menu_left_set));
        Activity account = Steps.open(settings, settings.findViewById(R.id.rl_account_and_safe));
        Steps.tap(account.findViewById(R.id.ll_account_change_psw));
        Activity verify = AppHost.awaitNext(account);

        ((EditText) verify.findViewById(R.id.et_account_change_psw)).setText("oldpass1");
        Steps.tap(verify.findViewById(R.id.tv_title_bar_next));
        Activity change = AppHost.awaitNext(verify);
        ((EditText) change.findViewById(R.id.et_account_change_psw)).setText("newpass2");
        Steps.tap(change.findViewById(R.id.tv_title_bar_next));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        AppHost.waitFor("the new password", () -> "newpass2".equals(api.users.get(uid).password));
        assertEquals(AccountPswActivity.class, change.getClass());
    }
}
