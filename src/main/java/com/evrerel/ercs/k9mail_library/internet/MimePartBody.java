package com.evrerel.ercs.k9mail_library.internet;

import com.evrerel.ercs.k9mail_library.Body;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.k9mail_library.store.MailSessions;

import java.io.IOException;
import java.io.InputStream;

/**
 * Leaf body read straight from a JavaMail part (transfer encoding removed).
 */
public class MimePartBody implements Body {
    private final javax.mail.Part mPart;

    public MimePartBody(javax.mail.Part part) {
        this.mPart = part;
    }

    public javax.mail.Part getJavaMailPart() {
        return mPart;
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        try {
            return mPart.getInputStream();
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        } catch (IOException e) {
            throw new MessagingException("Cannot read body part", e);
        }
    }
}
