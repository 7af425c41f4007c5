/*
 * Declares one hook per Activity lifecycle callback, each taking the activity; ActivityEx
 * implements them by forwarding to FrameworkActivityManager's static hooks.
 */
package com.evrerel.ercs.common.base.activity;

import android.app.Activity;

public interface FrameworkInterface {
    public void onActivityCreate(Activity activity);
    public void onActivityDestroy(Activity activity);
    public void onActivityPause(Activity activity);
    public void onActivityResume(Activity activity);
    public void onActivityStart(Activity activity);
    public void onActivityStop(Activity activity);
}
