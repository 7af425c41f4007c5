/*
 * Picks a unit from size thresholds and keeps one decimal by doing an integer division before a
 * float division by 10.
 */
package com.evrerel.ercs.common.utils;

import android.content.Context;

import com.evrerel.ercs.R;

/*
 * 主要功能: 将字节数格式化为可读的大小字符串
 */
public class SizeFormatter {
    public static String formatSize(Context context, long size) {
        if (size > 1024L*1000*1000) {
            // The GB label is a literal, while the other units come from string resources.
            return size/(1024L * 1000 * 1000/10) / 10F + "GB";
        } else if (size > 1024*1000) {
            // For example, 2,500,000 / 102,400 = 24 with integer division, then 24 / 10F = 2.4
            // followed by the megabyte label.
            return size/(1024 * 1000/10) / 10F + context.getString(R.string.abbrev_megabytes);
        } else if (size > 1024) {
            // 1024/10 is 102 in integer math, so 1536 / 102 = 15 and the result is 1.5 with the
            // kilobyte label.
            return size/(1024/10) / 10F + context.getString(R.string.abbrev_kilobytes);
        } else {
            return size + context.getString(R.string.abbrev_bytes);
        }
    }
}
