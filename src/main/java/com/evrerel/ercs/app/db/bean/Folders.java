/*
 * Holds one folder record as boxed fields, filled through the constructors and setters or by the
 * DAO layer. Once a DaoSession is attached with __setDaoSession, the delete, update and refresh
 * methods pass this object to the folders DAO taken from that session. Until then, or after a null
 * session is attached, each of them throws DaoException. Every field is an object type, so any of
 * them can be null, and all of them are null after the no-argument constructor.
 */
package com.evrerel.ercs.app.db.bean;

import com.evrerel.ercs.app.db.dao.DaoSession;
import com.evrerel.ercs.app.db.dao.FoldersDao;

import org.greenrobot.greendao.DaoException;

public class Folders {

    /**
     * Boxed, so it stays null until a constructor or setId assigns it.
     */
    private Integer id;
    private String name;
    private Integer last_updated;
    private Integer unread_count;
    private Integer visible_limit;
    private String status;
    private String push_state;
    private Integer last_pushed;
    private Integer flagged_count;
    private Integer integrate;
    private Integer top_group;
    private String poll_class;
    private String push_class;
    private String display_class;
    private String notify_class;
    private String uuid;
    private String type;

    /**
     * Replaced together with myDao in __setDaoSession. It is transient, so Java serialization
     * would leave both references out.
     */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient FoldersDao myDao;


    /**
     * Creates an empty, detached record: every field is null, and the active-entity methods throw
     * until a session is attached.
     */
    public Folders() {
    }

    /**
     * Sets only the id. The other fields stay null and the object is still detached.
     */
    public Folders(Integer id) {
        this.id = id;
    }

    /**
     * Arguments are assigned in the same order as the fields are declared. Many neighbouring
     * parameters share the type Integer or String, so a call with two swapped arguments still
     * compiles and stores values in the wrong fields.
     */
    public Folders(Integer id, String name, Integer last_updated, Integer unread_count, Integer visible_limit, String status, String push_state, Integer last_pushed, Integer flagged_count, Integer integrate, Integer top_group, String poll_class, String push_class, String display_class, String notify_class, String uuid, String type) {
        this.id = id;
        this.name = name;
        this.last_updated = last_updated;
        this.unread_count = unread_count;
        this.visible_limit = visible_limit;
        this.status = status;
        this.push_state = push_state;
        this.last_pushed = last_pushed;
        this.flagged_count = flagged_count;
        this.integrate = integrate;
        this.top_group = top_group;
        this.poll_class = poll_class;
        this.push_class = push_class;
        this.display_class = display_class;
        this.notify_class = notify_class;
        this.uuid = uuid;
        this.type = type;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // The DAO is looked up once here and cached. Passing null clears it as well, so detaching
        // this way also disables delete, update and refresh.
        myDao = daoSession != null ? daoSession.getFoldersDao() : null;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getLast_updated() {
        return last_updated;
    }

    public void setLast_updated(Integer last_updated) {
        this.last_updated = last_updated;
    }

    public Integer getUnread_count() {
        return unread_count;
    }

    public void setUnread_count(Integer unread_count) {
        this.unread_count = unread_count;
    }

    public Integer getVisible_limit() {
        return visible_limit;
    }

    public void setVisible_limit(Integer visible_limit) {
        this.visible_limit = visible_limit;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPush_state() {
        return push_state;
    }

    public void setPush_state(String push_state) {
        this.push_state = push_state;
    }

    public Integer getLast_pushed() {
        return last_pushed;
    }

    public void setLast_pushed(Integer last_pushed) {
        this.last_pushed = last_pushed;
    }

    public Integer getFlagged_count() {
        return flagged_count;
    }

    public void setFlagged_count(Integer flagged_count) {
        this.flagged_count = flagged_count;
    }

    public Integer getIntegrate() {
        return integrate;
    }

    public void setIntegrate(Integer integrate) {
        this.integrate = integrate;
    }

    public Integer getTop_group() {
        return top_group;
    }

    public void setTop_group(Integer top_group) {
        this.top_group = top_group;
    }

    public String getPoll_class() {
        return poll_class;
    }

    public void setPoll_class(String poll_class) {
        this.poll_class = poll_class;
    }

    public String getPush_class() {
        return push_class;
    }

    public void setPush_class(String push_class) {
        this.push_class = push_class;
    }

    public String getDisplay_class() {
        return display_class;
    }

    public void setDisplay_class(String display_class) {
        this.display_class = display_class;
    }

    public String getNotify_class() {
        return notify_class;
    }

    public void setNotify_class(String notify_class) {
        this.notify_class = notify_class;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // This guard is shared by the three active-entity methods. Without an attached session
        // there is no DAO to call, so the call fails with DaoException rather than a
        // NullPointerException.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // The object itself is passed, so the DAO works from its current field values.
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Writes the current in-memory values through the DAO, so changes made with setters before
        // this call are the ones stored.
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Reloads this same object from the database, so setter changes made since the last update
        // are overwritten.
        myDao.refresh(this);
    }

}
