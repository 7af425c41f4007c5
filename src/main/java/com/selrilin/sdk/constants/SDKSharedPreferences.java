package com.selrilin.sdk.constants;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.manager.CMIMHelper;

/**
 * The SDK's own preference file. It keeps the server configuration loaded from the IM adapter
 * (hosts, port, the appkey it was loaded for and when) and the adapter host the app set.
 * Before CMAccountManager.init() has given a context, reads return the defaults and writes are
 * dropped.
 */
public class SDKSharedPreferences {

    private static final String PREFS_NAME = "selrilin_im_sdk";
    private static final String KEY_PORT = "cmcc-im-service-port";

    /** The keys written by GetServerConfigTask.saveConfiguration and GetPortTask. */
    private static final String[] SERVICE_CONFIG_KEYS = {
            "cmcc-im-service-mrs",
            "cmcc-im-service-hms",
            "cmcc-im-service-pafs",
            "cmcc-openfire-service-mrs",
            "cmcc-im-service-auth",
            "cmcc-appkey",
            "service_save_time",
            KEY_PORT
    };

    private SDKSharedPreferences() {
    }

    private static SharedPreferences prefs() {
        Context context = CMIMHelper.getCmAccountManager().getApplicationContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        SharedPreferences sp = prefs();
        return sp == null ? defValue : sp.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putString(key, value).commit();
        }
    }

    public static long getLong(String key, long defValue) {
        SharedPreferences sp = prefs();
        return sp == null ? defValue : sp.getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putLong(key, value).commit();
        }
    }

    /**
     * The XMPP port of the IM server, or defPort when none was saved.
     */
    public static int getPort(int defPort) {
        SharedPreferences sp = prefs();
        return sp == null ? defPort : sp.getInt(KEY_PORT, defPort);
    }

    public static void putPort(int port) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putInt(KEY_PORT, port).commit();
        }
    }

    /**
     * Removes one key. A null key is ignored.
     */
    public static void remove(String key) {
        SharedPreferences sp = prefs();
        if (sp != null && key != null) {
            sp.edit().remove(key).commit();
        }
    }

    /**
     * Forgets the server configuration, so the next login or registration loads it again from
     * the adapter. The adapter host itself is kept.
     */
    public static void removeServiceConfig() {
        SharedPreferences sp = prefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            for (String key : SERVICE_CONFIG_KEYS) {
                editor.remove(key);
            }
            editor.commit();
        }
        CMChatConfig.ServerConfig.clear();
    }
}
