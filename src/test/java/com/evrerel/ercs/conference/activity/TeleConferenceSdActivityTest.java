package com.evrerel.ercs.conference.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactSteps;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.message.ImHost;
import com.evrerel.ercs.message.Incoming;
import com.evrerel.ercs.stub.ConferenceApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The tele-conference that the server dials and pushes (module "teleconf"): its screen, members, add, remove, end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class TeleConferenceSdActivityTest {
    private static final String ANN = "13800000001", BOB = "13800000002", CAI = "13800000003";
    private ImHost im;
    private long corp;

    @Before
    public void setUp() throws Exception {
        im = ImHost.start();
        long a = im.api.addUser(ANN, "secret1", "张三");
        long b = im.api.addUser(BOB, "secret2", "李四");
        long c = im.api.addUser(CAI, "secret3", "王五");
        corp = im.api.addCorp("示例公司", b, a, c);
    }

    @After
    public void tearDown() {
        im.stop();
    }

    /** Logs the user in, waits for the contacts and the IM session. */
    private void login(String phone, String password) {
        ContactSteps.loginAndSync(phone, password);
        im.startService();
    }

    /** The screen that the PICKUP push opened (started from the application). */
    private static Activity pushedScreen() {
        Intent[] started = new Intent[1];
        AppHost.waitFor("the tele-conference screen", () -> {
            Intent i;
            while ((i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent().getClassName().equals(TeleConferenceSdActivity.class.getName())) started[0] = i;
            }
            return started[0] != null;
        });
        return Robolectric.buildActivity(TeleConferenceSdActivity.class, started[0]).setup().get();
    }

    private static String grid(Activity screen) {
        return Incoming.texts(Incoming.laidOut(screen, R.id.tele_participant_rv));
    }

    @Test
    public void thePickupPushOpensTheScreenWhichFollowsTheMembersUntilTheEndPush() {
        login(ANN, "secret1");
        String id = im.api.conferences.startTele(corp, BOB, ANN, CAI);
        im.api.conferences.pickUp(id, ANN);
        Activity screen = pushedScreen();
        AppHost.waitFor("the members from the poll", () -> grid(screen).contains("张三|") && grid(screen).contains("王五|"));
        assertTrue(AppHost.screen(screen).contains("主持人：李四"));

        im.api.conferences.teleconfs.get(id).members.remove(CAI); // the server lost王五's call
        AppHost.waitFor("the next poll", () -> !grid(screen).contains("王五|"));

        im.api.conferences.end(id);
        AppHost.waitFor("the END push to close the screen", screen::isFinishing);
    }

    @Test
    public void theHostAddsAndRemovesMembers() {
        login(BOB, "secret2");
        String id = im.api.conferences.startTele(corp, BOB, ANN);
        im.api.conferences.pickUp(id, BOB);
        Activity screen = pushedScreen();
        AppHost.waitFor("the member", () -> grid(screen).contains("张三|"));

        RecyclerView rv = Incoming.laidOut(screen, R.id.tele_participant_rv);
        Incoming.tap(rv.getChildAt(rv.getChildCount() - 1).findViewById(R.id.tele_conference_avatar)); // the add tile
        Activity picker = AppHost.next(screen);
        AppHost.waitFor("the picker's list", () -> AppHost.screen(picker).contains("王五"));
        ContactSteps.settle();
        ListView list = (ListView) picker.findViewById(R.id.main_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Incoming.texts(list.getChildAt(i)).contains("王五|")) list.performItemClick(list.getChildAt(i), i, 0);
        }
        picker.findViewById(R.id.tv_title_bar_next).performClick();
        Shadows.shadowOf(screen).receiveResult(picker.getIntent(),
                Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        AppHost.waitFor("王五 dialled", () -> ConferenceApi.CALLING.equals(im.api.conferences.teleconfs.get(id).members.get(CAI)));
        AppHost.waitFor("王五 in the grid", () -> grid(screen).contains("王五|"));

        RecyclerView rv2 = Incoming.laidOut(screen, R.id.tele_participant_rv);
        for (int i = 0; i < rv2.getChildCount(); i++) {
            if (Incoming.texts(rv2.getChildAt(i)).contains("张三|")) Incoming.tap(rv2.getChildAt(i).findViewById(R.id.tele_conference_avatar));
        }
        Incoming.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认");
        AppHost.waitFor("张三 removed", () -> !im.api.conferences.teleconfs.get(id).members.containsKey(ANN));
        AppHost.waitFor("the grid without 张三", () -> !grid(screen).contains("张三|"));

        screen.findViewById(R.id.tele_end_tv).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(com.evrerel.ercs.conference.manager.TeleConferenceManager.getInstance().isInConference());
    }

    /** Few minutes left: the admin's push opens the notice, whose "立即充值" opens the usage screen; buying there stays unpaid. */
    @Test
    public void theLowMinutesNoticeLeadsTheAdminToTheUsageScreenWhereBuyingStaysUnpaid() {
        Activity main = ContactSteps.loginAndSync(BOB, "secret2");
        im.startService();
        im.api.accounts.addLicense(4, 0, 0.09f, 0.12f, false); // the product "tele-conference minutes", as BuyTeleconfTimeActivity orders it
        im.api.conferences.useMinutes(corp, 95);
        AppHost.waitFor("the notice", () -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Activity notice = AppHost.next(main);
        AppHost.click(notice, "立即充值");
        Activity usage = AppHost.next(notice);
        assertEquals(com.evrerel.ercs.main.activity.ConferenceConsumeActivity.class, usage.getClass());
        Activity buy = com.evrerel.ercs.main.Steps.open(usage, usage.findViewById(R.id.buy_teleconf_goto_btn));
        AppHost.click(buy, "支付宝支付");
        AppHost.waitFor("Alipay's answer", () -> org.robolectric.shadows.ShadowToast.showedToast("支付失败"));
        assertFalse(im.api.accounts.orders.getJSONObject(0).getBooleanValue("paid"));
        assertEquals(0, im.api.accounts.resourcesOf(corp).getIntValue("teleconf_paid"));
    }
}
