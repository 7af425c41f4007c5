/*
 * Group event that pairs a join-request state from Type with a reason string, and both are stored
 * as given.
 */
package com.selrilin.sdk.entity.groupinfo;

public class JoinRequestMessage extends GroupInfo {

    private String reason;
    private Type type;

    public JoinRequestMessage(String groupId, Type type, String reason) {
        super(groupId);
        this.reason = reason;
        this.type = type;
    }

    public String getReason() {
        return reason;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        JoinRequestReceived,
        JoinRequestApproved,
        JoinRequestDeclined,
    }

}
