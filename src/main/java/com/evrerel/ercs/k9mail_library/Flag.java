package com.evrerel.ercs.k9mail_library;

/**
 * Message flags. The first ones mirror IMAP system flags ($Forwarded is a keyword); the X_ ones
 * are local states kept only on this device.
 */
public enum Flag {
    DELETED,
    SEEN,
    ANSWERED,
    FLAGGED,
    DRAFT,
    FORWARDED,
    /** The whole message (all parts) is stored locally. */
    X_DOWNLOADED_FULL,
    /** Only part of the message is stored locally. */
    X_DOWNLOADED_PARTIAL
}
