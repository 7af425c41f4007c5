package com.evrerel.ercs.k9mail_library;

/**
 * Transport security of a server connection: plain text or TLS from the first byte.
 */
public enum ConnectionSecurity {
    NONE,
    SSL_TLS_REQUIRED
}
