package com.evrerel.ercs.mail.message;

import android.content.Context;
import android.text.TextUtils;

import com.evrerel.ercs.k9mail_library.Address;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.k9mail_library.internet.MimeMessage;
import com.evrerel.ercs.k9mail_library.internet.MimeUtility;
import com.evrerel.ercs.k9mail_library.internet.StoredMimeMessage;
import com.evrerel.ercs.k9mail_library.store.MailSessions;
import com.evrerel.ercs.mail.account.Identity;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.activity.MessageReference;
import com.evrerel.ercs.mail.activity.misc.Attachment;
import com.evrerel.ercs.mail.activity.misc.RelatedPic;
import com.evrerel.ercs.mail.helper.HtmlConverter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * Builds the MIME message of a composed mail: headers, the text (as HTML with a plain-text
 * alternative, or plain text only), the quoted original, inline pictures and attachments.
 */
public class MessageBuilder {
    private final Context mContext;

    private String mSubject;
    private Address[] mTo = new Address[0];
    private Address[] mCc = new Address[0];
    private String mInReplyTo;
    private String mReferences;
    private boolean mRequestReadReceipt;
    private Identity mIdentity;
    private SimpleMessageFormat mMessageFormat = SimpleMessageFormat.HTML;
    private String mText;
    private List<Attachment> mAttachments = new ArrayList<Attachment>();
    private List<RelatedPic> mRelatedPics = new ArrayList<RelatedPic>();
    private String mSignature;
    private MailAccount.QuoteStyle mQuoteStyle;
    private QuotedTextMode mQuotedTextMode = QuotedTextMode.NONE;
    private String mQuotedText;
    private InsertableHtmlContent mQuotedHtmlContent;
    private boolean mReplyAfterQuote;
    private boolean mSignatureBeforeQuotedText;
    private boolean mIdentityChanged;
    private boolean mSignatureChanged;
    private int mCursorPosition;
    private MessageReference mMessageReference;
    private boolean mDraft;

    public MessageBuilder(Context context) {
        this.mContext = context;
    }

    public MessageBuilder setSubject(String subject) {
        this.mSubject = subject;
        return this;
    }

    public MessageBuilder setTo(Address[] to) {
        this.mTo = to != null ? to : new Address[0];
        return this;
    }

    public MessageBuilder setCc(Address[] cc) {
        this.mCc = cc != null ? cc : new Address[0];
        return this;
    }

    public MessageBuilder setInReplyTo(String inReplyTo) {
        this.mInReplyTo = inReplyTo;
        return this;
    }

    public MessageBuilder setReferences(String references) {
        this.mReferences = references;
        return this;
    }

    public MessageBuilder setRequestReadReceipt(boolean requestReadReceipt) {
        this.mRequestReadReceipt = requestReadReceipt;
        return this;
    }

    public MessageBuilder setIdentity(Identity identity) {
        this.mIdentity = identity;
        return this;
    }

    public MessageBuilder setMessageFormat(SimpleMessageFormat messageFormat) {
        this.mMessageFormat = messageFormat;
        return this;
    }

    /** The new text as typed (plain text, CRLF line ends). */
    public MessageBuilder setText(String text) {
        this.mText = text;
        return this;
    }

    public MessageBuilder setAttachments(List<Attachment> attachments) {
        this.mAttachments = attachments != null ? attachments : new ArrayList<Attachment>();
        return this;
    }

    public MessageBuilder setRelatedPic(List<RelatedPic> relatedPics) {
        this.mRelatedPics = relatedPics != null ? relatedPics : new ArrayList<RelatedPic>();
        return this;
    }

    public MessageBuilder setSignature(String signature) {
        this.mSignature = signature;
        return this;
    }

    public MessageBuilder setQuoteStyle(MailAccount.QuoteStyle quoteStyle) {
        this.mQuoteStyle = quoteStyle;
        return this;
    }

    public MessageBuilder setQuotedTextMode(QuotedTextMode quotedTextMode) {
        this.mQuotedTextMode = quotedTextMode != null ? quotedTextMode : QuotedTextMode.NONE;
        return this;
    }

    /** Quoted original for plain-text mails. */
    public MessageBuilder setQuotedText(String quotedText) {
        this.mQuotedText = quotedText;
        return this;
    }

    /** Quoted original for HTML mails. */
    public MessageBuilder setQuotedHtmlContent(InsertableHtmlContent quotedHtmlContent) {
        this.mQuotedHtmlContent = quotedHtmlContent;
        return this;
    }

