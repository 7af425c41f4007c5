package com.evrerel.ercs.k9mail_library;

import java.io.InputStream;

/**
 * Content of a {@link Part}: either a leaf with decoded data or a {@link Multipart}.
 */
public interface Body {

    /**
     * Decoded content of a leaf body.
     */
    InputStream getInputStream() throws MessagingException;
}
