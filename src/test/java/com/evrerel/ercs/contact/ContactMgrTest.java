package com.evrerel.ercs.contact;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.ContactOrg;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ContactOrgDaoHelper;
import com.evrerel.ercs.app.db.daohelper.OrgDaoHelper;
import com.evrerel.ercs.message.ImHost;
import com.evrerel.ercs.stub.ApiServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import com.evrerel.ercs.app.event.contact.ContactFirstLoadEvent;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ContactMgrTest {
    @Rule
    public final ImHost im = new ImHost();
    private ApiServer api;
    private long admin, member, corp;
    private int dept;

    @Before
    public void setUp() {
        api = im.api;
        admin = api.addUser("13800000001", "secret1", "张三");
        member = api.addUser("13800000002", "secret2", "李四");
        corp = api.addCorp("示例公司", admin, member);
        dept = api.contacts.addDept(corp, "研发部", api.corps.get(corp).rootDeptId);
        api.contacts.setPost(corp, member, dept, "工程师", "组长");
        ContactSteps.loginAndSync("13800000001", "secret1");
        im.startService();
    }

    private static ContactOrg postIn(int dept) {
        List<?> posts = ContactOrgDaoHelper.getInstance().getDataByOrgId(String.valueOf(dept));
        return posts == null || posts.isEmpty() ? null : (ContactOrg) posts.get(0);
    }

    @Test
    public void loginSyncStoresTheOrganisationAndUpdateBringsChanges() {
        assertEquals(2, ContactDaoHelper.getInstance().getAllData().size());
        assertEquals("研发部", OrgDaoHelper.getInstance().getDataById(String.valueOf(dept)).getName());
        assertEquals(String.valueOf(member), postIn(dept).getUid());
        assertEquals("组长", postIn(dept).getPosition());

        int sales = api.contacts.addDept(corp, "市场部", dept);
        api.contacts.setPost(corp, member, sales, "销售", "经理"); // pushed over IM as a contact update
        AppHost.waitFor("the incremental sync", () -> postIn(sales) != null);
        assertEquals(null, postIn(dept));
        assertEquals(String.valueOf(dept), OrgDaoHelper.getInstance().getDataById(String.valueOf(sales)).getParent_id());
    }

    public static class Events {
        public final List<ContactFirstLoadEvent> got = new ArrayList<>();

        public void onEventMainThread(ContactFirstLoadEvent e) {
            got.add(e);
        }
    }

    @Test
    public void nothingChangedAnswers304AndKeepsTheStoredList() {
        // a local-only change: a full reload would bring the row back, a 304 leaves the list as stored
        ContactDaoHelper.getInstance().deleteData(String.valueOf(admin));
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            ContactMgr.getInstance().firstLoad();
            AppHost.waitFor("the sync answer", () -> !events.got.isEmpty());
        } finally {
            EventBus.getDefault().unregister(events);
        }
        assertEquals(ContactFirstLoadEvent.LOAD_SUCCESS, events.got.get(0).getType());
        assertEquals(1, ContactDaoHelper.getInstance().getAllData().size());
    }

    @Test
    public void aMemberRemovedOnTheServerLeavesTheListAfterSync() {
        api.contacts.removeMember(corp, member); // pushed over IM as a contact update
        AppHost.waitFor("the removal", () -> "2".equals(ContactDaoHelper.getInstance().getContactByUid(String.valueOf(member)).getUser_state()));
        assertEquals(1, ContactDaoHelper.getInstance().getAllData().size());
    }
}
