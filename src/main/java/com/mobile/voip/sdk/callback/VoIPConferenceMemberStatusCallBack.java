package com.mobile.voip.sdk.callback;

import com.mobile.voip.sdk.model.Member;

import java.util.List;

/**
 * 
 *         VoIP Conference Member Status Callback
 */
public interface VoIPConferenceMemberStatusCallBack {
	/**
	 * Delivers the current member list.
	 */
	public void onResult(List<Member> list);
}
