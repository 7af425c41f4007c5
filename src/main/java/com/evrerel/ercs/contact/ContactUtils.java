/*
 * Checks whether a user ID appears in the logged-in corporation's admin list.
 */
package com.evrerel.ercs.contact;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.evrerel.ercs.main.manager.AccountManager;

public class ContactUtils {

    public static boolean isCorAdmin(String uid) {
        boolean isAdmin = false;
        if (!TextUtils.isEmpty(uid)) {
            // The admins value is parsed as a JSON array of IDs on every call, and a null or empty
            // uid returns false without parsing.
            JSONArray jsonArray = JSONArray.parseArray(AccountManager.getInstance().getAccount().getLoginCorporation().getAdmins());
            for (int i = 0; i < jsonArray.size(); i++) {
                if (uid.equals(jsonArray.getString(i))) {
                    isAdmin = true;
                    break;
                }
            }
        }
        return isAdmin;
    }
}
