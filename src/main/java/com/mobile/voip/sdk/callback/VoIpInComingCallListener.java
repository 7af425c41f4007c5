package com.mobile.voip.sdk.callback;

/**
 * 旧版SDK里的来电监听名，与VoIPInComingCallListener是同一个接口
 */
public interface VoIpInComingCallListener extends VoIPInComingCallListener {
}
