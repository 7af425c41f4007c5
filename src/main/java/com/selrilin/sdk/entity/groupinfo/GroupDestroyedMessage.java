/*
 * Group event that carries nothing beyond the group id held by GroupInfo.
 */
package com.selrilin.sdk.entity.groupinfo;

public class GroupDestroyedMessage extends GroupInfo {

    public GroupDestroyedMessage(String groupId) {
        super(groupId);
    }

}
