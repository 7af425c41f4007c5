package com.evrerel.ercs.k9mail_library.internet;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;

/**
 * JavaMail message that keeps a Message-ID already present instead of generating a new one on
 * saveChanges, so a message keeps its id from building through sending, storing and re-sending.
 */
public class StoredMimeMessage extends javax.mail.internet.MimeMessage {

    public StoredMimeMessage(Session session) {
        super(session);
    }

    public StoredMimeMessage(Session session, InputStream in) throws MessagingException {
        super(session, in);
    }

    @Override
    protected void updateMessageID() throws MessagingException {
        String[] existing = getHeader("Message-ID");
        if (existing == null || existing.length == 0) {
            super.updateMessageID();
        }
    }
}
