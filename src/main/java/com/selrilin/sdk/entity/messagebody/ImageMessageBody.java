/*
 * Image message body that adds local preview paths, pixel size and three sized remote URIs to the
 * file fields it inherits. It is built from a local File or from a file name plus remote URIs. It
 * survives parcelling through an eleven-field layout that writeToParcel and the private
 * constructor must keep in the same order. getContent exposes the local path.
 */
package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class ImageMessageBody extends FileMessageBody implements Parcelable {

    private String localThumbnailPath;
    private String localSmallPath;
    /**
     * Width and height stay -1 until a setter runs or a parcel supplies them.
     */
    private int width = -1;
    private int height = -1;

    private String largeUri;
    private String middleUri;
    private String smallUri;

    /**
     * Mirrors writeToParcel field by field: strings, the long length, the URIs, the two ints, and
     * then the two local paths. Any field added on one side must be added at the same position on
     * the other.
     */
    private ImageMessageBody(Parcel in) {
        localPath = in.readString();
        fileName = in.readString();
        fileLength = in.readLong();
        originalUri = in.readString();
        largeUri = in.readString();
        middleUri = in.readString();
        smallUri = in.readString();
        width = in.readInt();
        height = in.readInt();
        localThumbnailPath = in.readString();
        localSmallPath = in.readString();
    }

    public static final Creator<ImageMessageBody> CREATOR = new Creator<ImageMessageBody>() {
        @Override
        public ImageMessageBody createFromParcel(Parcel in) {
            return new ImageMessageBody(in);
        }

        @Override
        public ImageMessageBody[] newArray(int size) {
            return new ImageMessageBody[size];
        }
    };

    public String getLocalThumbnailPath() {
        return localThumbnailPath;
    }

    public void setLocalThumbnailPath(String localThumbnailPath) {
        this.localThumbnailPath = localThumbnailPath;
    }

    public String getLocalSmallPath() {
        return localSmallPath;
    }

    public void setLocalSmallPath(String localSmallPath) {
        this.localSmallPath = localSmallPath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getLargeUri() {
        return largeUri;
    }

    public void setLargeUri(String largeUri) {
        this.largeUri = largeUri;
    }

    public String getMiddleUri() {
        return middleUri;
    }

    public void setMiddleUri(String middleUri) {
        this.middleUri = middleUri;
    }

    public String getSmallUri() {
        return smallUri;
    }

    public void setSmallUri(String smallUri) {
        this.smallUri = smallUri;
    }

    /**
     * A null file leaves the inherited path, name and length untouched. Otherwise, length is
     * whatever File.length returns, which is 0 for a missing file.
     */
    public ImageMessageBody(File file) {
        if (file != null) {//file不为空
            this.localPath = file.getAbsolutePath();
            this.fileName = file.getName();
            this.fileLength = file.length();
        }
    }

    /**
     * Builds a remote-only body, so no local path is set and getContent has no local path to
     * return unless one is assigned later.
     */
    public ImageMessageBody(String fileName, String originalUri, String largeUri, String middleUri, String smallUri) {
        this.fileName = fileName;
        this.originalUri = originalUri;
        this.largeUri = largeUri;
        this.middleUri = middleUri;
        this.smallUri = smallUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the parcel contract shared with the private constructor; writeLong and
     * writeInt must line up with readLong and readInt at the same positions.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(localPath);
        dest.writeString(fileName);
        dest.writeLong(fileLength);
        dest.writeString(originalUri);
        dest.writeString(largeUri);
        dest.writeString(middleUri);
        dest.writeString(smallUri);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(localThumbnailPath);
        dest.writeString(localSmallPath);
    }

    /**
     * Content for an image is its local file path, not any of the remote URIs.
     */
    @Override
    public String getContent() {
        return getLocalPath();

    }
}