    /** Put the new text after the quoted original instead of before it. */
    public MessageBuilder setReplyAfterQuote(boolean replyAfterQuote) {
        this.mReplyAfterQuote = replyAfterQuote;
        return this;
    }

    /** With the new text after the quote, put the signature before the quote. */
    public MessageBuilder setSignatureBeforeQuotedText(boolean signatureBeforeQuotedText) {
        this.mSignatureBeforeQuotedText = signatureBeforeQuotedText;
        return this;
    }

    public MessageBuilder setIdentityChanged(boolean identityChanged) {
        this.mIdentityChanged = identityChanged;
        return this;
    }

    public MessageBuilder setSignatureChanged(boolean signatureChanged) {
        this.mSignatureChanged = signatureChanged;
        return this;
    }

    public MessageBuilder setCursorPosition(int cursorPosition) {
        this.mCursorPosition = cursorPosition;
        return this;
    }

    public MessageBuilder setMessageReference(MessageReference messageReference) {
        this.mMessageReference = messageReference;
        return this;
    }

    public MessageBuilder setDraft(boolean draft) {
        this.mDraft = draft;
        return this;
    }

    public MimeMessage build() throws MessagingException {
        Session session = Session.getInstance(new Properties());
        StoredMimeMessage message = new StoredMimeMessage(session);
        try {
            String fromAddress = mIdentity != null ? mIdentity.getEmail() : null;
            if (!TextUtils.isEmpty(fromAddress)) {
                message.setFrom(new InternetAddress(fromAddress, mIdentity.getName(), "UTF-8"));
            }
            message.setRecipients(javax.mail.Message.RecipientType.TO, Address.toJavaMail(mTo));
            message.setRecipients(javax.mail.Message.RecipientType.CC, Address.toJavaMail(mCc));
            message.setSubject(mSubject != null ? mSubject : "", "UTF-8");
            message.setSentDate(new Date());
            message.setHeader("Message-ID", "<" + UUID.randomUUID().toString() + "@" + domainOf(fromAddress) + ">");
            if (!TextUtils.isEmpty(mInReplyTo)) {
                message.setHeader("In-Reply-To", mInReplyTo);
            }
            if (!TextUtils.isEmpty(mReferences)) {
                message.setHeader("References", mReferences);
            }
            if (mRequestReadReceipt && !TextUtils.isEmpty(fromAddress)) {
                message.setHeader("Disposition-Notification-To", fromAddress);
            }
            message.setHeader("MIME-Version", "1.0");

            MimeBodyPart textPart = buildTextPart();
            if (mAttachments.isEmpty()) {
                setContentFrom(message, textPart);
            } else {
                MimeMultipart mixed = new MimeMultipart("mixed");
                mixed.addBodyPart(textPart);
                for (Attachment attachment : mAttachments) {
                    mixed.addBodyPart(attachmentPart(attachment));
                }
                message.setContent(mixed);
            }
            message.saveChanges();
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        } catch (UnsupportedEncodingException e) {
            throw new MessagingException("Cannot encode sender", e);
        }
        return new MimeMessage(message);
    }

    private static String domainOf(String address) {
        if (address != null && address.indexOf('@') > 0) {
            return address.substring(address.indexOf('@') + 1);
        }
        return "localhost";
    }

    /** Moves the content of a part into the message itself. */
    private static void setContentFrom(StoredMimeMessage message, MimeBodyPart part)
            throws javax.mail.MessagingException {
        try {
            Object content = part.getContent();
            if (content instanceof MimeMultipart) {
                message.setContent((MimeMultipart) content);
            } else {
                message.setContent(content, part.getContentType());
            }
        } catch (java.io.IOException e) {
            throw new javax.mail.MessagingException("Cannot build message text", e);
        }
    }

