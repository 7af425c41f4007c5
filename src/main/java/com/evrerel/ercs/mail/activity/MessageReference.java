package com.evrerel.ercs.mail.activity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evrerel.ercs.k9mail_library.Flag;

/**
 * Points at one message: account, folder (by name, or by row id when the name is not known) and
 * uid, plus a flag to set on it later (e.g. ANSWERED once a reply was sent).
 */
public class MessageReference implements Parcelable {
    private final String accountUuid;
    private final String folderName;
    private final String uid;
    private final Flag flag;
    private long folderId = -1;

    public MessageReference(String accountUuid, String folderName, String uid, Flag flag) {
        this.accountUuid = accountUuid;
        this.folderName = folderName;
        this.uid = uid;
        this.flag = flag;
    }

    public String getAccountUuid() {
        return accountUuid;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getUid() {
        return uid;
    }

    public Flag getFlag() {
        return flag;
    }

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public MessageReference withModifiedFlag(Flag newFlag) {
        MessageReference copy = new MessageReference(accountUuid, folderName, uid, newFlag);
        copy.folderId = folderId;
        return copy;
    }

    public MessageReference withModifiedUid(String newUid) {
        MessageReference copy = new MessageReference(accountUuid, folderName, newUid, flag);
        copy.folderId = folderId;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MessageReference)) {
            return false;
        }
        MessageReference other = (MessageReference) o;
        return TextUtils.equals(accountUuid, other.accountUuid) && TextUtils.equals(folderName, other.folderName)
                && TextUtils.equals(uid, other.uid) && folderId == other.folderId;
    }

    @Override
    public int hashCode() {
        int result = accountUuid != null ? accountUuid.hashCode() : 0;
        result = 31 * result + (folderName != null ? folderName.hashCode() : 0);
        result = 31 * result + (uid != null ? uid.hashCode() : 0);
        return 31 * result + (int) folderId;
    }

    @Override
    public String toString() {
        return "MessageReference{" + accountUuid + ", " + folderName + "(" + folderId + "), " + uid + ", " + flag + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountUuid);
        dest.writeString(folderName);
        dest.writeString(uid);
        dest.writeString(flag != null ? flag.name() : null);
        dest.writeLong(folderId);
    }

    public static final Creator<MessageReference> CREATOR = new Creator<MessageReference>() {
        @Override
        public MessageReference createFromParcel(Parcel source) {
            String account = source.readString();
            String folder = source.readString();
            String uid = source.readString();
            String flag = source.readString();
            MessageReference reference = new MessageReference(account, folder, uid,
                    flag != null ? Flag.valueOf(flag) : null);
            reference.folderId = source.readLong();
            return reference;
        }

        @Override
        public MessageReference[] newArray(int size) {
            return new MessageReference[size];
        }
    };
}
