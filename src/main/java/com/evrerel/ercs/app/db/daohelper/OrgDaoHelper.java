/*
 * Gives IDaoHelper access to the Organization table through greenDAO, plus lookups for the root
 * node and a node's direct children. Organization keys are strings, so ids pass straight to the
 * DAO without parsing. Each successful write posts an OrgDaoEvent naming the kind of change on the
 * default EventBus, only after the database call has returned. A missing DAO, an empty id or a
 * failed cast yields false and posts nothing. One instance is shared through getInstance until
 * release clears it.
 */
package com.evrerel.ercs.app.db.daohelper;

import android.text.TextUtils;

import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.bean.Organization;
import com.evrerel.ercs.app.db.dao.OrganizationDao;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.contact.OrgDaoEvent;
import com.evrerel.ercs.common.utils.MyLogger;

import org.greenrobot.greendao.query.QueryBuilder;
import de.greenrobot.event.EventBus;

import java.util.List;

public class OrgDaoHelper implements IDaoHelper {

    private static final String LOG_TAG = "OrgDaoHelper";

    private static OrgDaoHelper instance;

    /**
     * Null when the constructor could not reach the session; the methods test it before any query.
     */
    private OrganizationDao orgDao;

    public OrgDaoHelper() {

        try {
            orgDao = DbManager.getInstance().getDaoSession().getOrganizationDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static OrgDaoHelper getInstance() {
        if (instance == null) {
            instance = new OrgDaoHelper();
        }
        return instance;
    }

    @Override
    public <T> boolean addData(T t) {
        try {

            MyLogger.getLogger(LOG_TAG).d("Add data: orgdao is null ?" + (orgDao == null) + ",t is null ? " + (t == null));
            if (orgDao != null && t != null) {
                // insertOrReplace replaces any row with the same org key. ADD_SINGLE follows only
                // if the write returned without throwing.
                orgDao.insertOrReplace((Organization) t);
                notifyEventBus(new OrgDaoEvent(OrgDaoEvent.EventType.ADD_SINGLE));
                return true;
            }
        } catch (ClassCastException e) {
            MyLogger.getLogger(LOG_TAG).d("Add data: exception:" + e.toString());
        }
        return false;
    }

    @Override
    public <T> boolean addList(Iterable<T> t) {
        try {
            MyLogger.getLogger(LOG_TAG).d("Add data: orgdao is null ?" + (orgDao == null) + ",t is null ? " + (t == null));
            if (orgDao != null && t != null) {
                // Written in one transaction. An Iterable that is not a List fails the cast and
                // returns false with no event.
                orgDao.insertOrReplaceInTx((List<Organization>) t);
                notifyEventBus(new OrgDaoEvent(OrgDaoEvent.EventType.ADD_LIST));
                return true;
            }
        } catch (ClassCastException e) {
            MyLogger.getLogger(LOG_TAG).e("addList : exception:" + e.toString(), e);
        }
        return false;
    }

    @Override
    public <T> boolean updateData(T t) {
        try {
            MyLogger.getLogger(LOG_TAG).d("Add data: orgdao is null ?" + (orgDao == null) + ",t is null ? " + (t == null));
            if (orgDao != null && t != null) {
                orgDao.update((Organization) t);
                notifyEventBus(new OrgDaoEvent(OrgDaoEvent.EventType.UPDATE_SINGLE));
                return true;
            }
        } catch (ClassCastException e) {
            MyLogger.getLogger(LOG_TAG).e("updateData: exception:" + e.toString());
        }
        return false;
    }

    @Override
    public boolean deleteData(String id) {
        boolean ret = false;
        MyLogger.getLogger(LOG_TAG).d("Add data: orgdao is null ?" + (orgDao == null) + ",id is null ? " + TextUtils.isEmpty(id));
        if (orgDao != null && !TextUtils.isEmpty(id)) {
            // True and DELETE_SINGLE follow whenever the id is non-empty, whether or not a row
            // with that key existed.
            orgDao.deleteByKey(id);
            notifyEventBus(new OrgDaoEvent(OrgDaoEvent.EventType.DELETE_SINGLE));
            ret = true;
        }
        return ret;
    }

    @Override
    public <T> boolean deleteList(Iterable<T> t) {
        try {
            MyLogger.getLogger(LOG_TAG).d("Add data: orgdao is null ?" + (orgDao == null) + ",t is null ? " + (t == null));
            if (orgDao != null && t != null) {
                orgDao.deleteInTx((List<Organization>) t);
                notifyEventBus(new OrgDaoEvent(OrgDaoEvent.EventType.DELETE_LIST));
                return true;
            }
        } catch (ClassCastException e) {
            MyLogger.getLogger(LOG_TAG).e("deleteList: exception:" + e.toString());
        }
        return false;
    }

    /**
     * Deletes every row whose key is in ids in one transaction and posts a single DELETE_LIST, the
     * same event type deleteList and deleteAll use. A null or empty list returns false without
     * touching the database.
     */
    public boolean deleteListByIds(List<String> ids) {
        try {
            MyLogger.getLogger().e("OrgDaoHelperdeleteListByIds :orgDao is null ? " + (orgDao == null) + ",isd is null ? " + (ids == null));
            if (orgDao != null && ids != null && ids.size() > 0) {
                orgDao.deleteByKeyInTx(ids);
                notifyEventBus(new OrgDaoEvent(OrgDaoEvent.EventType.DELETE_LIST));
                return true;
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            MyLogger.getLogger().e("OrgDaoHelperdeleteListByIds exception:" + e.toString(), e);
        }
        return false;
    }

    @Override
    public Organization getDataById(String id) {
        try {
            MyLogger.getLogger().e("OrgDaoHelperdeleteListByIds :orgDao is null ? " + (orgDao == null) + ",isd is null ? " + TextUtils.isEmpty(id));
            if (orgDao != null && !TextUtils.isEmpty(id)) {
                // load returns null when no organization has this key.
                return orgDao.load(id);
            }
        } catch (ClassCastException e) {
            MyLogger.getLogger().e("OrgDaoHelpergetDataById exception:" + e.toString());
        }
        return null;
    }

    /**
     * Finds the organization whose parent id is the text "0", treated here as the root. unique
     * returns null when none matches, and greenDAO throws a DaoException when several do, which
     * the ClassCastException handler does not catch.
     */
    public Organization getRootOrg() {
        try {
            if (orgDao != null) {
                QueryBuilder<Organization> qb = orgDao.queryBuilder();
                qb.where(OrganizationDao.Properties.Parent_id.eq("0"));
                return qb.unique();
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            MyLogger.getLogger().e("OrgDaoHelpergetRootOrg exception:" + e.toString());
        }
        return null;
    }

    @Override
    public List getAllData() {
        if (orgDao != null) {
            // loadAll reads every row; the method returns null rather than an empty list when the
            // DAO is missing.
            return orgDao.loadAll();
        }
        return null;
    }

    /**
     * Returns only the direct children of org, meaning rows whose parent id equals its org id,
     * sorted by ascending priority level; deeper levels need repeated calls. org must be non-null
     * whenever the DAO exists, because its id is read before the query.
     */
    public List getDescdents(Organization org) {
        List<Organization> list = null;
        if (orgDao != null) {
            String orgId = org.getOrg_id();

            QueryBuilder<Organization> qb = orgDao.queryBuilder();
            qb.where(OrganizationDao.Properties.Parent_id.eq(orgId));
            qb.orderAsc(OrganizationDao.Properties.Priority_level);

            list = qb.list();
        }

        return list;
    }

    @Override
    public boolean hasKey(String id) {
        boolean ret = false;
        if (orgDao != null && !TextUtils.isEmpty(id)) {
            QueryBuilder<Organization> qb = orgDao.queryBuilder();
            qb.where(OrganizationDao.Properties.Org_id.eq(id));
            // Counts rows with this org id instead of loading them; any count above zero gives
            // true.
            long size = qb.buildCount().count();
            if (size > 0) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public long getTotalCount() {
        if (orgDao == null) {
            return 0;
        }
        QueryBuilder<Organization> qb = orgDao.queryBuilder();
        return qb.buildCount().count();
    }

    @Override
    public boolean deleteAll() {
        boolean ret = false;
        if (orgDao != null) {
            orgDao.deleteAll();
            // Posts DELETE_LIST, the same event type used for list deletes, after every row is
            // removed.
            notifyEventBus(new OrgDaoEvent(OrgDaoEvent.EventType.DELETE_LIST));
            ret = true;
        }
        return ret;
    }

    @Override
    public void notifyEventBus(IEventType eventType) {
        EventBus.getDefault().post(eventType);
    }

    /**
     * Only clears the shared reference, so the next getInstance builds a helper that re-reads the
     * DAO.
     */
    public void release() {
        instance = null;
    }
}
