package com.mobile.voip.sdk.callback;

/**
 *         VoIP Login Result Callback
 */
public interface VoIPLoginCallBack {
    /**
     * Exactly one of these two methods reports the login result.
     */
    void onLoginSuccess();

    void onLoginFailed(int res);
}
