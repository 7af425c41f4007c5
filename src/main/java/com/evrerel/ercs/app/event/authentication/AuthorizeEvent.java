package com.evrerel.ercs.app.event.authentication;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * Description: 提交认证Event
 * Result 1: the certification request was accepted; 0: it failed.
 */
public class AuthorizeEvent implements IEventType {

    private int result;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
