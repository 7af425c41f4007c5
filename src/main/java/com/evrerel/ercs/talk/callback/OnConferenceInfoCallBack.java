/*
 * Callback that receives either the data of one conference or an error code with its message.
 */
package com.evrerel.ercs.talk.callback;

import com.evrerel.ercs.talk.data.ConfernceData;

public interface OnConferenceInfoCallBack {
	void onSuccess(ConfernceData conference);

	void onError(int errCode, String errMsg);
}
