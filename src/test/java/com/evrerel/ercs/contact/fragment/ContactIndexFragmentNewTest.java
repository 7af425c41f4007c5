package com.evrerel.ercs.contact.fragment;

import android.app.Activity;
import android.content.Intent;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactSteps;
import com.evrerel.ercs.contact.activity.ContactDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ContactIndexFragmentNewTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    /** Opens the contacts tab and waits until it shows {@code name}. */
    public static Activity contactsTab(Activity main, String name) {
        ContactSteps.settle();
        main.findViewById(R.id.contact_tab_layout).performClick();
        AppHost.waitFor("the contact rows", () -> AppHost.screen(main).contains(name));
        return main;
    }

    @Test
    public void contactsTabListsTheSyncedContactsAndOpensADetailThatDials() {
        long admin = api.addUser("13800000001", "secret1", "张三");
        long member = api.addUser("13800000002", "secret2", "李四");
        long corp = api.addCorp("示例公司", admin, member);
        api.contacts.addDept(corp, "研发部", api.corps.get(corp).rootDeptId);
        Activity main = contactsTab(ContactSteps.loginAndSync("13800000001", "secret1"), "李四");
        String shown = AppHost.screen(main);
        // the company row (more than one department), then the people in pinyin order
        assertTrue(shown, shown.contains("示例公司") && shown.indexOf("李四") < shown.indexOf("张三"));

        ContactSteps.tapRow(main, "李四");
        Activity detail = AppHost.next(main);
        assertEquals(ContactDetailActivity.class, detail.getClass());
        assertTrue(AppHost.screen(detail).contains("13800000002"));
        assertFalse(detail.findViewById(R.id.contact_mail_btn).isShown()); // no mail, no mail row
        detail.findViewById(R.id.contact_phone_btn).performClick();
        Intent call = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000002", call.getDataString());
    }
}
