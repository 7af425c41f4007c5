/*
 * Shows an attendance sign-in reminder dialog on top of whatever is running; it is started with a
 * status code through startActivity. onCreate picks the work-on or work-off message from that
 * code. The positive button opens MainTabActivity with a notification-type extra and the negative
 * button only closes the screen, and either way the activity finishes.
 */
package com.evrerel.ercs.discover.attendance.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.common.view.dialog.DialogFragment;
import com.evrerel.ercs.common.view.dialog.SimpleDialog;
import com.evrerel.ercs.main.activity.MainTabActivity;

public class AlarmAlertActivty extends AppCompatActivity {

    /**
     * These are the values for the WORK_STATUS extra. Only WORK_ON selects the work-on text. Every
     * other value, including AUTO_FIRST and AUTO_SECOND, gets the work-off text.
     */
    public static final int WORK_ON = 10001;
    public static final int WORK_OFF = 10002;
    public static final int AUTO_FIRST = 10003;
    public static final int AUTO_SECOND= 10004;
    public static final String WORK_STATUS = "work_status";

    public static void startActivity(Context context, int status) {
        Intent intent = new Intent(context, AlarmAlertActivty.class);
        intent.putExtra(WORK_STATUS, status);
        // NEW_TASK is needed when the caller is not an activity, for example the application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra is missing, the status defaults to WORK_ON and the work-on text is shown.
        int status = getIntent().getIntExtra(WORK_STATUS, WORK_ON);
        String alert = null;
        if (status == WORK_ON) {
            alert = getString(R.string.work_on_tip);
        } else {
            alert = getString(R.string.work_off_tip);
        }
        SimpleDialog.Builder warming_builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                Intent resultIntent = new Intent(RCSApp.getInstance(), MainTabActivity.class);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The MAIN action and LAUNCHER category make this look like a launcher start of
                // MainTabActivity. The notification_type extra is left for that activity to read.
                resultIntent.setAction("android.intent.action.MAIN");
                resultIntent.addCategory("android.intent.category.LAUNCHER");
                resultIntent.putExtra("notification_type",9);
                AlarmAlertActivty.this.startActivity(resultIntent);
                AlarmAlertActivty.this.finish();
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
                AlarmAlertActivty.this.finish();
            }
        };
        warming_builder.message(alert).title("签到提醒").line(true, true).cancel(false, false).
                negativeAction("知道了").positiveAction("马上去签到");
        DialogFragment warming_fragment = DialogFragment.newInstance(warming_builder);
        warming_fragment.show(getSupportFragmentManager(), "sign_f");
    }
}
