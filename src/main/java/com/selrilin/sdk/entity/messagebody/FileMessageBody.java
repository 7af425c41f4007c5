package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A file to send or a file received. To send, it is built from the local file (name, length and
 * path); after the upload the original link on the file server is filled in. A received one
 * carries name, length and link. The content of the body is the local path.
 */
public class FileMessageBody extends MessageBody {

    protected String localPath;
    protected String fileName;
    protected long fileLength;
    protected String originalUri;

    protected FileMessageBody() {
    }

    public FileMessageBody(File file) {
        if (file != null) {
            this.localPath = file.getAbsolutePath();
            this.fileName = file.getName();
            this.fileLength = file.length();
        }
    }

    public FileMessageBody(String fileName, long fileLength, String originalUri) {
        this.fileName = fileName;
        this.fileLength = fileLength;
        this.originalUri = originalUri;
    }

    protected FileMessageBody(Parcel in) {
        localPath = in.readString();
        fileName = in.readString();
        fileLength = in.readLong();
        originalUri = in.readString();
    }

    public static final Parcelable.Creator<FileMessageBody> CREATOR = new Parcelable.Creator<FileMessageBody>() {
        @Override
        public FileMessageBody createFromParcel(Parcel in) {
            return new FileMessageBody(in);
        }

        @Override
        public FileMessageBody[] newArray(int size) {
            return new FileMessageBody[size];
        }
    };

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getOriginalUri() {
        return originalUri;
    }

    public void setOriginalUri(String originalUri) {
        this.originalUri = originalUri;
    }

    @Override
    public String getContent() {
        return getLocalPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(localPath);
        dest.writeString(fileName);
        dest.writeLong(fileLength);
        dest.writeString(originalUri);
    }
}
