package com.evrerel.ercs.common.utils.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Headers and body of an HttpUtils request. Body parameters are sent as a form; when a file is
 * among them the body is multipart/form-data.
 */
public class RequestParams {
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final List<Object[]> bodyParams = new ArrayList<Object[]>();

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new Object[]{name, value});
    }

    public void addBodyParameter(String name, File file) {
        bodyParams.add(new Object[]{name, file});
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /** Each entry is {name, String or File}. */
    public List<Object[]> getBodyParams() {
        return bodyParams;
    }

    public boolean hasFile() {
        for (Object[] p : bodyParams) {
            if (p[1] instanceof File) return true;
        }
        return false;
    }
}
