package com.evrerel.ercs.app.db.daohelper;

import com.evrerel.ercs.app.db.DbConstants.DynamicDbContants;
import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.bean.Dynamic;
import com.evrerel.ercs.app.db.bean.Task;
import com.evrerel.ercs.app.db.dao.DynamicDao;
import com.evrerel.ercs.app.db.dao.TaskDao;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.task.DynamicDbEvent;
import com.evrerel.ercs.app.event.task.TaskChangeEvent;
import com.evrerel.ercs.app.event.task.TaskDbEvent;
import com.evrerel.ercs.common.utils.MyLogger;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;
import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Holds both tasks and their dynamics; dynamics link to tasks through TaskId, and some methods
 * keep the two tables in step.
 */
public class TaskDaoHelper {

    private static final String LOG_TAG = "TaskDaoHelper";

    private static TaskDaoHelper instance;

    private TaskDao taskDao;
    private DynamicDao dynamicDao;

    public TaskDaoHelper() {
        try {
            taskDao = DbManager.getInstance().getDaoSession().getTaskDao();
            dynamicDao = DbManager.getInstance().getDaoSession().getDynamicDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other helpers, creation is synchronized, so only one instance is built even with
     * concurrent first calls.
     */
    public static TaskDaoHelper getInstance() {
        synchronized (TaskDaoHelper.class) {
            if (instance == null) {
                instance = new TaskDaoHelper();
            }
        }
        return instance;
    }

    public void replaceTask(Task task) {
        try {
            if (taskDao != null && task != null) {
                taskDao.insertOrReplace(task);
            }
        } catch (ClassCastException e) {

        }
    }

    // get
    public Task getDataById(long id) {
        try {
            if (taskDao != null) {
                Task task = taskDao.load(id);
                if (task != null) {
                    // Clears the dynamic list on the loaded object, so callers get a task without
                    // dynamics until taskGetDynamic fills them in.
                    task.setDynamicList(null);
                }
                return task;
            }
        } catch (ClassCastException e) {

        }
        return null;
    }

    // change task list and their dynamics
    public void changeList(List<Task> addt, List<Long> delt) {
        if (taskDao != null) {
            if (addt != null) {
                // Tasks are written first, then each task's dynamics in their own transaction, so
                // a failure in between can leave tasks without their dynamics.
                taskDao.insertOrReplaceInTx(addt);
                for (Task t : addt) {
                    if (t.getDynamicList() != null) {
                        dynamicDao.insertOrReplaceInTx(t.getDynamicList());
                    }
                }
            }
            if (delt != null) {
                // Deleting tasks here leaves their dynamics in place; only deleteTask also removes
                // them.
                taskDao.deleteByKeyInTx(delt);
            }
            // send message
            notifyEventBus(new TaskDbEvent(TaskDbEvent.RESULT_SUCCESS));
        }
    }

    public List getAllData() {
        List<Task> result = null;
        if (taskDao != null) {
            QueryBuilder<Task> qb = taskDao.queryBuilder();
            qb.orderDesc(TaskDao.Properties.TimeOfUpdate);
            result = qb.list();
        }

        return result;
    }

    public void deleteTask(long id) {
        // An id of 0 or below skips the task delete, but its dynamics are still looked up and
        // deleted below.
        if (taskDao != null && id > 0) {
            taskDao.deleteByKey(id);
        }
        if (dynamicDao != null) {
            // read -1 and limit 0 mean every dynamic of this task, of every content type, is
            // removed.
            List<Dynamic> oldDynamicList = TaskDaoHelper.getInstance().queryTask_Dynamics(id, -1, -1, 0);
            if (oldDynamicList != null) {
                dynamicDao.deleteInTx(oldDynamicList);
            }
        }
    }

    //dynamic
    public Dynamic getDynamicDataById(long id) {
        try {
            if (dynamicDao != null) {
                return dynamicDao.load(id);
            }
        } catch (ClassCastException e) {

        }
        return null;
    }

    public void replaceDynamic(Dynamic dynamic) {
        try {
            if (dynamicDao != null && dynamic != null) {
                dynamicDao.insertOrReplace(dynamic);
            }
        } catch (ClassCastException e) {

        }
    }

    public void deleteDynamic(long id) {
        if (dynamicDao != null && id > 0) {
            dynamicDao.deleteByKey(id);
        }
    }

    public void changeDynamicKey(Dynamic dynamic) {
        try {
            if (dynamicDao != null && dynamic != null) {
                // Deletes the row under the old key and then inserts, so the dynamic ends up
                // stored under its new primary key; insert throws if that key already exists.
                dynamicDao.deleteByKey(dynamic.getPacketId());
                dynamicDao.insert(dynamic);
            }
        } catch (ClassCastException e) {

        }
    }

    public void changeDynamicList(long taskId, List<Dynamic> addt) {
        if (dynamicDao != null && addt != null && addt.size() > 0) {
            dynamicDao.insertOrReplaceInTx(addt);
            notifyEventBus(new DynamicDbEvent(DynamicDbEvent.RESULT_SUCCESS, taskId));
        }
    }

    /**
     * Each slot is a flag, 0 or 1, for whether any task with unread or notice counts above 0 falls
     * in that bucket. The buckets come from bit tests on Category.
     */
    public int[] getTaskNotifNum() {
        int[] result = new int[3];
        result[0] = 0;
        result[1] = 0;
        result[2] = 0;

        try {
            QueryBuilder<Task> qb = taskDao.queryBuilder();
            // Slot 2 counts tasks with Category bit 4 set, for example Category 5 (binary 101).
            qb.where(qb.or(qb.and(TaskDao.Properties.UnReadNum.isNotNull(), TaskDao.Properties.UnReadNum.gt(0)),
                            qb.and(TaskDao.Properties.NoticeNum.isNotNull(), TaskDao.Properties.NoticeNum.gt(0))),
                    new WhereCondition.StringCondition(TaskDao.Properties.Category.columnName + "&4!=0"));
            if (qb.count() > 0) {
                result[2] = 1;
            }

            qb = taskDao.queryBuilder();
            // Slot 1 needs bit 4 clear and bit 1 set, for example Category 1 but not Category 5.
            qb.where(qb.or(qb.and(TaskDao.Properties.UnReadNum.isNotNull(), TaskDao.Properties.UnReadNum.gt(0)),
                            qb.and(TaskDao.Properties.NoticeNum.isNotNull(), TaskDao.Properties.NoticeNum.gt(0))),
                    new WhereCondition.StringCondition(TaskDao.Properties.Category.columnName + "&4=0"),
                    new WhereCondition.StringCondition(TaskDao.Properties.Category.columnName + "&1!=0"));
            if (qb.count() > 0) {
                result[1] = 1;
            }

            qb = taskDao.queryBuilder();
            // Slot 0 needs only bit 4 clear, so it covers every task counted in slot 1 and more.
            qb.where(qb.or(qb.and(TaskDao.Properties.UnReadNum.isNotNull(), TaskDao.Properties.UnReadNum.gt(0)),
                            qb.and(TaskDao.Properties.NoticeNum.isNotNull(), TaskDao.Properties.NoticeNum.gt(0))),
                    new WhereCondition.StringCondition(TaskDao.Properties.Category.columnName + "&4=0"));
            if (qb.count() > 0) {
                result[0] = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public long getTotalUnReadNum() {
        long result = 0;

        // taskDao is not checked here, so a null dao throws NullPointerException.
        QueryBuilder<Task> qb = taskDao.queryBuilder();
        qb.where(TaskDao.Properties.UnReadNum.isNotNull(), TaskDao.Properties.UnReadNum.gt(0));
        List<Task> list = qb.list();
        if (list != null && !list.isEmpty()) {
            for (Task t : list) {
                // isNotNull in the query keeps the unboxing of getUnReadNum from hitting a null.
                result += t.getUnReadNum();
            }
        }
        return result;
    }

    public long getTotalNoticeNum() {
        long result = 0;

        QueryBuilder<Task> qb = taskDao.queryBuilder();
        qb.where(TaskDao.Properties.NoticeNum.isNotNull(), TaskDao.Properties.NoticeNum.gt(0));
        List<Task> list = qb.list();
        if (list != null && !list.isEmpty()) {
            for (Task t : list) {
                result += t.getNoticeNum();
            }
        }
        return result;
    }

    /**
     * Counts dynamics; taskId <= 0 or read == -1 leaves that field unfiltered.
     */
    public long getTotalCount(long taskId, int read) {
        QueryBuilder<Dynamic> qb = dynamicDao.queryBuilder();
        if (taskId > 0) {
            qb.where(DynamicDao.Properties.TaskId.eq(taskId));
        }
        if (read != -1) {
            qb.where(DynamicDao.Properties.Read.eq(read));
        }
        return qb.count();
    }

    // update read and action
    public void updateTaskRead(long taskId) {
        Task task = getDataById(taskId);
        if (task != null) {
            // Only writes and posts an event when something was unread, so tasks already read
            // cause no writes or events.
            if ((task.getNoticeNum() != null && task.getNoticeNum() > 0)
                    || (task.getUnReadNum() != null && task.getUnReadNum() > 0)) {
                task.setNoticeNum(0);
                task.setUnReadNum(0);
                replaceTask(task);
                TaskChangeEvent event = new TaskChangeEvent(TaskChangeEvent.RESULT_UPDATE, task);
                event.setForDynamic(true);
                EventBus.getDefault().post(event);
            }
        }
    }

    public void updateDynamicRead(long taskId) {
        MyLogger.getLogger().d("TaskDaoHelper::updateDynamicRead, update taskId is " + taskId);

        // read 0 picks only unread dynamics; they are all marked read in one transaction.
        List<Dynamic> list = queryTask_Dynamics(taskId, 0, -1, 0);
        for (Dynamic dynamic : list) {
            dynamic.setRead(DynamicDbContants.READ);
        }
        dynamicDao.updateInTx(list);
    }

    public void updateDynamicAction() {
        MyLogger.getLogger().d("TaskDaoHelper::updateDynamicAction");
        QueryBuilder<Dynamic> qb = dynamicDao.queryBuilder();
        // Every dynamic with action 0 or 1 is set to -1 across all tasks, not just one task.
        qb.whereOr(DynamicDao.Properties.Action.eq(0), DynamicDao.Properties.Action.eq(1));
        List<Dynamic> list = qb.list();
        for (Dynamic dynamic : list) {
            dynamic.setAction(-1);
        }
        dynamicDao.updateInTx(list);
    }

    // search
    public void taskGetDynamic(Task task, int read, int limit) {
        List<Dynamic> list = queryTask_Dynamics(task.getTaskId(), read, -1, limit);
        task.setDynamicList(list);
    }

    public List<Dynamic> queryTask_Dynamics(long taskId, int read, int contentType, int limit) {
        QueryBuilder<Dynamic> qb = dynamicDao.queryBuilder();
        qb.where(DynamicDao.Properties.TaskId.eq(taskId));

        // A value of -1 (or below) turns off that filter; a limit of 0 or below means no limit.
        // Newest first by TimeOfCreate.
        if (read > -1) {
            qb.where(DynamicDao.Properties.Read.eq(read));
        }

        if (contentType > -1) {
            qb.where(DynamicDao.Properties.ContentType.eq(contentType));
        }

        if (limit > 0) {
            qb.limit(limit);
        }
        qb.orderDesc(DynamicDao.Properties.TimeOfCreate);
        return qb.list();
    }

    // query task for local search
    public List<Task> queryTaskForSearch(String searchContent, int limit) {
        QueryBuilder<Task> qb = taskDao.queryBuilder();
        // searchContent goes in as it is, so % and _ in it act as wildcards; a null value gives
        // the pattern "%null%".
        qb.whereOr(TaskDao.Properties.Content.like("%" + searchContent + "%"),
                TaskDao.Properties.DescriptionBrief.like("%" + searchContent + "%"));
        if (limit > 0) {
            qb.limit(limit);
        }
        qb.orderDesc(TaskDao.Properties.TimeOfUpdate);
        return qb.list();
    }

    // query dynamics for local search
    public List<Dynamic> queryDynamicForSearch(String searchContent, int limit) {
        QueryBuilder<Dynamic> qb = dynamicDao.queryBuilder();
        // Only dynamics with ContentType 0 are searched.
        qb.where(DynamicDao.Properties.ContentType.eq(0),
                DynamicDao.Properties.Content.like("%" + searchContent + "%"));
        if (limit > 0) {
            qb.limit(limit);
        }
        qb.orderDesc(DynamicDao.Properties.TimeOfUpdate);
        return qb.list();
    }

    public void notifyEventBus(IEventType eventType) {
        EventBus.getDefault().post(eventType);
    }

    public void release() {
        instance = null;
        // taskDao is kept but dynamicDao is cleared, so any later use of this old instance fails
        // on the dynamic calls, most of which do not check for null.
        dynamicDao = null;
    }

    public void deleteAll() {
        // Only tasks are cleared; the dynamics table is left as it is.
        if (taskDao != null) {
            taskDao.deleteAll();
        }
    }
}
