/*
 * Stand-in for an SSO handler of the Umeng social share SDK (not served): a share platform whose
 * client app may be installed on the device.
 */
package com.umeng.socialize.sso;

import android.content.Context;
import android.content.pm.PackageManager;

public class UMSsoHandler {

    protected Context mContext;
    private final int requestCode;

    public UMSsoHandler(Context context, int requestCode) {
        this.mContext = context;
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    /** Package of the platform's client app, null when there is none. */
    protected String getClientPackage() {
        return null;
    }

    /** Whether the platform's client app is installed on this device. */
    public boolean isClientInstalled() {
        String clientPackage = getClientPackage();
        if (mContext == null || clientPackage == null) {
            return false;
        }
        try {
            mContext.getPackageManager().getPackageInfo(clientPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
