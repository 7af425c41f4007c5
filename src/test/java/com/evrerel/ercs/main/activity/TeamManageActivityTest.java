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
    private ApiServer api;
    private long uid;
    private long first;
    private long second;

    @Before
    public void setUp() throws Exception {
        api = AppHost.api();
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

    /**
     * The team list (switch team), opened from team management, which pauses under it as on a device: a running
     * team screen would take the list's reload (LoginResponseEvent 2) for the end of a quit and clear the team.
     */
    private Activity teamList() {
        Activity team = teamScreen();
        Steps.tap(team.findViewById(R.id.rl_menu_left_switch));
        new android.app.Instrumentation().callActivityOnPause(team);
        return AppHost.next(team);
    }

    private static long loginCorp() {
        return AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
    }

    @Test
    public void switchTeamEntersTheChosenTeam() {
        Activity change = teamList();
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

    private Activity members;

    /**
     * Waits for the member list to show {@code text} (or no longer, when {@code shown} is false), then lets its reloads
     * end: each runs on a worker thread under the screen's lock and posts to the main looper, and one posted after
     * this test would run in the next.
     */
    private void listSettles(String text, boolean shown) throws Exception {
        AppHost.waitFor("the member list", () -> {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            return AppHost.screen(members).contains(text + "\n") == shown;
        });
        de.greenrobot.event.EventBus.getDefault().unregister(members);
        java.lang.reflect.Field lock = TeamEditMemberActivity.class.getDeclaredField("lock");
        lock.setAccessible(true);
        for (int i = 0; i < 3; i++) {
            Thread.sleep(100);
            synchronized (lock.get(null)) {
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
            }
        }
    }

    /** The admin's member list (team management -> members), with {@code name}'s row laid out; taps its edit icon. */
    private Activity memberOf(String name) {
        Activity team = teamScreen();
        members = Steps.open(team, team.findViewById(R.id.tv_team_member));
        AppHost.waitFor(name + " in the member list", () -> {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            return AppHost.screen(members).contains(name + "\n");
        });
        android.widget.ListView list = members.findViewById(R.id.contact_index_List);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            if (name.contentEquals(((android.widget.TextView) row.findViewById(R.id.tv_name)).getText())) {
                return Steps.open(members, row.findViewById(R.id.iv_select_edit));
            }
        }
        throw new AssertionError("no row of " + name);
    }

    @Test
    public void editMemberRenamesHimOnTheServer() throws Exception {
        long member = api.addUser("13800000044", "secret", "王五");
        api.addMember(first, member, 1);
        Activity one = memberOf("王五");
        ((EditText) one.findViewById(R.id.et_team_name)).setText("王小五");
        Steps.tap(one.findViewById(R.id.tv_title_bar_next));
        AppHost.waitFor("the rename", one::isFinishing);
        assertEquals("王小五", api.users.get(member).name);
        listSettles("王小五", true);
    }

    @Test
    public void removeMemberTakesHimOutOfTheTeam() throws Exception {
        long member = api.addUser("13800000044", "secret", "王五");
        api.addMember(first, member, 1);
        Activity one = memberOf("王五");
        Steps.tap(one.findViewById(R.id.tv_team_delete));
        Steps.tapInDialog("移除");
        AppHost.waitFor("the removal", one::isFinishing);
        assertFalse(api.corps.get(first).isMember(member));
        listSettles("王五", false);
    }

    @Test
    public void createTeamFromTheTeamListEntersTheNewTeam() {
        Activity change = teamList();
        Steps.tapText(change, change.getString(R.string.change_to_team));
        Activity create = AppHost.next(change);
        ((EditText) create.findViewById(R.id.create_name_et)).setText("丙公司");
        Steps.tap(create.findViewById(R.id.create_name_btn));
        AppHost.waitFor("the new team", create::isFinishing);
        com.evrerel.ercs.mail.MailHost.deliverResult(change, create);
        AppHost.waitFor("the switch", change::isFinishing);
        assertEquals("丙公司", AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name());
    }
}
