/*
 * Base activity that forwards each lifecycle callback, after calling super, to the matching static
 * hook on FrameworkActivityManager, so every subclass is pushed onto the shared activity stack
 * when created and removed when destroyed. It also keeps the app-wide RCSApp.isActive flag. onStop
 * clears the flag when CommonUtils reports the app is no longer in the foreground. The next
 * onResume sets it again and requests contact states for the logged-in corporation, so that
 * refresh runs once per return to the foreground rather than on every resume.
 */
package com.evrerel.ercs.common.base.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.main.utils.CommonUtils;

/**
 * Each FrameworkInterface method delegates to the static method of the same name on
 * FrameworkActivityManager, and a subclass that overrides one without calling super skips that
 * bookkeeping.
 */
public class ActivityEx extends AppCompatActivity implements FrameworkInterface{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is registered only after the platform has finished its own creation work.
        onActivityCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before the account check, so a return to the foreground while logged out
        // does not trigger a refresh on a later resume either.
        if(!RCSApp.isActive){
            RCSApp.isActive = true;
            //从后台回来，此处获取联系人的状态
            if(AccountManager.getInstance().getAccount() != null && AccountManager.getInstance().getAccount().getLoginCorporation() != null) {
                LoginManager.getInstance().getContactsStates(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
            }
        }
        onActivityResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        onActivityStart(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        onActivityPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flag is cleared only when CommonUtils.isAppOnForeground reports false, so a stop
        // while the app stays in the foreground leaves it true and the next resume does not
        // refresh.
        if(! CommonUtils.isAppOnForeground(getApplicationContext())){
            RCSApp.isActive = false;
        }
        onActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        onActivityDestroy(this);
    }

    @Override
    public void onActivityCreate(Activity activity) {
        FrameworkActivityManager.onActivityCreate(activity);
    }

    @Override
    public void onActivityDestroy(Activity activity) {
        FrameworkActivityManager.onActivityDestroy(activity);
    }

    @Override
    public void onActivityPause(Activity activity) {
        FrameworkActivityManager.onActivityPause(activity);
    }

    @Override
    public void onActivityResume(Activity activity) {
        FrameworkActivityManager.onActivityResume(activity);
    }

    @Override
    public void onActivityStart(Activity activity) {
        FrameworkActivityManager.onActivityStart(activity);
    }

    @Override
    public void onActivityStop(Activity activity) {
        FrameworkActivityManager.onActivityStop(activity);
    }
}
