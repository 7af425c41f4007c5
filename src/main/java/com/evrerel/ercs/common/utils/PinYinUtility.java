/*
 * Converts Chinese text to lowercase, toneless pinyin with pinyin4j, either as initials
 * (getSorkKey) or as full syllables (converterToPinYin). It orders strings either by that pinyin
 * or by a Collator for Locale.CHINA. converterToPinYin caches its results in two static
 * SparseArrays keyed by the string's hashCode, without locking. The static block runs
 * comparePinYin once when the class loads and clears isYinYinAvaliable if that call throws.
 */
package com.evrerel.ercs.common.utils;

import android.text.TextUtils;
import android.util.SparseArray;

import java.text.Collator;
import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinYinUtility {

    /**
     * pinyinCache stores the result for each hash, and pinyinCacheKeys stores the source string
     * for the same hash. A lookup checks the stored string first, so two strings that share a hash
     * are not confused.
     */
    private static SparseArray<String> pinyinCache = new SparseArray<String>();

    private static SparseArray<String> pinyinCacheKeys = new SparseArray<String>();

    private static Collator chCollator = Collator.getInstance(Locale.CHINA);

    private static boolean isYinYinAvaliable = true;
    static {
        try {
            // Trial comparison that runs converterToPinYin and pinyin4j once at class load.
            comparePinYin("啊","呀");
        }catch (Exception e){
            isYinYinAvaliable = false;
        }
    }



    public static String getSorkKey(String chinese) {
        String returnString = null;
        // Null or empty input returns null.
        if (TextUtils.isEmpty(chinese)) {
            returnString = null;
        }
        else {
            StringBuilder returnValue = new StringBuilder();
            char[] nameChar = chinese.toCharArray();
            HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
            defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            for (int i = 0; i < nameChar.length; i++) {
                // Characters above 128 go to pinyin4j; the first letter of their first reading is
                // kept, and a character with no reading is dropped. For example, "张a" becomes
                // "za".
                if (nameChar[i] > (char) 128) {
                    try {
                        String[] temp = PinyinHelper
                                .toHanyuPinyinStringArray(nameChar[i], defaultFormat);
                        if (temp != null) {
                            returnValue.append(temp[0].charAt(0));
                        }
                    }
                    catch (BadHanyuPinyinOutputFormatCombination e) {
                        e.printStackTrace();
                    }
                }
                else {
                    returnValue.append(nameChar[i]);
                }
            }
            returnString = returnValue.toString();
        }

        return returnString;
    }

    public static String converterToPinYin(String chinese) {
        String returnString = null;
        if (TextUtils.isEmpty(chinese)) {
            // Null or empty input gives "#", whereas getSorkKey returns null for the same input.
            returnString = "#";
        }
        else {
            // The cached value is used only when the stored key equals the input. A different
            // string with the same hash overwrites both entries at the put calls below.
            if (chinese.equals(pinyinCacheKeys.get(chinese.hashCode()))) {
                returnString = pinyinCache.get(chinese.hashCode());
            }
            if (returnString == null) {
                StringBuilder returnValue = new StringBuilder();
                char[] nameChar = chinese.toCharArray();
                HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
                defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
                defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
                for (int i = 0; i < nameChar.length; i++) {
                    // Only characters above 256 go to pinyin4j here, unlike the 128 limit in
                    // getSorkKey. Characters without a reading are kept as they are, so "张3"
                    // becomes "zhang3".
                    if (nameChar[i] > 256) {
                        try {
                            String[] temp = PinyinHelper.toHanyuPinyinStringArray(
                                    nameChar[i], defaultFormat);
                            if (temp != null) {
                                returnValue.append(temp[0]);
                            }
                            else {
                                returnValue.append(nameChar[i]);
                            }
                        }
                        catch (BadHanyuPinyinOutputFormatCombination e) {
                            e.printStackTrace();
                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                    }
                    else {
                        returnValue.append(nameChar[i]);
                    }
                }
                returnString = returnValue.toString();
                pinyinCache.put(chinese.hashCode(), returnString);
                pinyinCacheKeys.put(chinese.hashCode(), chinese);
            }
        }

        return returnString;
    }

    public static int compare(String str1, String str2) {
        // Uses the Collator order, not the pinyin comparison below.
        return defCompare(str1, str2);
    }

    public static int comparePinYin(String str1, String str2) {

        // the "a_dd_Contact" entry sorts before everything else
        if ("a_dd_Contact".equals(str1) && !"a_dd_Contact".equals(str2)) {
            return -1;
        }

        if (!"a_dd_Contact".equals(str1) && "a_dd_Contact".equals(str2)) {
            return 1;
        }

        String str1P = converterToPinYin(str1);
        String str2P = converterToPinYin(str2);

        if (str1P == null && str2P == null) {
            return 0;
        }

        if (str1P == null && str2P != null) {
            return 1;
        }

        if (str1P != null && str2P == null) {
            return -1;
        }

        // Compares lowercase characters up to the shorter length. At the first difference, a
        // letter (per StringUtils.isLetter) sorts before a non-letter. Two letters, or two
        // non-letters, compare by their character codes.
        int len1 = str1P.length();
        int len2 = str2P.length();
        int len = Math.min(len1, len2);

        char[] arr1 = str1P.toLowerCase().toCharArray();
        char[] arr2 = str2P.toLowerCase().toCharArray();
        for (int index = 0; index < len; index++) {
            if (arr1[index] != arr2[index]) {
                boolean isLetter1 = StringUtils.isLetter(arr1[index]);
                boolean isLetter2 = StringUtils.isLetter(arr2[index]);
                if (isLetter1 && isLetter2)
                    return arr1[index] - arr2[index];
                if (isLetter1 && !isLetter2)
                    return -1;
                if (!isLetter1 && isLetter2)
                    return 1;
                if (!isLetter1 && !isLetter2)
                    return arr1[index] - arr2[index];
            }
        }

        // When one pinyin string is a prefix of the other, the shorter one sorts first. For
        // example, "li" against "liu" gives 2 - 3 = -1.
        return len1 - len2;
    }

    public static int defCompare(String str1,String str2){
        // Upper-cases both strings and then compares them with the China-locale Collator. A null
        // argument throws NullPointerException.
        return chCollator.compare(str1.toUpperCase(),str2.toUpperCase());
    }

}
