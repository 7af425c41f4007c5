/*
 * Stand-in for com.umeng.socialize.controller.listener.SocializeListeners of the Umeng social
 * share SDK (not served): the share result listener.
 */
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

    public interface SnsPostListener {
        void onStart();

        /**
         * @param eCode 200 when shared; see UMSocialService for the codes this stand-in sends
         */
        void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity);
    }
}
