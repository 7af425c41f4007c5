package com.mobile.voip.sdk.callback;

/**
 * Reports the result code of a reportsts operation.
 */
public interface OperateReportstsStatusCallBack {
	/**
	 * reportsts操作结果回调
	 * @param errorCode 结果码
	 * **/
	public void onResult(int errorCode);
}
