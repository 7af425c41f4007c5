package com.evrerel.ercs.k9mail_library.ssl;

import com.evrerel.ercs.common.utils.MyLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Server certificates the user chose to trust although no system authority vouches for them,
 * kept per host and port in a key store file under the directory given at start-up.
 */
public class LocalKeyStore {
    private static final String KEY_STORE_FILE_NAME = "mail_trusted_servers.keystore";
    private static final char[] PASSWORD = new char[0];

    private static String sKeyStoreLocation;
    private static LocalKeyStore sInstance;

    private File mFile;
    private KeyStore mKeyStore;

    public static synchronized void setKeyStoreLocation(String directory) {
        sKeyStoreLocation = directory;
        // A new location means the store is read again from there on next use.
        sInstance = null;
    }

    public static synchronized LocalKeyStore getInstance() {
        if (sInstance == null) {
            sInstance = new LocalKeyStore();
        }
        return sInstance;
    }

    private LocalKeyStore() {
        try {
            mKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            if (sKeyStoreLocation != null) {
                mFile = new File(sKeyStoreLocation, KEY_STORE_FILE_NAME);
            }
            if (mFile != null && mFile.length() > 0) {
                InputStream in = new FileInputStream(mFile);
                try {
                    mKeyStore.load(in, PASSWORD);
                } finally {
                    in.close();
                }
            } else {
                mKeyStore.load(null, PASSWORD);
            }
        } catch (Exception e) {
            MyLogger.getLogger().e("LocalKeyStore: cannot open key store", e);
            mKeyStore = null;
        }
    }

    private static String alias(String host, int port) {
        return host + ":" + port;
    }

    /**
     * Trusts the certificate for this server from now on and writes the store file.
     */
    public synchronized void addCertificate(String host, int port, X509Certificate certificate)
            throws CertificateException {
        if (mKeyStore == null) {
            throw new CertificateException("Certificate store is not available");
        }
        try {
            mKeyStore.setCertificateEntry(alias(host, port), certificate);
            if (mFile != null) {
                OutputStream out = new FileOutputStream(mFile);
                try {
                    mKeyStore.store(out, PASSWORD);
                } finally {
                    out.close();
                }
            }
        } catch (Exception e) {
            throw new CertificateException("Cannot store certificate for " + alias(host, port), e);
        }
    }

    /**
     * True when exactly this certificate was trusted for this server.
     */
    public synchronized boolean isValidCertificate(Certificate certificate, String host, int port) {
        if (mKeyStore == null || certificate == null) {
            return false;
        }
        try {
            Certificate stored = mKeyStore.getCertificate(alias(host, port));
            return stored != null && stored.equals(certificate);
        } catch (Exception e) {
            return false;
        }
    }
}