    /**
     * The text part: plain text only, or HTML with a plain alternative; with inline pictures the
     * HTML is wrapped in multipart/related.
     */
    private MimeBodyPart buildTextPart() throws javax.mail.MessagingException {
        MimeBodyPart result = new MimeBodyPart();
        if (mMessageFormat == SimpleMessageFormat.TEXT) {
            result.setText(buildPlainText(), "UTF-8");
            return result;
        }
        String html = buildHtml();
        MimeBodyPart plain = new MimeBodyPart();
        plain.setText(HtmlConverter.htmlToText(html), "UTF-8");
        MimeBodyPart htmlPart = new MimeBodyPart();
        htmlPart.setText(html, "UTF-8", "html");

        MimeBodyPart htmlOrRelated = htmlPart;
        if (!mRelatedPics.isEmpty()) {
            MimeMultipart related = new MimeMultipart("related");
            related.addBodyPart(htmlPart);
            for (RelatedPic pic : mRelatedPics) {
                related.addBodyPart(relatedPart(pic));
            }
            htmlOrRelated = new MimeBodyPart();
            htmlOrRelated.setContent(related);
        }
        MimeMultipart alternative = new MimeMultipart("alternative");
        alternative.addBodyPart(plain);
        alternative.addBodyPart(htmlOrRelated);
        result.setContent(alternative);
        return result;
    }

    private boolean includeQuote() {
        return mQuotedTextMode == QuotedTextMode.SHOW;
    }

    private String buildHtml() {
        String text = HtmlConverter.textToHtmlFragment(mText != null ? mText : "");
        String signature = TextUtils.isEmpty(mSignature) ? ""
                : "<br><br>" + HtmlConverter.textToHtmlFragment(mSignature);
        String quote = includeQuote() && mQuotedHtmlContent != null ? mQuotedHtmlContent.getQuotedContent() : "";
        StringBuilder body = new StringBuilder();
        if (mReplyAfterQuote && !quote.isEmpty()) {
            if (mSignatureBeforeQuotedText) {
                body.append(signature).append(quote).append("<br>").append(text);
            } else {
                body.append(quote).append("<br>").append(text).append(signature);
            }
        } else {
            body.append(text).append(signature);
            if (!quote.isEmpty()) {
                body.append("<br><br>").append(quote);
            }
        }
        return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>"
                + body + "</body></html>";
    }

    private String buildPlainText() {
        String text = mText != null ? mText : "";
        String signature = TextUtils.isEmpty(mSignature) ? "" : "\r\n\r\n" + mSignature;
        String quote = includeQuote() && mQuotedText != null ? mQuotedText : "";
        if (mReplyAfterQuote && !quote.isEmpty()) {
            return mSignatureBeforeQuotedText ? signature + quote + "\r\n" + text
                    : quote + "\r\n" + text + signature;
        }
        return quote.isEmpty() ? text + signature : text + signature + "\r\n\r\n" + quote;
    }

    private static String fileOf(android.net.Uri uri, String fallbackPath) throws javax.mail.MessagingException {
        if (!TextUtils.isEmpty(fallbackPath)) {
            return fallbackPath;
        }
        if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null) {
            return uri.getPath();
        }
        throw new javax.mail.MessagingException("Attachment is not a local file: " + uri);
    }

    private static MimeBodyPart filePart(File file, final String contentType, String name)
            throws javax.mail.MessagingException {
        if (!file.isFile()) {
            throw new javax.mail.MessagingException("Attachment file missing: " + file);
        }
        final String type = !TextUtils.isEmpty(contentType) ? contentType
                : MimeUtility.getMimeTypeByExtension(file.getName());
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new FileDataSource(file) {
            @Override
            public String getContentType() {
                return type;
            }
        }));
        String fileName = !TextUtils.isEmpty(name) ? name : file.getName();
        try {
            // RFC 2047 words are what most mail programs read in file names.
            part.setFileName(javax.mail.internet.MimeUtility.encodeText(fileName, "UTF-8", "B"));
        } catch (UnsupportedEncodingException e) {
            part.setFileName(fileName);
        }
        return part;
    }

    private static MimeBodyPart attachmentPart(Attachment attachment) throws javax.mail.MessagingException {
        if (attachment.state != Attachment.LoadingState.COMPLETE) {
            throw new javax.mail.MessagingException("Attachment not loaded: " + attachment.name);
        }
        File file = new File(fileOf(attachment.uri, attachment.filename));
        MimeBodyPart part = filePart(file, attachment.contentType, attachment.name);
        part.setDisposition(javax.mail.Part.ATTACHMENT);
        return part;
    }

    private static MimeBodyPart relatedPart(RelatedPic pic) throws javax.mail.MessagingException {
        File file = new File(fileOf(pic.uri, null));
        String type = MimeUtility.getHeaderParameter(pic.contentType, null);
        MimeBodyPart part = filePart(file, type, pic.name);
        part.setDisposition(javax.mail.Part.INLINE);
        part.setContentID("<" + pic.contentId + ">");
        return part;
    }
}
