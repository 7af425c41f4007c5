/*
 * Carries a TYPE_PLAY or TYPE_RECORD code plus one int value for a recording event.
 */
package com.evrerel.ercs.app.event.message;

import com.evrerel.ercs.app.event.base.IEventType;

public class RecordEvent implements IEventType {
    public static final int TYPE_PLAY=0;
    public static final int TYPE_RECORD=1;
    private int type=0;
    private int msg;

    /**
     * Both values are fixed here, and the field's default type of 0 is always replaced.
     */
    public RecordEvent(int type,int msg){
        this.type=type;
        this.msg=msg;
    }

    public int getType() {
        return type;
    }

    public int getMsg() {
        return msg;
    }
}
