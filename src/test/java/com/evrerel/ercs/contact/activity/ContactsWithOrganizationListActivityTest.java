package com.evrerel.ercs.contact.activity;

import android.app.Activity;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.contact.ContactSteps;
import com.evrerel.ercs.contact.fragment.ContactIndexFragmentNewTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ContactsWithOrganizationListActivityTest {
    @Rule
    public final AppHost.Api api = new AppHost.Api();

    @Test
    public void companyRowOpensTheTreeWhereADepartmentLeadsToItsMember() {
        long admin = api.addUser("13800000001", "secret1", "张三");
        long member = api.addUser("13800000002", "secret2", "李四");
        long corp = api.addCorp("示例公司", admin, member);
        int dept = api.contacts.addDept(corp, "研发部", api.corps.get(corp).rootDeptId);
        api.contacts.setPost(corp, member, dept, "工程师", "组长");
        Activity main = ContactIndexFragmentNewTest.contactsTab(ContactSteps.loginAndSync("13800000001", "secret1"), "示例公司");

        ContactSteps.tapRow(main, "示例公司");
        Activity tree = AppHost.next(main);
        assertEquals(ContactsWithOrganizationListActivity.class, tree.getClass());
        ContactSteps.settle();
        String top = AppHost.screen(tree);
        assertTrue(top, top.contains("张三") && top.contains("研发部") && !top.contains("李四"));

        ContactSteps.tapRow(tree, "研发部");
        ContactSteps.settle();
        assertFalse(AppHost.screen(tree).contains("13800000001"));
        ContactSteps.tapRow(tree, "李四");
        Activity detail = AppHost.next(tree);
        assertEquals(ContactDetailActivity.class, detail.getClass());
        assertTrue(AppHost.screen(detail).contains("13800000002"));
    }
}
