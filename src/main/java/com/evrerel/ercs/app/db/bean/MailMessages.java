/*
 * Holds one mail message record and can fill itself from a query cursor whose columns come in a
 * fixed positional layout. __setDaoSession attaches the mail messages DAO. After that, delete,
 * update and refresh pass this object to it; without a session they throw DaoException. The class
 * is Serializable, but the session and DAO are transient, so a deserialized copy arrives detached
 * and must be reattached before those three calls work. populateFromGetMessageCursor overwrites
 * only some of the fields; the rest keep whatever value the object already held.
 */
package com.evrerel.ercs.app.db.bean;

import android.database.Cursor;

import com.evrerel.ercs.app.db.dao.DaoSession;
import com.evrerel.ercs.app.db.dao.MailMessagesDao;
import com.evrerel.ercs.k9mail_library.MessagingException;

import org.greenrobot.greendao.DaoException;

import java.io.Serializable;

public class MailMessages implements Serializable {

    private Integer id;
    private Integer deleted;
    private Integer folder_id;
    private String uid;
    private String subject;
    private Long date;
    private String flags;
    private String sender_list;
    private String to_list;
    private String cc_list;
    private String bcc_list;
    private String reply_to_list;
    private Integer attachment_count;
    private Long internal_date;
    private String message_id;
    private String preview;
    private String mime_type;
    private Integer normalized_subject_hash;
    private Integer empty;
    private Integer read;
    private Integer flagged;
    private Integer answered;
    private Integer forwarded;
    private Integer message_part_id;
    private String uuid;
    private String html_body;
    private Integer is_task;

    /**
     * Transient like myDao, so neither is written when the object is serialized.
     */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MailMessagesDao myDao;


    /**
     * On an object built this way, populateFromGetMessageCursor leaves eight fields null:
     * folder_id, flags, message_id, normalized_subject_hash, empty, message_part_id, uuid and
     * html_body.
     */
    public MailMessages() {
    }

    public MailMessages(Integer id) {
        this.id = id;
    }

