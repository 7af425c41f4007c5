package com.evrerel.ercs.common.bean;

/**
 * How a single picture is laid out: NORMAL fits whole; LONG (much taller than wide) and WIDE
 * (much wider than tall) are cropped and marked as long pictures.
 */
public enum PicType {
    NORMAL, LONG, WIDE
}
