/*
 * Stand-in for com.mobile.voip.sdk.mediaengine.VideoCodecInst, a video codec setting owned by the
 * native engine (libvoipengine) and passed to VideoObserver.incomingCodecChanged.
 */
package com.mobile.voip.sdk.mediaengine;

public class VideoCodecInst {

    private int width;
    private int height;

    public VideoCodecInst(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Releases the native copy; nothing is held here. */
    public void dispose() {
    }
}
