package com.evrerel.ercs.k9mail_library;

/**
 * Checked failure of a mail operation (connection, protocol, parsing or local storage).
 */
public class MessagingException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }
}
