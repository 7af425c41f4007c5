/*
 * Carries the result of an edit to one group: the group id, an operation code from the GROUP_*
 * constants, a result code (EDIT_SUCCESS or EDIT_FAIL) and an untyped payload. All four values are
 * set once in the constructor and then only read through the getters.
 */
package com.evrerel.ercs.app.event.message;

import com.evrerel.ercs.app.event.base.IEventType;

public class GroupEditEvent implements IEventType {
    /**
     * 发送结果：成功
     */
    public static final int EDIT_SUCCESS = 0;
    /**
     * 发送结果：失败
     */
    public static final int EDIT_FAIL = 1;

    /**
     * 操作类型：GROUP_QUIT:退出群
     */
    public static final int GROUP_QUIT = 0;
    /**
     * 操作类型：GROUP_INVITE:邀请群成员
     */
    public static final int GROUP_INVITE = 1;
    /**
     * 操作类型：GROUP_KICK:将成员请出群
     */
    public static final int GROUP_KICK = 2;
    /**
     * 操作类型：GROUP_SUBJECT:修改群名称
     */
    public static final int GROUP_SUBJECT = 3;
    /**
     * 操作类型：GROUP_CREATE:创建群
     */
    public static final int GROUP_CREATE = 4;


    private int type;
    private int response;
    private String group_id;
    private Object msg;

    /**
     * The arguments come in the order group id, payload, operation, result. Operation and result
     * are both ints with overlapping values, so swapping them still compiles.
     */
    public GroupEditEvent(String group_id,Object msg,int type,int response){
        this.group_id=group_id;
        this.type=type;
        this.response=response;
        this.msg=msg;
    }

    public int getType() {
        return type;
    }

    public int getResponse() {
        return response;
    }

    public String getGroup_id(){
        return group_id;
    }

    public Object getMsg(){
        return msg;
    }
}
