package com.evrerel.ercs.app.event.authentication;

import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.auth.bean.AuthorizeStateBean;

/**
 * Description: 获取认证状态Event
 * Result 1 carries the team's certification state; 0 means the request failed.
 */
public class GetAuthStatesEvent implements IEventType {

    private int result;
    private AuthorizeStateBean state;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public AuthorizeStateBean getstate() {
        return state;
    }

    public void setstate(AuthorizeStateBean state) {
        this.state = state;
    }
}
