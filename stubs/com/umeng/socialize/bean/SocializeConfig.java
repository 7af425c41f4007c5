/*
 * Stand-in for the share configuration of the Umeng social share SDK (not served), returned by
 * UMSocialService.getConfig(): the SSO handlers added with addToSocialSDK(), by request code, and
 * whether the SDK's own toasts are shown.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;
import java.util.Map;

public class SocializeConfig {

    private static final SocializeConfig INSTANCE = new SocializeConfig();

    private final Map<Integer, UMSsoHandler> handlers = new HashMap<Integer, UMSsoHandler>();
    private boolean showToast = true;

    private SocializeConfig() {
    }

    public static SocializeConfig getSocializeConfig() {
        return INSTANCE;
    }

    public void closeToast() {
        showToast = false;
    }

    public boolean isShowToast() {
        return showToast;
    }

    public synchronized void setSsoHandler(UMSsoHandler handler) {
        if (handler != null) {
            handlers.put(handler.getRequestCode(), handler);
        }
    }

    /**
     * The handler added for this request code (10086 WeChat, 10085 WeChat moments); when none was
     * added, a handler whose client is not installed.
     */
    public synchronized UMSsoHandler getSsoHandler(int requestCode) {
        UMSsoHandler handler = handlers.get(requestCode);
        return handler != null ? handler : new UMSsoHandler(null, requestCode);
    }
}
