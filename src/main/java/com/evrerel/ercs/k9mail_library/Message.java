package com.evrerel.ercs.k9mail_library;

import java.util.Date;

/**
 * A mail message: headers plus a MIME body, identified on the server by its UID within a folder.
 */
public abstract class Message implements Part {

    public enum RecipientType {
        TO,
        CC,
        BCC
    }

    protected String mUid;

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        this.mUid = uid;
    }

    public abstract String getSubject();

    public abstract Address[] getFrom();

    /** Never null; an empty array when there are no recipients of that type. */
    public abstract Address[] getRecipients(RecipientType type);

    /** The Message-ID header including angle brackets, or null. */
    public abstract String getMessageId();

    public abstract Date getSentDate();

    /** The References header value(s) as written, or null when there is none. */
    public String[] getReferences() throws MessagingException {
        String[] values = getHeader("References");
        if (values == null || values.length == 0) {
            return null;
        }
        return values;
    }

    /**
     * The whole message as a JavaMail message, or null when its content is not available locally.
     */
    public abstract javax.mail.internet.MimeMessage getMimeMessage() throws MessagingException;
}
