/*
 * Hands out one logger per class name and writes lines to Android's log under a fixed tag when
 * CMChatConfig.APPConfig has debugging enabled. Each line has the form "{Thread:name}[Class:]
 * text". When system-out output is also enabled, most methods print a copy to standard output with
 * a timestamp in front.
 */
package com.selrilin.sdk.utils;

import android.util.Log;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.log.SDKLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class MyLogger {
	private static final String LOG_TAG = "SELRILIN-IM-SDK";
	/**
	 * Cache of loggers keyed by the class name passed to getLogger. It is shared by every caller
	 * in the process.
	 */
	private static Hashtable<String, MyLogger> sLoggerTable = new Hashtable<String, MyLogger>();
	private String mClassName;

	/**
	 * Returns the cached logger for this name. Only the first call for a name asks SDKLogger for
	 * an instance and caches it.
	 */
	public static MyLogger getLogger(String className) {
		MyLogger classLogger = sLoggerTable.get(className);
		if (classLogger == null) {
			// Instances come from SDKLogger rather than from a constructor here, so mClassName is
			// set on each new instance below.
			classLogger = SDKLogger.getLogger(className);
			classLogger.mClassName = className;
			sLoggerTable.put(className, classLogger);
		}
		return classLogger;
	}

	public void v(String log) {
		// Nothing is written while debugging is disabled. The standard-output copy also needs
		// isSystemoutEnabled, and a new date formatter is created for each such line.
		if (CMChatConfig.APPConfig.isDebuggerEnabled()) {
			Log.v(LOG_TAG, "{Thread:" + Thread.currentThread().getName()
					+ "}[" + mClassName + ":] " + log);
			if(CMChatConfig.APPConfig.isSystemoutEnabled()){
				String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
				System.out.println(date+" {Thread:" + Thread.currentThread().getName() + "}[" + mClassName + ":] " + log);
			}
		}
	}

	public void d(String log) {
		if (CMChatConfig.APPConfig.isDebuggerEnabled()) {
			Log.d(LOG_TAG, "{Thread:" + Thread.currentThread().getName()
					+ "}[" + mClassName + ":] " + log);
			if(CMChatConfig.APPConfig.isSystemoutEnabled()){
				String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
				System.out.println(date+"{Thread:" + Thread.currentThread().getName() + "}[" + mClassName + ":] " + log);
			}
		}
	}

	public void i(String log) {
		if (CMChatConfig.APPConfig.isDebuggerEnabled()) {
			Log.i(LOG_TAG, "{Thread:" + Thread.currentThread().getName()
					+ "}[" + mClassName + ":] " + log);
			if(CMChatConfig.APPConfig.isSystemoutEnabled()){
				String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
				System.out.println(date+"{Thread:" + Thread.currentThread().getName() + "}[" + mClassName + ":] " + log);
			}
		}
	}

	/**
	 * The variants that take a Throwable add its stack trace from Log.getStackTraceString to the
	 * Android log line only.
	 */
	public void i(String log, Throwable tr) {
		if (CMChatConfig.APPConfig.isDebuggerEnabled()) {
			Log.i(LOG_TAG, "{Thread:" + Thread.currentThread().getName()
					+ "}[" + mClassName + ":] " + log + "\n"
					+ Log.getStackTraceString(tr));
		}
	}

	public void w(String log) {
		if (CMChatConfig.APPConfig.isDebuggerEnabled()) {
			Log.w(LOG_TAG, "{Thread:" + Thread.currentThread().getName()
					+ "}[" + mClassName + ":] " + log);
			if(CMChatConfig.APPConfig.isSystemoutEnabled()){
				String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
				System.out.println(date+"{Thread:" + Thread.currentThread().getName() + "}[" + mClassName + ":] " + log);
			}
		}
	}

	public void w(String log, Throwable tr) {
		if (CMChatConfig.APPConfig.isDebuggerEnabled()) {
			Log.w(LOG_TAG, "{Thread:" + Thread.currentThread().getName()
					+ "}[" + mClassName + ":] " + log + "\n"
					+ Log.getStackTraceString(tr));
		}
	}

	public void e(String log) {
		if (CMChatConfig.APPConfig.isDebuggerEnabled()) {
			Log.e(LOG_TAG, "{Thread:" + Thread.currentThread().getName()
					+ "}[" + mClassName + ":] " + log);
			if(CMChatConfig.APPConfig.isSystemoutEnabled()){
				String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
				System.out.println(date+"{Thread:" + Thread.currentThread().getName() + "}[" + mClassName + ":] " + log);
			}
		}
	}

	public void e(String log, Throwable tr) {
		if (CMChatConfig.APPConfig.isDebuggerEnabled()) {
			Log.e(LOG_TAG, "{Thread:" + Thread.currentThread().getName()
					+ "}[" + mClassName + ":] " + log + "\n"
					+ Log.getStackTraceString(tr));
			// The standard-output copy of an error with a Throwable has neither the timestamp nor
			// the stack trace, only the message text.
			if(CMChatConfig.APPConfig.isSystemoutEnabled()){
				System.out.println("{Thread:" + Thread.currentThread().getName() + "}[" + mClassName + ":] " + log);
			}
		}
	}

}
