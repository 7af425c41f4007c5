/*
 * Settings screen with one switch that turns the attendance warning notification on or off. The
 * switch starts from the static AttendanceMgr.NOTIFY_SHOW_WRAN flag, and each toggle is written
 * straight through set_notify_show_warn.
 */
package com.evrerel.ercs.discover.attendance.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.base.activity.BaseActivity;
import com.evrerel.ercs.discover.attendance.manager.AttendanceMgr;

public class WarmingSetActivity extends BaseActivity{

    private Switch switch_signin_set_notify;

    /**
     * Accepts any Context and starts the screen with a plain explicit intent.
     */
    public static void showActivity(Context activity) {
        Intent intent = new Intent(activity, WarmingSetActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_warming_set);
        // Sets the title and wires the back button before the switch is set up.
        initView();

        switch_signin_set_notify = (Switch)findViewById(R.id.switch_signin_set_notify);
        // The initial state is set before the listener is attached, so opening the screen does not
        // write the setting back.
        switch_signin_set_notify.setChecked(AttendanceMgr.NOTIFY_SHOW_WRAN);
        switch_signin_set_notify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOpen) {
                AttendanceMgr.getInstance().set_notify_show_warn(isOpen,true);
            }
        });
    }

    protected void initView() {
        setTitle("考勤设置");
        // The navigation back button just closes this screen.
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });

    }


    private void finishActivity() {
        finish();
    }
}
