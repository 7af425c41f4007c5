/*
 * Turns a "yyyy-MM-dd HH:mm:ss" timestamp into a short relative-age string by measuring the gap
 * from now and reporting the largest non-zero unit among days, hours and minutes, or a just-now
 * text when none is positive.
 */
package com.evrerel.ercs.discover.workmoments.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String getTime(String time) {
        // A new formatter is built on each call, so concurrent calls never share formatter state.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String diffTime = "";
        try {
            Date date = df.parse(time);
            Date nowDate = new Date();

            long diff = nowDate.getTime() - date.getTime(); // 差值单位为毫秒
            // Each unit is the remainder after the larger units. For diff = 90,000,000 ms: days =
            // 1, hours = 25 - 24 = 1, minutes = 1500 - 1440 - 60 = 0.
            long days = diff / (1000 * 60 * 60 * 24);
            long hours = (diff / (60 * 60 * 1000) - days * 24);
            long minutes = (diff / (60 * 1000) - days * 24 * 60 - hours * 60);

            // Only the largest positive unit is shown, so the 1 day 1 hour example returns "1"
            // plus the day suffix. A time in the future gives a negative diff and falls through to
            // the just-now text.
            if (days>0)
               diffTime=days+"天";
            else if (hours>0)
                diffTime=hours+"小时";
            else if (minutes>0)
                diffTime=minutes+"分钟";
            else
                diffTime="刚刚";

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If parsing failed the result is the empty string, which callers must be ready to handle.
        return  diffTime;
    }
}
