/*
 * Event object that pairs a group id with the list of members added to that group; the list
 * reference is kept as passed in and returned unchanged by its getter.
 */
package com.selrilin.sdk.entity.groupinfo;

import android.os.Parcel;

import com.selrilin.sdk.entity.CMMember;

import java.util.List;

public class AddMembersMessage extends GroupInfo {

    private List<CMMember> addedCMMembers;

    public AddMembersMessage(String groupId, List<CMMember> addedCMMembers) {
        super(groupId);
        this.addedCMMembers = addedCMMembers;
    }

    public List<CMMember> getAddedCMMembers() {
        return addedCMMembers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
