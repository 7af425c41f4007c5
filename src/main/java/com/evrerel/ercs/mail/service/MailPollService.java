/*
 * Runs one background mail check per start request and stops itself when that check ends. On the
 * START action, if the MessagingController has no check listener, the service registers its own
 * Listener and calls checkMail. Otherwise it only updates the startId held by the existing
 * listener. When the check finishes or fails, the listener unregisters itself, broadcasts the
 * restart action to MailPullReceiver and stops the service. START_NOT_STICKY means the system does
 * not recreate the service after killing it.
 */
package com.evrerel.ercs.mail.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.controller.MessagingController;
import com.evrerel.ercs.mail.controller.MessagingListener;
import com.evrerel.ercs.main.receiver.MailPullReceiver;

import java.util.HashMap;
import java.util.Map;

public class MailPollService extends Service {


    /**
     * Action strings for onStartCommand. stopService also goes through startService, carrying
     * STOP_SERVICE, so both requests reach the same handler.
     */
    public static String START_SERVICE = "com.evrerel.ercs.qiye.MailPollService.startService";
    public static String STOP_SERVICE = "com.evrerel.ercs.qiye.MailPollService.stopService";

    /**
     * Listener registered with the controller while a check started by this service is running.
     */
    private Listener mListener = new Listener();
    public static void startService(Context context){
        Intent i = new Intent();
        i.setClass(context,MailPollService.class);
        i.setAction(START_SERVICE);
        context.startService(i);
    }

    public static void stopService(Context context){
        Intent i = new Intent();
        i.setClass(context,MailPollService.class);
        i.setAction(STOP_SERVICE);
        context.startService(i);
    }

    public MailPollService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLogger.getLogger().d("PollService on startCommand,startId:"+startId+"action is:"+intent.getAction());
        if (START_SERVICE.equals(intent.getAction())) {
            final MessagingController controller = MessagingController.getInstance(getApplication());
            Listener listener = (Listener)controller.getCheckMailListener();
            // A null listener means no check is running. If one is, a repeated start only records
            // the newer startId instead of starting a second check.
            if(listener == null) {
                mListener.setStartId(startId);
                controller.setCheckMailListener(mListener);
                controller.checkMail(MailPollService.this, null, false, false, null);
            }else{
                listener.setStartId(startId);
            }
        } else if(STOP_SERVICE.equals(intent.getAction())) {
            // Stops the service straight away, whether or not a check is still running.
            stopSelf();
        }
        MyLogger.getLogger().d("PollService on startCommand,START_NOT_STICKY:");
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        MyLogger.getLogger().d("PollService on Destroy");
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    class Listener extends MessagingListener {

        Map<String, Integer> accountsChecked = new HashMap<String, Integer>();
        /**
         * Stays -1 until setStartId runs; release calls stopSelf() without it.
         */
        private int startId = -1;

        public int getStartId() {
            return startId;
        }

        public void setStartId(int startId) {
            this.startId = startId;
        }

        /**
         * Unregisters first so the next START begins a fresh check, then asks MailPullReceiver to
         * schedule the next poll, then stops the service.
         */
        private void release(){
            MessagingController.getInstance(getApplication()).setCheckMailListener(null);
            Intent i = new Intent();
            i.setClass(getApplication(), MailPullReceiver.class);
            i.setAction("com.evrerel.ercs.qiye.receiver_restart_pollservice");
            getApplication().sendBroadcast(i);
            MyLogger.getLogger().d("PollService send pull broadcast");
            stopSelf();
        }

        @Override
        public void checkMailStarted(Context context, MailAccount account) {
            // Clears the per-check map at the start of each check.
            accountsChecked.clear();
        }

        @Override
        public void checkMailFailed(Context context, MailAccount account, String reason) {
            // A failed check ends the same way as a finished one, so polling goes on after errors.
            release();
        }

        @Override
        public void checkMailFinished(Context context, MailAccount account) {
            MyLogger.getLogger().d("PollService checkMailFinished");
            release();
        }


        @Override
        public void synchronizeMailboxFinished(MailAccount account,
                                               String folder, int totalMessagesInMailbox, int numNewMessages) {
            // isNotifyNewMail always returns true, so every synced folder logs its counts.
            if(isNotifyNewMail()) {
                MyLogger.getLogger().e("Poll there is totalMessage:" + totalMessagesInMailbox + ",new Message:" + numNewMessages + " in refresh!");
            }
        }

        private boolean isNotifyNewMail(){
            return true;
        }

    }
}
