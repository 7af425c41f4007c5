package com.mobile.voip.sdk.callback;

/**
 * 会议创建回调接口
 */
public interface VoIPInstantConferenceCallBack {
    /**
     * Delivers the conference number, conference id and cs_time once the conference is created.
     */
    void onSuccess(String confNum, String confId, int csTime);
    void onError(String error);
}
