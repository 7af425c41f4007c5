package com.evrerel.ercs.auth.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The result text of an Alipay payment, "resultStatus={9000};memo={...};result={...}" (fields in
 * any order; a value may itself contain ';' or braces). "9000" means paid, "8000" still being
 * confirmed, anything else not paid.
 */
public class PayResult {

    private static final Pattern FIELD = Pattern.compile(
            "(resultStatus|result|memo)=\\{(.*?)\\}(?=;(?:resultStatus|result|memo)=\\{|$)", Pattern.DOTALL);

    private String resultStatus;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        Matcher matcher = FIELD.matcher(rawResult.trim());
        while (matcher.find()) {
            if ("resultStatus".equals(matcher.group(1))) {
                resultStatus = matcher.group(2);
            }
        }
    }

    /** The status code, e.g. "9000"; null if the text has none. */
    public String getResultStatus() {
        return resultStatus;
    }
}
