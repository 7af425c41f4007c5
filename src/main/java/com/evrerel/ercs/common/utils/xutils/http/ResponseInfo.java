package com.evrerel.ercs.common.utils.xutils.http;

import java.util.List;
import java.util.Map;

/**
 * Successful reply of an HttpUtils request: the status line, the headers and the result (the
 * body text for send, the written file for download).
 */
public class ResponseInfo<T> {
    public final int statusCode;
    public final String reasonPhrase;
    public final long contentLength;
    public final Map<String, List<String>> headers;
    public T result;

    public ResponseInfo(int statusCode, String reasonPhrase, long contentLength, Map<String, List<String>> headers, T result) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.contentLength = contentLength;
        this.headers = headers;
        this.result = result;
    }

    /** First value of the named header (case-insensitive), or null. */
    public String getHeader(String name) {
        if (headers == null) return null;
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }
}
