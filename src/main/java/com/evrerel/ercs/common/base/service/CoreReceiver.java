package com.evrerel.ercs.common.base.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.evrerel.ercs.app.RCSConfig;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receiver base that keeps the device awake while a broadcast is handled.
 * A partial wake lock (timing out after RCSConfig.BOOT_RECEIVER_WAKE_LOCK_TIMEOUT) is taken
 * before {@link #receive(Context, Intent, Integer)} runs. If receive returns the id it was given,
 * the lock is released at once; if it returns null, the work was handed on and the lock is left
 * to run out by its timeout.
 */
public abstract class CoreReceiver extends BroadcastReceiver {

    private static final AtomicInteger WAKE_LOCK_SEQ = new AtomicInteger(0);

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ercs:CoreReceiver");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(RCSConfig.BOOT_RECEIVER_WAKE_LOCK_TIMEOUT);
        }
        Integer wakeLockId = WAKE_LOCK_SEQ.incrementAndGet();
        Integer result = wakeLockId;
        try {
            result = receive(context, intent, wakeLockId);
        } finally {
            if (result != null && wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Handles the broadcast.
     *
     * @param wakeLockId id of the wake lock held for this broadcast
     * @return wakeLockId to release the lock now, or null when the lock is left to its timeout
     */
    public abstract Integer receive(Context context, Intent intent, Integer wakeLockId);
}
