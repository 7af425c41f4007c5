package com.evrerel.ercs.common.utils;

import android.content.Context;

/**
 * Writes uncaught exceptions to the app log (log4j files, see MyLogger) before handing them on to
 * the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            MyLogger.getLogger().e("Uncaught exception in thread " + thread.getName()
                    + " (" + (mContext != null ? mContext.getPackageName() : "") + ")", ex);
        } catch (Throwable ignored) {
            // Logging must not hide the original crash.
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
