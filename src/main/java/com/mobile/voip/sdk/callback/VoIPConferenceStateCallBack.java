package com.mobile.voip.sdk.callback;

/**
 *MobileVoIP会议状态回调
 */
public interface VoIPConferenceStateCallBack {

	/**
	 * 添加与会者的回调
	 * @param conferenceID 这次呼叫的会议号
	 */
	public void onConferenceUpdated(String conferenceID);
	/**
	 * 会议结束回调
	 * @param conferenceID 这次呼叫的会议号
	 */
	public void onConferenceClosed(String conferenceID);
	/**
	 * 静音状态回调
	 * @param conferenceID 这次呼叫的会议号
	 * @param muted 成员这次是否被静音
	 */
	public void onConferenceMuted(String conferenceID, boolean muted);
	/**
	 * 成员被踢出回调
	 * @param conferenceID 这次呼叫的会议号
	 */
	public void onConferenceKicked(String conferenceID, String event);
	/**
	 * SSRC变化回调
	 */
	public void onConferenceSSRCChanged(int ssrc, String user);
}
