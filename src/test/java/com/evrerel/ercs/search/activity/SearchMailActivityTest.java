package com.evrerel.ercs.search.activity;

import android.app.Activity;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.MailHost;
import com.evrerel.ercs.mail.activity.MailDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SearchMailActivityTest {
    @Rule
    public final MailHost host = new MailHost();

    @Test
    public void searchFromTheMailListFindsAMailAndOpensIt() throws Exception {
        host.deliver("年度预算", "正文");
        host.deliver("团建通知", "正文");
        Activity list = host.loginToMailList(host.mailLoginScreen());
        AppHost.waitFor("both mails in the list", () -> MailHost.shows(list, "年度预算") && MailHost.shows(list, "团建通知"));
        MailHost.toolbarMenu(list, R.id.action_search);
        Activity search = AppHost.next(list);
        assertEquals(SearchMailActivity.class, search.getClass());
        ((EditText) search.findViewById(R.id.search_et)).setText("预算");
        AppHost.waitFor("the hit", () -> MailHost.shows(search, "年度预算"));
        assertFalse(MailHost.shows(search, "团建通知"));
        android.view.View row = (android.view.View) search.findViewById(R.id.rl_mail_list_item).getParent();
        assertTrue(row.getHeight() < search.findViewById(R.id.search_rv).getHeight()); // the row wraps its content
        MailHost.tap(search, R.id.rl_mail_list_item);
        Activity detail = AppHost.next(search);
        assertEquals(MailDetailActivity.class, detail.getClass());
        AppHost.waitFor("the mail", () -> MailHost.shows(detail, "年度预算"));
    }
}
