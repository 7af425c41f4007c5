package com.evrerel.ercs.main.activity;

import android.app.Activity;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.main.Steps;
import com.evrerel.ercs.main.manager.AccountManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AboutRcsActivityTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    @Test
    public void aManualUpdateCheckPutsOffTheAutomaticReminderOfThatBuild() {
        api.addCorp("甲公司", api.addUser("13800000091", "secret", "沈六"));
        api.setAppVersion("2.0.0", "400", false, "新功能", api.getBaseUrl() + "/apk/ercs.apk", 25000);
        // build 400 was put off four days ago: the automatic checks would offer it again
        RCSApp.getInstance().getPreferences().edit().putString("UPDATE_APPVERSON_TIME_V", "400")
                .putLong("UPDATE_APPVERSON_TIME_L", System.currentTimeMillis() - 4L * 24 * 3600 * 1000).commit();
        assertTrue(AccountManager.getInstance().wantUpdateApp("400"));

        Activity main = Steps.mainTabs("13800000091", "secret");
        Activity settings = Steps.open(main, main.findViewById(R.id.rl_menu_left_set));
        Activity about = Steps.open(settings, settings.findViewById(R.id.rl_about_and_help));
        Steps.tap(about.findViewById(R.id.about_go_update));

        AppHost.waitFor("the offer", () -> !AccountManager.getInstance().wantUpdateApp("400"));
        assertFalse(AccountManager.getInstance().wantUpdateApp("400"));
    }
}
