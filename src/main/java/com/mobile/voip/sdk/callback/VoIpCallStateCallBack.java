package com.mobile.voip.sdk.callback;

/**
 * 旧版SDK里的通话状态回调名，与VoIPCallStateCallBack是同一个接口
 */
public interface VoIpCallStateCallBack extends VoIPCallStateCallBack {
}
