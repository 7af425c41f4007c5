/*
 * Reads and clears mail message rows through the generated MailMessages DAO, which the constructor
 * takes from DbManager's session. Mail is listed newest uid first, filtered by folder, counted as
 * unread where read equals 0, or searched by subject. A shared instance comes from getInstance,
 * but the public constructor and setMailMessagesDao also allow separate instances or a swapped
 * DAO. Every query uses whatever the field holds at the time of the call.
 */
package com.evrerel.ercs.app.db.daohelper;

import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.bean.MailMessages;
import com.evrerel.ercs.app.db.dao.MailMessagesDao;
import com.evrerel.ercs.app.event.base.IEventType;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

/**
 * 邮件消息Dao帮助类
 */
public class MailMessageDaoHelper implements IDaoHelper {


    private static final String LOG_TAG = "MailMessageDaoHelper";
    private static MailMessageDaoHelper instance = null;
    /**
     * Null when the constructor's lookup throws. The guarded methods then return null, false or 0,
     * while queryMailForSearch requires the field to be set.
     */
    private MailMessagesDao mailMessagesDao = null;

    public MailMessagesDao getMailMessageDao() {
        return mailMessagesDao;
    }

    /**
     * Replaces the DAO for all later calls on this instance, including the shared singleton.
     */
    public void setMailMessagesDao(MailMessagesDao mailMessagesDao) {
        this.mailMessagesDao = mailMessagesDao;
    }

    public MailMessageDaoHelper() {
        try {
            mailMessagesDao = DbManager.getInstance().getDaoSession().getMailMessagesDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static MailMessageDaoHelper getInstance() {
        if (instance == null) {
            instance = new MailMessageDaoHelper();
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

    /**
     * Returns every row ordered by uid descending, or null when the DAO is missing.
     */
    @Override
    public List getAllData() {
        List<MailMessages> mailList = null;
        if (mailMessagesDao != null) {
            QueryBuilder<MailMessages> qb = mailMessagesDao.queryBuilder();
            qb.orderDesc(MailMessagesDao.Properties.Uid);
            mailList = qb.list();
        }
        return mailList;
    }

    /**
     * The caller chooses the element type through an unchecked cast. The method returns the first
     * row with this uid, or null. A T other than MailMessages fails with ClassCastException where
     * the caller uses the result.
     */
    public <T> T getDataByUid(String uid) {
        if (mailMessagesDao != null) {
            QueryBuilder<MailMessages> qb = mailMessagesDao.queryBuilder();
            qb.where(MailMessagesDao.Properties.Uid.eq(uid));
            List<T> result = (List<T>) qb.list();
            if (result.size() > 0) {
                return result.get(0);
            }
        }
        return null;
    }

    /**
     * Returns the rows of one folder that have a uid, newest uid first; rows with a null uid are
     * left out.
     */
    public List getData(int folderId) {
        List<MailMessages> mailList = null;
        if (mailMessagesDao != null) {
            QueryBuilder<MailMessages> qb = mailMessagesDao.queryBuilder();
            qb.where(MailMessagesDao.Properties.Folder_id.eq(folderId), MailMessagesDao.Properties.Uid.isNotNull());
            qb.orderDesc(MailMessagesDao.Properties.Uid);
            mailList = qb.list();
        }
        return mailList;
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
        if (mailMessagesDao != null) {
            mailMessagesDao.deleteAll();
            isSuccess = true;
        }
        return isSuccess;
    }


    @Override
    public void notifyEventBus(IEventType event) {
    }


    /**
     * A negative folder_id returns 0 without a query. Otherwise the method counts the rows in that
     * folder whose read flag is 0.
     */
    public long getUnreadCount(int maxQuerySize, int folder_id) {
        long count = 0;
        if (folder_id >= 0) {
            if (mailMessagesDao != null) {
                QueryBuilder<MailMessages> queryBuilder = mailMessagesDao.queryBuilder();
                queryBuilder.where(MailMessagesDao.Properties.Read.eq(0), MailMessagesDao.Properties.Folder_id.eq(folder_id));
                if (maxQuerySize > 0)
                    queryBuilder.limit(maxQuerySize);
                count = queryBuilder.buildCount().count();
            }
        }
        return count;
    }

    /**
     * 查询邮件信息
     * @param searchContent
     * @param queryMaxCount 最大量
     * @return
     */
    public List<MailMessages> queryMailForSearch(String searchContent, int queryMaxCount) {
        // Substring match on subject, so % and _ in searchContent act as LIKE wildcards. A
        // queryMaxCount of zero or less means no limit, and results come newest date first.
        QueryBuilder<MailMessages> queryBuilder = mailMessagesDao.queryBuilder();
        queryBuilder.where(MailMessagesDao.Properties.Subject.like("%" + searchContent + "%"));
        if (queryMaxCount > 0) {
            queryBuilder.limit(queryMaxCount);
        }
        queryBuilder.orderDesc(MailMessagesDao.Properties.Date);

        return queryBuilder.list();
    }

    /**
     * 清空占用内存即instance字段设为null
     */
    public void release() {
        // The next getInstance call creates a new helper that reads the DAO from DbManager again.
        instance = null;
    }
}
