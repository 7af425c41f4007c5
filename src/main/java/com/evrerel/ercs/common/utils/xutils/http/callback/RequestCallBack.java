package com.evrerel.ercs.common.utils.xutils.http.callback;

import com.evrerel.ercs.common.utils.xutils.exception.HttpException;
import com.evrerel.ercs.common.utils.xutils.http.ResponseInfo;

/**
 * Callbacks of an HttpUtils request, all called on the main thread. onLoading reports bytes sent
 * (isUploading true) or received (false) and is only called when the total is known.
 */
public abstract class RequestCallBack<T> {

    public void onStart() {
    }

    public void onLoading(long total, long current, boolean isUploading) {
    }

    public void onCancelled() {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
