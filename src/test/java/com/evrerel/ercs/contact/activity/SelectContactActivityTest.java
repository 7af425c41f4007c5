package com.evrerel.ercs.contact.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.app.event.task.TaskChangeEvent;
import com.evrerel.ercs.contact.ContactSteps;
import com.evrerel.ercs.main.activity.MainTabActivity;
import com.evrerel.ercs.message.ImHost;
import com.evrerel.ercs.message.Incoming;
import com.evrerel.ercs.message.activity.MessageActivity2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SelectContactActivityTest {
    private ImHost im;
    private long a, b, c, corp;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        im = ImHost.start();
        a = im.api.addUser("13800000001", "secret1", "张三");
        b = im.api.addUser("13800000002", "secret2", "李四");
        c = im.api.addUser("13800000003", "secret3", "王五");
        im.api.findUserByPhone("13800000003").email = "wangwu@example.com";
        corp = im.api.addCorp("示例公司", a, b, c);
        main = ContactSteps.loginAndSync("13800000001", "secret1");
        im.startService();
    }

    @After
    public void tearDown() {
        im.stop();
    }

    /** The picker in a mode, started as its callers start it; waits for its list. */
    private Activity picker(int mode, ArrayList<String> all, ArrayList<String> selected, String back) {
        SelectContactActivity.startSelectContactActivity(main, mode, all, selected, null, back, false);
        Activity picker = AppHost.next(main);
        AppHost.waitFor("the picker's list", () -> ((ListView) picker.findViewById(R.id.main_list)).getAdapter() != null);
        return picker;
    }

    /** Taps the list row that shows the name. */
    public static void pick(Activity picker, String name) {
        ContactSteps.settle();
        ListView list = (ListView) picker.findViewById(R.id.main_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (("|" + Incoming.texts(row)).contains("|" + name + "|")) {
                list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + name + " in " + Incoming.texts(list));
    }

    private static String confirm(Activity picker) {
        return ((TextView) picker.findViewById(R.id.tv_title_bar_next)).getText().toString();
    }

    @Test
    public void twoPicksFromTheNewChatMenuCreateAGroupAndOpenIt() throws Exception {
        ContactSteps.settle();
        Shadows.shadowOf(main).clickMenuItem(R.id.action_add);
        Field popup = MainTabActivity.class.getDeclaredField("contentView");
        popup.setAccessible(true);
        ContactSteps.settle();
        ((View) popup.get(main)).findViewById(R.id.btn_create_conversation_group).performClick();
        Activity picker = AppHost.next(main);
        AppHost.waitFor("the picker's list", () -> AppHost.screen(picker).contains("王五"));
        pick(picker, "李四");
        pick(picker, "王五");
        assertEquals("确定(2)", confirm(picker));

        picker.findViewById(R.id.tv_title_bar_next).performClick();
        ContactSteps.settle();
        Activity chat = AppHost.awaitNext(picker);
        assertEquals(MessageActivity2.class, chat.getClass());
        @SuppressWarnings("unchecked") List<GroupEQ> groups = GroupDaoHelper.getInstance().getAllData();
        assertEquals(1, groups.size());
        assertTrue(im.xmpp.room(groups.get(0).getGroup_id()).members.containsKey(ImHost.jid(b, corp).toLowerCase()));
        assertTrue(im.xmpp.room(groups.get(0).getGroup_id()).members.containsKey(ImHost.jid(c, corp).toLowerCase()));
    }

    @Test
    public void neitherTheUserNorALockedMemberIsPickedAndASecondTapUndoes() {
        Activity picker = picker(SelectContactActivity.REQ_FROM_MESSAGE_MULTI, null, new ArrayList<>(Arrays.asList(String.valueOf(c))), null);
        pick(picker, "张三");
        pick(picker, "王五");
        assertEquals("确定", confirm(picker));
        pick(picker, "李四");
        assertEquals("确定(1)", confirm(picker));
        pick(picker, "李四");
        assertEquals("the second tap undoes the pick", "确定", confirm(picker));
    }

    @Test
    public void aNewGroupOfOnePickIsRefused() {
        Activity picker = picker(SelectContactActivity.REQ_FROM_MESSAGE_MULTI, null, null, null);
        pick(picker, "李四");
        picker.findViewById(R.id.tv_title_bar_next).performClick();
        assertEquals("创建群聊需要至少选择2名成员", ShadowToast.getTextOfLatestToast());
        ContactSteps.settle();
        assertFalse(picker.isFinishing());
        assertTrue(GroupDaoHelper.getInstance().getAllData().isEmpty());
    }

    @Test
    public void theWebSinglePickerReturnsOneContact() {
        Activity picker = picker(SelectContactActivity.REQ_FROM_WEBPLUG_SINGLE, null, null, "backFunc");
        pick(picker, "李四");
        pick(picker, "王五");
        assertEquals("最多选择1人", ShadowToast.getTextOfLatestToast());
        picker.findViewById(R.id.tv_title_bar_next).performClick();

        ShadowActivity shadow = Shadows.shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals("李四", ((Contact) result.getSerializableExtra("list_contact")).getName());
        assertEquals("backFunc", result.getStringExtra("back_temp"));
    }

    @Test
    public void mailRecipientsOnlyWithAMailFoundBySearch() {
        Activity picker = picker(SelectContactActivity.REQ_FROM_MAIL_MEMBER, null, null, "1");
        pick(picker, "李四");
        assertEquals("a contact without mail is not picked", "确定", confirm(picker));
        ((EditText) picker.findViewById(R.id.contact_list_select_search_input)).setText("wangwu");
        ContactSteps.settle();
        AppHost.waitFor("the search hit", () -> Incoming.texts(Incoming.laidOut(picker, R.id.search_tree_list)).contains("王五"));
        Incoming.laidOut(picker, R.id.search_tree_list).getChildAt(0).findViewById(R.id.rl_contact_item).performClick();
        assertEquals("确定(1)", confirm(picker));
        picker.findViewById(R.id.tv_title_bar_next).performClick();

        @SuppressWarnings("unchecked")
        List<Contact> chosen = (List<Contact>) Shadows.shadowOf(picker).getResultIntent().getSerializableExtra("list_contact");
        assertEquals(1, chosen.size());
        assertEquals("wangwu@example.com", chosen.get(0).getMail());
    }

    @Test
    public void theAtPickerOffersEveryoneInTheGroup() {
        Activity picker = picker(SelectContactActivity.REQ_FROM_MESSAGE_AT,
                new ArrayList<>(Arrays.asList(String.valueOf(b), String.valueOf(c))), null, null);
        pick(picker, "所有人（2）");
        @SuppressWarnings("unchecked")
        List<Contact> chosen = (List<Contact>) Shadows.shadowOf(picker).getResultIntent().getSerializableExtra("list_contact");
        assertEquals("at_all_flag_in_group", chosen.get(0).getUid());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void onePickFromTheNewChatMenuOpensTheOneToOneChat() {
        Activity picker = picker(SelectContactActivity.REQ_FROM_MESSAGE_1V1, null, null, null);
        pick(picker, "李四");
        picker.findViewById(R.id.tv_title_bar_next).performClick();
        Activity chat = AppHost.next(picker);
        assertEquals(MessageActivity2.class, chat.getClass());
        assertTrue(GroupDaoHelper.getInstance().getAllData().isEmpty());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aTaskUpdateWhilePickingForAChatIsIgnored() {
        Activity picker = picker(SelectContactActivity.REQ_FROM_MESSAGE_MULTI, null, null, null);
        // what TaskMgr.updateTask posts while a task is saved; this picker has no task id
        ((SelectContactActivity) picker).onEventMainThread(new TaskChangeEvent(TaskChangeEvent.ACTION_LOAD_UPDATE, null));
        assertFalse(picker.isFinishing());
    }
}
