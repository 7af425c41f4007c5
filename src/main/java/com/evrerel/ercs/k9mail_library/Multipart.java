package com.evrerel.ercs.k9mail_library;

import java.io.InputStream;

/**
 * A body made of several parts.
 */
public abstract class Multipart implements Body {

    public abstract int getCount();

    public abstract Part getBodyPart(int index);

    /** The multipart/... content type of this body. */
    public abstract String getContentType();

    @Override
    public InputStream getInputStream() throws MessagingException {
        throw new MessagingException("A multipart body has no single decoded stream");
    }
}
