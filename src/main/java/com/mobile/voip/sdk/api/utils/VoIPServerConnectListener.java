/*
 * Callbacks for connection, login success, login failure with an error code and disconnection of
 * the VoIP server.
 */
package com.mobile.voip.sdk.api.utils;

/**
 * 监听 VoIP服务器  的链接情况
 */
public interface VoIPServerConnectListener {

    void onConnectSucceed();

    /**
     * 登录成功
     */
    void onLoginSucceed();

    /**
     * 登录失败
     */
    void onLoginFailed(int errCode);

    void onDisConnected(int err);
}
