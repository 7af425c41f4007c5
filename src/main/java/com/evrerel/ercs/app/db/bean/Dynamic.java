/*
 * greenDAO entity for one entry linked to a task by taskId. After __setDaoSession, delete, update
 * and refresh go through DynamicDao, and each one throws DaoException while the entity is
 * detached. The public progress field sits outside both constructors, so it starts at 0 on every
 * new instance.
 */
package com.evrerel.ercs.app.db.bean;

import com.evrerel.ercs.app.db.dao.DaoSession;
import com.evrerel.ercs.app.db.dao.DynamicDao;

import org.greenrobot.greendao.DaoException;

public class Dynamic {

    private Long dynamicId;
    /**
     * Primitive long, so an unset task id is 0, not null.
     */
    private long taskId;
    /**
     * Boxed Integer that may be null, so callers comparing it must handle null before unboxing.
     */
    private Integer read;
    /**
     * 语音是否已阅读
     */
    private Integer voiceRead;
    private Integer type;
    private String content;
    private Integer contentType;
    private String creator;
    private Long timeOfCreate;
    private Long timeOfUpdate;
    private Integer action; //自己定义的任务动态登陆后创建任务成功,回调的action类型
    private Long packetId;

    //========= trash field =======================
    public int progress = 0;

    /**
     * Transient and set only through __setDaoSession.
     */
    private transient DaoSession daoSession;

    private transient DynamicDao myDao;

    public Dynamic() {
    }

    /**
     * Sets only the key; every other field stays null, or 0 for taskId and progress.
     */
    public Dynamic(Long dynamicId) {
        this.dynamicId = dynamicId;
    }

    public Dynamic(Long dynamicId, long taskId, Integer read, Integer voiceRead, Integer type, String content,
                   Integer contentType, String creator, Long timeOfCreate, Long timeOfUpdate, Integer action, Long packetId) {
        this.dynamicId = dynamicId;
        this.taskId = taskId;
        this.read = read;
        this.voiceRead = voiceRead;
        this.type = type;
        this.content = content;
        this.contentType = contentType;
        this.creator = creator;
        this.timeOfCreate = timeOfCreate;
        this.timeOfUpdate = timeOfUpdate;
        this.action = action;
        this.packetId = packetId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity, after which delete, update and refresh throw.
        myDao = daoSession != null ? daoSession.getDynamicDao() : null;
    }

    public Long getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(Long dynamicId) {
        this.dynamicId = dynamicId;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public Integer getRead() {
        return read;
    }

    public void setRead(Integer read) {
        this.read = read;
    }

    public Integer getVoiceRead() {
        return voiceRead;
    }

    public void setVoiceRead(Integer voiceRead) {
        this.voiceRead = voiceRead;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getContentType() {
        return contentType;
    }

    public void setContentType(Integer contentType) {
        this.contentType = contentType;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Long getTimeOfCreate() {
        return timeOfCreate;
    }

    public void setTimeOfCreate(Long timeOfCreate) {
        this.timeOfCreate = timeOfCreate;
    }

    public Long getTimeOfUpdate() {
        return timeOfUpdate;
    }

    public void setTimeOfUpdate(Long timeOfUpdate) {
        this.timeOfUpdate = timeOfUpdate;
    }

    public Integer getAction() {
        return action;
    }

    public void setAction(Integer action) {
        this.action = action;
    }

    public Long getPacketId() {
        return packetId;
    }

    public void setPacketId(Long packetId) {
        this.packetId = packetId;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is null until __setDaoSession receives a non-null session, and again after it
        // receives null.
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
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }




}
