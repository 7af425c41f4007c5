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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class TeamManageActivityTest {
    private final ApiServer api = new ApiServer();
    private long uid;
    private long first;
    private long second;

    @Before
    public void setUp() throws Exception {
        Steps.freshEventBus();
        api.start();
        System.setProperty("ercs.api.host", api.getBaseUrl());
        AppHost.begin();
        uid = api.addUser("13800000041", "secret", "吴九");
        first = api.addCorp("甲公司", uid);
        second = api.addCorp("乙公司", api.addUser("13800000042", "secret", "郑十"), uid);
        api.users.get(uid).lastCorpId = first;
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private Activity teamScreen() {
        Activity main = Steps.mainTabs("13800000041", "secret");
        return Steps.open(main, main.findViewById(R.id.rl_menu_left_accounts));
    }

    private static long loginCorp() {
        return AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
    }

    @Test
    public void switchTeamEntersTheChosenTeam() {
        Activity team = teamScreen();
        Activity change = Steps.open(team, team.findViewById(R.id.rl_menu_left_switch));
        Steps.tapText(change, "乙公司");
        AppHost.waitFor("the switch", () -> loginCorp() == second && change.isFinishing());
    }

    @Test
    public void renameTeamChangesTheNameOnTheServerAndInTheAccount() {
        Activity team = teamScreen();
        Activity rename = Steps.open(team, team.findViewById(R.id.ll_team_name));
        ((EditText) rename.findViewById(R.id.et_copr_name)).setText("甲集团");
        Steps.tap(rename.findViewById(R.id.tv_title_bar_next));
        AppHost.waitFor("the rename", rename::isFinishing);
        assertEquals("甲集团", api.corps.get(first).name);
        assertEquals("甲集团", AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name());
    }

    @Test
    public void quitTeamLeavesItAndEntersTheOnlyTeamLeft() {
        api.addMember(first, uid, 1);
        api.addMember(first, api.addUser("13800000043", "secret", "管理员"), 33);
        Activity team = teamScreen();
        assertEquals("退出团队", ((android.widget.TextView) team.findViewById(R.id.tv_team_delete)).getText().toString());
        Steps.tap(team.findViewById(R.id.tv_team_delete));
        Steps.tapInDialog("退出");
        AppHost.waitFor("the next team", team::isFinishing);
        assertFalse(api.corps.get(first).isMember(uid));
        assertEquals(second, loginCorp());
    }
}

