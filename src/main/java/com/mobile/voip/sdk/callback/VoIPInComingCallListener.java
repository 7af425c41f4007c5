/*
 * Announces an incoming call with its caller, call type and call id.
 */
package com.mobile.voip.sdk.callback;

public interface VoIPInComingCallListener {
    void onInComingCall(String caller, VoIP.CallType type, int callid);
}
