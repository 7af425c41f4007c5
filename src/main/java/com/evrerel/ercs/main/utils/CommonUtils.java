/*
 * Two small helpers: one shows a server error's description as a toast, and the other checks
 * whether the app's own process is in the foreground.
 */
package com.evrerel.ercs.main.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.common.utils.MyLogger;

import java.util.List;

public class CommonUtils {



    public static void showErrorToast(Context c, String responseString) {
        MyLogger.getLogger().d("showErrorToast: "+responseString);
        JSONObject jsonObject;
        try {
            // Expects a JSON body holding error_description; a body that fails to parse is only
            // logged, and no toast is shown.
            jsonObject = JSONObject.parseObject(responseString);
            Toast.makeText(c, jsonObject.getString("error_description"), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            MyLogger.getLogger().d("parseObject error");
        }
    }

    public static boolean isAppOnForeground(Context context) {
        boolean isOnForeground = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list is treated as not in the foreground.
        if (appProcesses == null) {
            return isOnForeground;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only the process named exactly after the package counts, and the first foreground
            // match ends the loop.
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isOnForeground = true;
                break;
            }
        }
        return isOnForeground;
    }

}
