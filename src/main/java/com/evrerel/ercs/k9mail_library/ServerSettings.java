package com.evrerel.ercs.k9mail_library;

/**
 * Everything needed to reach one incoming (IMAP) or outgoing (SMTP) server.
 */
public class ServerSettings {

    public enum Type {
        IMAP,
        SMTP
    }

    public final Type type;
    public final String host;
    public final int port;
    public final ConnectionSecurity connectionSecurity;
    public final AuthType authenticationType;
    public final String username;
    public final String password;
    public final String clientCertificateAlias;

    public ServerSettings(Type type, String host, int port, ConnectionSecurity connectionSecurity,
                          AuthType authenticationType, String username, String password,
                          String clientCertificateAlias) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.connectionSecurity = connectionSecurity;
        this.authenticationType = authenticationType;
        this.username = username;
        this.password = password;
        this.clientCertificateAlias = clientCertificateAlias;
    }

    @Override
    public String toString() {
        return type + " " + host + ":" + port + " " + connectionSecurity + " user=" + username;
    }
}
