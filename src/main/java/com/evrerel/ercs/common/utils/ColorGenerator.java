package com.evrerel.ercs.common.utils;

import java.util.Locale;

/**
 * Picks a stable background colour for a key (e.g. a contact's name), so that the same key always
 * gets the same colour.
 */
public class ColorGenerator {

    public static final ColorGenerator DEFAULT = new ColorGenerator(new int[]{
            0xff4fc3f7, 0xff7986cb, 0xff4db6ac, 0xffff8a65,
            0xffba68c8, 0xff81c784, 0xfff06292, 0xffffb74d,
            0xff64b5f6, 0xffa1887f
    });

    private final int[] mColors;

    private ColorGenerator(int[] colors) {
        mColors = colors;
    }

    /** The colour (ARGB) for the key; a null key gets the first colour. */
    public int getColor(Object key) {
        if (key == null) {
            return mColors[0];
        }
        return mColors[(key.hashCode() & 0x7fffffff) % mColors.length];
    }

    /** The same colour as getColor, written "#rrggbb" (for web pages). */
    public String getRgbColor(Object key) {
        return String.format(Locale.US, "#%06x", getColor(key) & 0xffffff);
    }
}
