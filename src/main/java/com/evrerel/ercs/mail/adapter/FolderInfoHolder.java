package com.evrerel.ercs.mail.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.evrerel.ercs.R;
import com.evrerel.ercs.mail.account.MailAccount;

/**
 * A folder as shown in the folder list: server name, shown name, row id and unread count.
 */
public class FolderInfoHolder {
    public final String name;
    public final String displayName;
    public final int id;
    public final int unreadCount;

    public FolderInfoHolder(Context context, MailAccount account, String name, int id, int unreadCount) {
        this.name = name;
        this.displayName = getDisplayName(context, account, name);
        this.id = id;
        this.unreadCount = unreadCount;
    }

    /**
     * The name shown for a folder: the inbox and the account's special folders get their
     * localized names, other folders the last part of their server name.
     */
    public static String getDisplayName(Context context, MailAccount account, String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        if (name.equalsIgnoreCase(MailAccount.INBOX)
                || (account != null && name.equals(account.getInboxFolderName()))) {
            return "收件箱";
        }
        if (account != null) {
            if (name.equals(account.getSentFolderName())) {
                return context.getString(R.string.special_mailbox_name_sent);
            }
            if (name.equals(account.getDraftsFolderName())) {
                return context.getString(R.string.special_mailbox_name_drafts);
            }
            if (name.equals(account.getTrashFolderName())) {
                return context.getString(R.string.special_mailbox_name_trash);
            }
            if (name.equals(account.getSpamFolderName())) {
                return context.getString(R.string.special_mailbox_name_spam);
            }
            if (name.equals(account.getArchiveFolderName())) {
                return context.getString(R.string.special_mailbox_name_archive);
            }
        }
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('.'));
        return slash >= 0 && slash < name.length() - 1 ? name.substring(slash + 1) : name;
    }
}
