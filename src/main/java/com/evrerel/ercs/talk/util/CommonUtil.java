/*
 * Helpers for phone strings and conference themes. One removes the VoIP app key from a phone
 * string that ends with it; the other checks a theme against the allowed characters and length.
 */
package com.evrerel.ercs.talk.util;

import android.text.TextUtils;

import com.mobile.voip.sdk.config.VoIPConfig;

public class CommonUtil {
    public static String getStringWithOutAppkey(String phone) {
        if (!TextUtils.isEmpty(phone) && phone.endsWith(VoIPConfig.appkey)) {
            // replace removes every occurrence of the key, not only the trailing one.
            phone = phone.replace(VoIPConfig.appkey, "");
        }
        return phone;
    }

    /**
     *  只允许中文、字母、数字和下划线，长度为1-40；为空时视为合法
     */
    public static boolean checkThemeLegal(String theme) {
        String regex = "^[\\u4E00-\\u9FA5\\uF900-\\uFA2D\\w]{1,40}$";
        if(!TextUtils.isEmpty(theme)){
            return theme.matches(regex);
        }
        return true;
    }
}
