/*
 * Turns a restart broadcast into a one-shot alarm that starts the mail polling service 15 minutes
 * later; any other action is only logged.
 */
package com.evrerel.ercs.main.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evrerel.ercs.common.base.service.CoreReceiver;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.mail.service.MailPollService;

/**
 * 邮件拉取广播
 * 收到广播后，定时15分钟后启动邮件拉取服务
 */
public class MailPullReceiver extends CoreReceiver {
    //延时15分钟
    private static final long INTERVAL_TIME = 1000 * 15 * 60;
    //重启邮件poll服务的广播
    public final static String RECEIVER_POLL_SERVICE = "com.evrerel.ercs.qiye.receiver_restart_pollservice";

    /**
     * Returns null for the restart action and otherwise hands back the given wake lock id
     * unchanged.
     */
    @Override
    public Integer receive(Context context, Intent intent, Integer wakeLockId) {
        MyLogger.getLogger().d("PollService, Poll receiver receive something");

        if (RECEIVER_POLL_SERVICE.equals(intent.getAction())) {
            wakeLockId = null;

            //定时开启服务
            Intent pollServiceIntent = new Intent(context, MailPollService.class);

            pollServiceIntent.setAction(MailPollService.START_SERVICE);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
            // broadcast replaces the earlier pending alarm.
            PendingIntent sender = PendingIntent.getService(context, 0, pollServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // RTC_WAKEUP fires at wall-clock time even with the device asleep; 1000*15*60 gives
            // 900000 ms.
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            //下次15分钟后启动
            manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+INTERVAL_TIME, sender);
        }
        return wakeLockId;
    }
}
