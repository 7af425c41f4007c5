/*
 * Reports one step of the login flow: request_type says which call answered (token 0, corp list 2,
 * default corp 3, verify code 4), and response_type says whether it succeeded (0) or failed (1). A
 * null message reads back as an empty string.
 */
package com.evrerel.ercs.app.event.main;

import com.evrerel.ercs.app.event.base.IEventType;

public class LoginResponseEvent implements IEventType {
    public static final int LOGIN_REPONSE_SUCCESS = 0;
    public static final int LOGIN_REPONSE_FAIL = 1;
    public static final int REQUEST_TOKEN = 0;           // 请求token
    public static final int REQUEST_CORP_LIST = 2;       // 请求团队列表
    public static final int REQUEST_DEFAULT_CORP = 3;    // 请求默认团队
    public static final int REQUEST_VERIFY_CODE = 4;     // 请求验证码

    private String response_msg;
    private int response_type;
    private int request_type;

    /**
     * Argument order is request, response, message, for example (REQUEST_CORP_LIST,
     * LOGIN_REPONSE_FAIL, msg) for a failed corp list call.
     */
    public LoginResponseEvent(int request_type, int response_type, String response_msg) {
        this.response_msg = response_msg;
        this.response_type = response_type;
        this.request_type = request_type;
    }

    public int getResponse_type() {
        return response_type;
    }

    public int getRequest_type() {
        return request_type;
    }

    public String getResponse_msg() {
        return response_msg == null ? "" : response_msg;
    }
}
