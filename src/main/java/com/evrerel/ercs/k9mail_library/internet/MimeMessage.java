package com.evrerel.ercs.k9mail_library.internet;

import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.k9mail_library.Address;
import com.evrerel.ercs.k9mail_library.Body;
import com.evrerel.ercs.k9mail_library.Message;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.k9mail_library.store.MailSessions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import javax.mail.Session;

/**
 * A complete MIME message held in memory (a composed mail, or one read from a stream).
 */
public class MimeMessage extends Message {
    private final javax.mail.internet.MimeMessage mMessage;
    private Body mBody;

    public MimeMessage(javax.mail.internet.MimeMessage message) {
        this.mMessage = message;
    }

    /**
     * Reads a message in RFC 822 form.
     */
    public static MimeMessage parse(InputStream in) throws MessagingException {
        try {
            return new MimeMessage(new StoredMimeMessage(Session.getInstance(new Properties()), in));
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        }
    }

    @Override
    public javax.mail.internet.MimeMessage getMimeMessage() {
        return mMessage;
    }

    public void writeTo(OutputStream out) throws MessagingException, IOException {
        try {
            mMessage.writeTo(out);
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        }
    }

    @Override
    public String getSubject() {
        try {
            return mMessage.getSubject();
        } catch (javax.mail.MessagingException e) {
            MyLogger.getLogger().w("MimeMessage: unreadable subject", e);
            return null;
        }
    }

    @Override
    public Address[] getFrom() {
        try {
            return Address.fromJavaMail(mMessage.getFrom());
        } catch (javax.mail.MessagingException e) {
            MyLogger.getLogger().w("MimeMessage: unreadable From", e);
            return new Address[0];
        }
    }

    @Override
    public Address[] getRecipients(RecipientType type) {
        javax.mail.Message.RecipientType jType;
        switch (type) {
            case TO:
                jType = javax.mail.Message.RecipientType.TO;
                break;
            case CC:
                jType = javax.mail.Message.RecipientType.CC;
                break;
            default:
                jType = javax.mail.Message.RecipientType.BCC;
                break;
        }
        try {
            return Address.fromJavaMail(mMessage.getRecipients(jType));
        } catch (javax.mail.MessagingException e) {
            MyLogger.getLogger().w("MimeMessage: unreadable recipients", e);
            return new Address[0];
        }
    }

    @Override
    public String getMessageId() {
        try {
            return mMessage.getMessageID();
        } catch (javax.mail.MessagingException e) {
            return null;
        }
    }

    @Override
    public Date getSentDate() {
        try {
            return mMessage.getSentDate();
        } catch (javax.mail.MessagingException e) {
            return null;
        }
    }

    @Override
    public Body getBody() throws MessagingException {
        if (mBody == null) {
            mBody = MimeTree.buildBody(mMessage, null);
        }
        return mBody;
    }

    @Override
    public String getContentType() throws MessagingException {
        try {
            return mMessage.getContentType();
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        }
    }

    @Override
    public String getContentId() {
        return MessageExtractor.getContentId(mMessage);
    }

    @Override
    public String[] getHeader(String name) throws MessagingException {
        try {
            String[] values = mMessage.getHeader(name);
            return values != null ? values : new String[0];
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        }
    }
}
