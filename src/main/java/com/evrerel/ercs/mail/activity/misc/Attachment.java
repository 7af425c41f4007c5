package com.evrerel.ercs.mail.activity.misc;

import android.net.Uri;

/**
 * A file the user attached to a mail being composed.
 */
public class Attachment {

    public enum LoadingState {
        /** Only the uri is known. */
        URI_ONLY,
        /** Name, type and size are known, the content is not yet available. */
        METADATA,
        /** The content is available in {@link #filename}. */
        COMPLETE
    }

    public Uri uri;
    public String contentType;
    /** Absolute path of the file holding the content. */
    public String filename;
    /** Name shown and sent for the attachment. */
    public String name;
    public LoadingState state = LoadingState.URI_ONLY;
    public long size;
}
