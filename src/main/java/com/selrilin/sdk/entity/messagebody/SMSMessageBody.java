/*
 * Message body that holds one string, returned as its content and parcelled as that single string.
 */
package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

public class SMSMessageBody extends MessageBody {

    private String messageContent;

    /**
     * Reads the one string that writeToParcel writes.
     */
    private SMSMessageBody(Parcel in) {
        messageContent = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageContent);
    }

    public static final Parcelable.Creator<SMSMessageBody> CREATOR = new Parcelable.Creator<SMSMessageBody>() {
        @Override
        public SMSMessageBody createFromParcel(Parcel in) {
            return new SMSMessageBody(in);
        }

        @Override
        public SMSMessageBody[] newArray(int size) {
            return new SMSMessageBody[size];
        }
    };

    public SMSMessageBody(String messageContent) {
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
