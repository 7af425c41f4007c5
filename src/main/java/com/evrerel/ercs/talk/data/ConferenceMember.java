/*
 * Conference participant that adds call state to the SDK Member: status, a mute flag, a cscall
 * value, audio and video ssrc strings, a display name and an appKeyPhone. Every constructor stores
 * the phone argument as the Member user name. Members are passed between components as
 * Parcelables, and clone gives a copy of the same type. The parcel layout leaves out both ssrc
 * fields, so a member rebuilt from a parcel has them null.
 */
package com.evrerel.ercs.talk.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.mobile.voip.sdk.model.Member;

/**
 * Implementing Cloneable is what lets the super.clone() call in clone() copy the object.
 */
public class ConferenceMember extends Member implements Cloneable {

    private String status;
    private int mute;
    private int cscall;
    private String audio_ssrc_;
    private String video_ssrc_;
    private String displayName;
    private String appKeyPhone;

    public ConferenceMember() {
    }

    /**
     * Fields not taken as arguments keep their defaults: cscall is 0, and the ssrc strings,
     * display name and appKeyPhone are null.
     */
    public ConferenceMember(String phone, String status, int mute) {
        setUserName(phone);
        this.status = status;
        this.mute = mute;
    }

    public ConferenceMember(String phone, String status, int mute, int cscall) {
        setUserName(phone);
        this.status = status;
        this.mute = mute;
        this.cscall = cscall;
    }

    // 带音频与视频ssrc的构造接口
    public ConferenceMember(String phone, String status, int mute, int cscall, String audiossrc,
                            String videossrc) {
        setUserName(phone);
        this.status = status;
        this.mute = mute;
        this.cscall = cscall;
        audio_ssrc_ = audiossrc;
        video_ssrc_ = videossrc;
    }

    public ConferenceMember(String phone, String status, int mute, int cscall, String audiossrc,
                            String videossrc, String appKeyPhone) {
        setUserName(phone);
        this.status = status;
        this.mute = mute;
        this.cscall = cscall;
        audio_ssrc_ = audiossrc;
        video_ssrc_ = videossrc;
        this.appKeyPhone = appKeyPhone;
    }

    public String getAudio_ssrc_() {
        return audio_ssrc_;
    }

    public void setAudio_ssrc_(String audio_ssrc_) {
        this.audio_ssrc_ = audio_ssrc_;
    }

    public String getVideo_ssrc_() {
        return video_ssrc_;
    }

    public void setVideo_ssrc_(String video_ssrc_) {
        this.video_ssrc_ = video_ssrc_;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getMute() {
        return mute;
    }

    public void setMute(int mute) {
        this.mute = mute;
    }

    public void setCscall(int cscall) {
        this.cscall = cscall;
    }

    public int getCscall() {
        return cscall;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAppKeyPhone() {
        return appKeyPhone;
    }

    public void setAppKeyPhone(String appKeyPhone) {
        this.appKeyPhone = appKeyPhone;
    }

    @Override
    public ConferenceMember clone() throws CloneNotSupportedException {
        return (ConferenceMember) super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The superclass part is written first. CREATOR reads it back as user name, member id and
        // two byte flags, so that order must match the superclass layout.
        super.writeToParcel(out, flags);

        // The order status, mute, cscall, displayName, appKeyPhone must stay the same as the reads
        // in createFromParcel. The ssrc fields are not written.
        out.writeString(status);
        out.writeInt(mute);
        out.writeInt(cscall);
        out.writeString(displayName);
        out.writeString(appKeyPhone);
    }

    public static final Parcelable.Creator<ConferenceMember> CREATOR = new Parcelable.Creator<ConferenceMember>() {

        @Override
        public ConferenceMember createFromParcel(Parcel source) {
            // Builds the object with the empty constructor and fills the fields in exactly the
            // order writeToParcel wrote them.
            ConferenceMember member = new ConferenceMember();

            member.setUserName(source.readString());
            member.setMemberId(source.readString());
            // Booleans travel as bytes, and any non-zero byte counts as true.
            member.setJoined(source.readByte() != 0);
            member.setCreator(source.readByte() != 0);
            member.status = source.readString();
            member.mute = source.readInt();
            member.cscall = source.readInt();
            member.displayName = source.readString();
            member.appKeyPhone = source.readString();

            return member;
        }

        @Override
        public ConferenceMember[] newArray(int size) {
            return new ConferenceMember[size];
        }
    };
}
