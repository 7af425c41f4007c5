package com.evrerel.ercs.talk.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactSteps;
import com.evrerel.ercs.contact.activity.SelectContactActivity;
import com.evrerel.ercs.message.Incoming;
import com.evrerel.ercs.stub.ConferenceApi;
import com.evrerel.ercs.talk.CallHost;
import com.fentara.sip.android.SipJni;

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

import static com.evrerel.ercs.contact.activity.SelectContactActivityTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** VoIP conferences: create from the group-call picker, join, members, control; the list and the rejoin after login. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ConferenceActivityTest {
    private CallHost call;
    private long corp;

    @Before
    public void setUp() throws Exception {
        call = CallHost.start();
        long a = call.im.api.addUser("13800000001", "secret1", "张三");
        long b = call.im.api.addUser("13800000002", "secret2", "李四");
        long c = call.im.api.addUser("13800000003", "secret3", "王五");
        long d = call.im.api.addUser("13800000004", "secret4", "赵六");
        corp = call.im.api.addCorp("示例公司", a, b, c, d);
        System.setProperty("ercs.confnotify.host", "127.0.0.1:" + call.im.api.getPort());
    }

    @After
    public void tearDown() {
        call.im.stop();
    }

    private String account(String phone) {
        return CallHost.account(phone, corp);
    }

    /** 张三 rejoins his video meeting: the bridge sends 李四's stream, which fills 李四's screen; 王五, still being called, shows his name. */
    @Test
    public void theMembersVideoAndTheNameOfOneNotInTheCallFillTheScreens() {
        String code = call.im.api.conferences.openVideo(account("13800000001"), "视频周会", account("13800000002"), account("13800000003"));
        call.login("13800000001", "secret1");
        Activity screen = started(ConferenceVideoActivity.class);
        AppHost.waitFor("the call to the access code", () -> SipJni.getSessionByPeer(code) >= 0);
        SipJni.conferenceSsrc(SipJni.getSessionByPeer(code), 0, String.valueOf(call.im.api.conferences.videoSsrc(code, account("13800000002"))));
        android.view.ViewGroup li = (android.view.ViewGroup) screen.findViewById(R.id.relativelayout_two);
        AppHost.waitFor("李四's video", () -> li.getChildCount() > 0 && li.getChildAt(0) instanceof android.view.SurfaceView);
        android.widget.TextView wang = (android.widget.TextView) screen.findViewById(R.id.tv_name_three);
        assertTrue(wang.getText().toString().equals("王五") && wang.isShown());
        assertTrue(((android.view.ViewGroup) screen.findViewById(R.id.relativelayout_one)).getChildAt(0) instanceof android.view.SurfaceView); // own camera
        AppHost.waitFor("张三 in the call: no name over his camera", () -> !screen.findViewById(R.id.tv_name_one).isShown());
    }

    /** Opens the screen of this class that the app started last (from any context). */
    static Activity started(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        AppHost.waitFor(type.getSimpleName(), () -> {
            Intent i;
            while ((i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    @Test
    public void aConferenceFromTheGroupCallPickerIsCreatedAndJoined() {
        Activity main = call.login("13800000001", "secret1");
        SelectContactActivity.startSelectContactActivity(main, SelectContactActivity.REQ_FROM_MESSAGE_GROUP_CALL, null, null, null, null, false);
        Activity picker = AppHost.next(main);
        AppHost.waitFor("the picker's list", () -> AppHost.screen(picker).contains("王五"));
        pick(picker, "李四");
        pick(picker, "王五");
        picker.findViewById(R.id.tv_title_bar_next).performClick();
        Incoming.tap(ShadowDialog.getLatestDialog().findViewById(R.id.contact_dialog_tv_ok));

        Activity screen = started(ConferenceActivity.class);
        AppHost.waitFor("the meeting on the server", () -> call.im.api.conferences.meets.size() == 1);
        ConferenceApi.Meet meet = call.im.api.conferences.meets.values().iterator().next();
        assertEquals("张三的会议", meet.subject);
        assertTrue(meet.members.containsKey(account("13800000002")) && meet.members.containsKey(account("13800000003")));
        AppHost.waitFor("the call to the access code", () -> SipJni.getSessionByPeer(meet.accessCode) >= 0);
        AppHost.waitFor("the members on the screen", () -> AppHost.screen(screen).contains("王五"));
    }

    private static android.widget.GridView grid(View view) {
        if (view instanceof android.widget.GridView) return (android.widget.GridView) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.widget.GridView g = grid(((android.view.ViewGroup) view).getChildAt(i));
            if (g != null) return g;
        }
        return null;
    }

    /** The creator's own meeting with 李四 in the call and 王五 not answering, rejoined after login; its screen. (The bridge
     *  learns the creator's own state from the engine stand-in's call.) */
    private Activity ownMeeting() {
        String code = call.im.api.conferences.open(account("13800000001"), "周会", account("13800000002"), account("13800000003"));
        call.im.api.conferences.status(code, account("13800000002"), "3");
        call.im.api.conferences.status(code, account("13800000003"), "4");
        call.login("13800000001", "secret1");
        Activity screen = started(ConferenceActivity.class);
        AppHost.waitFor("the members", () -> AppHost.screen(screen).contains("王五"));
        return screen;
    }

    /** Taps the member in the grid: the creator gets the member's control screen. */
    private static Activity control(Activity screen, String name) {
        ContactSteps.settle();
        android.widget.GridView g = grid(screen.getWindow().getDecorView());
        for (int i = 0; i < g.getChildCount(); i++) {
            if (Incoming.texts(g.getChildAt(i)).contains(name + "|")) {
                g.performItemClick(g.getChildAt(i), g.getFirstVisiblePosition() + i, 0);
                return AppHost.next(screen);
            }
        }
        throw new AssertionError("no " + name + " in " + Incoming.texts(g));
    }

    private ConferenceApi.Meet meet() {
        return call.im.api.conferences.meets.values().iterator().next();
    }

    @Test
    public void theCreatorMutesRedialsInvitesBySmsAndKicksMembers() {
        Activity screen = ownMeeting();
        Activity li = control(screen, "李四");
        li.findViewById(R.id.btn_meeting_mute).performClick();
        AppHost.waitFor("李四 muted", () -> "1".equals(meet().members.get(account("13800000002"))[1]));

        Activity wang = control(screen, "王五");
        assertTrue(AppHost.screen(wang).contains("未接听"));
        wang.findViewById(R.id.btn_meeting_calling).performClick();
        AppHost.waitFor("王五 called again", () -> "1".equals(meet().members.get(account("13800000003"))[0]));
        wang = control(screen, "王五");
        AppHost.click(wang, "短信邀请");
        AppHost.waitFor("the SMS invitation", () -> call.im.api.conferences.smsInvites.size() == 1);
        assertEquals("周会", call.im.api.conferences.smsInvites.get(0)[2]);

        li = control(screen, "李四");
        AppHost.click(li, "移出会议");
        AppHost.waitFor("李四 kicked", () -> !meet().members.containsKey(account("13800000002")));
    }

    /** The bridge says 李四 was removed from the meeting: the notice names him and says so. */
    @Test
    public void aMemberRemovedFromTheMeetingIsNamedInTheNotice() {
        ownMeeting();
        String code = meet().accessCode;
        AppHost.waitFor("the call to the access code", () -> SipJni.getSessionByPeer(code) >= 0);
        SipJni.conferenceMessage(SipJni.getSessionByPeer(code),
                "event=kickout&tel=" + account("13800000002") + "&confid=" + meet().confId + "&accessCode=" + code);
        AppHost.waitFor("the notice", () -> org.robolectric.shadows.ShadowToast.showedToast("李四已被主持人移出会议"));
    }

    @Test
    public void theCreatorAddsAMemberLocksAndEndsTheMeeting() {
        Activity screen = ownMeeting();
        Incoming.tap(screen.findViewById(R.id.iv_add_member));
        Activity picker = AppHost.next(screen);
        AppHost.waitFor("the picker's list", () -> AppHost.screen(picker).contains("赵六"));
        pick(picker, "赵六");
        picker.findViewById(R.id.tv_title_bar_next).performClick();
        AppHost.waitFor("赵六 called", () -> meet().members.containsKey(account("13800000004")));

        screen.findViewById(R.id.btn_lock).performClick();
        AppHost.waitFor("the lock", () -> meet().lock == 1);
        screen.findViewById(R.id.btn_hangup).performClick();
        Incoming.tap(ShadowDialog.getLatestDialog().findViewById(R.id.logout_ok_btn));
        AppHost.waitFor("the meeting closed", () -> call.im.api.conferences.meets.isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theUsersOwnOpenMeetingIsRejoinedAfterTheVoipLogin() {
        String code = call.im.api.conferences.open(account("13800000001"), "周会", account("13800000002"));
        call.login("13800000001", "secret1");
        Activity screen = started(ConferenceActivity.class);
        AppHost.waitFor("the call to the access code", () -> SipJni.getSessionByPeer(code) >= 0);
        AppHost.waitFor("the meeting's name", () -> AppHost.screen(screen).contains("周会"));
    }

    /** 李四's video meeting and 王五's locked audio one, each listed with its own type and lock icons; 王五's is joined. */
    @Test
    public void meetingsOfOthersAreListedByCreatorAndOneIsJoinedFromTheList() {
        call.im.api.conferences.openVideo(account("13800000002"), "周会", account("13800000001"));
        String code = call.im.api.conferences.open(account("13800000003"), "月会", account("13800000001"));
        call.im.api.conferences.meets.get(code).lock = 1;
        Activity main = call.login("13800000001", "secret1");
        View banner = main.findViewById(R.id.has_meeting_layout);
        AppHost.waitFor("the meetings banner", () -> banner.getVisibility() == View.VISIBLE);
        Incoming.tap(banner);
        Activity list = AppHost.next(main);
        assertEquals(ConferenceListActivity.class, list.getClass());
        AppHost.waitFor("both meetings", () -> Incoming.texts(Incoming.laidOut(list, R.id.list_conference)).contains("李四|")
                && Incoming.texts(Incoming.laidOut(list, R.id.list_conference)).contains("王五|"));
        assertTrue(Incoming.texts(Incoming.laidOut(list, R.id.list_conference)).matches("(?s).*\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\|.*"));
        android.support.v7.widget.RecyclerView rv = Incoming.laidOut(list, R.id.list_conference);
        // one holder bound to each row in turn, twice, as scrolling recycles it: the audio meeting's lock shows each time
        android.support.v7.widget.RecyclerView.ViewHolder holder = rv.getAdapter().createViewHolder(rv, 0);
        for (int i = 0; i < 2 * rv.getAdapter().getItemCount(); i++) {
            rv.getAdapter().bindViewHolder(holder, i % rv.getAdapter().getItemCount());
            if (Incoming.texts(holder.itemView).contains("王五|")) {
                assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.conference_lock_icon).getVisibility());
            }
        }
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            boolean wang = Incoming.texts(row).contains("王五|");
            assertEquals(wang ? R.drawable.icon_meetinglist_audio : R.drawable.icon_meetinglist_video, icon(row, R.id.conference_type_icon));
            if (wang) assertEquals(R.drawable.icon_meetinglist_lock, icon(row, R.id.conference_lock_icon));
            if (wang) Incoming.tap(row);
        }
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            Incoming.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续"); // not on Wi-Fi
        }
        started(ConferenceActivity.class);
        AppHost.waitFor("the call to the access code", () -> SipJni.getSessionByPeer(code) >= 0);
    }

    private static int icon(View row, int id) {
        return Shadows.shadowOf(((android.widget.ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** 李四's meeting is locked: the bridge refuses 张三, who is not a member (403), and the screen says so and closes. */
    @Test
    public void aLockedMeetingRefusesANewMemberAndTheScreenSaysSoAndCloses() {
        String code = call.im.api.conferences.open(account("13800000002"), "周会", account("13800000003"));
        call.im.api.conferences.meets.get(code).lock = 1;
        call.login("13800000001", "secret1");
        com.evrerel.ercs.talk.util.VoIPUtil.makeJoinConference(code, "周会", 2);
        Activity screen = started(ConferenceActivity.class);
        AppHost.waitFor("the refusal", () -> org.robolectric.shadows.ShadowToast.showedToast("您没有加入此会议的权限"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
    }

    /** The system recreates the screen holding a page of the member grid: the page shows its members again. */
    @Test
    public void aRecreatedMemberPageShowsItsMembersAgain() {
        call.login("13800000001", "secret1");
        java.util.List<com.evrerel.ercs.talk.data.ConferenceMember> members = new java.util.ArrayList<>();
        members.add(new com.evrerel.ercs.talk.data.ConferenceMember(account("13800000002"), "3", 0));
        members.add(new com.evrerel.ercs.talk.data.ConferenceMember(account("13800000003"), "3", 0));
        org.robolectric.android.controller.ActivityController<android.support.v4.app.FragmentActivity> host =
                Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                com.evrerel.ercs.talk.view.ViewPageFragment.newInstance(account("13800000001"), members, 1)).commitNow();
        host.recreate();
        ContactSteps.settle();
        String shown = Incoming.texts(grid(host.get().getWindow().getDecorView()));
        assertTrue(shown, shown.contains("李四|") && shown.contains("王五|"));
    }

    /** The conference server does not know the access code (-1002): the status query reports that failure alone. */
    @Test
    public void aStatusQueryForAnUnknownAccessCodeReportsOnlyTheFailure() {
        call.login("13800000001", "secret1");
        call.im.api.route("POST", "/conference/api/getMeetInfo.action", false, req -> com.evrerel.ercs.stub.ApiServer.Reply.ok("{\"code\":-1002}"));
        java.util.List<String> answers = new java.util.ArrayList<>();
        com.mobile.voip.sdk.api.VoIPManager.getInstance().queryConferenceStatus("123456", new com.mobile.voip.sdk.callback.QueryConferenceStatusBack() {
            @Override
            public void onSuccess(java.util.List<com.mobile.voip.sdk.model.Member> members) {
                answers.add("success " + members.size());
            }

            @Override
            public void onFail(int err) {
                answers.add("fail " + err);
            }
        });
        AppHost.waitFor("the answer", () -> !answers.isEmpty());
        assertEquals(java.util.Collections.singletonList("fail -1002"), answers);
    }
}
