package com.evrerel.ercs.common.utils.app;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.main.manager.AccountManager;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpEqClientTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    @Test
    public void aCallRefusedWith401IsReplayedAfterTheTokenRefresh() {
        api.addCorp("示例公司", api.addUser("13800000031", "secret", "周八"));
        AppHost.awaitNext(AppHost.loginScreen("13800000031", "secret"));
        String oldToken = AccountManager.getInstance().getAccess_token();
        api.expireAccessTokens();

        final Object[] answer = new Object[2];
        HttpEqClient.get("/neas/v1/user/corps", null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, String body) {
                answer[0] = status;
                answer[1] = body;
            }

            @Override
            public void onFailure(int status, Header[] headers, String body, Throwable error) {
                answer[0] = status;
                answer[1] = body;
            }
        });
        AppHost.waitFor("the answer", () -> answer[0] != null);

        assertEquals(200, answer[0]);
        assertTrue(((String) answer[1]).contains("示例公司"));
        assertNotEquals(oldToken, AccountManager.getInstance().getAccess_token());
    }
}
