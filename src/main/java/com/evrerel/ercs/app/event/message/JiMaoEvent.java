/*
 * Wraps one JiMaoInfo together with an ACTION_ADD or ACTION_UPDATE code, both set in the
 * constructor and then only read.
 */
package com.evrerel.ercs.app.event.message;

import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.message.jimao.deckview.JiMaoInfo;

public class JiMaoEvent implements IEventType {

    public static final int ACTION_ADD = 0;
    public static final int ACTION_UPDATE = 1;

    private JiMaoInfo jiMaoInfo;
    /**
     * The ACTION_ADD default has no effect, because the only constructor always overwrites it.
     */
    private int action = ACTION_ADD;

    public JiMaoEvent(JiMaoInfo jiMaoInfo, int action){
        this.jiMaoInfo = jiMaoInfo;
        this.action = action;
    }

    public JiMaoInfo getJiMaoInfo(){
        return this.jiMaoInfo;
    }

    public int getAction(){
        return this.action;
    }

}
