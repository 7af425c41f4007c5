package com.evrerel.ercs.mail.mailstore;

import android.database.Cursor;
import android.text.TextUtils;

import com.evrerel.ercs.app.db.bean.Folders;
import com.evrerel.ercs.app.db.bean.MailMessages;
import com.evrerel.ercs.app.db.dao.MailMessagesDao;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.k9mail_library.Address;
import com.evrerel.ercs.k9mail_library.Flag;
import com.evrerel.ercs.k9mail_library.Folder;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.k9mail_library.internet.MessageExtractor;
import com.evrerel.ercs.k9mail_library.internet.MimeMessage;
import com.evrerel.ercs.k9mail_library.internet.StoredMimeMessage;
import com.evrerel.ercs.k9mail_library.store.MailSessions;
import com.evrerel.ercs.mail.account.MailAccount;

import org.greenrobot.greendao.Property;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.Flags;
import javax.mail.Session;

/**
 * A folder of the local store, backed by a FOLDERS row and the MAIL_MESSAGES rows pointing at it.
 */
public class LocalFolder extends Folder {
    public static final int DEFAULT_VISIBLE_LIMIT = 15;
    /** IMAP keyword for forwarded messages. */
    public static final String FORWARDED_KEYWORD = "$Forwarded";

    private final LocalStore mStore;
    private final String mName;
    private Folders mRow;

    LocalFolder(LocalStore store, String name) {
        this.mStore = store;
        this.mName = name;
    }

    LocalFolder(LocalStore store, Folders row) {
        this.mStore = store;
        this.mName = row.getName();
        this.mRow = row;
    }

    @Override
    public String getName() {
        return mName;
    }

    public LocalStore getStore() {
        return mStore;
    }

    public MailAccount getAccount() {
        return mStore.getAccount();
    }

    /** Row id of the folder, or -1 when it has no row. */
    public long getId() {
        return mRow != null && mRow.getId() != null ? mRow.getId() : -1;
    }

    public String getType() {
        return mRow != null ? mRow.getType() : null;
    }

    /**
     * Binds this object to the folder's row. The mode makes no difference locally; a folder
     * without a row cannot be opened.
     */
    public void open(int mode) throws MessagingException {
        if (mRow == null) {
            mRow = mStore.findFolderRow(mName);
            if (mRow == null) {
                throw new MessagingException("Local folder " + mName + " does not exist");
            }
        }
    }

    public boolean exists() throws MessagingException {
        return mRow != null || mStore.findFolderRow(mName) != null;
    }

    private int folderId() throws MessagingException {
        open(OPEN_MODE_RW);
        return mRow.getId();
    }

    /**
     * The columns in the order MailMessages.populateFromGetMessageCursor reads them. Positions 15,
     * 16 and 22 are not read there.
     */
    private static final Property[] LIST_COLUMNS = {
            MailMessagesDao.Properties.Subject,
            MailMessagesDao.Properties.Sender_list,
            MailMessagesDao.Properties.Date,
            MailMessagesDao.Properties.Uid,
            MailMessagesDao.Properties.Flags,
            MailMessagesDao.Properties.Id,
            MailMessagesDao.Properties.To_list,
            MailMessagesDao.Properties.Cc_list,
            MailMessagesDao.Properties.Bcc_list,
            MailMessagesDao.Properties.Reply_to_list,
            MailMessagesDao.Properties.Attachment_count,
            MailMessagesDao.Properties.Internal_date,
            MailMessagesDao.Properties.Message_id,
            MailMessagesDao.Properties.Folder_id,
            MailMessagesDao.Properties.Preview,
            MailMessagesDao.Properties.Message_part_id,
            MailMessagesDao.Properties.Message_part_id,
            MailMessagesDao.Properties.Deleted,
            MailMessagesDao.Properties.Read,
            MailMessagesDao.Properties.Flagged,
            MailMessagesDao.Properties.Answered,
            MailMessagesDao.Properties.Forwarded,
            MailMessagesDao.Properties.Message_part_id,
            MailMessagesDao.Properties.Mime_type,
            MailMessagesDao.Properties.Is_task,
    };

    private static String col(Property p) {
        return "\"" + p.columnName + "\"";
    }

