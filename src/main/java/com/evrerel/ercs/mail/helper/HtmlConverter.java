package com.evrerel.ercs.mail.helper;

import java.util.regex.Pattern;

/**
 * Conversions between plain text and HTML for mail bodies.
 */
public class HtmlConverter {
    private static final Pattern SCRIPT_OR_STYLE = Pattern.compile(
            "<(script|style|head)[^>]*>.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern BLOCK_END = Pattern.compile(
            "</(p|div|tr|li|h[1-6]|blockquote|pre|table)\\s*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern BLOCK_START = Pattern.compile(
            "<(p|div|tr|li|h[1-6]|blockquote|pre|table)(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern LINE_BREAK = Pattern.compile("<br\\s*/?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);

    /**
     * Style that lets the pre-formatted text of plain mails wrap at the screen edge.
     */
    public static String cssStylePre() {
        return "<style type=\"text/css\"> pre.mail-text { white-space: pre-wrap; word-wrap: break-word; "
                + "font-family: sans-serif; margin-top: 0px; } </style>";
    }

    /**
     * The readable text of an HTML document: scripts, styles and tags removed, paragraphs and
     * line breaks kept as line breaks, entities decoded.
     */
    public static String htmlToText(String html) {
        if (html == null) {
            return "";
        }
        String s = COMMENT.matcher(html).replaceAll("");
        s = SCRIPT_OR_STYLE.matcher(s).replaceAll("");
        s = s.replaceAll("[\r\n]+", " ");
        s = LINE_BREAK.matcher(s).replaceAll("\n");
        s = BLOCK_START.matcher(s).replaceAll("\n");
        s = BLOCK_END.matcher(s).replaceAll("\n");
        s = TAG.matcher(s).replaceAll("");
        s = decodeEntities(s);
        s = s.replace('\u00a0', ' ');
        s = s.replaceAll("[ \t]+\n", "\n").replaceAll("\n{3,}", "\n\n");
        return s.trim();
    }

    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z]{2,8});");
    private static final java.util.Map<String, String> NAMED_ENTITIES = new java.util.HashMap<String, String>();

    static {
        String[][] entities = {{"amp", "&"}, {"lt", "<"}, {"gt", ">"}, {"quot", "\""}, {"apos", "'"},
                {"nbsp", "\u00a0"}, {"copy", "\u00a9"}, {"reg", "\u00ae"}, {"middot", "\u00b7"},
                {"hellip", "\u2026"}, {"mdash", "\u2014"}, {"ndash", "\u2013"}, {"lsquo", "\u2018"},
                {"rsquo", "\u2019"}, {"ldquo", "\u201c"}, {"rdquo", "\u201d"}, {"bull", "\u2022"},
                {"yen", "\u00a5"}, {"euro", "\u20ac"}, {"times", "\u00d7"}, {"divide", "\u00f7"},
                {"laquo", "\u00ab"}, {"raquo", "\u00bb"}, {"deg", "\u00b0"}, {"trade", "\u2122"}};
        for (String[] e : entities) {
            NAMED_ENTITIES.put(e[0], e[1]);
        }
    }

    /**
     * Decodes numeric and the common named character references; unknown ones stay as they are.
     */
    static String decodeEntities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        java.util.regex.Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer(s.length());
        while (m.find()) {
            String name = m.group(1);
            String replacement = null;
            try {
                if (name.startsWith("#x") || name.startsWith("#X")) {
                    replacement = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
                } else if (name.startsWith("#")) {
                    replacement = new String(Character.toChars(Integer.parseInt(name.substring(1))));
                } else {
                    replacement = NAMED_ENTITIES.get(name.toLowerCase(java.util.Locale.US));
                }
            } catch (IllegalArgumentException e) {
                replacement = null;
            }
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(replacement != null ? replacement : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Escapes text for HTML and keeps its line breaks, e.g. "a < b\r\nc" gives
     * "a &lt; b<br>c".
     */
    public static String textToHtmlFragment(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\r':
                    break;
                case '\n':
                    sb.append("<br>");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A plain-text mail as an HTML document showing the text as it is.
     */
    public static String textToHtml(String text) {
        return "<html><head>" + cssStylePre() + "</head><body><pre class=\"mail-text\">"
                + textToHtmlFragment(text).replace("<br>", "\n") + "</pre></body></html>";
    }
}