    /**
     * Arguments map to fields in declaration order. Many adjacent parameters share the type
     * Integer or String, so swapped arguments compile without error and land in the wrong fields.
     */
    public MailMessages(Integer id, Integer deleted, Integer folder_id, String uid, String subject, Long date, String flags, String sender_list, String to_list, String cc_list, String bcc_list, String reply_to_list, Integer attachment_count, Long internal_date, String message_id, String preview, String mime_type, Integer normalized_subject_hash, Integer empty, Integer read, Integer flagged, Integer answered, Integer forwarded, Integer message_part_id, String uuid, String html_body, Integer is_task) {
        this.id = id;
        this.deleted = deleted;
        this.folder_id = folder_id;
        this.uid = uid;
        this.subject = subject;
        this.date = date;
        this.flags = flags;
        this.sender_list = sender_list;
        this.to_list = to_list;
        this.cc_list = cc_list;
        this.bcc_list = bcc_list;
        this.reply_to_list = reply_to_list;
        this.attachment_count = attachment_count;
        this.internal_date = internal_date;
        this.message_id = message_id;
        this.preview = preview;
        this.mime_type = mime_type;
        this.normalized_subject_hash = normalized_subject_hash;
        this.empty = empty;
        this.read = read;
        this.flagged = flagged;
        this.answered = answered;
        this.forwarded = forwarded;
        this.message_part_id = message_part_id;
        this.uuid = uuid;
        this.html_body = html_body;
        this.is_task = is_task;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which detaches the entity from delete, update and
        // refresh.
        myDao = daoSession != null ? daoSession.getMailMessagesDao() : null;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public Integer getFolder_id() {
        return folder_id;
    }

    public void setFolder_id(Integer folder_id) {
        this.folder_id = folder_id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getFlags() {
        return flags;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public String getSender_list() {
        return sender_list;
    }

    public void setSender_list(String sender_list) {
        this.sender_list = sender_list;
    }

    public String getTo_list() {
        return to_list;
    }

    public void setTo_list(String to_list) {
        this.to_list = to_list;
    }

    public String getCc_list() {
        return cc_list;
    }

    public void setCc_list(String cc_list) {
        this.cc_list = cc_list;
    }

    public String getBcc_list() {
        return bcc_list;
    }

    public void setBcc_list(String bcc_list) {
        this.bcc_list = bcc_list;
    }

    public String getReply_to_list() {
        return reply_to_list;
    }

    public void setReply_to_list(String reply_to_list) {
        this.reply_to_list = reply_to_list;
    }

    public Integer getAttachment_count() {
        return attachment_count;
    }

    public void setAttachment_count(Integer attachment_count) {
        this.attachment_count = attachment_count;
    }

    public Long getInternal_date() {
        return internal_date;
    }

    public void setInternal_date(Long internal_date) {
        this.internal_date = internal_date;
    }

    public String getMessage_id() {
        return message_id;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getMime_type() {
        return mime_type;
    }

    public void setMime_type(String mime_type) {
        this.mime_type = mime_type;
    }

    public Integer getNormalized_subject_hash() {
        return normalized_subject_hash;
    }

    public void setNormalized_subject_hash(Integer normalized_subject_hash) {
        this.normalized_subject_hash = normalized_subject_hash;
    }

    public Integer getEmpty() {
        return empty;
    }

    public void setEmpty(Integer empty) {
        this.empty = empty;
    }

    public Integer getRead() {
        return read;
    }

    public void setRead(Integer read) {
        this.read = read;
    }

    public Integer getFlagged() {
        return flagged;
    }

    public void setFlagged(Integer flagged) {
        this.flagged = flagged;
    }

    public Integer getAnswered() {
        return answered;
    }

    public void setAnswered(Integer answered) {
        this.answered = answered;
    }

    public Integer getForwarded() {
        return forwarded;
    }

    public void setForwarded(Integer forwarded) {
        this.forwarded = forwarded;
    }

    public Integer getMessage_part_id() {
        return message_part_id;
    }

    public void setMessage_part_id(Integer message_part_id) {
        this.message_part_id = message_part_id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getHtml_body() {
        return html_body;
    }

    public void setHtml_body(String html_body) {
        this.html_body = html_body;
    }

    public Integer getIs_task() {
        return is_task;
    }

    public void setIs_task(Integer is_task) {
        this.is_task = is_task;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Fails with DaoException rather than a NullPointerException when no session has been
        // attached, including after deserialization.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Stores the current field values, including any set by populateFromGetMessageCursor.
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Overwrites this object's fields from the database, discarding unsaved setter changes.
        myDao.refresh(this);
    }

    /**
     * Copies 19 of the 27 fields from the cursor's current row, reading each column by a fixed
     * index rather than by name. The cursor must be positioned on a row. Its query must put the
     * columns in exactly this order and supply at least 25 of them, because index 24 is read.
     * Indices 4, 12, 13, 15, 16 and 22 are skipped. If the query's column list is reordered,
     * values shift into the wrong fields without an error as long as the types still convert.
     */
    public void populateFromGetMessageCursor(final Cursor cursor)
            throws MessagingException {
        // A null subject becomes the empty string, so getSubject never returns null after this
        // method runs.
        String subject = cursor.getString(0);
        if (subject==null){
            subject = "";
        }
        this.setSubject(subject);
        // Unlike subject and preview, the address lists and uid are stored as returned, so they
        // may be null.
        this.setSender_list(cursor.getString(1));
        // getLong returns a primitive that is boxed into the field, so date is never null after
        // this call. What a NULL column yields depends on the Cursor implementation.
        this.setDate(cursor.getLong(2));
        // internal_date comes from column 11, out of sequence with its neighbours. The order of
        // these setter calls does not matter; only the index each one reads does.
        this.setInternal_date(cursor.getLong(11));
        this.setUid(cursor.getString(3));
        // The id is taken from column 5 of the row and replaces any id set earlier. Reusing one
        // object for several rows therefore leaves it holding the id of the last row read.
        this.setId(cursor.getInt(5));
        this.setTo_list(cursor.getString(6));
        this.setCc_list(cursor.getString(7));
        this.setBcc_list(cursor.getString(8));
        this.setReply_to_list(cursor.getString(9));
        // Read with getInt, so attachment_count and the integer fields set below are always
        // non-null after this call.
        this.setAttachment_count(cursor.getInt(10));
        String preview = cursor.getString(14);
        // As with subject, a null preview is stored as the empty string.
        if (preview==null){
            preview = "";
        }
        this.setPreview(preview);
        // Columns 17 to 21 hold deleted, read, flagged, answered and forwarded, in that order.
        this.setDeleted(cursor.getInt(17));
        this.setRead(cursor.getInt(18));
        this.setFlagged(cursor.getInt(19));
        this.setAnswered(cursor.getInt(20));
        this.setForwarded(cursor.getInt(21));
        // mime_type at index 23 and is_task at index 24 are the last columns read; index 22
        // between them is not read.
        this.setMime_type(cursor.getString(23));
        this.setIs_task(cursor.getInt(24));
    }
}
