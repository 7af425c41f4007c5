/*
 * Stand-in for com.umeng.socialize.controller.UMSocialService of the Umeng social share SDK (not
 * served). Nothing can be handed to WeChat here, so a share never succeeds: postShare reports
 * SHARE_CLIENT_NOT_INSTALLED when the WeChat app is not installed (or no handler was added), and
 * SHARE_NOT_COMPLETED otherwise.
 */
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;

public class UMSocialService {

    /** Result code of a successful share; this stand-in never sends it. */
    public static final int SHARE_SUCCESS = 200;
    /** The platform's client app is not installed. */
    public static final int SHARE_CLIENT_NOT_INSTALLED = 40001;
    /** The share could not be handed to the platform. */
    public static final int SHARE_NOT_COMPLETED = 40000;

    private static final int REQUEST_CODE_WEIXIN = 10086;
    private static final int REQUEST_CODE_WEIXIN_CIRCLE = 10085;

    private final SocializeEntity entity;
    private BaseShareContent weixinContent;
    private BaseShareContent circleContent;

    UMSocialService(String descriptor) {
        entity = new SocializeEntity(descriptor);
    }

    public SocializeConfig getConfig() {
        return SocializeConfig.getSocializeConfig();
    }

    public SocializeEntity getEntity() {
        return entity;
    }

    /** Sets the content shared to WeChat friends, or to moments for a CircleShareContent. */
    public void setShareMedia(BaseShareContent content) {
        if (content instanceof CircleShareContent) {
            circleContent = content;
        } else {
            weixinContent = content;
        }
    }

    public BaseShareContent getShareContent(SHARE_MEDIA platform) {
        return platform == SHARE_MEDIA.WEIXIN_CIRCLE ? circleContent : weixinContent;
    }

    public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        int requestCode = platform == SHARE_MEDIA.WEIXIN_CIRCLE ? REQUEST_CODE_WEIXIN_CIRCLE : REQUEST_CODE_WEIXIN;
        UMSsoHandler handler = getConfig().getSsoHandler(requestCode);
        int code = handler.isClientInstalled() ? SHARE_NOT_COMPLETED : SHARE_CLIENT_NOT_INSTALLED;
        if (listener != null) {
            listener.onComplete(platform, code, entity);
        }
    }
}
