/*
 * Reports the result of an account change: the request type names the field (name 1, phone 2,
 * password 3, portrait 4, email 5), and the response type says success 0 or failure 1. Both are
 * fixed at construction, and an error message can be attached afterwards.
 */
package com.evrerel.ercs.app.event.main;

import com.evrerel.ercs.app.event.base.IEventType;

public class AccountUpdateEvent implements IEventType {

    /**
     * 请求类型——修改名称
     */
    public static final int TYPE_UPDATE_NAME = 1;
    /**
     * 请求类型——修改手机号
     */
    public static final int TYPE_UPDATE_TEL = 2;
    /**
     * 请求类型——修改密码
     */
    public static final int TYPE_UPDATE_PASSWORD = 3;

    /**
     * 请求类型——修改头像
     */
    public static final int TYPE_UPDATE_PORTRAIT = 4;

    /**
     * 请求类型——修改邮箱
     */
    public static final int TYPE_UPDATE_EMAIL = 5;

    /**
     * 请求响应类型——成功
     */
    public static final int ACCOUNT_UPDATE_REPONSE_SUCCESS = 0;
    /**
     * 请求响应类型——失败
     */
    public static final int ACCOUNT_UPDATE_REPONSE_FAIL = 1;

    private int request_type;
    private int response_type;

    /**
     * Stays null until setError_msg is called, and getError_msg returns it unchanged.
     */
    private String error_msg;

    public String getError_msg() {
        return error_msg;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    /**
     * Takes the request type first, then the response type.
     */
    public AccountUpdateEvent(int request_type, int response_type) {
        this.response_type = response_type;
        this.request_type = request_type;
    }

    public int getResponse_type() {
        return response_type;
    }

    public int getRequest_type() {
        return request_type;
    }
}
