package com.evrerel.ercs.mail.mailstore;

import android.content.Context;
import android.text.TextUtils;

import com.evrerel.ercs.app.db.bean.Folders;
import com.evrerel.ercs.app.db.bean.MailMessages;
import com.evrerel.ercs.app.db.dao.FoldersDao;
import com.evrerel.ercs.app.db.dao.MailMessagesDao;
import com.evrerel.ercs.app.db.daohelper.FoldersDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MailMessageDaoHelper;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.k9mail_library.store.RemoteStore;
import com.evrerel.ercs.mail.account.MailAccount;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The device copy of an account's mail. Folder and message rows live in the app database
 * (FOLDERS and MAIL_MESSAGES through their DAOs); each downloaded message is kept whole as an RFC
 * 822 file under the app's files directory, and its attachments are unpacked next to it on
 * first use.
 */
public class LocalStore {
    private static final Map<String, LocalStore> sInstances = new HashMap<String, LocalStore>();

    /** Folder type values kept in the FOLDERS.type column. */
    public static final String TYPE_INBOX = "inbox";
    public static final String TYPE_SENT = "sent";
    public static final String TYPE_DRAFTS = "drafts";
    public static final String TYPE_TRASH = "trash";
    public static final String TYPE_SPAM = "spam";
    public static final String TYPE_ARCHIVE = "archive";
    public static final String TYPE_NORMAL = "normal";

    private final MailAccount mAccount;
    private final Context mContext;

    public static LocalStore getInstance(MailAccount account, Context context) throws MessagingException {
        synchronized (sInstances) {
            LocalStore store = sInstances.get(account.getUuid());
            // A store keeps the account object it was made for; a reloaded account gets a new one.
            if (store == null || store.mAccount != account) {
                store = new LocalStore(account, context);
                sInstances.put(account.getUuid(), store);
            }
            return store;
        }
    }

