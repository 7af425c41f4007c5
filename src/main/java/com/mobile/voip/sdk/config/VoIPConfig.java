package com.mobile.voip.sdk.config;

/**
 * VoIpConfig的新名字。所有成员都是VoIpConfig里的静态成员，继承后两个名字共用同一份配置
 * （appkey、token、服务器地址）。
 */
public class VoIPConfig extends VoIpConfig {

    private VoIPConfig() {
    }
}
