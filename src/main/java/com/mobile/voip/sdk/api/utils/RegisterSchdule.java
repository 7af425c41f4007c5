/*
 * Runs a daemon loop that waits and then calls RegisterUtil.sipChannelRegister when NetworkUtil
 * reports a connection. The wait counts down one second at a time, so stopSchdule takes effect
 * within about a second. It is 60 seconds normally and 3 seconds once after resetAttempts sets the
 * shared static counter to 1.
 */
package com.mobile.voip.sdk.api.utils;

import android.content.Context;

/**
 * 注册登录的定时器，主要是用于，注册SIP服务
 * 
 */

public class RegisterSchdule extends Thread {

	private static final MyLogger sLogger = MyLogger.getLogger("RegisterSchdule");

	private boolean mStop = false;
	private static int attempts = 0;
	private Context mContext;

	public RegisterSchdule(Context context) {
		sLogger.w("new RegisterSchdule");
		mContext = context;
	}

	// 每次网络重新连接后调用，重置重试次数
	public synchronized static void resetAttempts() {
		sLogger.w("resetAttempts ,set attempts= 1");
		attempts = 1;
	}

	private synchronized static int getAttempts() {
		return attempts;
	}

	/**
	 * Example: after a reset attempts is 1, so this returns 3 and sets attempts to 2; later calls
	 * return 60 until the next reset.
	 */
	private int timeDelay() {
		int delay = 60;
		synchronized (RegisterSchdule.class) {
			attempts = getAttempts();
			if (attempts == 1) {
				// 首次延时为3秒
				delay = 3;
				attempts++;
			}
		}
		return delay;
	}

	public void run() {
		while (!isStop()) {
			int timeDelay = timeDelay();
			while (!isStop() && timeDelay > 0) {
				try {
					// A reset during a 60-second wait restarts the countdown at 3 seconds.
					if (getAttempts() == 1) {
						// 重试次数被重置后，重新计算延时
						timeDelay = timeDelay();
					}
					Thread.sleep(1000);
					timeDelay--;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (isStop()) {
				sLogger.w("stoped and return");
				return;
			}
			boolean isConn = NetworkUtil.isNetworkConnected(mContext);
			if (isConn) {
				RegisterUtil.sipChannelRegister();
			} else {
				sLogger.w("Network not Connected");
			}

		}
	}

	private synchronized boolean isStop() {
		return mStop;
	}

	/**
	 * A Thread can be started only once, so a stopped schedule needs a new instance.
	 */
	public synchronized void startSchdule() {
		mStop = false;
		setDaemon(true);
		start();
	}

	public synchronized void stopSchdule() {
		sLogger.e("stopSchdule，stop");
		mStop = true;
	}

	public interface SchduleCallBack {
		void schduleCallBack();
	}
}
