package com.selrilin.sdk.manager;

/**
 * 有关聊天相关的设置
 * 
 */
public class CMChatOption {

	/**
	 * Both flags start true and no setter is declared here, so they can only change inside this
	 * class.
	 */
	private static boolean requireReadedAck = true;
	private static boolean requireDeliveredAck = true;

	/**
	 * 是否发送已读回执 <br>
	 * true:发送, <br>
	 * false:不发送, <br>
	 * 默认为true
	 */
	public static boolean isRequireReadedAck() {
		return requireReadedAck;
	}

	/**
	 * 是否发送以送达回执 <br>
	 * true:发送, <br>
	 * false:不发送, <br>
	 * 默认为true
	 */
	public static boolean isRequireDeliveredAck() {
		return requireDeliveredAck;
	}

}
