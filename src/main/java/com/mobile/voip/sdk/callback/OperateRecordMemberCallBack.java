package com.mobile.voip.sdk.callback;

/**
 * Results of starting and stopping a video recording.
 */
public interface OperateRecordMemberCallBack {
	/**
	 * 开始录像回调 
	 * @param resultCode 结果码
	 * **/
	public void onStartVideoRecord(int resultCode);
	/**
	 * 停止录像回调
	 * @param reason 结果码
	 * **/
	public void onStopVideoRecord(int reason);
}
