package com.evrerel.ercs.discover.attendance.activity;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.common.view.widget.MyCalendar.ExtendedCalendarView;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {
    private final ApiServer api = new ApiServer();

    @Before
    public void setUp() throws Exception {
        Attendance.begin(api);
    }

    @After
    public void tearDown() throws Exception {
        Attendance.end(api);
    }

    private static long at(int daysBack, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysBack);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theTeamsDayItsStateListsAndMyMonth() throws Exception {
        long corp = Attendance.login(api, SettingsActivityTest.WEEKDAYS);
        long me = api.findUserByPhone("13800000001").id;
        long li = api.addUser("13900000002", "pw", "李四");
        api.addMember(corp, li, 1);
        api.addMember(corp, api.addUser("13900000003", "pw", "王五"), 1);
        String office = api.attendance.rules(corp).getJSONArray("location_wifis").getJSONObject(0).getString("id");
        api.attendance.addRecord(corp, me, at(1, 8, 50), 1, office, null);
        api.attendance.addRecord(corp, me, at(0, 8, 50), 1, office, null);
        api.attendance.addRecord(corp, li, at(1, 10, 0), 1, office, null);
        Activity screen = Attendance.openAttendance(AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1")));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Shadows.shadowOf(screen).clickMenuItem(2);
        Activity stats = AppHost.next(screen);

        // The team's yesterday: 3 people, one absent, one late, each tab listing its people.
        AppHost.waitFor("the team's day", () -> text(stats, R.id.tv_team_num).contains("3"));
        RecyclerView people = (RecyclerView) stats.findViewById(R.id.rv_list);
        AppHost.waitFor("the absent", () -> text(stats, R.id.tv_more_count).equals("缺勤人员: 1")
                && people.getAdapter().getItemCount() == 1);
        stats.findViewById(R.id.btn_late).performClick();
        AppHost.waitFor("the late", () -> text(stats, R.id.tv_more_count).equals("迟到人员: 1")
                && people.getAdapter().getItemCount() == 1);

        // My month: today's sign-in counts as normal (state 1) on today's square.
        stats.findViewById(R.id.btn_right).performClick();
        ShadowLooper.idleMainLooper();
        ExtendedCalendarView calendar = (ExtendedCalendarView) stats.findViewById(R.id.myCalendar);
        Field states = ExtendedCalendarView.class.getDeclaredField("mStates");
        states.setAccessible(true);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        AppHost.waitFor("my month", () -> {
            try {
                return ((List<?>) states.get(calendar)).size() >= today;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(1, ((List<?>) states.get(calendar)).get(today - 1));
    }
}
