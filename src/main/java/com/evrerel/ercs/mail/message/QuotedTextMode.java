package com.evrerel.ercs.mail.message;

/**
 * Whether the quoted original of a reply or forward is sent: not present, shown, or hidden.
 */
public enum QuotedTextMode {
    NONE,
    SHOW,
    HIDE
}
