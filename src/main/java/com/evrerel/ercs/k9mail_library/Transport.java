package com.evrerel.ercs.k9mail_library;

import android.content.Context;

import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.k9mail_library.store.MailSessions;
import com.evrerel.ercs.mail.account.MailAccount;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;

/**
 * The account's SMTP server, reached through JavaMail.
 */
public class Transport {

    private final ServerSettings mSettings;
    private javax.mail.Transport mTransport;

    public static String createTransportUri(ServerSettings settings) {
        return com.evrerel.ercs.k9mail_library.store.TransportUris.create(settings);
    }

    public static ServerSettings decodeTransportUri(String uri) throws MessagingException {
        return com.evrerel.ercs.k9mail_library.store.TransportUris.decode(uri);
    }

    public static Transport getInstance(Context context, MailAccount account) throws MessagingException {
        return new Transport(decodeTransportUri(account.getTransportUri()));
    }

    public Transport(ServerSettings settings) {
        this.mSettings = settings;
    }

    /**
     * Connects and logs in.
     */
    public synchronized void open() throws MessagingException {
        close();
        try {
            Session session = MailSessions.createSession(mSettings);
            javax.mail.Transport transport = session.getTransport("smtp");
            String[] at = MailSessions.connectAddress(mSettings);
            transport.connect(at[0], Integer.parseInt(at[1]), mSettings.username, mSettings.password);
            mTransport = transport;
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        }
    }

    /**
     * Sends to every To, Cc and Bcc recipient of the message; opens the connection if needed.
     */
    public synchronized void sendMessage(Message message) throws MessagingException {
        javax.mail.internet.MimeMessage mime = message.getMimeMessage();
        if (mime == null) {
            throw new MessagingException("Message has no content to send");
        }
        if (mTransport == null || !mTransport.isConnected()) {
            open();
        }
        try {
            javax.mail.Address[] recipients = mime.getAllRecipients();
            if (recipients == null || recipients.length == 0) {
                throw new MessagingException("Message has no recipients");
            }
            mTransport.sendMessage(mime, recipients);
            MyLogger.getLogger().d("Transport: sent message to " + InternetAddress.toString(recipients));
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        }
    }

    public synchronized void close() {
        if (mTransport != null) {
            try {
                mTransport.close();
            } catch (javax.mail.MessagingException e) {
                MyLogger.getLogger().w("Transport: close failed", e);
            }
            mTransport = null;
        }
    }
}
