package com.mobile.voip.sdk.callback;

/**
 * 会议预约回调接口
 */
public interface VoIPReservationConferenceCallBack {
	/**
	 * Delivers the access code and the conference id on success.
	 */
	void onSuccess(int accessCode, String confId);
    void onError(String errorCode);
}
