package com.evrerel.ercs.mail.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.k9mail_library.Address;
import com.evrerel.ercs.k9mail_library.Message;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.k9mail_library.internet.MessageExtractor;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.activity.misc.RelatedPic;
import com.evrerel.ercs.mail.helper.HtmlConverter;
import com.evrerel.ercs.mail.mailstore.LocalFolder;
import com.evrerel.ercs.mail.message.InsertableHtmlContent;
import com.evrerel.ercs.mail.message.SimpleMessageFormat;
import com.evrerel.ercs.mail.preferences.Preferences;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Mail helpers shared by the compose, detail and main screens.
 */
public class MailUtils {
    /** A "-- " signature separator line in HTML text. */
    public static final Pattern DASH_SIGNATURE_HTML = Pattern.compile("(<br( /)?>|\r?\n)-- ?<br( /)?>",
            Pattern.CASE_INSENSITIVE);
    /** A "-- " signature separator line and everything after it in plain text. */
    public static final Pattern DASH_SIGNATURE_PLAIN = Pattern.compile("\r\n-- \r\n.*", Pattern.DOTALL);
    public static final Pattern BLOCKQUOTE_START = Pattern.compile("<blockquote", Pattern.CASE_INSENSITIVE);
    public static final Pattern BLOCKQUOTE_END = Pattern.compile("</blockquote>", Pattern.CASE_INSENSITIVE);

    private static volatile int sMailUnreadCount;

    /**
     * Recounts the unread mails in the INBOX of the default account (0 without account).
     */
    public static int initMailUnreadCount() {
        int count = 0;
        try {
            RCSApp app = RCSApp.getInstance();
            MailAccount account = app != null ? Preferences.getIntance(app).getDefaultAccount() : null;
            if (account != null) {
                LocalFolder inbox = account.getLocalStore().getFolder(account.getInboxFolderName());
                if (inbox.exists()) {
                    count = inbox.getUnreadCount();
                }
            }
        } catch (Exception e) {
            MyLogger.getLogger().w("MailUtils: cannot count unread mail", e);
        }
        sMailUnreadCount = count;
        return count;
    }

    /** The count from the last {@link #initMailUnreadCount()}. */
    public static int getMailUnreadCount() {
        return sMailUnreadCount;
    }

    /**
     * True when the address is the default mail account's own address.
     */
    public static boolean isIdentityMail(Address address) {
        if (address == null) {
            return false;
        }
        RCSApp app = RCSApp.getInstance();
        MailAccount account = app != null ? Preferences.getIntance(app).getDefaultAccount() : null;
        return account != null && account.getEmail() != null && account.getEmail().equalsIgnoreCase(address.getAddress());
    }

    /**
     * The message text in the wanted format; "" when the message has no text or its content is
     * not available.
     */
    public static String getBodyTextFromMessage(Message message, SimpleMessageFormat format) {
        if (message == null) {
            return "";
        }
        try {
            javax.mail.internet.MimeMessage content = message.getMimeMessage();
            if (content == null) {
                return "";
            }
            return format == SimpleMessageFormat.HTML ? MessageExtractor.getHtml(content)
                    : MessageExtractor.getPlainText(content);
        } catch (Exception e) {
            MyLogger.getLogger().e("MailUtils: cannot read message text", e);
            return "";
        }
    }

    /**
     * The sent date in the default long date and time format; "" when unknown.
     */
    public static String getSentDateText(Message message) {
        Date date = message != null ? message.getSentDate() : null;
        if (date == null) {
            return "";
        }
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(date);
    }

