package com.evrerel.ercs.common.utils.xutils.http.client;

/**
 * Request methods HttpUtils.send understands.
 */
public class HttpRequest {
    public enum HttpMethod {
        GET, POST, PUT, DELETE, HEAD
    }
}
