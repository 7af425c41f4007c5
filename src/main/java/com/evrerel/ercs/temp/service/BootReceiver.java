/*
 * Returns null for network connectivity change broadcasts and hands back the given wake lock id
 * for every other action.
 */
package com.evrerel.ercs.temp.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.evrerel.ercs.common.base.service.CoreReceiver;

public class BootReceiver extends CoreReceiver {

    @Override
    public Integer receive(Context context, Intent intent, Integer tmpWakeLockId) {
        final String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            return null;
        }
        return tmpWakeLockId;
    }
}
