/*
 * Event reporting an authorization picture upload: a result code plus links to the full-size and
 * small versions of the uploaded image, all assigned through setters.
 */
package com.evrerel.ercs.app.event.authentication;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * Description: 授权图片上传Event
 */
public class UploadAuthorizationPicEvent implements IEventType {
    public static final int RESULT_ERROR = 0;
    public static final int RESULT_SUCCESS = 1;

    private int result = RESULT_ERROR;
    /**
     * Both links start as empty strings, so the getters return non-null values unless a setter
     * passes null.
     */
    private String original_link = "";//原图链接
    private String small_link = "";//小图链接

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getOriginal_link() {
        return original_link;
    }

    public void setOriginal_link(String original_link) {
        this.original_link = original_link;
    }

    public String getSmall_link() {
        return small_link;
    }

    public void setSmall_link(String small_link) {
        this.small_link = small_link;
    }
}
