package com.selrilin.sdk.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Turns a text into an opaque token: DES (ECB, PKCS5 padding) over its UTF-8 bytes, written as
 * Base64 on one line. The same text always gives the same token, so the token can serve as a
 * preference key or as an anonymous user id.
 */
public class DESEncrypt {

    /** The 8-byte DES key (only its ASCII bytes are used). */
    private static final String KEY = "cmimsdk1";

    private DESEncrypt() {
    }

    /**
     * @return the token, or null for a null text
     */
    public static String encrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, factory.generateSecret(new DESKeySpec(KEY.getBytes("US-ASCII"))));
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
