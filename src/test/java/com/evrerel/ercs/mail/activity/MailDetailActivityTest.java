package com.evrerel.ercs.mail.activity;

import android.app.Activity;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.MailHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.mail.Flags;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MailDetailActivityTest {
    private final MailHost host = new MailHost();

    @Before
    public void setUp() throws Exception {
        host.start();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void openingAMailShowsItsAttachmentAndMarksItSeen() throws Exception {
        host.deliverWithAttachment("合同", "请看附件", "plan.txt", "第一版");
        Activity list = host.loginToMailList(host.mailLoginScreen());
        AppHost.waitFor("the mail in the list", () -> MailHost.shows(list, "合同"));
        MailHost.tapRow(list, 0);
        Activity detail = AppHost.awaitNext(list);
        assertEquals(MailDetailActivity.class, detail.getClass());
        AppHost.waitFor("the attachment", () -> MailHost.shows(detail, "plan.txt"));
        AppHost.waitFor("the seen flag on the server", () -> host.serverFlags("INBOX", "合同").contains(Flags.Flag.SEEN));
    }

    @Test
    public void replyFromTheMailGoesToTheSenderAndMarksTheMailAnswered() throws Exception {
        host.deliver("会议纪要", "请确认");
        Activity list = host.loginToMailList(host.mailLoginScreen());
        AppHost.waitFor("the mail in the list", () -> MailHost.shows(list, "会议纪要"));
        MailHost.tapRow(list, 0);
        Activity detail = AppHost.awaitNext(list);
        AppHost.waitFor("the mail loaded", () -> host.serverFlags("INBOX", "会议纪要").contains(Flags.Flag.SEEN));
        MailHost.tap(detail, R.id.mail_reply_forward_rl);
        MailHost.tapDialogRow("回复");
        Activity compose = AppHost.next(detail);
        ((EditText) compose.findViewById(R.id.mail_compose_content_et)).setText("已确认");
        MailHost.toolbarMenu(compose, R.id.action_compose_send);
        AppHost.waitFor("the reply in bob's inbox", () -> host.inboxSubjects("bob@ercs.test").size() == 1);
        AppHost.waitFor("the answered flag", () -> host.serverFlags("INBOX", "会议纪要").contains(Flags.Flag.ANSWERED));
    }
}
