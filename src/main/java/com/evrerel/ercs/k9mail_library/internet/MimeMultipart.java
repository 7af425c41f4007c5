package com.evrerel.ercs.k9mail_library.internet;

import com.evrerel.ercs.k9mail_library.Multipart;
import com.evrerel.ercs.k9mail_library.Part;

import java.util.List;

/**
 * Multipart body whose parts were built from a JavaMail multipart.
 */
public class MimeMultipart extends Multipart {
    private final String mContentType;
    private final List<Part> mParts;

    public MimeMultipart(String contentType, List<Part> parts) {
        this.mContentType = contentType;
        this.mParts = parts;
    }

    @Override
    public int getCount() {
        return mParts.size();
    }

    @Override
    public Part getBodyPart(int index) {
        return mParts.get(index);
    }

    @Override
    public String getContentType() {
        return mContentType;
    }
}