    /**
     * The newest messages first, at most limit rows (no limit when limit <= 0).
     *
     * @param keyword        when not empty, only messages whose subject or preview contains it
     * @param includeDeleted also rows marked deleted
     */
    public List<MailMessages> getMailMessages(String keyword, boolean includeDeleted, int limit)
            throws MessagingException {
        int folderId = folderId();
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < LIST_COLUMNS.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(col(LIST_COLUMNS[i]));
        }
        sql.append(" FROM \"").append(MailMessagesDao.TABLENAME).append("\" WHERE ")
                .append(col(MailMessagesDao.Properties.Folder_id)).append(" = ?");
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(folderId));
        if (!includeDeleted) {
            sql.append(" AND (").append(col(MailMessagesDao.Properties.Deleted)).append(" IS NULL OR ")
                    .append(col(MailMessagesDao.Properties.Deleted)).append(" = 0)");
        }
        if (!TextUtils.isEmpty(keyword)) {
            sql.append(" AND (").append(col(MailMessagesDao.Properties.Subject)).append(" LIKE ? OR ")
                    .append(col(MailMessagesDao.Properties.Preview)).append(" LIKE ?)");
            args.add("%" + keyword + "%");
            args.add("%" + keyword + "%");
        }
        sql.append(" ORDER BY ").append(col(MailMessagesDao.Properties.Date)).append(" DESC, ")
                .append(col(MailMessagesDao.Properties.Id)).append(" DESC");
        if (limit > 0) {
            sql.append(" LIMIT ?");
            args.add(String.valueOf(limit));
        }
        List<MailMessages> result = new ArrayList<MailMessages>();
        Cursor cursor = mStore.messagesDao().getDatabase().rawQuery(sql.toString(), args.toArray(new String[args.size()]));
        try {
            while (cursor.moveToNext()) {
                MailMessages message = new MailMessages();
                message.populateFromGetMessageCursor(cursor);
                message.setFlags(cursor.getString(4));
                message.setMessage_id(cursor.getString(12));
                message.setFolder_id(cursor.getInt(13));
                result.add(message);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    MailMessages findRow(String uid) throws MessagingException {
        List<MailMessages> rows = mStore.messagesDao().queryBuilder()
                .where(MailMessagesDao.Properties.Folder_id.eq(folderId()), MailMessagesDao.Properties.Uid.eq(uid))
                .list();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The stored message with this uid, or null.
     */
    public LocalMessage getMessage(String uid) throws MessagingException {
        MailMessages row = findRow(uid);
        return row == null ? null : new LocalMessage(this, row);
    }

    /**
     * The stored message with this row id in this folder, or null.
     */
    public LocalMessage getMessageById(long id) throws MessagingException {
        List<MailMessages> rows = mStore.messagesDao().queryBuilder()
                .where(MailMessagesDao.Properties.Folder_id.eq(folderId()), MailMessagesDao.Properties.Id.eq(id))
                .list();
        return rows.isEmpty() ? null : new LocalMessage(this, rows.get(0));
    }

    /** All rows of this folder, deleted ones included. */
    public List<MailMessages> getAllRows() throws MessagingException {
        return mStore.messagesDao().queryBuilder()
                .where(MailMessagesDao.Properties.Folder_id.eq(folderId())).list();
    }

    /**
     * Stores (or refreshes) the headers and flags of a message without its content, e.g. from an
     * IMAP envelope. A stored body stays as it is.
     */
    public LocalMessage storeEnvelope(String uid, javax.mail.Message message, Date internalDate)
            throws MessagingException {
        MailMessages row = findRow(uid);
        boolean isNew = row == null;
        if (isNew) {
            row = new MailMessages();
        }
        try {
            fillFromHeaders(row, folderId(), uid, message, internalDate);
            applyFlags(row, message.getFlags());
            if (isNew) {
                row.setPreview("");
                row.setFlags(null);
            }
            row.setAttachment_count(countAttachments(message));
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        }
        saveRow(row, isNew);
        return new LocalMessage(this, row);
    }

    /**
     * Stores a complete message from a raw RFC 822 file (which is moved into the store) with the
     * given flags. The stored copy is marked fully downloaded.
     */
    public LocalMessage storeFullMessage(String uid, File rawFile, Flags flags, Date internalDate)
            throws MessagingException {
        javax.mail.internet.MimeMessage parsed;
        try {
            InputStream in = new FileInputStream(rawFile);
            try {
                parsed = new StoredMimeMessage(Session.getInstance(new Properties()), in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new MessagingException("Cannot read downloaded message", e);
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        }
        MailMessages row = findRow(uid);
        boolean isNew = row == null;
        if (isNew) {
            row = new MailMessages();
        }
        try {
            fillFromHeaders(row, folderId(), uid, parsed, internalDate);
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        }
        if (flags != null) {
            applyFlags(row, flags);
        }
        row.setPreview(MessageExtractor.getPreview(parsed));
        row.setAttachment_count(countAttachments(parsed));
        row.setFlags(addFlag(row.getFlags(), Flag.X_DOWNLOADED_FULL));

        File target = bodyFile(row);
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new MessagingException("Cannot create " + parent);
        }
        if (target.exists() && !target.delete()) {
            throw new MessagingException("Cannot replace " + target);
        }
        if (!rawFile.renameTo(target)) {
            copy(rawFile, target);
            rawFile.delete();
        }
        saveRow(row, isNew);
        return new LocalMessage(this, row);
    }

    /**
     * Stores a message built on this device (a draft or a sent mail).
     */
    public LocalMessage storeFullMessage(String uid, MimeMessage message, Flags flags) throws MessagingException {
        File tmp = new File(mStore.getBodyDirectory(), "tmp-" + System.nanoTime() + ".eml");
        try {
            if (!tmp.getParentFile().isDirectory() && !tmp.getParentFile().mkdirs()) {
                throw new MessagingException("Cannot create " + tmp.getParentFile());
            }
            OutputStream out = new FileOutputStream(tmp);
            try {
                message.writeTo(out);
            } finally {
                out.close();
            }
            Date now = new Date();
            return storeFullMessage(uid, tmp, flags, now);
        } catch (IOException e) {
            throw new MessagingException("Cannot store message", e);
        } finally {
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    /** A file in the body directory for downloading into before {@link #storeFullMessage}. */
    public File createDownloadFile() throws MessagingException {
        File dir = mStore.getBodyDirectory();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new MessagingException("Cannot create " + dir);
        }
        return new File(dir, "download-" + System.nanoTime() + ".eml");
    }

    private static void copy(File from, File to) throws MessagingException {
        try {
            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            throw new MessagingException("Cannot store message file", e);
        }
    }

    private void fillFromHeaders(MailMessages row, int folderId, String uid, javax.mail.Message message,
                                 Date internalDate) throws javax.mail.MessagingException {
        row.setFolder_id(folderId);
        row.setUid(uid);
        String subject = message.getSubject();
        row.setSubject(subject != null ? subject : "");
        row.setSender_list(Address.pack(Address.fromJavaMail(message.getFrom())));
        row.setTo_list(Address.pack(Address.fromJavaMail(message.getRecipients(javax.mail.Message.RecipientType.TO))));
        row.setCc_list(Address.pack(Address.fromJavaMail(message.getRecipients(javax.mail.Message.RecipientType.CC))));
        row.setBcc_list(Address.pack(Address.fromJavaMail(message.getRecipients(javax.mail.Message.RecipientType.BCC))));
        row.setReply_to_list(Address.pack(Address.fromJavaMail(message.getReplyTo())));
        Date sent = message.getSentDate();
        Date received = internalDate != null ? internalDate : message.getReceivedDate();
        Date date = sent != null ? sent : (received != null ? received : new Date());
        row.setDate(date.getTime());
        row.setInternal_date((received != null ? received : date).getTime());
        if (message instanceof javax.mail.internet.MimeMessage) {
            row.setMessage_id(((javax.mail.internet.MimeMessage) message).getMessageID());
        }
        row.setMime_type(MessageExtractor.getMimeType(message));
        row.setUuid(getAccount().getUuid());
        if (row.getDeleted() == null) {
            row.setDeleted(0);
        }
        if (row.getEmpty() == null) {
            row.setEmpty(0);
        }
        if (row.getIs_task() == null) {
            row.setIs_task(0);
        }
    }

    private static int countAttachments(javax.mail.Part message) {
        try {
            return MessageExtractor.collectAttachments(message).size();
        } catch (Exception e) {
            MyLogger.getLogger().w("LocalFolder: cannot count attachments", e);
            return 0;
        }
    }

    /**
     * Copies the server's flags into the row's flag columns.
     */
    public static void applyFlags(MailMessages row, Flags flags) {
        row.setRead(flags.contains(Flags.Flag.SEEN) ? 1 : 0);
        row.setFlagged(flags.contains(Flags.Flag.FLAGGED) ? 1 : 0);
        row.setAnswered(flags.contains(Flags.Flag.ANSWERED) ? 1 : 0);
        row.setForwarded(flags.contains(FORWARDED_KEYWORD) ? 1 : 0);
        row.setDeleted(flags.contains(Flags.Flag.DELETED) ? 1 : 0);
    }

    /**
     * Updates the flag columns of a stored message from the server's flags; true when something
     * changed.
     */
    public boolean updateFlags(MailMessages row, Flags flags) throws MessagingException {
        int read = row.getRead() != null ? row.getRead() : 0;
        int flagged = row.getFlagged() != null ? row.getFlagged() : 0;
        int answered = row.getAnswered() != null ? row.getAnswered() : 0;
        int forwarded = row.getForwarded() != null ? row.getForwarded() : 0;
        int deleted = row.getDeleted() != null ? row.getDeleted() : 0;
        applyFlags(row, flags);
        boolean changed = read != row.getRead() || flagged != row.getFlagged() || answered != row.getAnswered()
                || forwarded != row.getForwarded() || deleted != row.getDeleted();
        if (changed) {
            mStore.messagesDao().update(row);
        }
        return changed;
    }

    static String addFlag(String flags, Flag flag) {
        Set<String> set = parseFlags(flags);
        set.add(flag.name());
        return TextUtils.join(",", set);
    }

    static Set<String> parseFlags(String flags) {
        Set<String> set = new LinkedHashSet<String>();
        if (!TextUtils.isEmpty(flags)) {
            for (String f : flags.split(",")) {
                if (!f.trim().isEmpty()) {
                    set.add(f.trim());
                }
            }
        }
        return set;
    }

    private void saveRow(MailMessages row, boolean isNew) throws MessagingException {
        MailMessagesDao dao = mStore.messagesDao();
        if (isNew) {
            long id = dao.insert(row);
            if (row.getId() == null) {
                row.setId((int) id);
            }
        } else {
            dao.update(row);
        }
    }

    /**
     * Sets or clears a flag on the stored messages with these uids.
     */
    public void setFlag(Collection<String> uids, Flag flag, boolean value) throws MessagingException {
        MailMessagesDao dao = mStore.messagesDao();
        int v = value ? 1 : 0;
        for (String uid : uids) {
            MailMessages row = findRow(uid);
            if (row == null) {
                continue;
            }
            switch (flag) {
                case SEEN:
                    row.setRead(v);
                    break;
                case FLAGGED:
                    row.setFlagged(v);
                    break;
                case ANSWERED:
                    row.setAnswered(v);
                    break;
                case FORWARDED:
                    row.setForwarded(v);
                    break;
                case DELETED:
                    row.setDeleted(v);
                    break;
                default:
                    Set<String> set = parseFlags(row.getFlags());
                    if (value) {
                        set.add(flag.name());
                    } else {
                        set.remove(flag.name());
                    }
                    row.setFlags(TextUtils.join(",", set));
                    break;
            }
            dao.update(row);
        }
        updateCounts();
    }

    File bodyFile(MailMessages row) {
        return new File(mStore.getBodyDirectory(), LocalStore.fileKey(mName, row) + ".eml");
    }

    File attachmentDirectory(MailMessages row) {
        return new File(mStore.getAttachmentDirectory(), LocalStore.fileKey(mName, row));
    }

    /**
     * Removes the stored messages with these uids, with their files.
     */
    public void deleteMessages(Collection<String> uids) throws MessagingException {
        MailMessagesDao dao = mStore.messagesDao();
        for (String uid : uids) {
            MailMessages row = findRow(uid);
            if (row != null) {
                deleteFiles(row);
                dao.delete(row);
            }
        }
        updateCounts();
    }

    private void deleteFiles(MailMessages row) {
        File body = bodyFile(row);
        if (body.exists() && !body.delete()) {
            MyLogger.getLogger().w("LocalFolder: could not delete " + body);
        }
        LocalStore.deleteRecursively(attachmentDirectory(row));
    }

    /**
     * Removes the folder row with all its messages and their files.
     */
    public void delete() throws MessagingException {
        if (!exists()) {
            return;
        }
        open(OPEN_MODE_RW);
        MailMessagesDao dao = mStore.messagesDao();
        for (MailMessages row : getAllRows()) {
            deleteFiles(row);
            dao.delete(row);
        }
        mStore.foldersDao().delete(mRow);
        mRow = null;
    }

    /**
     * Stores the unread and starred counts and the update time in the folder row.
     */
    public void updateCounts() throws MessagingException {
        open(OPEN_MODE_RW);
        MailMessagesDao dao = mStore.messagesDao();
        long unread = dao.queryBuilder().where(MailMessagesDao.Properties.Folder_id.eq(mRow.getId()),
                MailMessagesDao.Properties.Read.eq(0)).buildCount().count();
        long flagged = dao.queryBuilder().where(MailMessagesDao.Properties.Folder_id.eq(mRow.getId()),
                MailMessagesDao.Properties.Flagged.eq(1)).buildCount().count();
        mRow.setUnread_count((int) unread);
        mRow.setFlagged_count((int) flagged);
        mRow.setLast_updated((int) (System.currentTimeMillis() / 1000));
        mStore.foldersDao().update(mRow);
    }

    /** True once a sync stored the folder's counts ({@link #updateCounts}). */
    public boolean wasSynced() {
        return mRow != null && mRow.getLast_updated() != null && mRow.getLast_updated() > 0;
    }

    public int getUnreadCount() throws MessagingException {
        open(OPEN_MODE_RW);
        return (int) mStore.messagesDao().queryBuilder().where(MailMessagesDao.Properties.Folder_id.eq(mRow.getId()),
                MailMessagesDao.Properties.Read.eq(0)).buildCount().count();
    }
}
