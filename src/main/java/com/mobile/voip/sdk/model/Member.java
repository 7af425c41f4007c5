package com.mobile.voip.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 会议成员：用户名（号码）、成员id、是否已入会、是否为创建者
 */
public class Member implements Parcelable {

    private String userName;
    private String memberId;
    private boolean joined;
    private boolean creator;

    public Member() {
    }

    protected Member(Parcel in) {
        userName = in.readString();
        memberId = in.readString();
        joined = in.readByte() != 0;
        creator = in.readByte() != 0;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    public boolean isCreator() {
        return creator;
    }

    public void setCreator(boolean creator) {
        this.creator = creator;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 写入顺序：userName、memberId、joined、creator（子类ConferenceMember按此顺序读回）
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(userName);
        out.writeString(memberId);
        out.writeByte((byte) (joined ? 1 : 0));
        out.writeByte((byte) (creator ? 1 : 0));
    }

    public static final Parcelable.Creator<Member> CREATOR = new Parcelable.Creator<Member>() {

        @Override
        public Member createFromParcel(Parcel source) {
            return new Member(source);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    @Override
    public String toString() {
        return "Member{userName=" + userName + ", memberId=" + memberId
                + ", joined=" + joined + ", creator=" + creator + "}";
    }
}