    /**
     * The original's HTML quoted for a reply or forward: with HEADER style under a block naming
     * sender, date, recipients and subject; with PREFIX style as a block quote.
     */
    public static InsertableHtmlContent quoteOriginalHtmlMessage(Message original, String content,
                                                                 MailAccount.QuoteStyle quoteStyle)
            throws MessagingException {
        String body = bodyOf(content != null ? content : "");
        Context context = RCSApp.getInstance();
        if (quoteStyle == MailAccount.QuoteStyle.PREFIX) {
            String header = "<div>" + HtmlConverter.textToHtmlFragment(prefixLine(original)) + "</div>";
            return new InsertableHtmlContent(header,
                    "<blockquote style=\"margin: 0.8ex 0 0 0.8ex; border-left: 1px solid #ccc; padding-left: 1ex;\">"
                            + body + "</blockquote>");
        }
        StringBuilder header = new StringBuilder();
        header.append("<div style=\"font-size: 12px; color: #666;\">");
        header.append(HtmlConverter.textToHtmlFragment(string(context, R.string.message_compose_quote_header_separator,
                "-------- 原始邮件 --------"))).append("<br>");
        Address[] from = original != null ? original.getFrom() : null;
        if (from != null && from.length > 0) {
            appendLine(header, string(context, R.string.message_compose_quote_header_from, "发件人："), Address.toString(from));
        }
        String sentDate = getSentDateText(original);
        if (!sentDate.isEmpty()) {
            appendLine(header, string(context, R.string.message_compose_quote_header_send_date, "发送时间："), sentDate);
        }
        Address[] to = original != null ? original.getRecipients(Message.RecipientType.TO) : null;
        if (to != null && to.length > 0) {
            appendLine(header, string(context, R.string.message_compose_quote_header_to, "收件人："), Address.toString(to));
        }
        Address[] cc = original != null ? original.getRecipients(Message.RecipientType.CC) : null;
        if (cc != null && cc.length > 0) {
            appendLine(header, string(context, R.string.message_compose_quote_header_cc, "抄送："), Address.toString(cc));
        }
        if (original != null && original.getSubject() != null) {
            appendLine(header, string(context, R.string.message_compose_quote_header_subject, "主题："),
                    original.getSubject());
        }
        header.append("</div><br>");
        return new InsertableHtmlContent(header.toString(), body);
    }

    private static String prefixLine(Message original) {
        if (original == null) {
            return "";
        }
        Address[] from = original.getFrom();
        String sender = from != null && from.length > 0 ? Address.toString(from) : "";
        String date = getSentDateText(original);
        return date + (date.isEmpty() ? "" : ", ") + sender + ":";
    }

    private static void appendLine(StringBuilder sb, String label, String value) {
        sb.append("<b>").append(HtmlConverter.textToHtmlFragment(label)).append("</b> ")
                .append(HtmlConverter.textToHtmlFragment(value)).append("<br>");
    }

    private static String string(Context context, int resId, String fallback) {
        if (context == null) {
            return fallback;
        }
        try {
            return context.getString(resId);
        } catch (Exception e) {
            return fallback;
        }
    }

    /** The inside of the body element of an HTML document (the whole text when it has none). */
    private static String bodyOf(String html) {
        String lower = html.toLowerCase();
        int bodyStart = lower.indexOf("<body");
        if (bodyStart < 0) {
            return html;
        }
        int contentStart = lower.indexOf('>', bodyStart);
        int bodyEnd = lower.lastIndexOf("</body>");
        if (contentStart < 0) {
            return html;
        }
        return html.substring(contentStart + 1, bodyEnd > contentStart ? bodyEnd : html.length());
    }

    /**
     * Adds a picture that the quoted HTML shows through cid:contentId, to be sent along inline.
     */
    public static void addRelatedPic(Uri uri, String contentType, String contentId, String name, Context context,
                                     List<RelatedPic> relatedPics) {
        if (uri == null || TextUtils.isEmpty(contentId) || relatedPics == null) {
            return;
        }
        for (RelatedPic pic : relatedPics) {
            if (contentId.equals(pic.contentId)) {
                return;
            }
        }
        relatedPics.add(new RelatedPic(uri, contentType, contentId, name));
    }
}
