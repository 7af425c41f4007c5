/*
 * Carries a change to one group's attributes: the group id, a change code from the constants
 * below, and the new value as text. All three are fixed at construction and only read through the
 * getters.
 */
package com.evrerel.ercs.app.event.message;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * 群资料传递的类 type:操作类型　msg：修改群相关的属性后，传递的数值（人数，名称，匿名，免打扰）
 */
public class GroupOperateEvent implements IEventType {

    public static final int GROUP_MEMBERS_CHANGE = 0; // 群成员人数变化
    public static final int GROUP_NAME_CHANGE = 1; // 群名称变化
    public static final int CONV_MUTE_CHANGE = 2; // 会话免打扰变化

    public static final int GROUP_TYPE_CHANGE = 3; // 群类型变化

    private String group_id;// 操作的群id

    private int type;

    private String msg;

    /**
     * msg is a String, so numeric values such as a member count arrive as text that the receiver
     * must parse.
     */
    public GroupOperateEvent(String group_id, int type, String msg) {
        this.group_id = group_id;
        this.type = type;
        this.msg = msg;
    }

    public int getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public String getGroup_id() {
        return group_id;
    }
}
