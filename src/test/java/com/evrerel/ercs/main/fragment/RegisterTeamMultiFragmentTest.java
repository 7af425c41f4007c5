package com.evrerel.ercs.main.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.widget.Button;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.main.activity.MainTabActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.Steps;
import com.evrerel.ercs.stub.AccountApi;
import com.evrerel.ercs.stub.ApiServer;
import com.evrerel.ercs.stub.PhoneContacts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class RegisterTeamMultiFragmentTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = AppHost.api();
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
    }

    @After
    public void tearDown() {
        api.stop();
        PhoneContacts.NUMBERS.clear();
    }

    @Test
    public void aUserWithoutTeamAsksToJoinAContactsTeamAndEntersItOnceApproved() {
        long corp = api.addCorp("甲公司", api.addUser("13800000111", "secret", "杨八"));
        long uid = api.addUser("13800000112", "secret", "朱九");
        Activity login = loginWithTheTeamOfAContact();
        Button apply = (Button) login.findViewById(R.id.btn_login_register_corp_list_1);
        assertEquals("申请加入", apply.getText().toString());
        assertFalse(login.findViewById(R.id.btn_login_register_corp_list_2).isShown()); // one team: no second slot
        Steps.tap(apply);
        AppHost.waitFor("the request", () -> api.corps.get(corp).stateOf(uid) == AccountApi.APPLIED);

        api.addMember(corp, uid, 1); // the admin approves on his phone
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        AppHost.waitFor("the way in", () -> apply.getText().toString().contains("进入"));
        Steps.tap(apply);

        assertEquals(MainTabActivity.class, AppHost.awaitNext(login).getClass());
        assertEquals(corp, AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
    }

    /** 朱九 asked 甲公司 earlier and its polls ran out; he then asks 乙公司, whose answer still reaches the screen. */
    @Test
    public void aNewApplicationAfterTheEarlierPollsRanOutIsPolledToo() {
        long first = api.addCorp("甲公司", api.addUser("13800000111", "secret", "杨八"));
        long second = api.addCorp("乙公司", api.addUser("13800000113", "secret", "秦十"));
        long uid = api.addUser("13800000112", "secret", "朱九");
        api.addMember(first, uid, AccountApi.APPLIED);
        for (String number : new String[]{"+86 138-0000-0111", "+86 138-0000-0113"}) {
            ContentValues friend = new ContentValues();
            friend.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            com.evrerel.ercs.app.RCSApp.getInstance().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, friend);
        }

        Activity login = AppHost.loginScreen("13800000112", "secret");
        AppHost.waitFor("the teams of the contacts", () -> login.findViewById(R.id.btn_login_register_corp_list_2) != null
                && login.findViewById(R.id.btn_login_register_corp_list_2).isShown());
        ShadowLooper.idleMainLooper(11, TimeUnit.MINUTES); // the polls for 甲公司 reach their limit
        Button apply = (Button) login.findViewById(R.id.btn_login_register_corp_list_2);
        Steps.tap(apply);
        AppHost.waitFor("the request", () -> api.corps.get(second).stateOf(uid) == AccountApi.APPLIED);

        api.addMember(second, uid, 1);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        AppHost.waitFor("the way in", () -> apply.getText().toString().contains("进入"));
    }

    /** The answer to a poll that was on its way when the user left the login screen is dropped. */
    @Test
    public void aPollAnsweredAfterTheLoginScreenIsGoneIsDropped() throws Exception {
        long corp = api.addCorp("甲公司", api.addUser("13800000111", "secret", "杨八"));
        long uid = api.addUser("13800000112", "secret", "朱九");
        Activity login = loginWithTheTeamOfAContact();
        Steps.tap(login.findViewById(R.id.btn_login_register_corp_list_1));
        AppHost.waitFor("the request", () -> api.corps.get(corp).stateOf(uid) == AccountApi.APPLIED);
        api.addMember(corp, uid, 1);

        android.app.Instrumentation host = new android.app.Instrumentation();
        synchronized (api) { // the server answers the next poll only once the screen is gone
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            host.callActivityOnPause(login);
            host.callActivityOnStop(login);
            host.callActivityOnDestroy(login);
        }
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** 朱九 logs in with 杨八's number among his phone contacts; the screen offers 杨八's team. */
    private Activity loginWithTheTeamOfAContact() {
        ContentValues friend = new ContentValues();
        friend.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+86 138-0000-0111");
        com.evrerel.ercs.app.RCSApp.getInstance().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, friend);

        Activity login = AppHost.loginScreen("13800000112", "secret");
        AppHost.waitFor("the teams of the contacts", () -> login.findViewById(R.id.btn_login_register_corp_list_1) != null
                && login.findViewById(R.id.btn_login_register_corp_list_1).isShown());
        return login;
    }
}
