package com.selrilin.sdk.utils;

/**
 * Digest helpers used to answer the HTTP 401 challenge of the IM history server:
 * response = base64(md5(nonce + user + base64(md5(password)))).
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * Base64 in the default form, so the text ends with a line feed; callers remove it.
     */
    public static String base64Encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * MD5 of the text as 32 lowercase hex digits. A null text is hashed as the empty text.
     */
    public static String md5Digest32(String text) {
        return MD5.Md5(text);
    }
}
