package com.mobile.voip.sdk.callback;

/**
 *         VoIP Conference Result Callback
 */
public interface VoIPConferenceCallBack {
    /**
     * Receives the conference id.
     */
    public void onResult(String conference_id);
}
