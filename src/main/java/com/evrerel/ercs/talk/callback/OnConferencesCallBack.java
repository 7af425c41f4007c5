/*
 * Callback that receives either a list of conference data objects or an error code with its
 * message.
 */
package com.evrerel.ercs.talk.callback;

import com.evrerel.ercs.talk.data.ConfernceData;

import java.util.ArrayList;

public interface OnConferencesCallBack {
    void onSuccess(ArrayList<ConfernceData> conferences);

    void onError(int errCode, String errMsg);
}
