/*
 * Stand-in for com.umeng.socialize.weixin.controller.UMWXHandler of the Umeng social share SDK
 * (not served): the WeChat platform (friends, or moments after setToCircle(true)). Its client is
 * the WeChat app, package com.tencent.mm.
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

    private static final String WEIXIN_PACKAGE = "com.tencent.mm";
    private static final int REQUEST_CODE_WEIXIN = 10086;
    private static final int REQUEST_CODE_WEIXIN_CIRCLE = 10085;

    private final String appId;
    private final String appSecret;
    private boolean toCircle;

    public UMWXHandler(Context context, String appId, String appSecret) {
        super(context, REQUEST_CODE_WEIXIN);
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public void setToCircle(boolean toCircle) {
        this.toCircle = toCircle;
    }

    public boolean isToCircle() {
        return toCircle;
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public int getRequestCode() {
        return toCircle ? REQUEST_CODE_WEIXIN_CIRCLE : REQUEST_CODE_WEIXIN;
    }

    @Override
    protected String getClientPackage() {
        return WEIXIN_PACKAGE;
    }

    public void addToSocialSDK() {
        SocializeConfig.getSocializeConfig().setSsoHandler(this);
    }
}
