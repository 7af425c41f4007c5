package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A voice mail left for a user: a voice file and its length in seconds. It is sent like a voice
 * clip but marked with the "voicemail" business extension.
 */
public class VoiceMailMessageBody extends FileMessageBody {

    private int duration;

    public VoiceMailMessageBody(File file, int duration) {
        super(file);
        this.duration = duration;
    }

    private VoiceMailMessageBody(Parcel in) {
        super(in);
        duration = in.readInt();
    }

    public static final Parcelable.Creator<VoiceMailMessageBody> CREATOR = new Parcelable.Creator<VoiceMailMessageBody>() {
        @Override
        public VoiceMailMessageBody createFromParcel(Parcel in) {
            return new VoiceMailMessageBody(in);
        }

        @Override
        public VoiceMailMessageBody[] newArray(int size) {
            return new VoiceMailMessageBody[size];
        }
    };

    public int getDuration() {
        return duration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(duration);
    }
}
