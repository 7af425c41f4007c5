package com.evrerel.ercs.main.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.main.Steps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ShareRcsActivityTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    @Test
    public void weChatMissingIsToldAndTheLinkIsCopied() {
        long corp = api.addCorp("甲公司", api.addUser("13800000121", "secret", "许九"));
        api.corps.get(corp).config.put("portal", api.getBaseUrl() + "/portal/" + corp);
        Activity main = Steps.mainTabs("13800000121", "secret");
        Activity share = Steps.open(main, main.findViewById(R.id.rl_menu_left_share));

        Steps.tap(share.findViewById(R.id.share_wx_friend));
        assertEquals(share.getString(R.string.share_no_install_wx), ShadowToast.getTextOfLatestToast());
        Steps.tap(share.findViewById(R.id.share_link));
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(api.getBaseUrl() + "/portal/" + corp, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
