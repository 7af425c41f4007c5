package com.evrerel.ercs.common.utils;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small view helpers: a shared guard against repeated taps, and ids for views or items made in
 * code.
 */
public class ViewUtil {

    /** Taps closer together than this are treated as one. */
    private static final long MIN_CLICK_INTERVAL = 500;

    private static long lastClickTime = -1;

    private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

    /**
     * True if at least MIN_CLICK_INTERVAL ms passed since the last accepted tap (app-wide), and
     * then counts this one as the last tap.
     */
    public static synchronized boolean canClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime >= 0 && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /**
     * A new id that does not clash with the ids aapt gives (those are 0x7fxxxxxx and above
     * 0x00FFFFFF).
     */
    public static int generateViewId() {
        for (; ; ) {
            final int result = nextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            if (nextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
