/*
 * Reads the SIM subscriber id and line number through TelephonyManager and derives a carrier label
 * from the start of the IMSI. It also checks phone-number strings against one regular expression
 * per type code. getPhoneProvider builds on getIMSI.
 */
package com.evrerel.ercs.common.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneInfoUtil {

    // 获取用户识别码(IMSI)
    public static String getIMSI(Context context) {
        String imsi;
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        imsi = tManager.getSubscriberId();
        // TelephonyManager can return null, for example when no SIM is present. "" is returned
        // instead, so getPhoneProvider can call startsWith without a null check.
        if (imsi == null) {
            imsi = "";
        }
        return imsi;
    }

    // 获取手机号
    public static String getPhoneNum(Context context) {
        String number;
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        number = tManager.getLine1Number();
        if (number == null) {
            number = "";
        }
        return number;
    }

    // 获取运营商
    public static String getPhoneProvider(Context context) {
        String imsi = getIMSI(context);
        // Compares the first five IMSI digits against fixed prefixes. An empty IMSI matches none
        // of them and yields "".
        if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
            return "中国移动";
        } else if (imsi.startsWith("46001")) {
            return "中国联通";
        } else if (imsi.startsWith("46003")) {
            return "中国电信";
        } else {
            return "";
        }
    }

    // 匹配手机号格式
    public static final int MOBILE = 0;
    /**
     * Type codes for checkMobileSType; each one selects a single pattern in the switch.
     */
    public static final int CHINAMOBILE = 1;
    public static final int CHINAUNICOM = 2;
    public static final int CHINATELECOM = 3;
    public static final int PHS = 4;

    public static boolean checkMobileSType(int mobileType, String mobileStr) {
        String regExp = "";
        // An unknown type leaves regExp as "", and matching against "" is true only when mobileStr
        // is empty.
        switch (mobileType) {
            case MOBILE:
                // For example, "13812345678" matches: "1", then "38" via 3[0-9], then eight more
                // digits, for 11 digits in total.
                regExp = "^1(3[0-9]|5[0-35-9]|8[025-9])\\d{8}$";
                break;
            case CHINAMOBILE:
                regExp = "^1(34[0-8]|(3[5-9]|5[0127-9]|8[23478]|78|47)\\d)\\d{7}$";
                break;
            case CHINAUNICOM:
                regExp = "^1(3[0-2]|5[56]|8[56]|76|45)\\d{8}$";
                break;
            case CHINATELECOM:
                regExp = "^1((33|53|8[019]|77)[0-9]|349)\\d{7}$";
                break;
            case PHS:
                // Requires a leading 0, an area code of 10, of 2 followed by 0-5, 7, 8 or 9, or of
                // any three digits, then 7 or 8 digits. "010" followed by 8 digits gives 11
                // characters.
                regExp = "^0(10|2[0-5789]|\\d{3})\\d{7,8}$";
                break;
        }

        // String.matches requires the whole string to match, and a null mobileStr throws
        // NullPointerException.
        return mobileStr.matches(regExp);
    }

}
