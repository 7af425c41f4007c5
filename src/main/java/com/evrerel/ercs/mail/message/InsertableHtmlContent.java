package com.evrerel.ercs.mail.message;

/**
 * The quoted original of a reply or forward as HTML: a header block followed by the original
 * text, ready to be put after (or before) the new text.
 */
public class InsertableHtmlContent {
    private final String mHeader;
    private final String mQuotedBody;

    public InsertableHtmlContent(String header, String quotedBody) {
        this.mHeader = header != null ? header : "";
        this.mQuotedBody = quotedBody != null ? quotedBody : "";
    }

    public String getHeader() {
        return mHeader;
    }

    /** Header and quoted text as one HTML fragment. */
    public String getQuotedContent() {
        return mHeader + mQuotedBody;
    }

    @Override
    public String toString() {
        return getQuotedContent();
    }
}