    private LocalStore(MailAccount account, Context context) {
        this.mAccount = account;
        this.mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public MailAccount getAccount() {
        return mAccount;
    }

    public Context getContext() {
        return mContext;
    }

    /** Root directory of all stored mail files. */
    public static File getMailDirectory(Context context) {
        return new File(context.getFilesDir(), "mail");
    }

    /**
     * Removes every stored mail file (bodies, attachments, unsent mails) of all accounts.
     */
    public static void deleteAllFiles(Context context) {
        deleteRecursively(getMailDirectory(context));
        synchronized (sInstances) {
            sInstances.clear();
        }
    }

    static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete()) {
            MyLogger.getLogger().w("LocalStore: could not delete " + file);
        }
    }

    FoldersDao foldersDao() throws MessagingException {
        FoldersDao dao = FoldersDaoHelper.getInstance().getFolderDao();
        if (dao == null) {
            throw new MessagingException("Local mail database is not available");
        }
        return dao;
    }

    MailMessagesDao messagesDao() throws MessagingException {
        MailMessagesDao dao = MailMessageDaoHelper.getInstance().getMailMessageDao();
        if (dao == null) {
            throw new MessagingException("Local mail database is not available");
        }
        return dao;
    }

    /**
     * The folder with this name. It need not exist yet; {@link LocalFolder#open} fails then.
     */
    public LocalFolder getFolder(String name) {
        return new LocalFolder(this, name);
    }

    public LocalFolder getFolderById(long folderId) throws MessagingException {
        List<Folders> rows = foldersDao().queryBuilder()
                .where(FoldersDao.Properties.Id.eq(folderId)).list();
        if (rows.isEmpty()) {
            throw new MessagingException("No local folder with id " + folderId);
        }
        return new LocalFolder(this, rows.get(0));
    }

    Folders findFolderRow(String name) throws MessagingException {
        List<Folders> rows = foldersDao().queryBuilder()
                .where(FoldersDao.Properties.Name.eq(name)).list();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The folder with this name, creating its row when missing.
     */
    public LocalFolder getOrCreateFolder(String name) throws MessagingException {
        Folders row = findFolderRow(name);
        if (row == null) {
            row = newFolderRow(name, typeOf(name, null));
            List<Folders> rows = new ArrayList<Folders>();
            rows.add(row);
            FoldersDaoHelper.getInstance().addList(rows);
            row = findFolderRow(name);
            if (row == null) {
                throw new MessagingException("Cannot create local folder " + name);
            }
        }
        return new LocalFolder(this, row);
    }

    private Folders newFolderRow(String name, String type) {
        Folders row = new Folders();
        row.setName(name);
        row.setUuid(mAccount.getUuid());
        row.setType(type);
        row.setUnread_count(0);
        row.setFlagged_count(0);
        row.setVisible_limit(LocalFolder.DEFAULT_VISIBLE_LIMIT);
        row.setLast_updated(0);
        row.setIntegrate(0);
        row.setTop_group(0);
        return row;
    }

    private String typeOf(String name, String specialUse) {
        if (MailAccount.INBOX.equalsIgnoreCase(name)) {
            return TYPE_INBOX;
        }
        if ("\\Sent".equals(specialUse) || name.equals(mAccount.getSentFolderName())) {
            return TYPE_SENT;
        }
        if ("\\Drafts".equals(specialUse) || name.equals(mAccount.getDraftsFolderName())) {
            return TYPE_DRAFTS;
        }
        if ("\\Trash".equals(specialUse) || name.equals(mAccount.getTrashFolderName())) {
            return TYPE_TRASH;
        }
        if ("\\Junk".equals(specialUse) || name.equals(mAccount.getSpamFolderName())) {
            return TYPE_SPAM;
        }
        if ("\\Archive".equals(specialUse) || name.equals(mAccount.getArchiveFolderName())) {
            return TYPE_ARCHIVE;
        }
        return TYPE_NORMAL;
    }

    /**
     * Makes the local folder rows match the server's folder list: new folders get a row, rows of
     * folders gone from the server are removed with their messages.
     */
    public void syncFolderList(List<RemoteStore.FolderInfo> remoteFolders) throws MessagingException {
        FoldersDao dao = foldersDao();
        Set<String> remoteNames = new HashSet<String>();
        List<Folders> added = new ArrayList<Folders>();
        for (RemoteStore.FolderInfo info : remoteFolders) {
            remoteNames.add(info.name);
            Folders row = findFolderRow(info.name);
            String type = typeOf(info.name, info.specialUse);
            if (row == null) {
                added.add(newFolderRow(info.name, type));
            } else {
                row.setUuid(mAccount.getUuid());
                row.setType(type);
                dao.update(row);
            }
        }
        if (!added.isEmpty()) {
            FoldersDaoHelper.getInstance().addList(added);
        }
        for (Folders row : dao.queryBuilder().list()) {
            if (!remoteNames.contains(row.getName())) {
                new LocalFolder(this, row).delete();
            }
        }
    }

    public List<LocalFolder> getFolders() throws MessagingException {
        List<LocalFolder> result = new ArrayList<LocalFolder>();
        for (Folders row : foldersDao().queryBuilder().orderAsc(FoldersDao.Properties.Id).list()) {
            result.add(new LocalFolder(this, row));
        }
        return result;
    }

    /**
     * Marks every stored copy of the message with this uid as turned into a task (1) or not (0).
     */
    public void setTaskFlag(String uid, int flag) throws MessagingException {
        MailMessagesDao dao = messagesDao();
        List<MailMessages> rows = dao.queryBuilder().where(MailMessagesDao.Properties.Uid.eq(uid)).list();
        for (MailMessages row : rows) {
            row.setIs_task(flag);
            dao.update(row);
        }
    }

    /**
     * Deletes this account's folders, messages and their files.
     */
    public void delete() throws MessagingException {
        List<Folders> rows = foldersDao().queryBuilder()
                .where(FoldersDao.Properties.Uuid.eq(mAccount.getUuid())).list();
        for (Folders row : rows) {
            new LocalFolder(this, row).delete();
        }
        deleteRecursively(getOutboxDirectory());
        synchronized (sInstances) {
            sInstances.remove(mAccount.getUuid());
        }
    }

    File getBodyDirectory() {
        return new File(getMailDirectory(mContext), "bodies");
    }

    File getAttachmentDirectory() {
        return new File(getMailDirectory(mContext), "attachments");
    }

    /** Mails being sent, kept until the server accepted them so they can be sent again. */
    public File getOutboxDirectory() {
        return new File(new File(getMailDirectory(mContext), "outbox"), mAccount.getUuid());
    }

    /**
     * File key of a stored message: a digest of folder, uid and Message-ID (or date and subject),
     * so a file left behind by a deleted row is never taken for another message.
     */
    static String fileKey(String folderName, MailMessages row) {
        String identity = !TextUtils.isEmpty(row.getMessage_id()) ? row.getMessage_id()
                : (row.getDate() + "|" + row.getSubject());
        String source = folderName + "\u0000" + row.getUid() + "\u0000" + identity;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(source.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
