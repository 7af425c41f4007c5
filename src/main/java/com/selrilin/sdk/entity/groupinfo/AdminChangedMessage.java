/*
 * Event object that pairs a group id with a member list and a single boolean, read through
 * getAdminStatus, which applies to every member in that list.
 */
package com.selrilin.sdk.entity.groupinfo;

import com.selrilin.sdk.entity.CMMember;

import java.util.List;

public class AdminChangedMessage extends GroupInfo {
    private boolean beAdmin;
    private List<CMMember> list;

    public AdminChangedMessage(String groupId, List<CMMember> list, boolean beAdmin) {
        super(groupId);
        this.beAdmin = beAdmin;
        this.list = list;
    }

    public boolean getAdminStatus() {
        return beAdmin;
    }

    public List<CMMember> getList() {
        return list;
    }
}
