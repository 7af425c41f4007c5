package com.mobile.voip.sdk.callback;

/**
 * 旧版SDK里的登录回调名，与VoIPLoginCallBack是同一个接口
 */
public interface VoIpLoginCallBack extends VoIPLoginCallBack {
}
