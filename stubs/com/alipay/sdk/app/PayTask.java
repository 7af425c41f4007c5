/*
 * Stand-in for com.alipay.sdk.app.PayTask of the Alipay SDK (not served). No payment can be made
 * here: pay always answers unpaid, as Alipay does when the user cancels (resultStatus 6001).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static final String RESULT_NOT_PAID = "resultStatus={6001};memo={用户中途取消};result={}";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param orderInfo the signed order string from the server
     * @return the payment result: always resultStatus 6001 (not paid)
     */
    public String pay(String orderInfo) {
        return RESULT_NOT_PAID;
    }
}
