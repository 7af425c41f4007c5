package com.evrerel.ercs.discover.bean;

/**
 * A post of the early "work circle" list (WorkWorlAdapter). The likes (okSize), comments
 * (talkSize) and images are JSON arrays kept as strings.
 */
public class WorkWorl {

    public int id;
    public String creator;
    public long createTime;
    public String content;
    public String images;
    public String okSize;
    public String talkSize;

    public WorkWorl() {
    }
}
