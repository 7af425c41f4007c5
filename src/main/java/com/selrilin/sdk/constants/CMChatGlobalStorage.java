package com.selrilin.sdk.constants;

import android.content.Context;
import android.content.pm.PackageManager;

import com.selrilin.sdk.entity.EnumLoginStatus;
import com.selrilin.sdk.manager.CMIMHelper;

/**
 * Session state of the SDK: who is logged in (user name without appkey, and the password, which
 * also answers the history server's 401 challenge) and the login status.
 */
public class CMChatGlobalStorage {

    private static CMChatGlobalStorage sInstance;

    private String loginUserName;
    private String loginPassWord;
    private EnumLoginStatus loginStatus = EnumLoginStatus.STATE_NONE;

    private CMChatGlobalStorage() {
    }

    public static synchronized CMChatGlobalStorage getInstance() {
        if (sInstance == null) {
            sInstance = new CMChatGlobalStorage();
        }
        return sInstance;
    }

    public String getLoginUserName() {
        return loginUserName;
    }

    public void setLoginUserName(String loginUserName) {
        this.loginUserName = loginUserName;
    }

    public String getLoginPassWord() {
        return loginPassWord;
    }

    public void setLoginPassWord(String loginPassWord) {
        this.loginPassWord = loginPassWord;
    }

    public EnumLoginStatus getLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(EnumLoginStatus loginStatus) {
        this.loginStatus = loginStatus;
    }

    /**
     * The version code of the app, compared with the minimum version the IM adapter announces.
     * 0 when it cannot be read, which turns that check off.
     */
    public int getVersion() {
        Context context = CMIMHelper.getCmAccountManager().getApplicationContext();
        if (context == null) {
            return 0;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Forgets the session; the next getInstance() starts empty.
     */
    public void destory() {
        synchronized (CMChatGlobalStorage.class) {
            loginUserName = null;
            loginPassWord = null;
            loginStatus = EnumLoginStatus.STATE_NONE;
            sInstance = null;
        }
    }
}
