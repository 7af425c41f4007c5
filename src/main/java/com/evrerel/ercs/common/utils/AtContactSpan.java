package com.evrerel.ercs.common.utils;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * Marks an "@name" mention in text: which contact it names, the text shown, and where it sits
 * (start/end, saved with drafts). A non-zero colour is used for the text.
 */
public class AtContactSpan extends CharacterStyle {

    public String contactUid;
    public String showtext;
    public int start;
    public int end;
    private final int color;

    public AtContactSpan(String contactUid, String showtext, int color) {
        this.contactUid = contactUid;
        this.showtext = showtext;
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        if (color != 0) {
            tp.setColor(color);
        }
    }
}
