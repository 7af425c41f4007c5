/*
 * Receives a conference subject, its member list and a margin; ConferenceEventTask fills all three
 * from a server reply.
 */
package com.mobile.voip.sdk.callback;

import com.mobile.voip.sdk.model.Member;

import java.util.List;

/**
 * 
 *         VoIP Conference Member Status Callback
 */
public interface VoIPConferenceMemberStatusCallBack2 {
	public void onResult(String subject,List<Member> list, int margin);
}
