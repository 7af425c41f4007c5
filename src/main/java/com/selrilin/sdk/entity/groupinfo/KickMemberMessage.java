/*
 * Event object that pairs a group id with the list of members it names, which is stored and
 * returned by reference.
 */
package com.selrilin.sdk.entity.groupinfo;

import com.selrilin.sdk.entity.CMMember;

import java.util.List;

public class KickMemberMessage extends GroupInfo {

    private List<CMMember> kickedMembers;

    public KickMemberMessage(String groupId, List<CMMember> kickedMembers) {
        super(groupId);
        this.kickedMembers = kickedMembers;
    }

    public List<CMMember> getKickedMembers() {
        return kickedMembers;
    }
}
