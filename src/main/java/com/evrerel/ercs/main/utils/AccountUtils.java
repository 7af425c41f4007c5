/*
 * Static helpers for the account screens. They check user names, team names and passwords by
 * pattern and length, format byte counts for display, and pull a numeric verification code out of
 * a recent SMS. The name validators share matcher for the pattern test and getStrLength for the
 * length bound.
 */
package com.evrerel.ercs.main.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.common.utils.MyLogger;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountUtils {

    /**
     * Allows \w, ASCII and fullwidth hyphens, fullwidth low line, '.', the middle dot, CJK
     * ideographs U+4E00–U+9FA5 and fullwidth Latin letters, with 1 to 20 chars; e.g. "li.wei"
     * passes and "a b" fails on the space.
     */
    public static boolean validateUserName(String userName) {

        boolean rs = matcher("^[\\w\\-\uFF0D\uFF3F[0-9].\u00B7\u4e00-\u9fa5\uFF21-\uFF3A\uFF41-\uFF5A]+$", userName);
        if (rs == true) {
            int strLenth = getStrLength(userName);
            if (strLenth < 1 || strLenth > 20) {
                rs = false;
            }
        }
        return rs;
    }

    public static boolean validateTeamName(String teamName) {

        // The same character set as validateUserName without '.' and the middle dot, with 2 to 50
        // chars, so a one-letter name fails on length.
        boolean rs = matcher("^[\\w\\-\uFF0D\uFF3F[0-9]\u4e00-\u9fa5\uFF21-\uFF3A\uFF41-\uFF5A]+$", teamName);
        if (rs == true) {
            int strLenth = getStrLength(teamName);
            if (strLenth < 2 || strLenth > 50) {
                rs = false;
            }
        }
        return rs;
    }

    /**
     * Only a lower bound applies: any content of 6 or more chars passes, e.g. "abcdef" is valid
     * and "abcde" is not.
     */
    public static boolean validateUserPsw(String psw) {

        boolean rs = true;
        int strLenth = getStrLength(psw);
        if (strLenth < 6) {
            rs = false;
        }
        return rs;
    }

    /**
     * Counts UTF-16 units one at a time, giving the same number as value.length(), so a surrogate
     * pair counts as 2; value must not be null.
     */
    public static int getStrLength(String value) {
        int valueLength = 0;
        for (int i = 0; i<value.length(); i++) {
            valueLength++;
        }
        return valueLength;
    }

    /**
     * 匹配 多个字符
     */
    private static boolean matcher(String reg, String string) {
        boolean tem = false;
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(string);

        // matches() tests the whole string, not a substring, and the pattern is compiled again on
        // every call.
        tem = matcher.matches();
        return tem;
    }

    public static String getFileLength(long Length) {
        String result;
        DecimalFormat df = new DecimalFormat("0.00");
        // Only sizes strictly above 1048576 bytes switch to MB; e.g. 2097152 gives "2.00MB",
        // 1048576 gives "1024.00KB" and 1536 gives "1.50KB".
        if (Length > 1048576L) {
            result = df.format(Length / 1024F / 1024F) + "MB";
        } else {
            result = df.format(Length / 1024F) + "KB";
        }
        return result;
    }

    public static String getVerifyCodeFromSms(){
        try {
             ContentResolver cr = RCSApp.getInstance().getContentResolver();
             String[] projection = new String[] { "body" };
             // only messages from the verification sender within the last minute
             String where = " address = '1000000000' AND date >  " + (System.currentTimeMillis() - 60000L);
             // Sorted newest first, so only the latest matching message is examined.
             Cursor cur = cr.query(Uri.parse("content://sms/"), projection, where, null, "date" + " desc");
             if (null == cur) {
                return null;
             }
            try {
                if (cur.moveToNext()) {
                    String sms = cur.getString(cur.getColumnIndex("body"));
                    // The code is the text between the first fullwidth colon and the first
                    // fullwidth comma, e.g. "code：482913，ok" yields "482913". With no comma, ed is
                    // -1, substring throws and null is returned.
                    int st = sms.indexOf("：");
                    int ed = sms.indexOf("，");
                    String verifyCode = null;
                    try {
                        verifyCode = sms.substring(st+1, ed);
                    } catch (Exception e) {
                        MyLogger.getLogger().e("getVerifyCodeFromSms error",e);
                        return null;
                    }
                    // Non-digit text between the marks yields null rather than a partial code.
                    if (TextUtils.isDigitsOnly(verifyCode)) {
                       return verifyCode;
                    } else {
                        return null;
                    }
                }
            } finally {
                // Closes the cursor on every exit from the inner block, including the early
                // returns.
                cur.close();
            }

        } catch (Exception e) {
            // Any exception from the query or cursor is logged and falls through to null, as does
            // a query with no rows.
            MyLogger.getLogger().e("getVerifyCodeFromSms error",e);
        }
        return null;
    }
}
