/*
 * Shows and removes the single ongoing conference notification through the system
 * NotificationManager. Both methods use the application context and id 101, so cancelNotification
 * removes exactly what showConferenceNotification posted, and repeated show calls replace it.
 * Tapping the notification opens MainTabActivity through a pending intent that also uses request
 * code 101.
 */
package com.evrerel.ercs.conference.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.main.activity.MainTabActivity;

/**
 * 显示会议返回通知栏
 */
public class ConferenceNotificationMgr {

    /**
     * The instance is created on the first call and reused afterwards; the null check and
     * assignment are not synchronized.
     */
    public static ConferenceNotificationMgr getInstance() {
        if (instance == null) {
            instance = new ConferenceNotificationMgr();
        }
        return instance;
    }

    private static ConferenceNotificationMgr instance = null;

    private ConferenceNotificationMgr() {

    }

    public void showConferenceNotification() {
        Context mContext = RCSApp.getInstance();
        NotificationManager notificationMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                mContext);
        builder.setSmallIcon(R.drawable.conference_notification_small_icon);
        builder.setContentTitle(mContext.getString(R.string.conference_title));
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        // An ongoing notification can't be dismissed by the user, and with auto-cancel off (set
        // below) tapping it doesn't remove it either, so it stays until cancelNotification runs.
        builder.setOngoing(true);
        builder.getNotification().flags |= Notification.FLAG_NO_CLEAR;
        builder.setLargeIcon(BitmapFactory.decodeResource(
                mContext.getResources(), R.drawable.ic_launcher));
        builder.setContentText(mContext.getString(R.string.enter_conference));
        builder.setTicker(mContext.getString(R.string.conference_tick));
        builder.setAutoCancel(false);
        Intent intent = new Intent(mContext, MainTabActivity.class);
        // The launcher action and category make the tap start the activity the same way a launcher
        // icon does. Extra notification_type 0 is there for the receiving activity to read.
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("notification_type", 0);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addNextIntent(intent);
        // 101 serves as both the PendingIntent request code and the notification id. With
        // FLAG_UPDATE_CURRENT, an existing pending intent with that code is reused and its extras
        // are replaced.
        int rCode = 101;
        PendingIntent pi = stackBuilder.getPendingIntent(rCode,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pi);
        // Cancelling first drops any copy already shown, so a repeat call posts the notification
        // afresh instead of updating it in place.
        notificationMgr.cancel(rCode);
        notificationMgr.notify(rCode, builder.build());
    }

    public void cancelNotification() {
        Context mContext = RCSApp.getInstance();
        NotificationManager notificationMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // This must equal the id used in showConferenceNotification, or the notification stays
        // visible.
        int rCode = 101;
        notificationMgr.cancel(rCode);
    }

}
