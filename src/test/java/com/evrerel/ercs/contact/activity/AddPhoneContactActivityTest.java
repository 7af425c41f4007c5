package com.evrerel.ercs.contact.activity;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.contact.ContactSteps;
import com.evrerel.ercs.main.activity.MainTabActivity;
import com.evrerel.ercs.stub.ApiServer;
import com.evrerel.ercs.stub.PhoneContacts;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class AddPhoneContactActivityTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    /** The "+" menu of the main tabs, then its "add member" entry. */
    static Activity openAddMember(Activity main) throws Exception {
        ContactSteps.settle();
        Shadows.shadowOf(main).clickMenuItem(R.id.action_add);
        Field popup = MainTabActivity.class.getDeclaredField("contentView");
        popup.setAccessible(true);
        ContactSteps.settle();
        ((View) popup.get(main)).findViewById(R.id.btn_add_member).performClick();
        return AppHost.next(main);
    }

    @Test
    public void aTypedNumberIsInvitedIntoTheCorpAndStored() throws Exception {
        long admin = api.addUser("13800000001", "secret1", "张三");
        long corp = api.addCorp("示例公司", admin);
        Activity add = openAddMember(ContactSteps.loginAndSync("13800000001", "secret1"));
        assertEquals(AddPhoneContactActivity.class, add.getClass());
        ContactSteps.settle();
        Shadows.shadowOf(add).clickMenuItem(R.id.action_search);
        ((EditText) add.findViewById(R.id.search_et)).setText("13900000009");
        AppHost.waitFor("the invite row", () -> AppHost.screen(add).contains("添加"));
        AppHost.click(add, "添加");

        AppHost.waitFor("the invited contact", () -> ContactDaoHelper.getInstance().getContactByNum("13900000009") != null);
        ApiServer.User invited = api.findUserByPhone("13900000009");
        assertTrue(api.corps.get(corp).isMember(invited.id));
        assertEquals(String.valueOf(invited.id), ContactDaoHelper.getInstance().getContactByNum("13900000009").getUid());
    }

    @Test
    public void inviteRefusedByTheServerShowsItsReasonAndOffersTheRowAgain() throws Exception {
        long admin = api.addUser("13800000001", "secret1", "张三");
        long corp = api.addCorp("示例公司", admin);
        Activity add = openAddMember(ContactSteps.loginAndSync("13800000001", "secret1"));
        // joined on the server after this phone's last sync
        api.addMember(corp, api.addUser("13900000009", "secret9", "王五"), 1);
        ContactSteps.settle();
        Shadows.shadowOf(add).clickMenuItem(R.id.action_search);
        ((EditText) add.findViewById(R.id.search_et)).setText("13900000009");
        AppHost.waitFor("the invite row", () -> AppHost.screen(add).contains("添加"));
        AppHost.click(add, "添加");

        AppHost.waitFor("the server's reason", () -> "13900000009 已是团队成员".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppHost.screen(add).contains("添加"));
        assertEquals(null, ContactDaoHelper.getInstance().getContactByNum("13900000009"));
    }

    @Test
    public void clearingASearchWithoutHitsShowsTheWholeListWithItsLetterBar() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        PhoneContacts.NUMBERS.add("13900000077");
        try {
            api.addCorp("示例公司", api.addUser("13800000001", "secret1", "张三"));
            Activity add = openAddMember(ContactSteps.loginAndSync("13800000001", "secret1"));
            AppHost.waitFor("the phone's contact", () -> AppHost.screen(add).contains("13900000077"));
            Shadows.shadowOf(add).clickMenuItem(R.id.action_search);
            EditText search = (EditText) add.findViewById(R.id.search_et);
            search.setText("王");
            assertEquals(View.INVISIBLE, add.findViewById(R.id.listview_sidebar).getVisibility());

            search.setText("");
            ContactSteps.settle();
            assertTrue(AppHost.screen(add).contains("13900000077"));
            assertEquals(View.VISIBLE, add.findViewById(R.id.listview_sidebar).getVisibility());
        } finally {
            PhoneContacts.NUMBERS.clear();
        }
    }
}
