/*
 * Serializable contact entity for greenDAO. The full constructor takes the stored columns, and
 * __setDaoSession attaches the entity, after which delete, update and refresh go through that
 * session's ContactDao. getTitles loads the ContactOrg rows for this uid on first use and caches
 * them until resetTitles. The DAO handles are transient, so a deserialized copy is detached and
 * those calls throw DaoException until a session is set again.
 */
package com.evrerel.ercs.app.db.bean;

import com.evrerel.ercs.app.db.dao.ContactDao;
import com.evrerel.ercs.app.db.dao.ContactOrgDao;
import com.evrerel.ercs.app.db.dao.DaoSession;
import com.evrerel.ercs.contact.bean.UserDeptInfo;

import org.greenrobot.greendao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Contact implements Serializable {
    /**
     * 用户UID
     */
    private String uid;
    /**
     * 用户名
     */
    private String name;
    /**
     * 手机号
     */
    private String phone;
    /**
     * 座机号
     */
    private String tele;
    /**
     * 短号
     */
    private String shortphone;
    /**
     * 头像时间戳
     */
    private Long avatarTime;
    /**
     * 邮箱
     */
    private String mail;
    /**
     * 伙伴账号
     */
    private String imacct;
    /**
     * 名字拼音
     */
    private String pinyin;
    /**
     * 名字拼音首字母
     */
    private String pinyin_head;
    /**
     * 是否是多公司通讯录
     */
    private Boolean isMulti;
    /**
     * 在线状态
     */
    private String user_state;

    /**
     * Transient, so it is lost on serialization; getTitles needs it for a first load and throws
     * when it is null.
     */
    private transient DaoSession daoSession;
    /**
     * Neither constructor sets it; it is filled only through setDeptInfoList or created empty by
     * getDeptInfoList.
     */
    private   List<UserDeptInfo>  deptInfoList;
    /** Used for active entity operations. */
    private transient ContactDao myDao;

    /**
     * Cache for getTitles; null means not yet loaded or cleared by resetTitles.
     */
    private List<ContactOrg> titles;

    public Contact() {
    }

    /**
     * Sets only uid, which is the value getTitles queries ContactOrg by.
     */
    public Contact(String uid) {
        this.uid = uid;
    }

    /**
     * avatarTime and isMulti are boxed, so they may arrive and stay null.
     */
    public Contact(String uid, String name, String phone, String tele, String shortphone,
                   Long avatarTime, String mail, String imacct, String pinyin, String pinyin_head, Boolean isMulti,
                   String user_state) {
        this.uid = uid;
        this.name = name;
        this.phone = phone;
        this.tele = tele;
        this.shortphone = shortphone;
        this.avatarTime = avatarTime;
        this.mail = mail;
        this.imacct = imacct;
        this.pinyin = pinyin;
        this.pinyin_head = pinyin_head;
        this.isMulti = isMulti;
        this.user_state = user_state;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: myDao becomes null and delete, update and refresh
        // throw.
        myDao = daoSession != null ? daoSession.getContactDao() : null;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTele() {
        return tele;
    }

    public void setTele(String tele) {
        this.tele = tele;
    }

    public String getShortphone() {
        return shortphone;
    }

    public void setShortphone(String shortphone) {
        this.shortphone = shortphone;
    }

    public Long getAvatarTime() {
        return avatarTime;
    }

    public void setAvatarTime(Long avatarTime) {
        this.avatarTime = avatarTime;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getImacct() {
        return imacct;
    }

    public void setImacct(String imacct) {
        this.imacct = imacct;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getPinyin_head() {
        return pinyin_head;
    }

    public void setPinyin_head(String pinyin_head) {
        this.pinyin_head = pinyin_head;
    }

    public Boolean getIsMulti() {
        return isMulti;
    }

    public void setIsMulti(Boolean isMulti) {
        this.isMulti = isMulti;
    }

    public String getUser_state() {
        return user_state;
    }

    public void setUser_state(String user_state) {
        this.user_state = user_state;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ContactOrg> getTitles() {
        // Double-checked load: the query runs outside the lock, so two threads may both query, but
        // only the first result is stored and both return that one.
        if (titles == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ContactOrgDao targetDao = daoSession.getContactOrgDao();
            List<ContactOrg> titlesNew = targetDao._queryContact_Titles(uid);
            synchronized (this) {
                if(titles == null) {
                    titles = titlesNew;
                }
            }
        }
        return titles;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTitles() {
        // Uses the same lock that getTitles takes when storing, so a reset cannot interleave with
        // that store.
        titles = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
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
    public List<UserDeptInfo> getDeptInfoList() {
        // The new empty list is stored, so items a caller adds stay on this contact; the result is
        // never null.
        if(deptInfoList==null)
            deptInfoList= new ArrayList<UserDeptInfo>();
        return deptInfoList;
    }
    public void setDeptInfoList(List<UserDeptInfo> deptInfoList) {
        this.deptInfoList = deptInfoList;
    }


}
