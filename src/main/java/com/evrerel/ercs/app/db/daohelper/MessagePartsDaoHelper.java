/*
 * Gives access to the message parts table through a singleton whose DAO is read once from
 * DbManager's session. Of the contract, only deleteAll reaches the database: it removes every row
 * and returns true, or returns false if the DAO lookup failed. release drops the singleton, so the
 * next getInstance reads the DAO again.
 */
package com.evrerel.ercs.app.db.daohelper;

import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.dao.MessagePartsDao;
import com.evrerel.ercs.app.event.base.IEventType;

import java.util.List;

/**
 * 消息中部分消息片段Dao帮助类
 */
public class MessagePartsDaoHelper implements IDaoHelper {


    private static final String LOG_TAG = "MessagePartsDaoHelper";
    private static MessagePartsDaoHelper instance = null;
    private MessagePartsDao messagePartsDao = null;

    private MessagePartsDaoHelper() {
        try {
            // A failure here is printed and leaves messagePartsDao null, which deleteAll reports
            // as false.
            messagePartsDao = DbManager.getInstance().getDaoSession().getMessagePartsDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static MessagePartsDaoHelper getInstance() {
        if (instance == null) {
            instance = new MessagePartsDaoHelper();
        }
        return instance;
    }

    @Override
    public <T> boolean addData(T t) {
        return true;
    }

    @Override
    public <T> boolean addList(Iterable<T> t) {
        return true;
    }

    @Override
    public <T> boolean updateData(T t) {
        return true;
    }

    @Override
    public boolean deleteData(String id) {
        return true;
    }

    @Override
    public <T> boolean deleteList(Iterable<T> t) {
        return true;
    }

    @Override
    public <T> T getDataById(String id) {
        return null;
    }

    @Override
    public List getAllData() {
        return null;
    }

    @Override
    public boolean hasKey(String id) {
        return false;
    }

    @Override
    public long getTotalCount() {
        return 0;
    }

    @Override
    public boolean deleteAll() {
        boolean isSuccess = false;
        if (messagePartsDao != null) {
            messagePartsDao.deleteAll();
            isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    public void notifyEventBus(IEventType event) {
    }


    /**
     * 清空占用内存即instance字段设为null
     */
    public void release() {
        instance = null;
    }
}
