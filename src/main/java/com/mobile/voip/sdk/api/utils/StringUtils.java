/*
 * Static helpers for checking and formatting user input: password rules, zero-padding, strict date
 * format, account names, mobile numbers and appending the configured appkey. Only
 * getStringWithAppkey reads shared state, VoIPConfig.appkey.
 */
package com.mobile.voip.sdk.api.utils;

import android.text.TextUtils;

import com.mobile.voip.sdk.config.VoIPConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class StringUtils {

    /**
     * 密码规则： 需校验长度时长度为6到32位；只能包含字母、数字或特殊字符 "(`~!@#$%^&*()-=_+[]{}|\\;:',./<>?)"
     */
    public static boolean checkPassWord(String string, boolean checkLength) {
        // A null string fails the emptiness test, and its toCharArray throws inside the try, so
        // the result stays false; a length failure does not stop the character scan, but false is
        // kept.
        boolean isPass = true;
        if (TextUtils.isEmpty(string)) {
            isPass = false;
        } else if (checkLength) {
            if (string.length() < 6 || string.length() > 32) {
                isPass = false;
            }
        }
        try {
            for (char c : string.toCharArray()) {
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                        || isValidSign(c)) {
                } else {
                    isPass = false;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return isPass;
    }

    /**
     * 是否为有效的特殊字符
     */
    private static boolean isValidSign(char c) {
        String sign = "(`~!@#$%^&*()-=_+[]{}|\\;:',./<>?)";
        return sign.contains(Character.toString(c));
    }

    /**
     * Pads only one-character results: 5 gives "05", 12 gives "12", -5 gives "-5".
     */
    public static String single2Double(int str) {
        String newStr = String.valueOf(str);
        if (newStr.length() == 1) {
            newStr = "0" + newStr;
        }
        return newStr;
    }

    /**
     * 验证日期是否正常
     */
    public static String checkValidDate(String inDate) {
        String result = null;
        if (inDate == null)
            return result;
        SimpleDateFormat dataFomate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The trimmed input must be exactly 16 characters, like the pattern, so one-digit fields
        // fail before parsing; non-lenient parsing then rejects out-of-range fields such as month
        // 13. On success the untrimmed input is returned.
        if (inDate.trim().length() != dataFomate.toPattern().length())
            return result;

        dataFomate.setLenient(false);
        try {
            dataFomate.parse(inDate.trim());
            result = inDate;
        } catch (ParseException e) {
        }
        return result;
    }

    /**
     * 校验VOIP——account
     */
    public static boolean checkUserName(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        // matches needs the whole string to fit, so this allows 1 to 50 characters of plus,
        // digits, letters and underscore.
        String regex = "[+0-9A-Za-z_]{1,50}$";
        return str.matches(regex);

    }

    /**
     * 校验手机号码
     */
    public static boolean isMobileNO(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        // Whole-string match: exactly 11 digits starting with 1.
        String regex = "1\\d{10}";
        return str.matches(regex);
    }

    public static String getStringWithAppkey(String str) {
        return str == null ? null : (str + VoIPConfig.appkey);
    }

}
