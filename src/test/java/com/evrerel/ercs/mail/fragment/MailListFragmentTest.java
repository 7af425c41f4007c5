package com.evrerel.ercs.mail.fragment;

import android.app.Activity;
import android.content.Intent;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.mail.MailHost;
import com.evrerel.ercs.mail.service.MailPollIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import javax.mail.Flags;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MailListFragmentTest {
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
    public void openingTheListFetchesTheInbox() throws Exception {
        host.deliver("季度报告", "正文");
        Activity list = host.loginToMailList(host.mailLoginScreen());
        AppHost.waitFor("the mail in the list", () -> MailHost.shows(list, "季度报告"));
    }

    @Test
    public void markAllReadSetsSeenOnTheServer() throws Exception {
        host.deliver("通知一", "正文");
        host.deliver("通知二", "正文");
        Activity list = host.loginToMailList(host.mailLoginScreen());
        AppHost.waitFor("both mails in the list", () -> MailHost.shows(list, "通知一") && MailHost.shows(list, "通知二"));
        AppHost.click(list, "全部标为已读");
        AppHost.waitFor("seen flags on the server", () -> host.serverFlags("INBOX", "通知一").contains(Flags.Flag.SEEN)
                && host.serverFlags("INBOX", "通知二").contains(Flags.Flag.SEEN));
    }

    @Test
    public void backgroundPollStartedByTheMainTabsBringsNewMailIntoTheList() throws Exception {
        Activity list = host.loginToMailList(host.mailLoginScreen());
        AppHost.waitFor("the first refresh to end", () -> MailHost.shows(list, "下拉刷新"));
        host.deliver("新到邮件", "正文");
        Intent poll = null;
        for (Intent started; (started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (MailPollIntentService.class.getName().equals(started.getComponent().getClassName())) {
                poll = started;
            }
        }
        assertNotNull("MainTabActivity starts the poll", poll);
        Robolectric.buildIntentService(MailPollIntentService.class, poll).create().startCommand(0, 1);
        AppHost.waitFor("the polled mail in the list", () -> MailHost.shows(list, "新到邮件"));
    }
}
