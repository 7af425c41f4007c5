/*
 * Event object that pairs a group id with a single CMMember that is returned by getOwner.
 */
package com.selrilin.sdk.entity.groupinfo;

import com.selrilin.sdk.entity.CMMember;

public class OwnerChangedMessage extends GroupInfo {

    private CMMember owner;

    public OwnerChangedMessage(String groupId, CMMember owner) {
        super(groupId);
        this.owner = owner;
    }

    public CMMember getOwner() {
        return owner;
    }
}
