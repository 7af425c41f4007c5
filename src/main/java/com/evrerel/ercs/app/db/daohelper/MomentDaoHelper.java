/*
 * Keeps moment rows through the generated Moment DAO and announces successful writes on the
 * default EventBus. Each add, update and delete except deleteAll calls the DAO first and posts a
 * new MomentDaoEvent only after the call returns, so an exception skips the event. load and
 * deleteByKey use a String key directly, while hasKey matches the moment_id column. The helper is
 * a lazily created singleton, and release clears it through setEmpty.
 */
package com.evrerel.ercs.app.db.daohelper;

import android.text.TextUtils;

import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.bean.Moment;
import com.evrerel.ercs.app.db.dao.MomentDao;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.workmoment.MomentDaoEvent;

import org.greenrobot.greendao.query.QueryBuilder;
import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Description:工作圈信息DAO层
 */
public class MomentDaoHelper implements IDaoHelper {
    private static final String LOG_TAG = "MomentDaoHelper";
    private static MomentDaoHelper instance = null;
    /**
     * Null when the constructor's lookup throws; every method checks it and then returns false,
     * null or 0.
     */
    private MomentDao momentDao;

    public static MomentDaoHelper getInstance() {
        if (instance == null) {
            instance = new MomentDaoHelper();
        }
        return instance;
    }

    /**
     * Public, so instances other than the singleton can be created, and each one reads the DAO
     * reference from DbManager.
     */
    public MomentDaoHelper() {
        try {
            momentDao = DbManager.getInstance().getDaoSession().getMomentDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public <T> boolean addData(T t) {
        try {
            if (null != momentDao && null != t) {
                // The single entity goes through the varargs batch call, so it is written in its
                // own transaction with insert-or-replace semantics; any exception is printed and
                // yields false.
                momentDao.insertOrReplaceInTx((Moment) t);
                notifyEventBus(new MomentDaoEvent());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public <T> boolean addList(Iterable<T> t) {
        try {
            if (null != momentDao && null != t) {
                // An argument that is not a List fails this cast and is caught below, giving false
                // and no event.
                momentDao.insertOrReplaceInTx((List<Moment>) t);
                notifyEventBus(new MomentDaoEvent());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public <T> boolean updateData(T t) {
        try {
            if (null != momentDao && null != t) {
                momentDao.update((Moment) t);
                notifyEventBus(new MomentDaoEvent());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike the other writes, this method has no try block, so a DAO exception reaches the caller
     * and no event is posted.
     */
    @Override
    public boolean deleteData(String id) {
        if (null != momentDao && !TextUtils.isEmpty(id)) {
            momentDao.deleteByKey(id);
            notifyEventBus(new MomentDaoEvent());
            return true;
        }
        return false;
    }

    @Override
    public <T> boolean deleteList(Iterable<T> t) {
        try {
            if (null != momentDao && null != t) {
                momentDao.deleteInTx((List<Moment>) t);
                notifyEventBus(new MomentDaoEvent());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Loads by String primary key, and the caller's T is an unchecked cast, so a mismatched T
     * fails where the caller uses the result. Returns null when the DAO is missing.
     */
    @Override
    public <T> T getDataById(String id) {
        try {
            if (null != momentDao) {
              return  (T)momentDao.load(id);
            }
        } catch (ClassCastException e) {
        }
        return null;
    }

    /**
     * Returns all moments, newest create_time first, or null when the DAO is missing.
     */
    @Override
    public List getAllData() {
        List<Moment> momentList = null;
        if (null != momentDao) {
            QueryBuilder<Moment> qb = momentDao.queryBuilder();
            qb.orderDesc(MomentDao.Properties.Create_time);
            momentList = qb.list();
        }
        return momentList;
    }

    /**
     * True when at least one row has this moment_id; an empty id returns false without a query.
     */
    @Override
    public boolean hasKey(String momentId) {
        boolean isSuccess = false;
        if (null != momentDao && !TextUtils.isEmpty(momentId)) {
            QueryBuilder<Moment> qb = momentDao.queryBuilder();
            qb.where(MomentDao.Properties.Moment_id.eq(momentId));
            isSuccess = qb.buildCount().count() > 0;
        }
        return isSuccess;
    }

    @Override
    public long getTotalCount() {
        long size = 0;
        if (null == momentDao) {
            size = 0;
        } else {
            QueryBuilder<Moment> qb = momentDao.queryBuilder();
            size = qb.buildCount().count();
        }
        return size;
    }

    /**
     * Clears the table without posting a MomentDaoEvent, unlike the other writes.
     */
    @Override
    public boolean deleteAll() {
        boolean isSuccess = false;
        if (null != momentDao) {
            momentDao.deleteAll();
            isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    public void notifyEventBus(IEventType eventType) {
        EventBus.getDefault().post(eventType);
    }

    /**
     * Drops the singleton; the next getInstance builds a new helper that reads the DAO again.
     */
    public void release() {
        MomentDaoHelper.setEmpty();
    }

    private static void setEmpty() {
        instance = null;
    }

}
