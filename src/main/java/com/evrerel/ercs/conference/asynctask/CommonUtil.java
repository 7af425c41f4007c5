package com.evrerel.ercs.conference.asynctask;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

/**
 * 会议与通话界面用到的通用方法：MIUI判断、dp转px、读取JSON整数字段
 */
public class CommonUtil {

    /**
     * 是否为小米MIUI系统（悬浮窗权限需要用户在系统设置里手动打开）
     */
    public static boolean isMIOSPhone() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 读取整数字段，字段不存在、为null或不是数字时返回默认值
     */
    public static int getJsonIntValue(String key, int defaultValue, JSONObject json) {
        if (json == null || key == null || !json.has(key) || json.isNull(key)) {
            return defaultValue;
        }
        return json.optInt(key, defaultValue);
    }
}
