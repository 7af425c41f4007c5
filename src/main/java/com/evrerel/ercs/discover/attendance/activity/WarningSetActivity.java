/*
 * Shows a settings screen with two switches, one for the sign-in warning notice and one for
 * automatic sign-in. Each switch starts from a static flag in AttendanceMgr, and each change goes
 * back through the AttendanceMgr singleton. showActivity opens the screen from any Context.
 * onCreate inflates the layout, sets the title and back button, then binds the switches.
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

public class WarningSetActivity extends BaseActivity {

    private Switch switch_signin_set_notify;
    private Switch switchAutoSignIn;

    /**
     * Static entry point that needs only a Context; no extras are passed, because the screen reads
     * all its state from AttendanceMgr.
     */
    public static void showActivity(Context context) {
        Intent intent = new Intent(context, WarningSetActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_warming_set);
        initView();
        switch_signin_set_notify = (Switch) findViewById(R.id.switch_signin_set_notify);
        switchAutoSignIn = (Switch) findViewById(R.id.switch_auto_sign_in);
        // Starting positions come from static AttendanceMgr fields, not from the singleton
        // instance, so they show whatever those fields hold when the screen opens.
        switch_signin_set_notify.setChecked(AttendanceMgr.NOTIFY_SHOW_WRAN);
        switchAutoSignIn.setChecked(AttendanceMgr.AUTO_SIGNIN_SWITCH);
        // Listeners are attached only after setChecked, so loading the saved state does not call
        // back into AttendanceMgr. If they were attached first, a flag that is true would trigger
        // a write each time the screen opens.
        switch_signin_set_notify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AttendanceMgr.getInstance().set_notify_show_warn(isChecked, true);
            }
        });
        switchAutoSignIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AttendanceMgr.getInstance().autoSignInSwitchClick(isChecked);
            }
        });
    }

    protected void initView() {
        setTitle("考勤设置");
        // The navigation button only closes this activity; nothing is saved on exit, since each
        // switch change is passed on at once.
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
    }

    private void finishActivity() {
        finish();
    }
}
