/*
 * Message body that holds one string, returned as its content and parcelled as that single string.
 */
package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

public class TextMessageBody extends MessageBody {

    private String messageContent;

    /**
     * Reads the one string that writeToParcel writes.
     */
    private TextMessageBody(Parcel in) {
        messageContent = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageContent);
    }

    public static final Parcelable.Creator<TextMessageBody> CREATOR = new Parcelable.Creator<TextMessageBody>() {
        @Override
        public TextMessageBody createFromParcel(Parcel in) {
            return new TextMessageBody(in);
        }

        @Override
        public TextMessageBody[] newArray(int size) {
            return new TextMessageBody[size];
        }
    };

    public TextMessageBody(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getMessageContent() {
        return messageContent;
    }

    /**
     * Changing the text also changes what getContent returns, since getContent delegates to the
     * getter.
     */
    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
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
