/*
 * Wraps the greenDAO NotificationDao behind the IDaoHelper operations, so callers store, look up,
 * count and delete Notification rows through one shared instance. The DAO is fetched once from
 * DbManager's session when the helper is built. If that fetch fails, the field stays null and
 * every method returns false, null or 0 instead of touching the database. Writes post no event by
 * themselves; a caller that wants listeners told calls notifyEventBus.
 */
package com.evrerel.ercs.app.db.daohelper;

import android.text.TextUtils;

import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.bean.Notification;
import com.evrerel.ercs.app.db.dao.NotificationDao;
import com.evrerel.ercs.app.event.base.IEventType;

import org.greenrobot.greendao.query.QueryBuilder;
import de.greenrobot.event.EventBus;

import java.util.List;

public class NotificationDaoHelper implements IDaoHelper {

    private static final String LOG_TAG = "ContactDaoHelper";

    /**
     * Created lazily by getInstance and shared by all callers until release clears it.
     */
    private static NotificationDaoHelper instance;

    private NotificationDao notificationDao;

    /**
     * Any exception from DbManager or the session is printed and swallowed, leaving
     * notificationDao null, which is the state every method checks first.
     */
    public NotificationDaoHelper() {

        try {
            notificationDao = DbManager.getInstance().getDaoSession().getNotificationDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the helper on the first call or after release, so a new instance re-reads the DAO
     * from the current session.
     */
    public static NotificationDaoHelper getInstance() {
        if (instance == null) {
            instance = new NotificationDaoHelper();
        }
        return instance;
    }

    @Override
    public <T> boolean addData(T t) {
        try {

            if (notificationDao != null && t != null) {
                // insertOrReplace overwrites a row with the same primary key, so adding a known
                // notification acts as an update. A t that is not a Notification throws
                // ClassCastException and yields false.
                notificationDao.insertOrReplace((Notification) t);
                return true;
            }
        } catch (ClassCastException e) {

        }
        return false;
    }

    @Override
    public <T> boolean addList(Iterable<T> t) {
        try {
            if (notificationDao != null && t != null) {
                // The cast only checks that t is a List, so any other Iterable lands in the catch
                // and returns false. The whole list is written in one transaction.
                notificationDao.insertOrReplaceInTx((List<Notification>) t);
                return true;
            }
        } catch (ClassCastException e) {

        }
        return false;
    }

    @Override
    public <T> boolean updateData(T t) {
        try {
            if (notificationDao != null && t != null) {
                notificationDao.update((Notification) t);
                return true;
            }
        } catch (ClassCastException e) {

        }
        return false;
    }

    @Override
    public boolean deleteData(String id) {
        boolean ret = false;
        // The id must be the decimal text of the long key: "42" deletes row 42, while non-numeric
        // text makes Long.parseLong throw NumberFormatException, which this method does not catch.
        // True is returned even when no row had that key.
        if (notificationDao != null && !TextUtils.isEmpty(id)) {

            notificationDao.deleteByKey(Long.parseLong(id));
            ret = true;
        }
        return ret;
    }

    @Override
    public <T> boolean deleteList(Iterable<T> t) {
        try {
            if (notificationDao != null && t != null) {
                notificationDao.deleteInTx((List<Notification>) t);
                return true;
            }
        } catch (ClassCastException e) {

        }
        return false;
    }

    @Override
    public Notification getDataById(String id) {
        try {
            if (notificationDao != null && !TextUtils.isEmpty(id)) {
                // load returns null when no row has the key. A non-numeric id throws
                // NumberFormatException, which the ClassCastException handler does not catch.
                return notificationDao.load(Long.parseLong(id));
            }
        } catch (ClassCastException e) {

        }
        return null;
    }

    @Override
    public List getAllData() {
        // Stays null, not an empty list, when the DAO is missing.
        List<Notification> result = null;
        if (notificationDao != null) {
            QueryBuilder<Notification> qb = notificationDao.queryBuilder();
            result = qb.list();
        }

        return result;
    }

    @Override
    public boolean hasKey(String id) {
        boolean ret = false;
        if (notificationDao != null && !TextUtils.isEmpty(id)) {
            QueryBuilder<Notification> qb = notificationDao.queryBuilder();
            qb.where(NotificationDao.Properties.Id.eq(id));
            // Counts matching rows instead of loading them; any count above zero means the key
            // exists.
            long size = qb.buildCount().count();
            if (size > 0) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public long getTotalCount() {
        if (notificationDao == null) {
            return 0;
        }
        QueryBuilder<Notification> qb = notificationDao.queryBuilder();
        return qb.buildCount().count();
    }

    @Override
    public boolean deleteAll() {
        boolean ret = false;
        if (notificationDao != null) {
            notificationDao.deleteAll();
            ret = true;
        }
        return ret;
    }

    @Override
    public void notifyEventBus(IEventType eventType) {
        EventBus.getDefault().post(eventType);
    }

    /**
     * Returns the first row whose address equals the argument. No ordering is set, so when several
     * rows match, which one comes first is up to the database. Returns null when none match or the
     * DAO is missing.
     */
    public Notification getNotifyByAddress(String address) {
        Notification result = null;
        if (notificationDao != null && address != null) {
            QueryBuilder<Notification> qb = notificationDao.queryBuilder();
            qb.where(NotificationDao.Properties._address.eq(address));
            List<Notification> list = qb.list();
            if (list != null && list.size() != 0) {
                result = list.get(0);
            }
        }
        return result;
    }

    /**
     * Only drops the shared reference, so the next getInstance builds a fresh helper.
     */
    public void release() {
        instance = null;
    }
}
