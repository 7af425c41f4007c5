/*
 * Wraps the generated greenDAO ContactOrgDao for ContactOrg rows behind the IDaoHelper operations,
 * fetching the dao once from DbManager's session when a helper is built. Most write methods check
 * that the dao and argument exist, run the change, then post a ContactOrgDaoEvent on the default
 * EventBus so subscribers can reload. Queries run through greenDAO QueryBuilder filters on Org_id
 * or Uid. A shared instance is created lazily by getInstance and dropped by release, so the next
 * getInstance builds a new helper with a fresh dao lookup.
 */
package com.evrerel.ercs.app.db.daohelper;

import android.text.TextUtils;

import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.bean.ContactOrg;
import com.evrerel.ercs.app.db.dao.ContactOrgDao;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.contact.ContactOrgDaoEvent;
import com.evrerel.ercs.common.utils.MyLogger;

import org.greenrobot.greendao.query.QueryBuilder;
import de.greenrobot.event.EventBus;

import java.util.List;

public class ContactOrgDaoHelper implements IDaoHelper {

    private static final String LOG_TAG = "ContactDeptDaoHelper";

    /**
     * Shared helper handed out by getInstance; release sets it back to null.
     */
    private static ContactOrgDaoHelper instance;
    /**
     * Set once in the constructor and left null if the session lookup throws; most methods check
     * it first and then return false, 0 or null instead of touching the database.
     */
    private ContactOrgDao contactOrgDao;

    /** 定义获取实例的方法 **/
    public static ContactOrgDaoHelper getInstance() {
        // Created on the first call and reused until release clears it.
        if (ContactOrgDaoHelper.instance == null) {
            ContactOrgDaoHelper.instance = new ContactOrgDaoHelper();
        }
        return ContactOrgDaoHelper.instance;
    }

    /**
     * Exceptions from DbManager are caught and logged here, so a failed lookup leaves the dao null
     * rather than failing construction.
     */
    public ContactOrgDaoHelper() {
        try {
            contactOrgDao = DbManager.getInstance().getDaoSession().getContactOrgDao();
            MyLogger.getLogger(LOG_TAG).d("ContactOrgDaoHelper constructor ," +
                    "contactOrgDao is null ? " + (contactOrgDao == null));
        } catch (Exception e) {
            MyLogger.getLogger(LOG_TAG).w("ContactOrgDaoHelper exception !" + e.toString(), e);
        }
    }

