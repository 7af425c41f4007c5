package com.mobile.voip.sdk.callback;

/**
 * 会议预约回调接口
 */
public interface VoIPReservationConferenceCallBack {
	/**
	 * Delivers the margin value and the booking access number on success.
	 */
	void onSuccess(int marge, String bookingAccessNumber);
    void onError(String errorCode);
}
