package com.evrerel.ercs.mail.activity;

import android.app.Activity;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.MailHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MailFoldersActivityTest {
    @Rule
    public final MailHost host = new MailHost();

    @Test
    public void choosingAFolderShowsItsMail() throws Exception {
        host.deliverTo("Work", "里程碑");
        Activity list = host.loginToMailList(host.mailLoginScreen());
        MailHost.toolbarMenu(list, R.id.action_showfolder);
        Activity folders = AppHost.next(list);
        assertEquals(MailFoldersActivity.class, folders.getClass());
        AppHost.waitFor("the server's folder", () -> MailHost.shows(folders, "Work"));
        MailHost.tapListRow(folders, "Work");
        MailHost.deliverResult(list, folders);
        AppHost.waitFor("the folder's mail", () -> MailHost.shows(list, "里程碑"));
    }
}
