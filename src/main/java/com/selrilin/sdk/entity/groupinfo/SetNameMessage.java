/*
 * Group event that carries a new group name. It defines its own parcel layout and creator, so it
 * rebuilds as a SetNameMessage rather than as a plain GroupInfo.
 */
package com.selrilin.sdk.entity.groupinfo;

import android.os.Parcel;
import android.os.Parcelable;

public class SetNameMessage extends GroupInfo {

    private String groupName;

    /**
     * Reads the group id first and the name second, the same order writeToParcel writes them;
     * swapping either side would put the id into the name field.
     */
    private SetNameMessage(Parcel in) {
        super(in.readString());
        groupName = in.readString();
    }

    public static final Creator<SetNameMessage> CREATOR = new Creator<SetNameMessage>() {
        @Override
        public SetNameMessage createFromParcel(Parcel in) {
            return new SetNameMessage(in);
        }

        @Override
        public SetNameMessage[] newArray(int size) {
            return new SetNameMessage[size];
        }
    };

    public SetNameMessage(String groupId, String groupName) {
        super(groupId);
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the inherited groupId directly instead of calling super, so this order alone
        // defines the parcel layout.
        dest.writeString(groupId);
        dest.writeString(groupName);
    }
}
