package com.evrerel.ercs.app.db.bean;

import com.evrerel.ercs.app.db.dao.ContactDao;
import com.evrerel.ercs.app.db.dao.ContactOrgDao;
import com.evrerel.ercs.app.db.dao.DaoSession;

import org.greenrobot.greendao.DaoException;

/**
 * greenDAO entity linking a contact (uid) to one department (org_id) of a corporation, with the
 * duty and position the contact holds there. One contact may have several rows; they are the
 * targets of Contact.getTitles().
 */
public class ContactOrg {

    private Long id;
    /**
     * 用户UID
     */
    private String uid;
    /**
     * 公司ID
     */
    private Short corp_id;
    /**
     * 部门ID
     */
    private String org_id;
    /**
     * 职务
     */
    private String duty;
    /**
     * 职位
     */
    private String position;
    /**
     * 部门内排序, higher first
     */
    private Long priority;
    /**
     * 名字拼音
     */
    private String pinyin;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ContactOrgDao myDao;

    private Contact contact;
    private String contact__resolvedKey;

    public ContactOrg() {
    }

    public ContactOrg(Long id) {
        this.id = id;
    }

    public ContactOrg(Long id, String uid, Short corp_id, String org_id, String duty, String position,
                      Long priority, String pinyin) {
        this.id = id;
        this.uid = uid;
        this.corp_id = corp_id;
        this.org_id = org_id;
        this.duty = duty;
        this.position = position;
        this.priority = priority;
        this.pinyin = pinyin;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getContactOrgDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Short getCorp_id() {
        return corp_id;
    }

    public void setCorp_id(Short corp_id) {
        this.corp_id = corp_id;
    }

    public String getOrg_id() {
        return org_id;
    }

    public void setOrg_id(String org_id) {
        this.org_id = org_id;
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Long getPriority() {
        return priority;
    }

    public void setPriority(Long priority) {
        this.priority = priority;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    /** To-one relationship, resolved on first access (and again when uid changes). */
    public Contact getContact() {
        String __key = this.uid;
        if (contact__resolvedKey == null || !contact__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ContactDao targetDao = daoSession.getContactDao();
            Contact contactNew = __key == null ? null : targetDao.load(__key);
            synchronized (this) {
                contact = contactNew;
                contact__resolvedKey = __key;
            }
        }
        return contact;
    }

    public void setContact(Contact contact) {
        synchronized (this) {
            this.contact = contact;
            uid = contact == null ? null : contact.getUid();
            contact__resolvedKey = uid;
        }
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
