package com.selrilin.sdk.entity.groupinfo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member of a group changed the nickname shown in that group.
 */
public class NickChangedMessage extends GroupInfo {

    private String nickName;

    public NickChangedMessage(String groupId, String nickName) {
        super(groupId);
        this.nickName = nickName;
    }

    private NickChangedMessage(Parcel in) {
        super(in.readString());
        nickName = in.readString();
    }

    public static final Parcelable.Creator<NickChangedMessage> CREATOR = new Parcelable.Creator<NickChangedMessage>() {
        @Override
        public NickChangedMessage createFromParcel(Parcel in) {
            return new NickChangedMessage(in);
        }

        @Override
        public NickChangedMessage[] newArray(int size) {
            return new NickChangedMessage[size];
        }
    };

    public String getNickName() {
        return nickName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupId);
        dest.writeString(nickName);
    }
}
