/*
 * Single-method callback that hands a VoIPMsgMessage event to its implementer.
 */
package com.mobile.voip.sdk.callback;

import com.mobile.voip.sdk.voipengine.VoIPMsgMessage;

public interface VoIPMsgCallBack {
	void onEventCallBack(VoIPMsgMessage msg);
}
