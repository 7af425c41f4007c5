package com.evrerel.ercs.k9mail_library.internet;

import android.text.TextUtils;

import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.mail.helper.HtmlConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

/**
 * Reads the displayable text, the attachments and a short preview out of a JavaMail message
 * tree.
 */
public final class MessageExtractor {
    public static final int PREVIEW_LENGTH = 200;

    private MessageExtractor() {
    }

    /** Text found in a message: the content and whether it is HTML. */
    public static class Text {
        public final String content;
        public final boolean html;

        Text(String content, boolean html) {
            this.content = content;
            this.html = html;
        }
    }

    public static String getContentId(Part part) {
        try {
            String[] ids = part.getHeader("Content-ID");
            if (ids == null || ids.length == 0 || ids[0] == null) {
                return null;
            }
            String id = ids[0].trim();
            if (id.startsWith("<") && id.endsWith(">")) {
                id = id.substring(1, id.length() - 1);
            }
            return id.isEmpty() ? null : id;
        } catch (MessagingException e) {
            return null;
        }
    }

    /**
     * File name from Content-Disposition or the Content-Type name parameter, decoded; or null.
     */
    public static String getFileName(Part part) {
        String name = null;
        try {
            name = part.getFileName();
        } catch (MessagingException e) {
            // Try the content type below.
        }
        if (TextUtils.isEmpty(name)) {
            try {
                name = MimeUtility.getHeaderParameter(part.getContentType(), "name");
            } catch (MessagingException e) {
                name = null;
            }
        }
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        return MimeUtility.unfoldAndDecode(name);
    }

    public static String getMimeType(Part part) {
        try {
            String type = MimeUtility.getHeaderParameter(part.getContentType(), null);
            return TextUtils.isEmpty(type) ? "text/plain" : type.toLowerCase(Locale.US);
        } catch (MessagingException e) {
            return "application/octet-stream";
        }
    }

    private static boolean isMultipart(Part part) {
        return getMimeType(part).startsWith("multipart/");
    }

    /**
     * A leaf that is not body text: marked as attachment, named, or of a non-text type.
     */
    public static boolean isAttachment(Part part) {
        if (isMultipart(part)) {
            return false;
        }
        try {
            if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
                return true;
            }
        } catch (MessagingException e) {
            // Judge by name and type below.
        }
        String type = getMimeType(part);
        boolean textType = type.equals("text/plain") || type.equals("text/html");
        return !textType || getFileName(part) != null;
    }

    /**
     * Decoded text of a text leaf, using its charset (UTF-8 when missing or unknown).
     */
    public static String getText(Part part) throws MessagingException, IOException {
        Object content;
        try {
            content = part.getContent();
        } catch (UnsupportedEncodingException e) {
            content = null;
        }
        if (content instanceof String) {
            return (String) content;
        }
        InputStream in = part.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            String charset = MimeUtility.getHeaderParameter(part.getContentType(), "charset");
            try {
                return out.toString(TextUtils.isEmpty(charset) ? "UTF-8"
                        : javax.mail.internet.MimeUtility.javaCharset(charset));
            } catch (UnsupportedEncodingException e) {
                return out.toString("UTF-8");
            }
        } finally {
            in.close();
        }
    }

    /**
     * The message text, HTML preferred or plain preferred. Text parts of a mixed or related
     * body are joined; of an alternative body only the preferred one is used. Null when the
     * message has no text.
     */
    public static Text findText(Part part, boolean preferHtml) throws MessagingException, IOException {
        String type = getMimeType(part);
        if (type.startsWith("multipart/")) {
            Object content = part.getContent();
            if (!(content instanceof Multipart)) {
                return null;
            }
            Multipart mp = (Multipart) content;
            if (type.equals("multipart/alternative")) {
                Text fallback = null;
                for (int i = mp.getCount() - 1; i >= 0; i--) {
                    Text t = findText(mp.getBodyPart(i), preferHtml);
                    if (t == null) {
                        continue;
                    }
                    if (t.html == preferHtml) {
                        return t;
                    }
                    if (fallback == null) {
                        fallback = t;
                    }
                }
                return fallback;
            }
            List<Text> texts = new ArrayList<Text>();
            for (int i = 0; i < mp.getCount(); i++) {
                Text t = findText(mp.getBodyPart(i), preferHtml);
                if (t != null) {
                    texts.add(t);
                }
                // In multipart/related only the root (first) part is the document.
                if (type.equals("multipart/related") && t != null) {
                    break;
                }
            }
            return join(texts, preferHtml);
        }
        if (isAttachment(part)) {
            return null;
        }
        if (type.equals("text/html")) {
            return new Text(getText(part), true);
        }
        if (type.equals("text/plain")) {
            return new Text(getText(part), false);
        }
        return null;
    }

    private static Text join(List<Text> texts, boolean asHtml) {
        if (texts.isEmpty()) {
            return null;
        }
        if (texts.size() == 1) {
            return texts.get(0);
        }
        StringBuilder sb = new StringBuilder();
        for (Text t : texts) {
            if (asHtml) {
                sb.append(t.html ? t.content : HtmlConverter.textToHtml(t.content));
            } else {
                if (sb.length() > 0) {
                    sb.append("\r\n");
                }
                sb.append(t.html ? HtmlConverter.htmlToText(t.content) : t.content);
            }
        }
        return new Text(sb.toString(), asHtml);
    }

    /**
     * The text as HTML (plain text is escaped and line breaks kept); "" when there is none.
     */
    public static String getHtml(Part part) throws MessagingException, IOException {
        Text t = findText(part, true);
        if (t == null) {
            return "";
        }
        return t.html ? t.content : HtmlConverter.textToHtml(t.content);
    }

    /**
     * The text as plain text; "" when there is none.
     */
    public static String getPlainText(Part part) throws MessagingException, IOException {
        Text t = findText(part, false);
        if (t == null) {
            return "";
        }
        return t.html ? HtmlConverter.htmlToText(t.content) : t.content;
    }

    /**
     * First characters of the text with runs of white space collapsed, for lists and chat.
     */
    public static String getPreview(Part part) {
        try {
            String text = getPlainText(part).replaceAll("\\s+", " ").trim();
            return text.length() > PREVIEW_LENGTH ? text.substring(0, PREVIEW_LENGTH) : text;
        } catch (Exception e) {
            MyLogger.getLogger().w("MessageExtractor: no preview", e);
            return "";
        }
    }

    /**
     * Every attachment leaf, in tree order.
     */
    public static List<Part> collectAttachments(Part part) throws MessagingException, IOException {
        List<Part> result = new ArrayList<Part>();
        collect(part, result);
        return result;
    }

    private static void collect(Part part, List<Part> result) throws MessagingException, IOException {
        if (isMultipart(part)) {
            Object content = part.getContent();
            if (content instanceof Multipart) {
                Multipart mp = (Multipart) content;
                for (int i = 0; i < mp.getCount(); i++) {
                    collect(mp.getBodyPart(i), result);
                }
            }
        } else if (isAttachment(part)) {
            result.add(part);
        }
    }
}
