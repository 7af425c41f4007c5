package com.evrerel.ercs.task.activity;

import android.app.Activity;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.MailHost;
import com.evrerel.ercs.stub.TaskApi;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.mail.Flags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TaskCreateForMailActivityTest {
    @Rule
    public final MailHost host = new MailHost();

    @Before
    public void setUp() throws Exception {
    }

    @Test
    public void aMailTurnedIntoATaskIsQuotedInIt() throws Exception {
        host.deliver("报价", "请在周五前报价");
        Activity list = host.loginToMailList(host.mailLoginScreen());
        AppHost.waitFor("the mail in the list", () -> MailHost.shows(list, "报价"));
        MailHost.tapRow(list, 0);
        Activity detail = AppHost.awaitNext(list);
        AppHost.waitFor("the mail loaded", () -> host.serverFlags("INBOX", "报价").contains(Flags.Flag.SEEN));
        // the task takes the shown body: the tap waits for the decoded mail to be shown
        android.webkit.WebView body = (android.webkit.WebView) ((android.view.ViewGroup) detail.findViewById(R.id.mail_body)).getChildAt(0);
        AppHost.waitFor("the body shown", () -> org.robolectric.Shadows.shadowOf(body).getLastLoadDataWithBaseURL() != null);

        MailHost.tap(detail, R.id.mail_convert_task_rl);
        Activity create = AppHost.next(detail);
        assertEquals(TaskCreateForMailActivity.class, create.getClass());
        ((EditText) create.findViewById(R.id.create_tv)).setText("周五前报价");
        MailHost.toolbarMenu(create, R.id.action_ok);

        AppHost.waitFor("the task on the server", () -> host.api.tasks.tasks.values().stream().anyMatch(t -> "周五前报价".equals(t.name)));
        TaskApi.TaskRec task = host.api.tasks.tasks.values().stream().filter(t -> "周五前报价".equals(t.name)).findFirst().get();
        JSONObject quote = JSON.parseObject(task.quote);
        assertEquals("mail", quote.getString("type"));
        assertEquals("报价", quote.getString("subject"));
        assertTrue(quote.getString("html"), quote.getString("html").contains("请在周五前报价"));
        AppHost.waitFor("the screen to close", create::isFinishing);
    }
}
