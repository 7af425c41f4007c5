package com.evrerel.ercs.common.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES/CBC/PKCS5Padding with a fixed key and IV, Base64 text on the outside. The company server
 * uses the same key and IV for the user name, password, verify codes and the stored tokens.
 */
public class DESEncrypt_iv {

    /** 8-byte DES key shared with the server. */
    public static final String KEY = "eRcs#k09";
    /** 8-byte CBC initial vector shared with the server. */
    public static final String IV = "v1Ercs@7";

    private static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static Cipher cipher(int mode) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, factory.generateSecret(new DESKeySpec(KEY.getBytes(UTF8))),
                new IvParameterSpec(IV.getBytes(UTF8)));
        return cipher;
    }

    /** Encrypts the UTF-8 text; gives Base64 without line breaks. */
    public static String encrypt(String plain) throws Exception {
        byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(UTF8));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Reverses {@link #encrypt(String)}. */
    public static String decrypt(String encrypted) throws Exception {
        byte[] out = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
        return new String(out, UTF8);
    }
}
