package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A voice clip (.amr or .mp3) and its length in seconds.
 */
public class AudioMessageBody extends FileMessageBody {

    private int duration;

    public AudioMessageBody(File file, int duration) {
        super(file);
        this.duration = duration;
    }

    public AudioMessageBody(String fileName, String originalUri, int duration) {
        this.fileName = fileName;
        this.originalUri = originalUri;
        this.duration = duration;
    }

    private AudioMessageBody(Parcel in) {
        super(in);
        duration = in.readInt();
    }

    public static final Parcelable.Creator<AudioMessageBody> CREATOR = new Parcelable.Creator<AudioMessageBody>() {
        @Override
        public AudioMessageBody createFromParcel(Parcel in) {
            return new AudioMessageBody(in);
        }

        @Override
        public AudioMessageBody[] newArray(int size) {
            return new AudioMessageBody[size];
        }
    };

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(duration);
    }
}
