package com.evrerel.ercs.main.activity;

import android.app.Activity;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.activity.MailLoginActivity;
import com.evrerel.ercs.main.Steps;
import com.evrerel.ercs.main.manager.AccountManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    private Activity accountScreen(String phone, String email) {
        long uid = api.addUser(phone, "secret", "秦八");
        api.users.get(uid).email = email;
        api.addCorp("甲公司", uid);
        Activity main = Steps.mainTabs(phone, "secret");
        Activity settings = Steps.open(main, main.findViewById(R.id.rl_menu_left_set));
        return Steps.open(settings, settings.findViewById(R.id.rl_account_and_safe));
    }

    @Test
    public void changePhoneWithTheCodeSentToTheNewNumber() {
        Activity account = accountScreen("13800000111", "");
        Activity input = Steps.open(account, account.findViewById(R.id.ll_account_change_tel));
        ((EditText) input.findViewById(R.id.et_account_change_tel)).setText("13900000112");
        Activity verify = Steps.open(input, input.findViewById(R.id.tv_title_bar_next));
        AppHost.waitFor("the code for the new number", () -> api.getVerifyCode("13900000112") != null);
        ((EditText) verify.findViewById(R.id.et_account_change_verify)).setText(api.getVerifyCode("13900000112"));
        Steps.tap(verify.findViewById(R.id.tv_title_bar_next));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        AppHost.waitFor("the new number", () -> "13900000112".equals(AccountManager.getInstance().getAccount().getPhone()));
        assertEquals("13900000112", api.findUserByPhone("13900000112").phone);
        assertEquals(AccountActivity.class, AppHost.awaitNext(verify).getClass());
    }

    @Test
    public void aPasswordJustSetIsAskedForBeforeTheNextChange() {
        long uid = api.addUser("13800000115", "secret", "秦九");
        api.addCorp("甲公司", uid);
        Activity main = Steps.mainTabs("13800000115", "secret");
        api.users.get(uid).password = null; // none set yet, as after a registration by SMS code
        Activity settings = Steps.open(main, main.findViewById(R.id.rl_menu_left_set));
        Activity account = Steps.open(settings, settings.findViewById(R.id.rl_account_and_safe));
        AppHost.waitFor("the password state", () -> "未设置".contentEquals(((android.widget.TextView) account.findViewById(R.id.tv_psw)).getText()));
        Activity create = Steps.open(account, account.findViewById(R.id.ll_account_change_psw));
        ((EditText) create.findViewById(R.id.et_account_change_psw)).setText("newpass1");
        Steps.tap(create.findViewById(R.id.tv_title_bar_next));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppHost.waitFor("the password set", create::isFinishing);
        // it opens a fresh account screen; the user goes back to the first one
        assertEquals(AccountActivity.class.getName(), org.robolectric.Shadows.shadowOf(create).getNextStartedActivity().getComponent().getClassName());

        Steps.tap(account.findViewById(R.id.ll_account_change_psw));
        assertEquals(AccountPswVerifyActivity.class, AppHost.awaitNext(account).getClass());
    }

    @Test
    public void boundMailOpensTheMailLoginWithTheAddress() {
        Activity account = accountScreen("13800000113", "qin@ercs.test");
        assertEquals("qin@ercs.test", ((android.widget.TextView) account.findViewById(R.id.tv_account_set_email)).getText().toString());
        Activity login = Steps.open(account, account.findViewById(R.id.ll_account_change_email));
        assertEquals(MailLoginActivity.class, login.getClass());
        assertEquals("qin@ercs.test", ((EditText) login.findViewById(R.id.et_login_account)).getText().toString());
    }
}
