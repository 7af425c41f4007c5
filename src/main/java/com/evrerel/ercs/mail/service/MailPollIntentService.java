package com.evrerel.ercs.mail.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.controller.MessagingController;
import com.evrerel.ercs.mail.controller.MessagingListener;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.main.receiver.MailPullReceiver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Checks the mail accounts for new mail once per start (when an account exists and the network
 * is up), then arms the periodic poll ({@link MailPullReceiver} starts MailPollService every 15
 * minutes). It is started when the app opens, when the network changes and when the IM
 * connection comes back.
 */
public class MailPollIntentService extends IntentService {
    private static final long MAX_CHECK_MINUTES = 5;
    private static volatile boolean sIMConnected;

    public static void startService(Context context) {
        Intent intent = new Intent(context, MailPollIntentService.class);
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            // Starting a service is refused while the app is in the background on newer systems.
            MyLogger.getLogger().w("MailPollIntentService: not started", e);
        }
    }

    /**
     * Told by the IM service whether it is connected; a reconnect means the network is back, so
     * mail is checked then as well.
     */
    public static void setIMConnected(boolean connected) {
        boolean wasConnected = sIMConnected;
        sIMConnected = connected;
        if (connected && !wasConnected) {
            RCSApp app = RCSApp.getInstance();
            if (app != null) {
                startService(app);
            }
        }
    }

    public static boolean isIMConnected() {
        return sIMConnected;
    }

    public MailPollIntentService() {
        super("MailPollIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (Preferences.getIntance(this).getAccounts().isEmpty()) {
            MyLogger.getLogger().d("MailPollIntentService: no mail account");
            return;
        }
        if (!isNetworkAvailable()) {
            MyLogger.getLogger().d("MailPollIntentService: no network");
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        MessagingController.getInstance(this).checkMail(this, null, false, false, new MessagingListener() {
            @Override
            public void checkMailFinished(Context context, MailAccount account) {
                done.countDown();
            }

            @Override
            public void checkMailFailed(Context context, MailAccount account, String reason) {
                MyLogger.getLogger().w("MailPollIntentService: check failed: " + reason);
                done.countDown();
            }
        });
        try {
            done.await(MAX_CHECK_MINUTES, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Intent poll = new Intent(this, MailPullReceiver.class);
        poll.setAction(MailPullReceiver.RECEIVER_POLL_SERVICE);
        sendBroadcast(poll);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
