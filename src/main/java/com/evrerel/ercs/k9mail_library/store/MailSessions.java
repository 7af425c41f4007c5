package com.evrerel.ercs.k9mail_library.store;

import com.evrerel.ercs.k9mail_library.AuthenticationFailedException;
import com.evrerel.ercs.k9mail_library.CertificateValidationException;
import com.evrerel.ercs.k9mail_library.ConnectionSecurity;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.k9mail_library.ServerSettings;
import com.evrerel.ercs.k9mail_library.ssl.LocalKeyStore;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.mail.Session;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds JavaMail sessions from server settings, encodes settings as URIs and turns JavaMail
 * failures into this library's exceptions.
 */
public final class MailSessions {
    private static final String CONNECT_TIMEOUT_MS = "30000";
    private static final String READ_TIMEOUT_MS = "60000";

    private MailSessions() {
    }

    /**
     * Session for the "imap" protocol (or "smtp"), with TLS from the start when the settings ask
     * for it.
     */
    public static Session createSession(ServerSettings settings) throws MessagingException {
        String protocol = settings.type == ServerSettings.Type.IMAP ? "imap" : "smtp";
        Properties props = new Properties();
        props.put("mail." + protocol + ".host", settings.host);
        props.put("mail." + protocol + ".port", String.valueOf(settings.port));
        props.put("mail." + protocol + ".connectiontimeout", CONNECT_TIMEOUT_MS);
        props.put("mail." + protocol + ".timeout", READ_TIMEOUT_MS);
        props.put("mail." + protocol + ".writetimeout", READ_TIMEOUT_MS);
        props.put("mail.mime.encodefilename", "true");
        props.put("mail.mime.decodefilename", "true");
        if (settings.type == ServerSettings.Type.SMTP) {
            props.put("mail.smtp.auth", "true");
        } else {
            // Folder listings of large accounts must not be cut short by partial fetches.
            props.put("mail.imap.partialfetch", "false");
            // Reading a message must not mark it as seen; only the user's own action does.
            props.put("mail.imap.peek", "true");
        }
        if (settings.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED) {
            props.put("mail." + protocol + ".ssl.enable", "true");
            props.put("mail." + protocol + ".ssl.socketFactory", createSocketFactory(settings.host, settings.port));
        }
        return Session.getInstance(props);
    }

    /**
     * Where to connect for the server the settings name: the setting (system property) ercs.mail.servers lists
     * "name:port=host:port" pairs, comma separated (e.g. "imap.example.com:993=127.0.0.1:3993"); servers it does not
     * list are reached as named. Certificates are still checked for the named server.
     */
    public static String[] connectAddress(ServerSettings settings) {
        String named = settings.host + ":" + settings.port;
        for (String pair : System.getProperty("ercs.mail.servers", "").split(",")) {
            String[] parts = pair.trim().split("=");
            if (parts.length == 2 && parts[0].equalsIgnoreCase(named)) {
                return parts[1].split(":");
            }
        }
        return new String[]{settings.host, String.valueOf(settings.port)};
    }

    private static SSLSocketFactory createSocketFactory(final String host, final int port) throws MessagingException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager systemTrust = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    systemTrust = (X509TrustManager) tm;
                    break;
                }
            }
            final X509TrustManager defaultTrust = systemTrust;
            // System authorities first; otherwise the exact certificate the user trusted for this
            // server in LocalKeyStore.
            X509TrustManager trust = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (defaultTrust == null) {
                        throw new CertificateException("No system trust manager");
                    }
                    defaultTrust.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        if (defaultTrust == null) {
                            throw new CertificateException("No system trust manager");
                        }
                        defaultTrust.checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        if (chain == null || chain.length == 0
                                || !LocalKeyStore.getInstance().isValidCertificate(chain[0], host, port)) {
                            throw e;
                        }
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrust != null ? defaultTrust.getAcceptedIssuers() : new X509Certificate[0];
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trust}, null);
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new MessagingException("Cannot set up TLS", e);
        }
    }

    /**
     * Maps a JavaMail failure: authentication refusals and untrusted certificates get their own
     * types, everything else (TLS spoken to a plain port included) is a plain MessagingException.
     * The message is never null.
     */
    public static MessagingException translate(Exception e) {
        if (e instanceof MessagingException) {
            return (MessagingException) e;
        }
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        if (e instanceof javax.mail.AuthenticationFailedException) {
            return new AuthenticationFailedException(message, e);
        }
        Throwable t = e;
        int depth = 0;
        while (t != null && depth++ < 10) {
            if (t instanceof CertificateException) {
                return new CertificateValidationException(message, e);
            }
            Throwable next = t.getCause();
            if (next == null && t instanceof javax.mail.MessagingException) {
                next = ((javax.mail.MessagingException) t).getNextException();
            }
            t = next;
        }
        return new MessagingException(message, e);
    }

    /**
     * URI form of the settings: {@code scheme://AUTH:user:password@host:port} with every user
     * info field URL-encoded. The scheme is the protocol, plus "+ssl+" when TLS is required.
     */
    static String createUri(String protocol, ServerSettings settings) {
        String scheme = protocol + (settings.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED ? "+ssl+" : "");
        return scheme + "://" + encode(settings.authenticationType != null ? settings.authenticationType.name() : "PLAIN")
                + ":" + encode(settings.username) + ":" + encode(settings.password)
                + "@" + settings.host + ":" + settings.port;
    }

    static ServerSettings decodeUri(ServerSettings.Type type, String protocol, String uri) throws MessagingException {
        if (uri == null) {
            throw new MessagingException("No " + protocol + " server configured");
        }
        int schemeEnd = uri.indexOf("://");
        if (schemeEnd < 0) {
            throw new MessagingException("Invalid server URI");
        }
        String scheme = uri.substring(0, schemeEnd);
        ConnectionSecurity security;
        if (scheme.equals(protocol)) {
            security = ConnectionSecurity.NONE;
        } else if (scheme.equals(protocol + "+ssl+")) {
            security = ConnectionSecurity.SSL_TLS_REQUIRED;
        } else {
            throw new MessagingException("Unsupported server URI scheme " + scheme);
        }
        String rest = uri.substring(schemeEnd + 3);
        int at = rest.lastIndexOf('@');
        if (at < 0) {
            throw new MessagingException("Invalid server URI");
        }
        String[] userInfo = rest.substring(0, at).split(":", -1);
        String hostPort = rest.substring(at + 1);
        int colon = hostPort.lastIndexOf(':');
        if (userInfo.length != 3 || colon < 0) {
            throw new MessagingException("Invalid server URI");
        }
        int port;
        try {
            port = Integer.parseInt(hostPort.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new MessagingException("Invalid port in server URI", e);
        }
        com.evrerel.ercs.k9mail_library.AuthType authType;
        try {
            authType = com.evrerel.ercs.k9mail_library.AuthType.valueOf(decode(userInfo[0]));
        } catch (IllegalArgumentException e) {
            throw new MessagingException("Unsupported authentication type", e);
        }
        return new ServerSettings(type, hostPort.substring(0, colon), port, security, authType,
                decode(userInfo[1]), decode(userInfo[2]), null);
    }

    private static String encode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
