package com.mobile.voip.sdk.callback;

/**
 *MobileVoIP拨打电话的回调接口
 */
public interface VoIPDialCallBack {
	
	/**输入的电话号码错误*/
	public static final int VOIP_DIAL_NUMBER_ERROR = 1;
	
	/**拨打失败*/
	public static final int VOIP_DIAL_FAIL = 2;

	/**
	 *拨打成功时回调
	 */
	public void onHandleDialSuccess();

	/**
	 *出现错误时回调，errno表示错误，如上面的VOIP_DIAL_NUMBER_ERROR
	 */
	public void onHandleDialError(int errno);
}
