package com.evrerel.ercs.app.db.daohelper;

import android.text.TextUtils;

import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.bean.Comment;
import com.evrerel.ercs.app.db.dao.CommentDao;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.workmoment.CommentDaoEvent;
import com.evrerel.ercs.common.utils.MyLogger;

import org.greenrobot.greendao.query.QueryBuilder;
import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Description:工作圈评论DAO层
 * Comments are keyed by comment_id. hasKey/deleteData take a moment id and act on all comments of
 * that moment; hasRealKey/deleteDataBykey take a comment id.
 */
public class CommentDaoHelper implements IDaoHelper {
    private static final String LOG_TAG = "CommentDaoHelper";
    private static CommentDaoHelper instance = null;
    private CommentDao commentDao;

    public static CommentDaoHelper getInstance() {
        if (instance == null) {
            instance = new CommentDaoHelper();
        }
        return instance;
    }

    public CommentDaoHelper() {
        try {
            commentDao = DbManager.getInstance().getDaoSession().getCommentDao();
        } catch (Exception e) {
            MyLogger.getLogger(LOG_TAG).e("CommentDaoHelper create Exception:" + e.toString(), e);
        }
    }

    @Override
    public <T> boolean addData(T t) {
        try {
            if (null != commentDao && null != t) {
                commentDao.insertOrReplace((Comment) t);
                notifyEventBus(new CommentDaoEvent());
                return true;
            }
        } catch (Exception e) {
            MyLogger.getLogger(LOG_TAG).e("CommentDaoHelper addData Exception:" + e.toString(), e);
        }
        return false;
    }

    @Override
    public <T> boolean addList(Iterable<T> t) {
        try {
            if (null != commentDao && null != t) {
                commentDao.insertOrReplaceInTx((List<Comment>) t);
                notifyEventBus(new CommentDaoEvent());
                return true;
            }
        } catch (Exception e) {
            MyLogger.getLogger(LOG_TAG).e("CommentDaoHelper addList Exception:" + e.toString(), e);
        }
        return false;
    }

    @Override
    public <T> boolean updateData(T t) {
        try {
            if (null != commentDao && null != t) {
                commentDao.update((Comment) t);
                notifyEventBus(new CommentDaoEvent());
                return true;
            }
        } catch (Exception e) {
            MyLogger.getLogger(LOG_TAG).e("CommentDaoHelper updateData Exception:" + e.toString(), e);
        }
        return false;
    }

    /**
     * Deletes every comment of the moment whose id is given.
     */
    @Override
    public boolean deleteData(String momentId) {
        if (null != commentDao && !TextUtils.isEmpty(momentId)) {
            QueryBuilder<Comment> qb = commentDao.queryBuilder();
            qb.where(CommentDao.Properties.Moment_id.eq(momentId));
            qb.buildDelete().executeDeleteWithoutDetachingEntities();
            // Rows removed by a delete query may still sit in the session's identity scope.
            commentDao.detachAll();
            notifyEventBus(new CommentDaoEvent());
            return true;
        }
        return false;
    }

    /**
     * Deletes the one comment whose comment id is given.
     */
    public boolean deleteDataBykey(String commentId) {
        if (null != commentDao && !TextUtils.isEmpty(commentId)) {
            commentDao.deleteByKey(commentId);
            notifyEventBus(new CommentDaoEvent());
            return true;
        }
        return false;
    }

    @Override
    public <T> boolean deleteList(Iterable<T> t) {
        try {
            if (null != commentDao && null != t) {
                commentDao.deleteInTx((List<Comment>) t);
                notifyEventBus(new CommentDaoEvent());
                return true;
            }
        } catch (Exception e) {
            MyLogger.getLogger(LOG_TAG).e("CommentDaoHelper deleteList Exception:" + e.toString(), e);
        }
        return false;
    }

    @Override
    public <T> T getDataById(String id) {
        try {
            if (null != commentDao && !TextUtils.isEmpty(id)) {
                return (T) commentDao.load(id);
            }
        } catch (ClassCastException e) {
            MyLogger.getLogger(LOG_TAG).e("CommentDaoHelper getDataById Exception:" + e.toString());
        }
        return null;
    }

    @Override
    public List getAllData() {
        List<Comment> commentList = null;
        if (null != commentDao) {
            QueryBuilder<Comment> qb = commentDao.queryBuilder();
            qb.orderAsc(CommentDao.Properties.Comment_time);
            commentList = qb.list();
        }
        return commentList;
    }

    /**
     * The comments of one moment, oldest first. Returns null when there is no DAO or no moment id.
     */
    public List<Comment> getAllDataByMomentId(String momentId) {
        List<Comment> commentList = null;
        if (null != commentDao && !TextUtils.isEmpty(momentId)) {
            QueryBuilder<Comment> qb = commentDao.queryBuilder();
            qb.where(CommentDao.Properties.Moment_id.eq(momentId));
            qb.orderAsc(CommentDao.Properties.Comment_time);
            commentList = qb.list();
        }
        return commentList;
    }

    /**
     * Whether any comment of the moment whose id is given is stored.
     */
    @Override
    public boolean hasKey(String momentId) {
        boolean isExist = false;
        if (null != commentDao && !TextUtils.isEmpty(momentId)) {
            QueryBuilder<Comment> qb = commentDao.queryBuilder();
            qb.where(CommentDao.Properties.Moment_id.eq(momentId));
            isExist = qb.buildCount().count() > 0;
        }
        return isExist;
    }

    /**
     * Whether the comment whose comment id is given is stored.
     */
    public boolean hasRealKey(String commentId) {
        boolean isExist = false;
        if (null != commentDao && !TextUtils.isEmpty(commentId)) {
            QueryBuilder<Comment> qb = commentDao.queryBuilder();
            qb.where(CommentDao.Properties.Comment_id.eq(commentId));
            isExist = qb.buildCount().count() > 0;
        }
        return isExist;
    }

    @Override
    public long getTotalCount() {
        if (null == commentDao) {
            return 0;
        }
        QueryBuilder<Comment> qb = commentDao.queryBuilder();
        return qb.buildCount().count();
    }

    @Override
    public boolean deleteAll() {
        boolean isSuccess = false;
        if (null != commentDao) {
            commentDao.deleteAll();
            isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    public void notifyEventBus(IEventType eventType) {
        EventBus.getDefault().post(eventType);
    }

    /**
     * Drops the shared instance so the next getInstance creates a new helper.
     */
    public void release() {
        CommentDaoHelper.setEmpty();
    }

    private static void setEmpty() {
        instance = null;
    }

}
