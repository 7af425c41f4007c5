/*
 * Reports a database operation on the messages of one conversation: a TYPE_* code, the
 * conversation id, and optionally a list position and a message count.
 */
package com.evrerel.ercs.app.event.message;

import com.evrerel.ercs.app.event.base.IEventType;

public class MessageDbOperateEvent implements IEventType {
    public static final int TYPE_INSERT=1;
    public static final int TYPE_UPDATE=2;
    public static final int TYPE_DELETE=3;
    public static final int TYPE_INSERT_HISTORY=4;
    public static final int TYPE_RESEND=5;

    /**
     * msg_count and position stay -1 unless they are supplied, which marks them as not given. Only
     * msg_count can change after construction, through its setter.
     */
    private int msg_count=-1;
    private int position=-1;
    private int type;
    private String conv_id;
    /**
     * This form leaves position at -1; use the three-argument form when a position applies.
     */
    public MessageDbOperateEvent(int type,String conv_id){
        this.type=type;
        this.conv_id=conv_id;
    }

    public MessageDbOperateEvent(int type,String conv_id,int position){
        this.type=type;
        this.conv_id=conv_id;
        this.position=position;
    }

    public int getMsg_count() {
        return msg_count;
    }

    public void setMsg_count(int msg_count) {
        this.msg_count = msg_count;
    }

    public int getPosition(){
        return position;
    }

    public String getConv_id(){
        return conv_id;
    }

    public int getType() {
        return type;
    }
}
