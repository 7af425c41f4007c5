package com.evrerel.ercs.k9mail_library.internet;

import com.evrerel.ercs.k9mail_library.Body;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.k9mail_library.Part;
import com.evrerel.ercs.k9mail_library.store.MailSessions;

/**
 * One node of a message tree: its headers come from the JavaMail part, its body is already
 * resolved (a multipart, a file, or the part's own data).
 */
public class MimeBodyPart implements Part {
    private final javax.mail.Part mPart;
    private final Body mBody;
    private final String mContentType;

    public MimeBodyPart(javax.mail.Part part, Body body, String contentType) {
        this.mPart = part;
        this.mBody = body;
        this.mContentType = contentType;
    }

    public javax.mail.Part getJavaMailPart() {
        return mPart;
    }

    @Override
    public Body getBody() {
        return mBody;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    @Override
    public String getContentId() {
        return MessageExtractor.getContentId(mPart);
    }

    @Override
    public String[] getHeader(String name) throws MessagingException {
        try {
            String[] values = mPart.getHeader(name);
            return values != null ? values : new String[0];
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        }
    }
}
