package com.evrerel.ercs.mail.activity;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.MailHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ComposeMailActivityTest {
    @Rule
    public final MailHost host = new MailHost();

    /** Focuses the field like a tap, then types into it; leaving the receiver field turns its text into a chip. */
    static void type(Activity activity, int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    @Test
    public void writtenMailIsSentToTheRecipient() throws Exception {
        Activity list = host.loginToMailList(host.mailLoginScreen());
        MailHost.toolbarMenu(list, R.id.action_write);
        Activity compose = AppHost.next(list);
        type(compose, R.id.mail_write_receiver_actv, "bob@ercs.test");
        type(compose, R.id.mail_compose_subject_et, "周会");
        ((EditText) compose.findViewById(R.id.mail_compose_content_et)).setText("周五下午三点");
        MailHost.toolbarMenu(compose, R.id.action_compose_send);
        AppHost.waitFor("the mail in bob's inbox", () -> host.inboxSubjects("bob@ercs.test").contains("周会"));
    }

    @Test
    public void leavingWithEditsSavesADraftOnTheServer() throws Exception {
        Activity list = host.loginToMailList(host.mailLoginScreen());
        MailHost.toolbarMenu(list, R.id.action_write);
        Activity compose = AppHost.next(list);
        type(compose, R.id.mail_compose_subject_et, "未完成的计划");
        type(compose, R.id.mail_compose_content_et, "第一段");
        compose.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        MailHost.clickInDialog("保存");
        AppHost.waitFor("the draft on the server", () -> host.folderSubjects("草稿箱").contains("未完成的计划"));
    }

    @Test
    public void aResumedDraftIsSentAndLeavesTheDrafts() throws Exception {
        host.deliverTo("Drafts", "草稿里的邀请");
        Activity list = host.loginToMailList(host.mailLoginScreen());
        MailHost.toolbarMenu(list, R.id.action_showfolder);
        Activity folders = AppHost.next(list);
        AppHost.waitFor("the drafts folder", () -> MailHost.shows(folders, "草稿箱"));
        MailHost.tapListRow(folders, "草稿箱");
        MailHost.deliverResult(list, folders);
        AppHost.waitFor("the draft in the list", () -> MailHost.shows(list, "草稿里的邀请"));
        MailHost.tapRow(list, 0);
        Activity compose = AppHost.next(list);
        AppHost.waitFor("the draft loaded", () -> MailHost.shows(compose, "草稿里的邀请"));
        type(compose, R.id.mail_write_receiver_actv, "bob@ercs.test");
        compose.findViewById(R.id.mail_compose_content_et).requestFocus();
        MailHost.toolbarMenu(compose, R.id.action_compose_send);
        AppHost.waitFor("the mail in bob's inbox", () -> host.inboxSubjects("bob@ercs.test").contains("草稿里的邀请"));
        AppHost.waitFor("the draft gone from the server", () -> host.folderSubjects("Drafts").isEmpty());
    }
}
