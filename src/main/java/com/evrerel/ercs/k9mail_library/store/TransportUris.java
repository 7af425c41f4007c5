package com.evrerel.ercs.k9mail_library.store;

import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.k9mail_library.ServerSettings;

/**
 * URI form of SMTP settings, same layout as the IMAP store URI with the "smtp" scheme.
 */
public final class TransportUris {
    private TransportUris() {
    }

    public static String create(ServerSettings settings) {
        return MailSessions.createUri("smtp", settings);
    }

    public static ServerSettings decode(String uri) throws MessagingException {
        return MailSessions.decodeUri(ServerSettings.Type.SMTP, "smtp", uri);
    }
}
