/*
 * Static, process-wide account and password, both empty until assigned.
 */
package com.mobile.voip.sdk.model;

/**
 * 用户保存自动登录信息
 */
public class AccountSave {
    public static String account = "";
    public static String passWord = "";
}
