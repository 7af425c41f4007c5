/*
 * Callback that receives a NetworkInfo.State when a watched connection changes state.
 */
package com.evrerel.ercs.common.utils;

import android.net.NetworkInfo;

public interface WifiStateListener {
    public void wifiStateChange(NetworkInfo.State state);

}
