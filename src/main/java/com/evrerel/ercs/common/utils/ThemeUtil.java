package com.evrerel.ercs.common.utils;

import android.content.Context;

public class ThemeUtil {

    /** Converts dp to whole pixels for this context's screen density. */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
