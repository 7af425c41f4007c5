/*
 * Attendance statistics screen that switches between a team view and a personal view inside one
 * container. onCreate wires the two switch buttons; initData then gets the fragment manager, adds
 * the team fragment if none exists and applies the switch state. changeSwitchState goes through
 * onCheckedChanged, which sets isMyStatistics and calls swithFragment to hide one fragment and
 * show or create the other. Once created, both fragments stay attached, so their state survives
 * switching back and forth. isMyStatistics starts false, so the team side with the left button
 * selected is shown first.
 */
package com.evrerel.ercs.discover.attendance.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.discover.attendance.fragment.MyStatisticsFragment;
import com.evrerel.ercs.discover.attendance.fragment.TeamAttendanceFragment;

/**
 * 考勤统计
 */
public class StatisticsActivity extends BaseEventActivity implements View.OnClickListener {
    /**
     * 主切换按钮
     */
    private Button switchLeft;
    private Button switchRight;


    /**
     * 我统计
     */
    private MyStatisticsFragment myStatisticsFragment;
    private TeamAttendanceFragment teamAttendanceFragment;
    /**
     * True while the personal fragment is visible. onClick compares against it, so tapping the
     * side that is already active does nothing.
     */
    private boolean isMyStatistics = false;

    /**
     * Assigned in initData before any transaction, and every fragment change goes through it.
     */
    private FragmentManager fragmentManager;

    public static void showActivity(Context context) {
        Intent intent = new Intent(context, StatisticsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);
        initView();
        initData();
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {

    }

    /**
     * 初始化Fragment与切换按钮状态
     */
    private void initData() {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        showFragment();
        // Must run after showFragment, so that swithFragment(false) finds the team fragment
        // already assigned and only shows it instead of adding a second one.
        changeSwitchState(isMyStatistics);
    }

    private void initView() {
        setTitle("考勤统计");
        initNavigation(0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        switchLeft = (Button) findViewById(R.id.btn_left);
        switchRight = (Button) findViewById(R.id.btn_right);

        switchLeft.setOnClickListener(this);
        switchRight.setOnClickListener(this);
    }

    private void changeSwitchState(boolean isMyStatistics) {
        if (isMyStatistics) {
            onCheckedChanged(true);
            switchLeft.setSelected(false);
            switchRight.setSelected(true);
            // The selected side gets white text and the other side the accent colour, matching the
            // selected states set just above.
            switchRight.setTextColor(Color.parseColor("#ffffff"));
            switchLeft.setTextColor(Color.parseColor("#5c9afe"));
        } else {
            onCheckedChanged(false);
            switchLeft.setSelected(true);
            switchRight.setSelected(false);
            switchRight.setTextColor(Color.parseColor("#5c9afe"));
            switchLeft.setTextColor(Color.parseColor("#ffffff"));

        }

    }


    /**
     * 初始化Fragment显示
     */
    private void showFragment() {
        // Reuses fragments restored by the manager; the team fragment is added only when none
        // exists yet.
        teamAttendanceFragment = (TeamAttendanceFragment) fragmentManager.findFragmentByTag(TeamAttendanceFragment.class.getName());
        // Both tags are class names, the same tags used by every add call in this class.
        myStatisticsFragment = (MyStatisticsFragment) fragmentManager.findFragmentByTag(MyStatisticsFragment.class.getName());
        // When the team fragment is restored, a restored personal fragment may be present too; the
        // changeSwitchState call that follows hides or shows each one according to isMyStatistics.
        if (teamAttendanceFragment != null) {
            return;
        }
        teamAttendanceFragment = TeamAttendanceFragment.newInstance();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.my_fragment_content, teamAttendanceFragment, TeamAttendanceFragment.class.getName());
        transaction.commit();
    }

    public void onCheckedChanged(boolean isChecked) {
        if (isChecked) {
            isMyStatistics = true;
            swithFragment(true);
        } else {
            isMyStatistics = false;
            swithFragment(false);
        }

    }

    /**
     * 切换Fragment
     */
    private void swithFragment(boolean isPersonStatstics) {
        // One transaction per switch. For example, moving to the personal side hides the team
        // fragment and shows the personal one, adding it on first use.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (isPersonStatstics) {
            if (teamAttendanceFragment != null) {
                transaction.hide(teamAttendanceFragment);
            }
            if (myStatisticsFragment != null) {
                transaction.show(myStatisticsFragment);
            } else {
                myStatisticsFragment = MyStatisticsFragment.newInstance();
                transaction.add(R.id.my_fragment_content, myStatisticsFragment, MyStatisticsFragment.class.getName());
            }
        } else {
            if (myStatisticsFragment != null) {
                transaction.hide(myStatisticsFragment);
            }
            if (teamAttendanceFragment != null) {
                transaction.show(teamAttendanceFragment);
            } else {
                teamAttendanceFragment = new TeamAttendanceFragment();
                transaction.add(R.id.my_fragment_content, teamAttendanceFragment, TeamAttendanceFragment.class.getName());
            }
        }
        transaction.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left: {
                if (isMyStatistics) {
                    changeSwitchState(false);
                }
                break;
            }
            case R.id.btn_right: {
                if (!isMyStatistics) {
                    changeSwitchState(true);
                }
                break;
            }

        }

    }
}
