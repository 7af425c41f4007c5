package com.evrerel.ercs.auth.activity;

import android.app.Activity;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.main.Steps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuthoParforActivityTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    @Test
    public void renewingAnExpiredLicenceGoesUpToThePaymentWhichStaysUnpaid() {
        long corp = api.addCorp("甲公司", api.addUser("13800000121", "secret", "秦十"));
        api.corps.get(corp).status = "EXPIRED";
        Activity main = Steps.mainTabs("13800000121", "secret");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppHost.waitFor("the licence banner", () -> main.findViewById(R.id.grant_info_rl) != null);

        Activity explain = Steps.open(main, main.findViewById(R.id.grant_info_rl));
        AppHost.waitFor("the team's licence state", () -> AppHost.screen(explain).contains("续期专业版\n")); // the page is built on its reply
        Activity payfor = Steps.open(explain, explain.findViewById(R.id.open_grant_btn));
        AppHost.waitFor("the price packages", () -> AppHost.screen(payfor).contains("￥"));
        Calendar oneYear = Calendar.getInstance();
        oneYear.add(Calendar.YEAR, 1); // the default package is one year (its duration in months)
        assertTrue(AppHost.screen(payfor), AppHost.screen(payfor).contains("有效期至" + new SimpleDateFormat("yyyy-MM-dd").format(oneYear.getTime())));
        ((EditText) payfor.findViewById(R.id.mansize_count_et)).setText("5");
        Steps.tap(payfor.findViewById(R.id.goto_payfor_btn));

        AppHost.waitFor("the payment's answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, api.accounts.orders.size());
        assertFalse(api.accounts.orders.getJSONObject(0).getBooleanValue("paid"));
        assertEquals("EXPIRED", api.corps.get(corp).status);
    }
}
