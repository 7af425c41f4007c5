package com.evrerel.ercs.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting for lists and for the attendance times.
 */
public class DateUtils {

    private static final String[] WEEK_DAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    /** Formats the time in ms with the pattern. */
    public static String getDateString(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * Reads the text with the pattern and gives its time in ms, or 0 if it does not match.
     * A time-only pattern such as "HH:mm" gives the offset from 1 January 1970 in the local zone,
     * so such values can be compared with each other.
     */
    public static long parse(String text, String pattern) {
        if (text == null) {
            return 0;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text).getTime();
        } catch (ParseException e) {
            MyLogger.getLogger().e("DateUtils parse failed: " + text + " / " + pattern);
            return 0;
        }
    }

    /** "yyyy年M月d日 HH:mm", as used in quoted mail. */
    public static String getYearMonthDayHhMin(long time) {
        return getDateString(time, "yyyy年M月d日 HH:mm");
    }

    /**
     * Short time for lists: "HH:mm" today, "昨天" yesterday, "M月d日" earlier this year, and
     * "yyyy/M/d" before that; "" for a null or zero time.
     */
    public static String getRelativeTimeSpanString(Long time) {
        if (time == null || time == 0) {
            return "";
        }
        int days = daysFromToday(time);
        if (days == 0) {
            return getDateString(time, "HH:mm");
        } else if (days == -1) {
            return "昨天";
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        if (then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            return getDateString(time, "M月d日");
        }
        return getDateString(time, "yyyy/M/d");
    }

    /**
     * The day of a task deadline relative to today: "昨天", "今天", "明天", "后天", or else its
     * weekday ("周三").
     */
    public static String getTaskDeadTime(Long time) {
        if (time == null) {
            return "";
        }
        switch (daysFromToday(time)) {
            case -1:
                return "昨天";
            case 0:
                return "今天";
            case 1:
                return "明天";
            case 2:
                return "后天";
            default:
                Calendar then = Calendar.getInstance();
                then.setTimeInMillis(time);
                return WEEK_DAYS[then.get(Calendar.DAY_OF_WEEK) - 1];
        }
    }

    /** Calendar days from today to the day of the time (negative for the past). */
    private static int daysFromToday(long time) {
        Calendar today = startOfDay(System.currentTimeMillis());
        Calendar then = startOfDay(time);
        long diff = then.getTimeInMillis() - today.getTimeInMillis();
        // Rounding absorbs the hour lost or gained on a daylight-saving change.
        return (int) Math.round(diff / (24.0 * 60 * 60 * 1000));
    }

    private static Calendar startOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
