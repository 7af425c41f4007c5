/*
 * Sends each SDK log message to two places: Android logcat, only while
 * CMChatConfig.APPConfig.isDebuggerEnabled() returns true, and a log4j logger named after the
 * caller's class name, which receives every message. initLogger sets up, through LogConfigurator,
 * the rolling debug.log file that those log4j calls write to. Each instance holds only a class
 * name, which serves as the log4j logger name and as part of the logcat prefix.
 */
package com.selrilin.sdk.log;

import android.util.Log;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.utils.MyLogger;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class SDKLogger extends MyLogger {

    private static final String LOG_TAG = "YiQi";
    private String mClassName;
    private static SDKLogger INSTANCELOGGER;

    public static void initLogger(String filePath) {
        final LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setUseFileAppender(true);
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.setPriority(Priority.DEBUG);
        logConfigurator.setLevel("org.apache", Level.DEBUG);
        logConfigurator.setFileName(filePath + File.separator + "debug.log");
        // 1024 * 1024 * 3 = 3,145,728 bytes, so each log file is capped near 3 MB, and 4 is passed
        // as the backup count for rolled files.
        logConfigurator.setMaxFileSize(1024 * 1024 * 3);
        logConfigurator.setMaxBackupSize(4);
        // The log4j pattern writes the date and time, then the thread name and the milliseconds
        // elapsed, then the priority, then the logger name padded to 20 characters, then the
        // message and a newline.
        logConfigurator.setFilePattern("%-d{yyyy-MM-dd HH:mm:ss} [%t:%r]-[%p]-[%-20c] %m%n");
        logConfigurator.configure();
    }

    private SDKLogger(String className) {
        mClassName = className;
    }

    /**
     * A null className falls back to LOG_TAG. Every call builds a fresh SDKLogger and stores it in
     * INSTANCELOGGER, replacing whatever was stored before.
     */
    public static SDKLogger getLogger(String className) {
        if (className == null) {
            className = LOG_TAG;
        }
        INSTANCELOGGER = new SDKLogger(className);
        return INSTANCELOGGER;
    }

    public static SDKLogger getLogger() {
        INSTANCELOGGER = new SDKLogger(LOG_TAG);
        return INSTANCELOGGER;
    }

    @Override
    public void v(String log) {
        if (CMChatConfig.APPConfig.isDebuggerEnabled()) {
            // The logcat prefix joins the thread and the class name. For example, "hi" logged on
            // thread "main" by class "Foo" becomes "{Thread:main}[Foo:] hi".
            Log.v(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}" + "[" + mClassName + ":] " + log);
        }
        // Verbose messages reach log4j at DEBUG, the same level that d uses.
        Logger.getLogger(mClassName).debug(log);
    }

    @Override
    public void d(String log) {
        if (CMChatConfig.APPConfig.isDebuggerEnabled()) {
            Log.d(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}" + "[" + mClassName + ":] " + log);
        }
        Logger.getLogger(mClassName).debug(log);
    }

    @Override
    public void i(String log) {
        if (CMChatConfig.APPConfig.isDebuggerEnabled()) {
            Log.i(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}" + "[" + mClassName + ":] " + log);
        }
        Logger.getLogger(mClassName).info(log);
    }

    @Override
    public void w(String log) {
        if (CMChatConfig.APPConfig.isDebuggerEnabled()) {
            Log.w(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}" + "[" + mClassName + ":] " + log);
        }
        Logger.getLogger(mClassName).warn(log);
    }

    @Override
    public void e(String log) {
        if (CMChatConfig.APPConfig.isDebuggerEnabled()) {
            Log.e(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}" + "[" + mClassName + ":] " + log);
        }
        Logger.getLogger(mClassName).error(log);
    }

    @Override
    public void w(String log, Throwable tr) {
        if (CMChatConfig.APPConfig.isDebuggerEnabled()) {
            Log.w(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}" + "[" + mClassName + ":] " + log);
            // The stack trace is printed to standard error only in debug mode, but the log4j call
            // below receives tr either way.
            tr.printStackTrace();
        }
        Logger.getLogger(mClassName).warn(log, tr);
    }

    @Override
    public void e(String log, Throwable tr) {
        if (CMChatConfig.APPConfig.isDebuggerEnabled()) {
            // Logcat gets only the message text here, with no stack trace, so the throwable is
            // recorded only by log4j.
            Log.e(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}" + "[" + mClassName + ":] " + log);
        }
        Logger.getLogger(mClassName).error(log, tr);
    }

}
