package com.evrerel.ercs.mail.mailstore;

import java.io.File;

/**
 * An attachment as shown with a message: name, type, size and where its content is stored.
 * Inline pictures carry the Content-ID the HTML refers to.
 */
public class AttachmentViewInfo {
    public final String displayName;
    public final String mimeType;
    public final long size;
    private final String contentId;
    private final LocalMessage message;
    private final int index;
    private String filePath;

    public AttachmentViewInfo(LocalMessage message, int index, String displayName, String mimeType,
                              long size, String contentId, String filePath) {
        this.message = message;
        this.index = index;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.size = size;
        this.contentId = contentId;
        this.filePath = filePath;
    }

    public String getContentId() {
        return contentId;
    }

    /** Absolute path of the stored content; the file may be missing until it is extracted. */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isAvailable() {
        return filePath != null && new File(filePath).isFile();
    }

    public LocalMessage getMessage() {
        return message;
    }

    /** Position among the message's attachments, in MIME tree order. */
    public int getIndex() {
        return index;
    }
}
