package com.evrerel.ercs.mail.activity.misc;

import android.net.Uri;

/**
 * A picture that the HTML of a mail shows inline through a cid: reference; it is sent in the
 * same multipart/related body with that Content-ID.
 */
public class RelatedPic {
    public final Uri uri;
    public final String contentType;
    public final String contentId;
    public final String name;

    public RelatedPic(Uri uri, String contentType, String contentId, String name) {
        this.uri = uri;
        this.contentType = contentType;
        this.contentId = contentId;
        this.name = name;
    }
}
