/*
 * Handles two app-defined broadcasts: one re-arms an attendance sign-in alert for the next day,
 * the other opens the app from a notification. onReceive dispatches on the intent action. Each
 * handler acts only when the INTENT_PERMISSION extra equals a fixed string, and ignores the
 * broadcast otherwise.
 */
package com.evrerel.ercs.main.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.discover.attendance.manager.AttendanceMgr;
import com.evrerel.ercs.main.activity.LoginActivity;
import com.evrerel.ercs.main.activity.MainTabActivity;

public class AppSystemReceiver extends BroadcastReceiver {

    public static  final String RECEIVER_ATTENDANCE_OF_TASK = "com.evrerel.ercs.qiye.receiver_attendance_task";
    public static  final String RECEIVER_NOTIF_OF_TASK = "com.evrerel.ercs.qiye.receiver_notif_task";
    /**
     * Extra key whose value both handlers compare against the same fixed string before doing
     * anything.
     */
    public static final String INTENT_PERMISSION =  "i_permission";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // A null or empty action, or any action other than the two constants, is ignored.
        if (!TextUtils.isEmpty(action)) {
            if (RECEIVER_ATTENDANCE_OF_TASK.equals(action)) {
                doTimeMisAction(context, intent);
            } else if (RECEIVER_NOTIF_OF_TASK.equals(action)) {
                doNotifAction(context, intent);
            }
        }
    }

    private void doTimeMisAction(Context context, Intent intent) {

        MyLogger.getLogger().d("AppSystemReceiver::doTimeMisAction");
        String permission = intent.getStringExtra(INTENT_PERMISSION);
        if ("23r89yf8h234yr823y89".equals(permission)) {

            // A missing time extra reads as 0 and ends the alert chain. Otherwise the same alert
            // type (10000 when absent) is scheduled at time + 86400000 ms (24 × 60 × 60 × 1000),
            // so each alert arms the next.
            long currentTime = intent.getLongExtra("time", 0);
            if (currentTime != 0) {
                MyLogger.getLogger().d("AppSystemReceiver::attendanceAlerm, type=" + intent.getIntExtra("attendanceAlermType",
                        10000));
                // next alert one day later
                AttendanceMgr.getInstance().doSignAlert(context, intent.getIntExtra("attendanceAlermType",
                        10000),
                        currentTime + 86400000L);
            }
        }
    }

    private void doNotifAction(Context context, Intent intent) {

        MyLogger.getLogger().d("AppSystemReceiver::doNotifAction");
        String permission = intent.getStringExtra(INTENT_PERMISSION);
        if ("23r89yf8h234yr823y89".equals(permission)) {
            // An empty DB_NAME is taken to mean no database is open yet, so the user goes to login
            // instead of the main screen.
            if (TextUtils.isEmpty(DbManager.DB_NAME)) {
                MyLogger.getLogger().d("AppSystemReceiver::receive, DB not create, so goto Loginactivity");
                LoginActivity.startByStart(context);
            } else {
                int type = intent.getIntExtra("notification_type", -1);
                MyLogger.getLogger().d("AppSystemReceiver::receive, want to start MainTabActivity, type=" + type);

                Intent resultIntent = new Intent(RCSApp.getInstance(), MainTabActivity.class);
                // NEW_TASK is required because a receiver's context is not an Activity; MAIN plus
                // LAUNCHER makes the start look like one from the launcher.
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                resultIntent.setAction(Intent.ACTION_MAIN);
                resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                resultIntent.putExtra("notification_type", type);
                // Types 2, 3 and 5 pass on conv_id, type 0 passes task_id, and 1, 4 or any other
                // value (−1 when missing) carry only notification_type; missing ids default to 0.
                if (type != 4 && type != 1) {
                    if (type == 5) {
                        resultIntent.putExtra("conv_id", intent.getLongExtra("conv_id", 0));
                    } else if (type == 2) {
                        resultIntent.putExtra("conv_id", intent.getLongExtra("conv_id", 0));
                    } else if (type == 3) {
                        resultIntent.putExtra("conv_id", intent.getLongExtra("conv_id", 0));
                    } else if (type == 0) {
                        resultIntent.putExtra("task_id", intent.getLongExtra("task_id", 0));
                    }
                }

                context.startActivity(resultIntent);
            }
        }
    }
}
