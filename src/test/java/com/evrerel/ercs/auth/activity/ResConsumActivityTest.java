package com.evrerel.ercs.auth.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.discover.activity.RcsWebActivity;
import com.evrerel.ercs.main.Steps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ResConsumActivityTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    @Test
    public void usageIsShownAndBuyingGoesUpToTheUnpaidPaymentPage() {
        long corp = api.addCorp("甲公司", api.addUser("13800000141", "secret", "吕二"));
        api.accounts.resourcesOf(corp).put("teleconf_used", 30);
        Activity main = Steps.mainTabs("13800000141", "secret");
        Activity res = Steps.open(main, main.findViewById(R.id.rl_menu_left_resource));
        AppHost.waitFor("the usage", () -> "70".equals(((TextView) res.findViewById(R.id.res_consum_tel)).getText().toString()));

        Activity buy = Steps.open(res, res.findViewById(R.id.res_buy_btn));
        Steps.tap(buy.findViewById(R.id.buy_going));
        final Intent[] page = new Intent[1];
        AppHost.waitFor("the payment page", () -> (page[0] = Shadows.shadowOf(buy).getNextStartedActivity()) != null);
        assertEquals(RcsWebActivity.class.getName(), page[0].getComponent().getClassName());
        assertEquals(1, api.accounts.orders.size());
        assertEquals(api.getBaseUrl() + "/pay/1", page[0].getStringExtra(RcsWebActivity.INTENT_WEBURL));
        assertFalse(api.accounts.orders.getJSONObject(0).getBooleanValue("paid"));
        assertEquals(0, api.accounts.resourcesOf(corp).getIntValue("teleconf_paid"));
    }
}
