package com.evrerel.ercs.mail.activity;

import android.app.Activity;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.mail.MailHost;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.main.manager.AccountManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MailLoginActivityTest {
    @Rule
    public final MailHost host = new MailHost();

    @Test
    public void loginWithManualServerSettingsOpensTheMailList() {
        Activity list = host.loginToMailList(host.mailLoginScreen());
        assertEquals(MailListActivity.class, list.getClass());
        assertEquals(MailHost.ADDRESS, Preferences.getIntance(list).getDefaultAccount().getEmail());
        AppHost.waitFor("the bound address", () -> MailHost.ADDRESS.equals(AccountManager.getInstance().getAccount().getEmail()));
    }

    @Test
    public void anAddressTypedLetterByLetterOffersItsDomainAndTakesThePickedOne() {
        Activity login = host.mailLoginScreen();
        android.widget.AutoCompleteTextView address = login.findViewById(com.evrerel.ercs.R.id.et_login_account);
        address.requestFocus();
        for (char letter : "alice@16".toCharArray()) {
            address.append(String.valueOf(letter));
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        AppHost.waitFor("the domain suggested", address::isPopupShowing);
        address.setListSelection(0);
        address.performCompletion();
        assertEquals("alice@163.com", address.getText().toString());
        assertTrue(login.findViewById(com.evrerel.ercs.R.id.et_login_password).isFocused());
    }

    @Test
    public void wrongPasswordSavesNoAccountAndReopensTheServerSettings() {
        Activity login = host.mailLoginScreen();
        MailHost.typeLogin(login, MailHost.ADDRESS, "wrong");
        Activity setup = AppHost.awaitNext(login);
        host.enterServers(setup);
        MailHost.deliverResult(login, setup);
        login.findViewById(com.evrerel.ercs.R.id.btn_login_mail).performClick();
        assertEquals(MailAccountSetupActivity.class, AppHost.awaitNext(login).getClass());
        assertTrue(Preferences.getIntance(login).getAccounts().isEmpty());
    }
}
