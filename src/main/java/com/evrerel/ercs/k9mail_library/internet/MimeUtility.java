package com.evrerel.ercs.k9mail_library.internet;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;

/**
 * Header helpers over JavaMail's MIME utilities.
 */
public class MimeUtility {
    public static final String DEFAULT_ATTACHMENT_MIME_TYPE = "application/octet-stream";

    /**
     * Unfolds a header value (removes line breaks) and decodes RFC 2047 encoded words.
     */
    public static String unfoldAndDecode(String s) {
        if (s == null) {
            return null;
        }
        String unfolded = s.replaceAll("\r?\n", "");
        try {
            return javax.mail.internet.MimeUtility.decodeText(unfolded);
        } catch (UnsupportedEncodingException e) {
            return unfolded;
        }
    }

    /**
     * Value of a parameter of a structured header such as Content-Type. With a null name the
     * main value (before the first ';') is returned. RFC 2231 and quoted values are decoded.
     * Example: ("text/plain; name=\"a.txt\"", "name") gives "a.txt".
     */
    public static String getHeaderParameter(String headerValue, String parameterName) {
        if (headerValue == null) {
            return null;
        }
        String header = headerValue.replaceAll("\r?\n", "");
        int semicolon = header.indexOf(';');
        if (parameterName == null) {
            return (semicolon < 0 ? header : header.substring(0, semicolon)).trim();
        }
        if (semicolon < 0) {
            return null;
        }
        String params = header.substring(semicolon);
        try {
            ParameterList list = new ParameterList(params);
            String value = list.get(parameterName.toLowerCase(Locale.US));
            if (value != null) {
                return unfoldAndDecode(value);
            }
        } catch (ParseException e) {
            // Lenient scan below.
        }
        String lower = params.toLowerCase(Locale.US);
        String key = parameterName.toLowerCase(Locale.US) + "=";
        int idx = lower.indexOf(key);
        while (idx > 0 && !(lower.charAt(idx - 1) == ';' || Character.isWhitespace(lower.charAt(idx - 1)))) {
            idx = lower.indexOf(key, idx + 1);
        }
        if (idx < 0) {
            return null;
        }
        String rest = params.substring(idx + key.length()).trim();
        String value;
        if (rest.startsWith("\"")) {
            int end = rest.indexOf('"', 1);
            value = end > 0 ? rest.substring(1, end) : rest.substring(1);
        } else {
            int end = rest.indexOf(';');
            value = (end >= 0 ? rest.substring(0, end) : rest).trim();
        }
        return unfoldAndDecode(value);
    }

    /**
     * MIME type for a file name, by its extension; application/octet-stream when unknown.
     */
    public static String getMimeTypeByExtension(String filename) {
        if (!TextUtils.isEmpty(filename)) {
            int dot = filename.lastIndexOf('.');
            if (dot >= 0 && dot < filename.length() - 1) {
                String ext = filename.substring(dot + 1).toLowerCase(Locale.US);
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (!TextUtils.isEmpty(type)) {
                    return type;
                }
            }
        }
        return DEFAULT_ATTACHMENT_MIME_TYPE;
    }
}
