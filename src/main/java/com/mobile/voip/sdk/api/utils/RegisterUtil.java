/*
 * Registration entry points: init logs its call, plus the quit flag when set, and returns 0;
 * sipChannelRegister returns 0.
 */
package com.mobile.voip.sdk.api.utils;

public class RegisterUtil {

	private final static int EXPIRES = 120;
	private static final MyLogger sLogger = MyLogger.getLogger("RegisterUtil");

	public static int init(boolean quit) {
		if (quit) {
			sLogger.w("quit");
		}

		sLogger.w("init,  init result:");
		return 0;
	}

	public static int sipChannelRegister() {
		return 0;
	}

}
