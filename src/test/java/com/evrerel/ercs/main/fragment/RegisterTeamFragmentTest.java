package com.evrerel.ercs.main.fragment;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.main.Steps;
import com.evrerel.ercs.main.activity.InviteCodeActivity;
import com.evrerel.ercs.main.activity.MainTabActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RegisterTeamFragmentTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    @Test
    public void registerThenCreateATeamWithAnInviteCodeOpensTheMainTabs() {
        Activity login = Steps.loginScreen();
        Steps.tap(login.findViewById(R.id.tv_login_register));
        type(login, R.id.et_login_register_name_name, "孙七");
        Steps.tap(login.findViewById(R.id.btn_login_register_name_next));
        type(login, R.id.et_login_register_tel_tel, "13800000021");
        Steps.tap(login.findViewById(R.id.btn_login_register_tel_next));
        AppHost.waitFor("the code", () -> api.getVerifyCode("13800000021") != null);
        type(login, R.id.et_login_verify_code_name, api.getVerifyCode("13800000021"));
        Steps.tap(login.findViewById(R.id.btn_login_verify_code_confirm));

        AppHost.waitFor("the password screen", () -> login.findViewById(R.id.et_login_register_psw_psw) != null);
        type(login, R.id.et_login_register_psw_psw, "newpass1");
        Steps.tap(login.findViewById(R.id.btn_login_register_psw_confirm));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppHost.waitFor("the team screen", () -> login.findViewById(R.id.et_login_register_team_name) != null);

        Steps.tap(login.findViewById(R.id.invite_code_tv));
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(login).getNextStartedActivityForResult();
        Shadows.shadowOf(login).getNextStartedActivity(); // the same start, where the plain list also holds it
        Activity invite = Robolectric.buildActivity(InviteCodeActivity.class, asked.intent).setup().get();
        type(invite, R.id.invite_code_et, "YQ2026");
        Steps.tap(invite.findViewById(R.id.invite_code_ok_btn));
        Shadows.shadowOf(login).receiveResult(asked.intent, Shadows.shadowOf(invite).getResultCode(), Shadows.shadowOf(invite).getResultIntent());

        type(login, R.id.et_login_register_team_name, "新团队");
        Steps.tap(login.findViewById(R.id.btn_login_register_team_create));
        assertEquals(MainTabActivity.class, AppHost.awaitNext(login).getClass());

        ApiServer.User user = api.findUserByPhone("13800000021");
        assertEquals("newpass1", user.password);
        long corp = AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
        assertEquals("新团队", api.corps.get(corp).name);
        assertEquals("YQ2026", api.accounts.inviteCodes.get(corp));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
