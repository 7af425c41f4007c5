package com.evrerel.ercs.mail.activity;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.mail.MailHost;
import com.evrerel.ercs.mail.fragment.MailListFragment;
import com.evrerel.ercs.message.Incoming;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.icegreen.greenmail.util.GreenMailUtil;

import javax.mail.Flags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MailDetailActivityTest {
    @Rule
    public final MailHost host = new MailHost();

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
        AppHost.waitFor("the mail to reply to loaded", () -> MailHost.shows(compose, "回复: 会议纪要"));
        ((EditText) compose.findViewById(R.id.mail_compose_content_et)).setText("已确认");
        MailHost.toolbarMenu(compose, R.id.action_compose_send);
        AppHost.waitFor("the reply in bob's inbox", () -> host.inboxSubjects("bob@ercs.test").size() == 1);
        AppHost.waitFor("the answered flag", () -> host.serverFlags("INBOX", "会议纪要").contains(Flags.Flag.ANSWERED));
    }

    @Test
    public void forwardSendsTheMailWithItsAttachmentToANewReceiver() throws Exception {
        host.deliverWithAttachment("报价单", "请转给财务", "price.txt", "一百元");
        Activity list = host.loginToMailList(host.mailLoginScreen());
        AppHost.waitFor("the mail in the list", () -> MailHost.shows(list, "报价单"));
        MailHost.tapRow(list, 0);
        Activity detail = AppHost.awaitNext(list);
        AppHost.waitFor("the attachment", () -> MailHost.shows(detail, "price.txt"));
        MailHost.tap(detail, R.id.mail_reply_forward_rl);
        MailHost.tapDialogRow("转发");
        Activity compose = AppHost.next(detail);
        // the source loads on the controller's thread; sending before it is in would send an empty mail
        AppHost.waitFor("the mail to forward loaded", () -> MailHost.shows(compose, "转发: 报价单"));
        ComposeMailActivityTest.type(compose, R.id.mail_write_receiver_actv, "carol@ercs.test");
        compose.findViewById(R.id.mail_compose_content_et).requestFocus();
        MailHost.toolbarMenu(compose, R.id.action_compose_send);
        AppHost.waitFor("the forward in carol's inbox", () -> host.inboxSubjects("carol@ercs.test").contains("转发: 报价单"));
        assertTrue(GreenMailUtil.getWholeMessage(host.mail.getReceivedMessagesForDomain("carol@ercs.test")[0]).contains("price.txt"));
        AppHost.waitFor("the forwarded flag", () -> host.serverFlags("INBOX", "报价单").contains(new Flags("$Forwarded")));
    }

    @Test
    public void aMailInTheChatIsAnsweredThereAndItsBubbleOpensIt() throws Exception {
        Activity list = host.loginToMailList(host.mailLoginScreen());
        AppHost.waitFor("the first refresh to end", () -> MailHost.shows(list, "下拉刷新"));
        host.deliver("周报", "本周完成三项");
        ((MailListFragment) ((MailListActivity) list).getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
        AppHost.waitFor("the new mail in the list", () -> MailHost.shows(list, "周报"));
        list.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Activity main = AppHost.next(list);
        AppHost.waitFor("the mail conversation", () -> Incoming.laidOut(main, R.id.list_converstaion).getChildCount() == 1);
        Incoming.tap(Incoming.laidOut(main, R.id.list_converstaion).getChildAt(0));
        Activity chat = AppHost.next(main);
        AppHost.waitFor("the mail bubble", () -> Incoming.texts(Incoming.laidOut(chat, R.id.lv_message)).contains("周报|"));
        Thread.sleep(1000); // mail dates keep whole seconds: the reply must fall after the mail it answers
        ((EditText) chat.findViewById(R.id.send_et)).setText("收到，谢谢");
        chat.findViewById(R.id.send_btn).performClick();
        AppHost.waitFor("the answer in bob's inbox", () -> host.inboxSubjects("bob@ercs.test").size() == 1);
        com.evrerel.ercs.app.db.bean.Conversation mails = (com.evrerel.ercs.app.db.bean.Conversation) ConversationDaoHelper.getInstance().getAllMailData().get(0);
        AppHost.waitFor("the reply as the chat's newest mail", () -> MessageDaoHelper.getInstance().getLastedMailMessage(String.valueOf(mails.getId())).getSend_recv() == 0);
        ((EditText) chat.findViewById(R.id.send_et)).setText("明天交"); // a reply to the sent reply
        MailHost.tap(chat, R.id.send_btn);
        AppHost.waitFor("the second answer in bob's inbox", () -> host.inboxSubjects("bob@ercs.test").size() == 2);
        Incoming.tap(Incoming.laidOut(chat, R.id.lv_message).findViewById(R.id.rl_msg_list_item_from_container));
        Activity detail = AppHost.next(chat);
        assertEquals(MailDetailActivity.class, detail.getClass());
        AppHost.waitFor("the mail", () -> MailHost.shows(detail, "周报"));
    }
}
