package com.evrerel.ercs.main.activity;

import android.app.Activity;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.main.Steps;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.ImHost;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KickOutActivityTest {
    @Rule
    public final ImHost im = new ImHost();

    @Test
    public void removedFromTheTeamTheUserGoesOnInTheTeamLeft() {
        ApiServer api = im.api;
        long uid = api.addUser("13800000051", "secret", "冯一");
        long admin = api.addUser("13800000052", "secret", "陈二");
        long first = api.addCorp("甲公司", admin, uid);
        long second = api.addCorp("乙公司", admin, uid);
        api.users.get(uid).lastCorpId = first;
        Activity main = Steps.mainTabs("13800000051", "secret");
        im.startService();

        api.accounts.removeMember(first, uid, admin); // pushed to the member over IM (contact_user DELETE)
        Activity kicked = AppHost.awaitNext(main);
        assertTrue(AppHost.screen(kicked).contains("你已被管理员移出该团队"));
        Steps.tap(kicked.findViewById(R.id.dialog_ok_btn));

        AppHost.waitFor("the team left", kicked::isFinishing);
        assertEquals(second, AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
    }
}
