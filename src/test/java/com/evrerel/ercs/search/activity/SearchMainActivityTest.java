package com.evrerel.ercs.search.activity;

import android.app.Activity;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactSteps;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SearchMainActivityTest {
    private final ApiServer api = new ApiServer();

    @Before
    public void setUp() throws Exception {
        api.start();
        System.setProperty("ercs.api.host", api.getBaseUrl());
        AppHost.begin();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void searchFromTheMainMenuFindsAContactAndOpensIt() {
        long admin = api.addUser("13800000001", "secret1", "张三");
        long member = api.addUser("13800000002", "secret2", "李四");
        api.addCorp("示例公司", admin, member);
        Activity main = ContactSteps.loginAndSync("13800000001", "secret1");
        ContactSteps.settle();
        Shadows.shadowOf(main).clickMenuItem(R.id.action_search);
        Activity search = AppHost.next(main);
        assertEquals(SearchMainActivity.class, search.getClass());

        ((EditText) search.findViewById(R.id.search_et)).setText("138000000");
        AppHost.waitFor("the results", () -> AppHost.screen(search).contains("李四"));
        assertTrue(AppHost.screen(search).contains("张三"));
        ContactSteps.tapRow(search, "李四");
        Activity detail = AppHost.next(search);
        assertEquals(ContactDetailActivity.class, detail.getClass());
        assertTrue(AppHost.screen(detail).contains("13800000002"));
    }

    @Test
    public void moreThanThreeContactsOpenTheOneTypeSearchWithAllOfThem() {
        long admin = api.addUser("13800000001", "secret1", "张三");
        long corp = api.addCorp("示例公司", admin);
        api.addMember(corp, api.addUser("13800000002", "secret2", "李四"), 1);
        api.addMember(corp, api.addUser("13800000003", "secret3", "王五"), 1);
        api.addMember(corp, api.addUser("13800000004", "secret4", "赵六"), 1);
        Activity main = ContactSteps.loginAndSync("13800000001", "secret1");
        ContactSteps.settle();
        Shadows.shadowOf(main).clickMenuItem(R.id.action_search);
        Activity search = AppHost.next(main);
        ((EditText) search.findViewById(R.id.search_et)).setText("138000000");
        AppHost.waitFor("the results", () -> AppHost.screen(search).contains("更多联系人"));

        ContactSteps.tapRow(search, "更多联系人");
        Activity contacts = AppHost.next(search);
        assertEquals(SearchTypeActivity.class, contacts.getClass());
        AppHost.waitFor("all four contacts", () -> {
            String shown = AppHost.screen(contacts);
            return shown.contains("张三") && shown.contains("李四") && shown.contains("王五") && shown.contains("赵六");
        });
    }
}
