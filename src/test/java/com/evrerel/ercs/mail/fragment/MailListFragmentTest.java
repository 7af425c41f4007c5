package com.evrerel.ercs.mail.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.MailHost;
import com.evrerel.ercs.mail.activity.MailListActivity;
import com.evrerel.ercs.mail.activity.ModifyPasswordActivity;
import com.evrerel.ercs.mail.service.MailPollIntentService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import javax.mail.Flags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MailListFragmentTest {
    @Rule
    public final MailHost host = new MailHost();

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

    @Test
    public void batchModeStarsDeletesAndMovesTheChosenMails() throws Exception {
        host.deliver("预算", "正文");
        host.deliver("排期", "正文");
        host.deliverTo("Work", "旧邮件");
        Activity list = host.loginToMailList(host.mailLoginScreen());
        // the address binding cleared the local folder rows: choosing the inbox on the folder screen lists them again
        MailHost.toolbarMenu(list, R.id.action_showfolder);
        Activity folders = AppHost.next(list);
        AppHost.waitFor("the server's folders", () -> MailHost.shows(folders, "Work"));
        MailHost.tapListRow(folders, "收件箱");
        MailHost.deliverResult(list, folders);
        AppHost.waitFor("both mails in the list", () -> MailHost.shows(list, "预算") && MailHost.shows(list, "排期"));
        AppHost.click(list, "批量编辑");
        MailHost.tapRow(list, 0);
        MailHost.tapRow(list, 1);
        MailHost.tap(list, R.id.rl_mail_mark);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_mark_star).performClick();
        AppHost.waitFor("both starred on the server", () -> host.serverFlags("INBOX", "预算").contains(Flags.Flag.FLAGGED)
                && host.serverFlags("INBOX", "排期").contains(Flags.Flag.FLAGGED));
        AppHost.click(list, "批量编辑");
        MailHost.tapRow(list, 0);
        MailHost.tap(list, R.id.rl_mail_delete);
        AppHost.waitFor("one mail deleted", () -> host.folderSubjects("INBOX").size() == 1
                && !(MailHost.shows(list, "预算") && MailHost.shows(list, "排期")));
        AppHost.click(list, "批量编辑");
        MailHost.tapRow(list, 0);
        MailHost.tap(list, R.id.rl_mail_move);
        MailHost.tapDialogRow("Work");
        AppHost.waitFor("the other one moved to Work", () -> host.folderSubjects("Work").size() == 2
                && host.folderSubjects("INBOX").isEmpty());
    }

    @Test
    public void aPasswordRefusedOnRefreshIsReplacedOnThePasswordScreen() throws Exception {
        Activity list = host.loginToMailList(host.mailLoginScreen());
        AppHost.waitFor("the first refresh to end", () -> MailHost.shows(list, "下拉刷新"));
        host.user.setPassword("changed2");
        // the server ends the logged-in connection, as it does when the password is changed
        ((com.evrerel.ercs.k9mail_library.store.RemoteStore) com.evrerel.ercs.mail.preferences.Preferences.getIntance(list).getDefaultAccount().getRemoteStore()).close();
        ((MailListFragment) ((MailListActivity) list).getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
        Activity modify = AppHost.awaitNext(list);
        assertEquals(ModifyPasswordActivity.class, modify.getClass());
        assertTrue(MailHost.shows(modify, MailHost.ADDRESS));
        // the screen checks imap./smtp.<domain> on 993/465 with TLS and logs in with the address's local part
        host.serveAddressServers();
        host.mail.setUser("alice.local@ercs.test", "alice", "changed2");
        ((android.widget.EditText) modify.findViewById(R.id.mail_modify_password_et)).setText("changed2");
        modify.findViewById(R.id.mail_modify_password_btn).performClick();
        AppHost.waitFor("the new password checked and the screen closed", modify::isFinishing);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("mail_accounts", Context.MODE_PRIVATE)
                .getAll().toString().contains("changed2"));
    }

    @Test
    public void aSpecialCasedProviderAddressIsCheckedOverTlsOnThePasswordScreen() throws Exception {
        host.mailLoginScreen();
        com.evrerel.ercs.mail.preferences.Preferences accounts = com.evrerel.ercs.mail.preferences.Preferences.getIntance(RuntimeEnvironment.getApplication());
        com.evrerel.ercs.mail.account.MailAccount account = accounts.newAccount();
        account.setEmail("alice@chinamobile.com");
        account.save(accounts);
        // imap./smtp.chinamobile.com on 993/465 with TLS, as the mail login's default path reaches them
        host.serveAddressServers("chinamobile.com");
        host.mail.setUser("alice@chinamobile.com", "alice", "changed2");
        Activity modify = Robolectric.buildActivity(ModifyPasswordActivity.class, new Intent().putExtra("UUID", account.getUuid())).setup().get();
        ((android.widget.EditText) modify.findViewById(R.id.mail_modify_password_et)).setText("changed2");
        modify.findViewById(R.id.mail_modify_password_btn).performClick();
        AppHost.waitFor("the new password checked and the screen closed", modify::isFinishing);
    }
}
