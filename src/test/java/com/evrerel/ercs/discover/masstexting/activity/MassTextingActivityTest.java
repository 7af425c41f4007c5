package com.evrerel.ercs.discover.masstexting.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactSteps;
import com.evrerel.ercs.discover.DiscoverTabs;
import com.evrerel.ercs.message.ImHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

import static com.evrerel.ercs.contact.activity.SelectContactActivityTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class MassTextingActivityTest {
    @Rule
    public final ImHost im = new ImHost();

    /** 张三 of {@code corp} opens the mass-text plug-in and its contact picker for a new text. */
    private Activity picker(long corp) {
        im.api.discover.addPlug(corp, "qunfaduanxin", "群发短信", null, 0);
        Activity main = ContactSteps.loginAndSync("13800000001", "secret1");
        main.findViewById(R.id.discover_tab_layout).performClick();
        AppHost.waitFor("the plug-ins grid", () -> AppHost.screen(main).contains("群发短信"));
        DiscoverTabs.tap(main, "群发短信");
        Activity list = AppHost.next(main);
        list.findViewById(R.id.rl_mass_conv_title_bar_new).performClick();
        return AppHost.next(list);
    }

    @Test
    public void textToChosenContactsGoesToTheServerAsOneMassText() throws Exception {
        long a = im.api.addUser("13800000001", "secret1", "张三");
        long b = im.api.addUser("13800000002", "secret2", "李四");
        long c = im.api.addUser("13800000003", "secret3", "王五");
        long corp = im.api.addCorp("示例公司", a, b, c);
        Activity picker = picker(corp);
        AppHost.waitFor("the picker's list", () -> AppHost.screen(picker).contains("王五"));
        pick(picker, "李四");
        pick(picker, "王五");
        picker.findViewById(R.id.tv_title_bar_next).performClick();
        ContactSteps.settle();
        Activity chat = AppHost.awaitNext(picker);
        assertEquals(MassTextingMessageActivity.class, chat.getClass());

        ((EditText) chat.findViewById(R.id.send_et)).setText("明天放假");
        chat.findViewById(R.id.send_btn).performClick();
        AppHost.waitFor("the mass text on the server", () -> im.api.im.massTexts.size() == 1);
        assertEquals("明天放假", im.api.im.massTexts.get(0).getString("content"));
        assertEquals(new HashSet<Object>(Arrays.asList(String.valueOf(b), String.valueOf(c))), new HashSet<Object>(im.api.im.massTexts.get(0).getJSONArray("to")));
        AppHost.waitFor("the text marked sent", () -> ImHost.stored("明天放假").getStatus() == 2);
    }

    /** Text typed to newly chosen contacts and left unsent is kept as the new conversation's draft. */
    @Test
    public void textLeftUnsentToNewContactsIsKeptAsADraft() throws Exception {
        long a = im.api.addUser("13800000001", "secret1", "张三");
        long b = im.api.addUser("13800000002", "secret2", "李四");
        long corp = im.api.addCorp("示例公司", a, b);
        Activity picker = picker(corp);
        AppHost.waitFor("the picker's list", () -> AppHost.screen(picker).contains("李四"));
        pick(picker, "李四");
        picker.findViewById(R.id.tv_title_bar_next).performClick();
        ContactSteps.settle();
        Intent[] started = new Intent[1];
        AppHost.waitFor("the mass text screen", () -> (started[0] = Shadows.shadowOf(picker).getNextStartedActivity()) != null);
        ActivityController<MassTextingMessageActivity> chat = Robolectric.buildActivity(MassTextingMessageActivity.class, started[0]).setup();

        ((EditText) chat.get().findViewById(R.id.send_et)).setText("明天放假");
        chat.pause().stop().destroy();
        assertNotNull(ImHost.stored("明天放假"));
        assertEquals(-1, (int) ImHost.stored("明天放假").getStatus());
    }
}
