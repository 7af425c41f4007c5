package com.evrerel.ercs.main.activity;

import android.app.Activity;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.main.KickedOutEvent;
import com.evrerel.ercs.main.Steps;
import com.evrerel.ercs.main.manager.AccountManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KickOutActivityTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    @Test
    public void removedFromTheTeamTheUserGoesOnInTheTeamLeft() {
        long uid = api.addUser("13800000051", "secret", "冯一");
        long admin = api.addUser("13800000052", "secret", "陈二");
        long first = api.addCorp("甲公司", admin, uid);
        long second = api.addCorp("乙公司", admin, uid);
        api.users.get(uid).lastCorpId = first;
        Activity main = Steps.mainTabs("13800000051", "secret");

        api.corps.get(first).members.remove(uid);
        EventBus.getDefault().post(new KickedOutEvent(0)); // what MessageReceiver posts on the server's contact_user DELETE push
        Activity kicked = AppHost.awaitNext(main);
        assertTrue(AppHost.screen(kicked).contains("你已被管理员移出该团队"));
        Steps.tap(kicked.findViewById(R.id.dialog_ok_btn));

        AppHost.waitFor("the team left", kicked::isFinishing);
        assertEquals(second, AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
    }
}
