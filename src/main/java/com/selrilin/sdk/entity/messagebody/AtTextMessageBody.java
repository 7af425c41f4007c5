/*
 * Message body for text that names users. It stores the text and a list of usernames, and
 * getContent returns only the text. It is Parcelable through a fixed layout of the text followed
 * by the username list.
 */
package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AtTextMessageBody extends MessageBody {

    private List<String> atUsernames;

    public List<String> getAtUsernames() {
        return atUsernames;
    }

    private String messageContent;

    /**
     * Reads in the same order writeToParcel writes: content first, then the list.
     * createStringArrayList rebuilds the list that writeStringList wrote.
     */
    private AtTextMessageBody(Parcel in) {
        messageContent = in.readString();
        atUsernames = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list is written after the content; the private Parcel constructor relies on that
        // order.
        dest.writeString(messageContent);
        dest.writeStringList(atUsernames);
    }

    public static final Parcelable.Creator<AtTextMessageBody> CREATOR = new Parcelable.Creator<AtTextMessageBody>() {
        @Override
        public AtTextMessageBody createFromParcel(Parcel in) {
            return new AtTextMessageBody(in);
        }

        @Override
        public AtTextMessageBody[] newArray(int size) {
            return new AtTextMessageBody[size];
        }
    };

    public AtTextMessageBody(String messageContent, List<String> atUsernames) {
        this.messageContent = messageContent;
        this.atUsernames = atUsernames;

    }

    public String getMessageContent() {
        return messageContent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getContent() {
        return getMessageContent();
    }
}
