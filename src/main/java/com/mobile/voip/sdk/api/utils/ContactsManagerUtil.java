/*
 * Declares an empty class with no fields or methods.
 */
package com.mobile.voip.sdk.api.utils;

public class ContactsManagerUtil {
}
