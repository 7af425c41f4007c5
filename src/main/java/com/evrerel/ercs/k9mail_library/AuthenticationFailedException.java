package com.evrerel.ercs.k9mail_library;

/**
 * The server refused the user name or password. The message carries the server's own answer,
 * which login screens match against provider phrases.
 */
public class AuthenticationFailedException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(String message) {
        super(message);
    }

    public AuthenticationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
