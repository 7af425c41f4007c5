package com.mobile.voip.sdk.callback;

/**
 * 会议创建回调接口
 */
public interface VoIPInstantConferenceCallBack {
    /**
     * Delivers the conference number, subject and margin once the conference is created.
     */
    void onSuccess(String confNum, String subject, int margin);
    void onError(String error);
}
