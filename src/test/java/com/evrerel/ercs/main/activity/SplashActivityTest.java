package com.evrerel.ercs.main.activity;

import android.app.Activity;
import android.view.View;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    @Test
    public void firstStartShowsTheGuideThenLoginAndLaterStartsGoStraightToLogin() {
        Activity guide = AppHost.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(YinDaoActivity.class, guide.getClass());

        AppHost.click(guide, "开始使用");
        Activity login = AppHost.next(guide);
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(login.findViewById(R.id.et_login_name).isShown());
        assertTrue(login.findViewById(R.id.et_login_psw).isShown());

        Activity again = AppHost.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(LoginActivity.class, again.getClass());
    }
}
