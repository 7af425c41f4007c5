package com.evrerel.ercs.mail.controller;

import android.content.Context;

import com.evrerel.ercs.k9mail_library.Folder;
import com.evrerel.ercs.k9mail_library.Message;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.mailstore.LocalMessage;

import java.util.List;

/**
 * Callbacks of {@link MessagingController}. They arrive on the controller's worker threads;
 * every method does nothing unless overridden.
 */
public class MessagingListener {

    public void listFoldersStarted(MailAccount account) {
    }

    public void listFolders(MailAccount account, List<? extends Folder> folders) {
    }

    public void listFoldersFinished(MailAccount account) {
    }

    public void listFoldersFailed(MailAccount account, String message) {
    }

    public void synchronizeMailboxStarted(MailAccount account, String folder) {
    }

    public void synchronizeMailboxFinished(MailAccount account, String folder, int totalMessagesInMailbox,
                                           int numNewMessages) {
    }

    public void synchronizeMailboxFailed(MailAccount account, String folder, String message) {
    }

    public void loadMessageForViewStarted(MailAccount account, String folder, String uid) {
    }

    public void loadMessageForViewBodyAvailable(MailAccount account, String folder, String uid, Message message) {
    }

    public void loadMessageForViewFinished(MailAccount account, String folder, String uid, LocalMessage message) {
    }

    public void loadMessageForViewFailed(MailAccount account, String folder, String uid, Throwable t) {
    }

    public void messageUidChanged(MailAccount account, String folder, String oldUid, String newUid) {
    }

    public void checkMailStarted(Context context, MailAccount account) {
    }

    public void checkMailFinished(Context context, MailAccount account) {
    }

    public void checkMailFailed(Context context, MailAccount account, String reason) {
    }

    public void sendMessageFinished(MailAccount account, String localId, String uid) {
    }

    public void sendMessageFailed(MailAccount account, String localId, Throwable t) {
    }
}
