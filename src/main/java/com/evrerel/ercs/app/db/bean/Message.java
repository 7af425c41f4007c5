/*
 * Holds one message record whose identity for equals and hashCode is its packet_id alone, not its
 * database id. __setDaoSession attaches the message DAO so that delete, update and refresh can
 * pass this object to it; while detached, each of them throws DaoException. The session and DAO
 * are transient, so a deserialized copy must be reattached before those calls work. toString
 * prints the fields together with the session and DAO references.
 */
package com.evrerel.ercs.app.db.bean;

import com.evrerel.ercs.app.db.dao.DaoSession;
import com.evrerel.ercs.app.db.dao.MessageDao;

import org.greenrobot.greendao.DaoException;

import java.io.Serializable;
import java.util.Date;

public class Message implements Serializable {

    /**
     * Plays no part in equals or hashCode, so two objects with different ids but the same
     * packet_id compare equal.
     */
    private Long id;
    /**
     * The only input to equals and hashCode. Changing it while the object is in a HashSet, or is a
     * HashMap key, leaves the object filed under its old hash, so lookups stop finding it.
     */
    private String packet_id;
    private String atContacts;
    private String conversation_id;
    private String content;
    private Integer status;
    private Integer content_type;
    private Integer read;
    private Integer send_recv;
    private String address;
    private Date time;
    private String scale;
    private String thumb_url;
    private String middle_url;
    private String origin_url;
    private String duration;
    private String title;
    private Integer play;
    private Integer task;
    private Long jimaoId;
    private Long guid;
    private String extra;

    /**
     * Transient, as is myDao, so neither survives serialization of this Serializable object.
     */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MessageDao myDao;


    /**
     * Empty and detached; packet_id is null, so it equals any other Message whose packet_id is
     * null.
     */
    public Message() {
    }

    /**
     * Sets only the id. Because equality ignores the id, two objects built this way with different
     * ids are still equal.
     */
    public Message(Long id) {
        this.id = id;
    }

    /**
     * Arguments are assigned in field declaration order. Neighbouring parameters of the same type,
     * such as the URL strings or the Integer flags, compile fine if swapped but land in the wrong
     * fields.
     */
    public Message(Long id, String packet_id, String atContacts, String conversation_id, String content, Integer status, Integer content_type, Integer read, Integer send_recv, String address, Date time, String scale, String thumb_url, String middle_url, String origin_url, String duration, String title, Integer play, Integer task, Long jimaoId, Long guid, String extra) {
        this.id = id;
        this.packet_id = packet_id;
        this.atContacts = atContacts;
        this.conversation_id = conversation_id;
        this.content = content;
        this.status = status;
        this.content_type = content_type;
        this.read = read;
        this.send_recv = send_recv;
        this.address = address;
        this.time = time;
        this.scale = scale;
        this.thumb_url = thumb_url;
        this.middle_url = middle_url;
        this.origin_url = origin_url;
        this.duration = duration;
        this.title = title;
        this.play = play;
        this.task = task;
        this.jimaoId = jimaoId;
        this.guid = guid;
        this.extra = extra;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null also clears myDao, so the three active-entity methods then throw.
        myDao = daoSession != null ? daoSession.getMessageDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPacket_id() {
        return packet_id;
    }

    public void setPacket_id(String packet_id) {
        this.packet_id = packet_id;
    }

    public String getAtContacts() {
        return atContacts;
    }

    public void setAtContacts(String atContacts) {
        this.atContacts = atContacts;
    }

    public String getConversation_id() {
        return conversation_id;
    }

    public void setConversation_id(String conversation_id) {
        this.conversation_id = conversation_id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getContent_type() {
        return content_type;
    }

    public void setContent_type(Integer content_type) {
        this.content_type = content_type;
    }

    public Integer getRead() {
        return read;
    }

    public void setRead(Integer read) {
        this.read = read;
    }

    public Integer getSend_recv() {
        return send_recv;
    }

    public void setSend_recv(Integer send_recv) {
        this.send_recv = send_recv;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public String getThumb_url() {
        return thumb_url;
    }

    public void setThumb_url(String thumb_url) {
        this.thumb_url = thumb_url;
    }

    public String getMiddle_url() {
        return middle_url;
    }

    public void setMiddle_url(String middle_url) {
        this.middle_url = middle_url;
    }

    public String getOrigin_url() {
        return origin_url;
    }

    public void setOrigin_url(String origin_url) {
        this.origin_url = origin_url;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getPlay() {
        return play;
    }

    public void setPlay(Integer play) {
        this.play = play;
    }

    public Integer getTask() {
        return task;
    }

    public void setTask(Integer task) {
        this.task = task;
    }

    public Long getJimaoId() {
        return jimaoId;
    }

    public void setJimaoId(Long jimaoId) {
        this.jimaoId = jimaoId;
    }

    public Long getGuid() {
        return guid;
    }

    public void setGuid(Long guid) {
        this.guid = guid;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Without an attached DAO the call fails with DaoException instead of a
        // NullPointerException.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Passes this object itself to the DAO for removal.
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Stores the current field values through the DAO.
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Reloads the fields from the database into this object, overwriting unsaved changes.
        myDao.refresh(this);
    }

    @Override
    public String toString() {
        // Prints every field except extra, plus the session and DAO references. With a session
        // attached, their own toString output is included. Null fields print as the text null
        // inside the quotes.
        return "Message{" +
                "id=" + id +
                ", packet_id='" + packet_id + '\'' +
                ", atContacts='" + atContacts + '\'' +
                ", conversation_id='" + conversation_id + '\'' +
                ", content='" + content + '\'' +
                ", status=" + status +
                ", content_type=" + content_type +
                ", read=" + read +
                ", send_recv=" + send_recv +
                ", address='" + address + '\'' +
                ", time=" + time +
                ", scale='" + scale + '\'' +
                ", thumb_url='" + thumb_url + '\'' +
                ", middle_url='" + middle_url + '\'' +
                ", origin_url='" + origin_url + '\'' +
                ", duration='" + duration + '\'' +
                ", title='" + title + '\'' +
                ", play=" + play +
                ", task=" + task +
                ", jimaoId=" + jimaoId +
                ", guid=" + guid +
                ", daoSession=" + daoSession +
                ", myDao=" + myDao +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Message, and equals stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        Message message = (Message) o;

        // Compares packet_id only. Two null packet_ids count as equal, while a null and a non-null
        // packet_id do not. Example: messages with ids 1 and 2 that both have packet_id "a" are
        // equal.
        return getPacket_id() != null ? getPacket_id().equals(message.getPacket_id()) : message.getPacket_id() == null;

    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal packet_ids give equal hashes, and a null packet_id hashes
        // to 0, the same value every other Message with a null packet_id gets.
        return getPacket_id() != null ? getPacket_id().hashCode() : 0;
    }
}
