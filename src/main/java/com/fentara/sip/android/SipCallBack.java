/*
 * Receives conference events keyed by access code; SipMsgManager calls these after parsing its
 * event strings.
 */
package com.fentara.sip.android;

public interface SipCallBack {
	void onConferenceClosed(String accessCode);

	void onConferenceKicked(String accessCode, String tel);

	void onConferenceMuted(String accessCode, boolean isMuted);

	void onConferenceUpdated(String accessCode);
}
