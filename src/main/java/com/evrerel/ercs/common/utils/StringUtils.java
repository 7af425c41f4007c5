package com.evrerel.ercs.common.utils;

import java.util.regex.Pattern;

/**
 * Checks on user-entered text: phone numbers, digits, index letters.
 */
public class StringUtils {

    /**
     * Prefixes of China Mobile numbers: 134 (but not 1349), 135-139, 147, 148, 150-152, 157-159,
     * 165, 172, 178, 182-184, 187, 188, 195, 197, 198.
     */
    private static final String CHINA_MOBILE_PREFIX =
            "1(34[0-8]|3[5-9]\\d|4[78]\\d|5[0-27-9]\\d|65\\d|7[28]\\d|8[2-478]\\d|9[578]\\d)";

    private static final Pattern CHINA_MOBILE_FULL = Pattern.compile("^" + CHINA_MOBILE_PREFIX + "\\d{7}$");
    private static final Pattern CHINA_MOBILE_START = Pattern.compile("^" + CHINA_MOBILE_PREFIX + "\\d*$");

    /** Mainland mobile numbers, fixed lines with area code, or 7-8 digit local numbers. */
    private static final Pattern NORMAL_PHONE = Pattern.compile("^(1[3-9]\\d{9}|0\\d{9,11}|\\d{7,8})$");

    private static final Pattern NUMERIC = Pattern.compile("^\\d+$");

    /**
     * True if the text is a China Mobile number.
     *
     * @param fullNumber true: it must be a whole 11-digit number; false: it only has to start
     *                   like one (a number still being typed)
     */
    public static boolean isChinaMobileNum(String num, boolean fullNumber) {
        if (num == null) {
            return false;
        }
        return (fullNumber ? CHINA_MOBILE_FULL : CHINA_MOBILE_START).matcher(num.trim()).matches();
    }

    /** True if the text looks like a dialable phone number (mobile, fixed line or local). */
    public static boolean isNormalPhoneNum(String num) {
        return num != null && NORMAL_PHONE.matcher(num.trim()).matches();
    }

    /** True if the text is non-empty and made only of the digits 0-9. */
    public static boolean isNumeric(String str) {
        return str != null && NUMERIC.matcher(str).matches();
    }

    /** True for the ASCII letters A-Z and a-z. */
    public static boolean isLetter(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }
}
