package com.evrerel.ercs.app.event.authentication;

import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.auth.bean.AuthResourcesStates;

/**
 * Description: 获取资源状态Event
 * Result 1 carries the team's resource states; 0 means the request failed.
 */
public class ResourcesStatesEvent implements IEventType {

    private int result;
    private AuthResourcesStates states;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public AuthResourcesStates getStates() {
        return states;
    }

    public void setStates(AuthResourcesStates states) {
        this.states = states;
    }
}
