package com.evrerel.ercs;

import android.app.Activity;

import com.evrerel.ercs.main.activity.SplashActivity;
import com.evrerel.ercs.message.ImHost;
import com.evrerel.ercs.talk.CallHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program under Robolectric (README: mvn -B test -Dtest=Start): the stand-in servers on this machine,
 * then the launcher, and prints each screen that comes up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        // the API and XMPP stand-ins on 127.0.0.1, the settings that point the app at them, the start behind the check
        // and the VoIP SDK set up as RCSApp does, on the engine stand-in
        ImHost hosts = CallHost.start().im;
        try {
            Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
            while ((screen = AppHost.next(screen)) != null) {
                System.out.println("== " + screen.getClass().getSimpleName() + "\n" + AppHost.screen(screen));
                if (screen.getClass().getSimpleName().equals("YinDaoActivity")) {
                    AppHost.click(screen, "开始使用");
                }
            }
        } finally {
            hosts.stop();
        }
    }
}
