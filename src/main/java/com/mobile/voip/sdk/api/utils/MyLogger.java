package com.mobile.voip.sdk.api.utils;

import android.util.Log;

import com.mobile.voip.sdk.config.VoIpConfig;

import java.util.Hashtable;

/**
 * VoIP SDK的日志类，每个类名对应一个实例，统一用一个TAG输出到logcat，
 * 只在VoIpConfig.LOG_OUT打开时输出
 */
public class MyLogger {

    private static final String LOG_TAG = "VOIP-SDK";

    private static Hashtable<String, MyLogger> sLoggerTable = new Hashtable<String, MyLogger>();

    private final String mClassName;

    private MyLogger(String className) {
        mClassName = className;
    }

    public static MyLogger getLogger(String className) {
        MyLogger classLogger = sLoggerTable.get(className);
        if (classLogger == null) {
            classLogger = new MyLogger(className);
            sLoggerTable.put(className, classLogger);
        }
        return classLogger;
    }

    private String format(String log) {
        return "{Thread:" + Thread.currentThread().getName() + "}[" + mClassName + ":] " + log;
    }

    public void v(String log) {
        if (VoIpConfig.LOG_OUT) {
            Log.v(LOG_TAG, format(log));
        }
    }

    public void d(String log) {
        if (VoIpConfig.LOG_OUT) {
            Log.d(LOG_TAG, format(log));
        }
    }

    public void i(String log) {
        if (VoIpConfig.LOG_OUT) {
            Log.i(LOG_TAG, format(log));
        }
    }

    public void w(String log) {
        if (VoIpConfig.LOG_OUT) {
            Log.w(LOG_TAG, format(log));
        }
    }

    public void e(String log) {
        if (VoIpConfig.LOG_OUT) {
            Log.e(LOG_TAG, format(log));
        }
    }

    public void e(String log, Throwable tr) {
        if (VoIpConfig.LOG_OUT) {
            Log.e(LOG_TAG, format(log), tr);
        }
    }
}
