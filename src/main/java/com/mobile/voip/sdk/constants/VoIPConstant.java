package com.mobile.voip.sdk.constants;

/**
 * VoIpConstant的新名字。常量和VOIP_PHONE_MODEL都继承自VoIpConstant，两个名字共用同一份值。
 */
public class VoIPConstant extends VoIpConstant {

    private VoIPConstant() {
    }
}
