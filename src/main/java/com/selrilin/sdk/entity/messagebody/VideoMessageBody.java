package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video: name, link, thumbnail link, size in bytes and length in seconds.
 */
public class VideoMessageBody extends FileMessageBody {

    private String thumbnailUrl;
    private int duration;

    public VideoMessageBody(String fileName, String originalUri, String thumbnailUrl, int size, int duration) {
        this.fileName = fileName;
        this.originalUri = originalUri;
        this.thumbnailUrl = thumbnailUrl;
        this.fileLength = size;
        this.duration = duration;
    }

    private VideoMessageBody(Parcel in) {
        super(in);
        thumbnailUrl = in.readString();
        duration = in.readInt();
    }

    public static final Parcelable.Creator<VideoMessageBody> CREATOR = new Parcelable.Creator<VideoMessageBody>() {
        @Override
        public VideoMessageBody createFromParcel(Parcel in) {
            return new VideoMessageBody(in);
        }

        @Override
        public VideoMessageBody[] newArray(int size) {
            return new VideoMessageBody[size];
        }
    };

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(thumbnailUrl);
        dest.writeInt(duration);
    }
}
