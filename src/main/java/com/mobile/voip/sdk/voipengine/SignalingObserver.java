/*
 * Callback interface, registered via RegisterSignalingObserver, taking one signaling message
 * string.
 */
package com.mobile.voip.sdk.voipengine;

public interface SignalingObserver {
    public void onSignalingMsg(String message);
};//SignalingObserver
