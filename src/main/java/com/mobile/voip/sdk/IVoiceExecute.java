package com.mobile.voip.sdk;

import com.mobile.voip.sdk.callback.VoIPDialCallBack;
import com.mobile.voip.sdk.callback.VoIPInstantConferenceCallBack;
import com.mobile.voip.sdk.callback.VoIPReservationConferenceCallBack;

import java.util.List;
import java.util.Map;

/**
 * Call and conference operations addressed by an int session handle; overloads without a session
 * act on the native voice media rather than a single session.
 */
public interface IVoiceExecute {

	/**
	 * @set native voice media mute
	 * @param isMute
	 */
	public void setInputMute(boolean isMute);
	
	/**
	 * @set session voice mute
	 * @param isMute
	 */
	public void setInputMute(int session, boolean isMute);

    /**
     * @set session voice out mute
     * @param isMute
     */
    public void setOutputMute(int session, boolean isMute);

    /**
     * @set native voice out mute
     * @param isMute
     */
    public void setOutputMute(boolean isMute);

	/**
	 * 
	 * @param tel
	 * @param situationType
     *            : 呼叫类型
	 * @param VoIPDialCallBack
	 *            : callBack
	 */
	public int callOut(String tel, int situationType, VoIPDialCallBack VoIPDialCallBack);

    /**
     *
     * @param   session
     * @return
     */
    public int pickUpCall(int session);

	/**
	 * 
	 * @param session
	 */
	public void hangUpCall(int session);

	/**
	 * 创建即时会议
	 * 
	 * @param callBack
	 * @param callType
	 *            呼叫类型
	 * @param subject
	 *            会议名
	 * @param memberList
	 *            默认参会人号码
	 */
	public void createInstantConference(VoIPInstantConferenceCallBack callBack, int callType,
                                        String subject, List<String> memberList);

	/**
	 * 创建预约会议
	 * 
	 * @param callBack
	 * @param callType
	 *            呼叫类型
	 * @param subject
	 *            会议名
	 * @param memberList
	 *            默认参会人号码
	 * @param attributes
	 *            会议时间
	 * @param minutes
	 *            会议持续时间
	 */
	public void createReservationConference(VoIPReservationConferenceCallBack callBack, int callType,
                                            String subject, List<String> memberList, Map<String, Integer> attributes,
                                            int minutes);

	/**
	 * 发送DTMF用作电话会议按键功能
	 * 
	 * @param keyValue
	 *            按键值
	 */
    @Deprecated
	public void sendDTMF(int session, int keyValue);

}
