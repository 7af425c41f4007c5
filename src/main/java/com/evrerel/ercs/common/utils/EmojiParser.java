/*
 * Maps each smiley text from a string-array resource to a drawable id found by reflection, and
 * holds one compiled pattern for bracketed tokens. The constructor loads mSmileyTexts first
 * because buildSmileyToRes reads it.
 */
package com.evrerel.ercs.common.utils;

import android.content.Context;

import com.evrerel.ercs.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.regex.Pattern;

public class EmojiParser {
    private static EmojiParser sInstance;
    private final Context mContext;
    public final Pattern mPattern;
    public final HashMap<String, Integer> mSmileyToRes;
    public String[] mSmileyTexts;

    /**
     * Creates the instance on the first call without synchronization. Later calls ignore their
     * context argument and return that first instance.
     */
    public static EmojiParser getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EmojiParser(context);
        }
        return sInstance;
    }
    public int getSmileyDrawableId(String smiley) {
        // Unboxing throws NullPointerException when smiley is not a key in the map. A text whose
        // drawable was not found maps to -1.
        return mSmileyToRes.get(smiley).intValue();
    }

    public String[] getSmilyTextArray() {
        return mSmileyTexts;
    }

    private EmojiParser(Context context) {
        this.mContext = context;
        this.mSmileyTexts = this.mContext.getResources().getStringArray(R.array.emoji_smiley_texts);
        this.mSmileyToRes = buildSmileyToRes();
        this.mPattern = buildPattern();
    }

    private HashMap<String, Integer> buildSmileyToRes() {
        HashMap<String, Integer> returnMap = new HashMap<>(this.mSmileyTexts.length);
        for (int i = 0; i < this.mSmileyTexts.length; i++) {
            // The text at index i is paired with drawable expression_(i+1). For example, index 0
            // uses expression_1.
            returnMap.put(this.mSmileyTexts[i], getSmileyResources("" + (i + 1)));
        }
        return returnMap;
    }

    private int getSmileyResources(String key) {
        String name = "expression_" + key;
        int id = -1;
        try {
            // Looks up a static field of the generated R.drawable class by name. A missing field
            // throws, the exception is swallowed, and id stays -1.
            Field field = R.drawable.class.getDeclaredField(name);
            if (field != null) {
                id = field.getInt(null);
            }
        } catch (Exception e) {

        }
        return id;
    }

    private Pattern buildPattern() {
        Pattern pattern = null;
        try {
            // Matches '[' followed by one or more non-']' characters and then ']', such as
            // "[smile]" inside "hi [smile]".
            pattern = Pattern.compile("\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE);
        } catch (Exception e) {

        }
        return pattern;
    }
}
