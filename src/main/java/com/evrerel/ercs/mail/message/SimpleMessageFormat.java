package com.evrerel.ercs.mail.message;

/**
 * Format of a mail's text.
 */
public enum SimpleMessageFormat {
    TEXT,
    HTML
}
