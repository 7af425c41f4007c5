package com.evrerel.ercs.common.bean;

/**
 * On-screen size in px of a picture and how it is laid out.
 */
public class PictureBean {

    private final int width;
    private final int height;
    private final PicType type;

    public PictureBean(int width, int height, PicType type) {
        this.width = width;
        this.height = height;
        this.type = type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public PicType getType() {
        return type;
    }
}
