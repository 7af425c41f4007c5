package com.evrerel.ercs.discover.workmoments.bean;

import java.io.Serializable;

/**
 * One picture of a work moment, as the upload service returned it: the links of each size and
 * the pixel size of the original (strings, as the server sends them).
 */
public class ImageBean implements Serializable {

    private String img_width;
    private String img_height;
    private String real_link;
    private String small_link;
    private String original_link;

    public ImageBean() {
    }

    public String getImg_width() {
        return img_width;
    }

    public void setImg_width(String img_width) {
        this.img_width = img_width;
    }

    public String getImg_height() {
        return img_height;
    }

    public void setImg_height(String img_height) {
        this.img_height = img_height;
    }

    public String getReal_link() {
        return real_link;
    }

    public void setReal_link(String real_link) {
        this.real_link = real_link;
    }

    public String getSmall_link() {
        return small_link;
    }

    public void setSmall_link(String small_link) {
        this.small_link = small_link;
    }

    public String getOriginal_link() {
        return original_link;
    }

    public void setOriginal_link(String original_link) {
        this.original_link = original_link;
    }
}
