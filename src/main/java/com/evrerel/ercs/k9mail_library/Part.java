package com.evrerel.ercs.k9mail_library;

/**
 * One node of a MIME tree: a message or a body part.
 */
public interface Part {

    Body getBody() throws MessagingException;

    /** The raw (possibly folded and encoded) Content-Type header value. */
    String getContentType() throws MessagingException;

    /** The Content-ID without angle brackets, or null. */
    String getContentId() throws MessagingException;

    /** All values of a header, or an empty array. */
    String[] getHeader(String name) throws MessagingException;
}
