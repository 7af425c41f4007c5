/*
 * Group event that carries an invitation state from Type and, when supplied, the group's name.
 */
package com.selrilin.sdk.entity.groupinfo;

public class InvitationMessage extends GroupInfo {

    private String groupName;

    private Type type;

    /**
     * groupName stays null for objects built with this constructor.
     */
    public InvitationMessage(String groupId, Type type) {
        super(groupId);
        this.type = type;
    }

    public InvitationMessage(String groupId, Type type, String groupName) {
        super(groupId);
        this.type = type;
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        invitationReceived,
        invitationAccpted,
        invitationDeclined,
    }
}
