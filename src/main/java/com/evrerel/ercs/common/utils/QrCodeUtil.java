package com.evrerel.ercs.common.utils;

import android.content.Context;

import com.evrerel.ercs.discover.activity.RcsWebActivity;

public class QrCodeUtil {

    /**
     * 扫描二维码返回字符串处理
     *
     * @param qrCode
     * @return
     */
    public static boolean parse(Context context, String qrCode) {
        MyLogger.getLogger().d("QrCodeUtil parse qrCode is [" + qrCode + "]");
        // Returns false only for null. Any other string returns true, even when nothing is opened:
        // "abc" gives true with no activity.
        boolean parsed = true;
        if (qrCode == null) {
            parsed = false;
        }
        else {
            if (qrCode.startsWith("http://") || qrCode.startsWith("https://")) {
                RcsWebActivity.showActivity(context, "", qrCode);
            }
        }

        return parsed;
    }
}
