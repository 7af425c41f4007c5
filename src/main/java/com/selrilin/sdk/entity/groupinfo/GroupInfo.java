/*
 * Base class for group events. It holds the group id and makes it Parcelable by writing that
 * single string. Subclasses pass their group id up through the public constructor.
 */
package com.selrilin.sdk.entity.groupinfo;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupInfo implements Parcelable {

    protected String groupId;

    /**
     * Reads only the group id, matching the one string written by writeToParcel.
     */
    private GroupInfo(Parcel in) {
        groupId = in.readString();
    }

    /**
     * Always rebuilds a plain GroupInfo, so a subclass parcelled through this creator comes back
     * without its own fields.
     */
    public static final Creator<GroupInfo> CREATOR = new Creator<GroupInfo>() {
        @Override
        public GroupInfo createFromParcel(Parcel in) {
            return new GroupInfo(in);
        }

        @Override
        public GroupInfo[] newArray(int size) {
            return new GroupInfo[size];
        }
    };

    public GroupInfo(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupId);
    }
}
