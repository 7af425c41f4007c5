package com.mobile.voip.sdk.constants;

import android.content.Context;
import android.content.SharedPreferences;

import com.mobile.voip.sdk.api.VoIPManager;
import com.mobile.voip.sdk.api.utils.MyLogger;

/**
 * VoIP SDK的配置存储（服务器地址、端口、appkey），保存在应用的SharedPreferences中。
 * 依赖VoIPManager.init传入的应用Context；没有Context时读取返回默认值，写入被忽略。
 */
public class VoIPSharedPreferences {

    private static final MyLogger sLogger = MyLogger.getLogger("VoIPSharedPreferences");

    private static final String PREFERENCES_NAME = "voip_sdk_config";

    private static final String KEY_PORT = "voip_port";

    private static SharedPreferences getPreferences() {
        Context context = VoIPManager.getInstance().getApplicationContext();
        if (context == null) {
            sLogger.e("getPreferences, VoIPManager not inited, no context");
            return null;
        }
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            preferences.edit().putString(key, value).commit();
        }
    }

    public static String getString(String key, String defValue) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return defValue;
        }
        return preferences.getString(key, defValue);
    }

    public static void putPort(int port) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            preferences.edit().putInt(KEY_PORT, port).commit();
        }
    }

    public static int getPort(int defValue) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return defValue;
        }
        return preferences.getInt(KEY_PORT, defValue);
    }
}
