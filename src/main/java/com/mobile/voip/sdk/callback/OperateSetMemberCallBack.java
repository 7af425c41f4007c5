package com.mobile.voip.sdk.callback;

/**
 * Reports the result code of setting a member's state.
 */
public interface OperateSetMemberCallBack {
	/**
	 * 设置与会者状态的结果回调方法
	 *  @param reason 结果码
	 * **/
	public void onResult(int reason);
}
