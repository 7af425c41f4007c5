package com.evrerel.ercs.common.utils.xutils;

import com.evrerel.ercs.common.utils.xutils.http.HttpHandler;
import com.evrerel.ercs.common.utils.xutils.http.RequestParams;
import com.evrerel.ercs.common.utils.xutils.http.callback.RequestCallBack;
import com.evrerel.ercs.common.utils.xutils.http.client.HttpRequest;

import java.io.File;

/**
 * Small HTTP helper: downloads to a file and sends form / multipart requests in the background,
 * with callbacks on the main thread.
 */
public class HttpUtils {
    private int timeout = 30 * 1000;

    public HttpUtils() {
    }

    public HttpUtils(int timeout) {
        this.timeout = timeout;
    }

    public HttpHandler<File> download(String url, String target, RequestCallBack<File> callBack) {
        return download(url, target, false, false, callBack);
    }

    /**
     * @param autoResume continue a partly written target with a Range request
     * @param autoRename name the file after the reply's Content-Disposition, in target's folder
     */
    public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename, RequestCallBack<File> callBack) {
        return new HttpHandler<File>("GET", url, null, target, autoResume, autoRename, timeout, callBack).start();
    }

    public HttpHandler<String> send(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<String> callBack) {
        return new HttpHandler<String>(method.name(), url, params, null, false, false, timeout, callBack).start();
    }

    public HttpHandler<String> send(HttpRequest.HttpMethod method, String url, RequestCallBack<String> callBack) {
        return send(method, url, null, callBack);
    }
}
