package com.selrilin.sdk.utils;

/**
 * Base64 helpers of the SDK. They keep the flag values and the output of android.util.Base64, to
 * which they hand the work.
 */
public class Base64 {

    /** Default: padded output, a line feed after every 76 characters and at the end. */
    public static final int DEFAULT = android.util.Base64.DEFAULT;

    /** No "=" padding at the end. */
    public static final int NO_PADDING = android.util.Base64.NO_PADDING;

    /** All output on one line, without any line feed. */
    public static final int NO_WRAP = android.util.Base64.NO_WRAP;

    /** Lines end with CR LF instead of LF. */
    public static final int CRLF = android.util.Base64.CRLF;

    /** The URL and file name safe alphabet: "-" and "_" instead of "+" and "/". */
    public static final int URL_SAFE = android.util.Base64.URL_SAFE;

    private Base64() {
    }

    public static byte[] encode(byte[] input, int flags) {
        return android.util.Base64.encode(input, flags);
    }

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }

    /**
     * @throws IllegalArgumentException when the text is not valid Base64
     */
    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }

    public static byte[] decode(byte[] input, int flags) {
        return android.util.Base64.decode(input, flags);
    }
}
