package com.evrerel.ercs.k9mail_library;

/**
 * The TLS handshake failed because the server certificate is not trusted.
 */
public class CertificateValidationException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public CertificateValidationException(String message) {
        super(message);
    }

    public CertificateValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
