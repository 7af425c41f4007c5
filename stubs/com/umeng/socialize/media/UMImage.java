/*
 * Stand-in for com.umeng.socialize.media.UMImage of the Umeng social share SDK (not served): the
 * image of a share, a drawable resource or an image URL.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final int resourceId;
    private final String url;

    public UMImage(Context context, int resourceId) {
        this.resourceId = resourceId;
        this.url = null;
    }

    public UMImage(Context context, String url) {
        this.resourceId = 0;
        this.url = url;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getUrl() {
        return url;
    }
}