    /**
     * insertOrReplaceInTx replaces a row with the same key instead of failing, so this works as an
     * upsert; a non-ContactOrg argument throws ClassCastException, which is caught and reported as
     * false.
     */
    @Override
    public <T> boolean addData(T newtData) {
        try {
            MyLogger.getLogger(LOG_TAG).d("ContactOrgDaoHelper addData ," +
                    "contactOrgDao is null ? " + (contactOrgDao == null) + ",t is null ? " + (newtData == null));
            if (contactOrgDao != null && newtData != null) {
                ContactOrg contactOrg = (ContactOrg) newtData;
                contactOrgDao.insertOrReplaceInTx(contactOrg);
                notifyEventBus(new ContactOrgDaoEvent());
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            MyLogger.getLogger(LOG_TAG).w("ContactOrgDaoHelper addData exception !" + e.toString(), e);
            return false;
        }
    }

    /**
     * The Iterable is cast to List, so any other Iterable fails the cast and returns false; all
     * rows are written in one transaction and one event covers the whole batch.
     */
    @Override
    public <T> boolean addList(Iterable<T> newtData) {
        try {
            MyLogger.getLogger(LOG_TAG).d("ContactOrgDaoHelper addList ," +
                    "contactOrgDao is null ? " + (contactOrgDao == null) + ",t is null ? " + (newtData == null));
            if (contactOrgDao != null && newtData != null) {
                List<ContactOrg> mList = (List<ContactOrg>) newtData;
                contactOrgDao.insertOrReplaceInTx(mList);
                notifyEventBus(new ContactOrgDaoEvent());
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            MyLogger.getLogger(LOG_TAG).w("ContactOrgDaoHelper addList exception !" + e.toString(), e);
            return false;
        }
    }

    /**
     * Uses update rather than insertOrReplace, so it is meant for rows already stored; any
     * exception from the dao is logged and returned as false.
     */
    @Override
    public <T> boolean updateData(T itemtData) {
        try {
            MyLogger.getLogger(LOG_TAG).d("ContactOrgDaoHelper updateData ," +
                    "contactOrgDao is null ? " + (contactOrgDao == null) + ",t is null ? " + (itemtData == null));
            if (contactOrgDao != null && itemtData != null) {
                ContactOrg contactOrg = (ContactOrg) itemtData;
                contactOrgDao.update(contactOrg);
                notifyEventBus(new ContactOrgDaoEvent());
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            MyLogger.getLogger(LOG_TAG).w("ContactOrgDaoHelper updateData exception !" + e.toString(), e);
            return false;
        }

    }

    @Override
    public boolean deleteData(String id) {
        MyLogger.getLogger(LOG_TAG).d("ContactOrgDaoHelper updateData ," +
                "contactOrgDao is null ? " + (contactOrgDao == null) + ",id is null ? " + TextUtils.isEmpty(id));
        if (contactOrgDao != null && !TextUtils.isEmpty(id)) {
            notifyEventBus(new ContactOrgDaoEvent());
            return true;
        } else {
            return false;
        }

    }

    /**
     * Removes the given entities by their keys in one transaction, then posts a single event.
     */
    @Override
    public <T> boolean deleteList(Iterable<T> itemtData) {
        try {
            MyLogger.getLogger(LOG_TAG).d("ContactOrgDaoHelper deleteList ," +
                    "contactOrgDao is null ? " + (contactOrgDao == null) + ",t is null ? " + (itemtData == null));
            if (contactOrgDao != null && itemtData != null) {
                List<ContactOrg> mList = (List<ContactOrg>) itemtData;
                contactOrgDao.deleteInTx(mList);
                notifyEventBus(new ContactOrgDaoEvent());
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            MyLogger.getLogger(LOG_TAG).w("ContactOrgDaoHelper deleteList exception !" + e.toString(), e);
            return false;
        }

    }

    private <T> void delete(ContactOrg t) {
        try {
            MyLogger.getLogger(LOG_TAG).d("ContactOrgDaoHelper delete ," +
                    "contactOrgDao is null ? " + (contactOrgDao == null));
            if (contactOrgDao != null && t != null) {
                contactOrgDao.delete(t);
            }
        } catch (Exception e) {
            MyLogger.getLogger(LOG_TAG).w("ContactOrgDaoHelper delete exception !" + e.toString(), e);
        }
    }

    @Override
    public <T> T getDataById(String id) {
        return null;
    }

    /**
     * Returns one org's rows sorted by Priority descending, then Pinyin ascending, so higher
     * priorities come first and ties are ordered by pinyin; returns null when the dao is missing
     * or orgId is empty, so callers need a null check.
     */
    public List getDataByOrgId(String orgId) {
        MyLogger.getLogger(LOG_TAG).d("ContactOrgDaoHelper getDataByOrgId ," +
                "contactOrgDao is null ? " + (contactOrgDao == null) + ",id is null ? " + TextUtils.isEmpty(orgId));
        List<ContactOrg> mList = null;
        if (contactOrgDao != null && !TextUtils.isEmpty(orgId)) {
            QueryBuilder<ContactOrg> queryBuilder = contactOrgDao.queryBuilder();
            queryBuilder.where(ContactOrgDao.Properties.Org_id.eq(orgId));
            queryBuilder.orderDesc(ContactOrgDao.Properties.Priority);
            queryBuilder.orderAsc(ContactOrgDao.Properties.Pinyin);
            mList = queryBuilder.list();
        }
        return mList;
    }

    @Override
    public List getAllData() {
        MyLogger.getLogger(LOG_TAG).d("ContactOrgDaoHelper getAllData ," +
                "contactOrgDao is null ? " + (contactOrgDao == null));
        List<ContactOrg> mList = null;
        if (contactOrgDao != null) {
            QueryBuilder<ContactOrg> queryBuilder = contactOrgDao.queryBuilder();
            mList = queryBuilder.list();
        }
        return mList;
    }

    /**
     * Deletes rows whose Uid is in ids, querying in batches of 100 so each IN clause stays
     * bounded; returns false for a null or empty list.
     */
    public boolean deleteListByIds(List<String> ids) {
        try {
            MyLogger.getLogger().d("ContactOrgDaoHelper:deleteListByIds ," +
                    "contactOrgDao is null ? " + (contactOrgDao == null));
            if (contactOrgDao != null && ids != null && ids.size() > 0) {
                MyLogger.getLogger().d("ContactOrgDaoHelper:deleteListByIds:" + ids.size());
                int perCount = 100;
                // The loop runs (size - 1) / 100 + 1 times; for 250 ids, (249) / 100 = 2, so k
                // takes 0, 1 and 2.
                for (int k = 0; k <= (ids.size() - 1) / perCount; k++) {
                    // The end index is clamped to the list size, so 250 ids give the ranges
                    // [0,100), [100,200) and [200,250).
                    List<String> batchList = ids.subList(k * perCount, (k + 1) * perCount > ids.size() ? ids
                            .size() : (k + 1) * perCount);
                    QueryBuilder<ContactOrg> queryBuilder = contactOrgDao.queryBuilder();
                    queryBuilder.where(ContactOrgDao.Properties.Uid.in(batchList));

                    // Matching entities are loaded first because deleteInTx takes entities; ids
                    // with no stored row simply match nothing.
                    contactOrgDao.deleteInTx(queryBuilder.list());
                }
                // A single event is posted after all batches finish, not one per batch.
                notifyEventBus(new ContactOrgDaoEvent());
                return true;
            }
            return false;
        } catch (ClassCastException e) {
            MyLogger.getLogger(LOG_TAG).w("ContactOrgDaoHelper delete exception !" + e.toString(), e);
        }
        return false;
    }


    /**
     * Unlike getDataByOrgId, uid is passed to the query without an emptiness check; returns null
     * only when the dao is missing.
     */
    public List getDataByUid(String uid) {
        List<ContactOrg> mList = null;
        if (contactOrgDao != null) {
            QueryBuilder<ContactOrg> queryBuilder = contactOrgDao.queryBuilder();
            queryBuilder.where(ContactOrgDao.Properties.Uid.eq(uid));
            mList = queryBuilder.list();
        }
        return mList;
    }

    @Override
    public boolean hasKey(String id) {
        MyLogger.getLogger(LOG_TAG).d("ContactOrgDaoHelper hasKey ," +
                "contactOrgDao is null ? " + (contactOrgDao == null) + ",id is null ? " + TextUtils.isEmpty(id));
        if (contactOrgDao != null && !TextUtils.isEmpty(id)) {
            QueryBuilder<ContactOrg> queryBuilder = contactOrgDao.queryBuilder();
            queryBuilder.where(ContactOrgDao.Properties.Uid.eq(id));
            return queryBuilder.buildCount().count() > 0;
        } else {
            return false;
        }
    }

    @Override
    public long getTotalCount() {
        MyLogger.getLogger(LOG_TAG).d("ContactOrgDaoHelper getTotalCount ," +
                "contactOrgDao is null ? " + (contactOrgDao == null));
        if (contactOrgDao == null) {
            return 0;
        }
        QueryBuilder<ContactOrg> queryBuilder = contactOrgDao.queryBuilder();
        return queryBuilder.buildCount().count();
    }


    @Override
    public boolean deleteAll() {
        MyLogger.getLogger(LOG_TAG).d("ContactOrgDaoHelper deleteAll ," +
                "contactOrgDao is null ? " + (contactOrgDao == null));
        if (contactOrgDao != null) {
            contactOrgDao.deleteAll();
            return true;
        } else {
            return false;
        }
    }

    public void joinSearch(String queryString) {

    }

    /**
     * Posts to the process-wide default EventBus; the write methods call it only after their
     * database call has returned.
     */
    @Override
    public void notifyEventBus(IEventType event) {
        EventBus.getDefault().post(event);
    }

    /**
     * Clears only the shared reference; a helper already held elsewhere keeps its dao, and the
     * next getInstance constructs a new one.
     */
    public void release() {
        setEmpty();
    }

    private static void setEmpty() {
        instance = null;
    }

}
