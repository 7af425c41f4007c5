/*
 * Stores and looks up group rows through the generated GroupEQ DAO, which the private constructor
 * reads once from DbManager's session and which every method shares through a lazily created
 * singleton. Writes fill the portrait column with an MD5 that MsgUtils computes from the member
 * list, and getGroupByPortrait later matches a hash against that column, so a group can be found
 * by its membership. Several list queries leave out rows of type 2 or 3 and collapse duplicate
 * group_id rows with a group by clause placed inside the WHERE condition. When the DAO lookup
 * fails, the guarded methods return false, null or 0 instead of touching the database.
 */
package com.evrerel.ercs.app.db.daohelper;

import android.text.TextUtils;

import com.evrerel.ercs.app.db.DbConstants.GroupDbContants;
import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.dao.GroupEQDao;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.ConvChangeEvent;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.selrilin.sdk.entity.CMMember;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;
import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 群组实体类Dao帮助类
 */
public class GroupDaoHelper implements IDaoHelper {

    private static final String LOG_TAG = "GroupDaoHelper";
    /**
     * Built lazily by getInstance and cleared by release; a new instance reads the DAO from
     * DbManager again.
     */
    private static GroupDaoHelper instance = null;
    /**
     * Stays null when the constructor's lookup throws; every method that reads it except
     * queryGroupEQForSearch checks it first.
     */
    private GroupEQDao groupDao = null;

    /**
     * Creates the helper on the first call; later calls return the same object until release
     * clears it.
     */
    public static GroupDaoHelper getInstance() {
        if (instance == null) {
            instance = new GroupDaoHelper();
        }
        return instance;
    }

    private GroupDaoHelper() {
        try {
            // Any exception from DbManager or its session is logged and leaves groupDao null
            // instead of failing construction.
            groupDao = DbManager.getInstance().getDaoSession().getGroupEQDao();
            MyLogger.getLogger(LOG_TAG).d("GroupDaoHelper constructor ,groupDao is null ? " + (groupDao == null));
        } catch (Exception e) {
            MyLogger.getLogger(LOG_TAG).w("GroupDaoHelper exception !" + e.toString(), e);
        }

    }

    /**
     * Inserts a group, or replaces the row with the same key. A missing portrait is computed from
     * the members first, so portrait lookups can find the new row. Every exception, including a
     * ClassCastException for an argument that is not a GroupEQ, is logged and yields false.
     */
    @Override
    public <T> boolean addData(T t) {
        boolean isSuccess = false;
        try {
            MyLogger.getLogger(LOG_TAG).d("GroupDaoHelper addData ,groupDao is null ? " + (groupDao == null) + ",t is null ? " + (t == null));
            if (groupDao != null && t != null) {
                // An existing portrait is kept here, while updateData always recomputes it.
                if(TextUtils.isEmpty(((GroupEQ)t).getPortrait())){
                    ((GroupEQ)t).setPortrait(MsgUtils.getMD5FromMebers(((GroupEQ) t).getMembers()));
                }
                groupDao.insertOrReplace((GroupEQ) t);
                isSuccess = true;
            }
        } catch (Exception e) {
            MyLogger.getLogger(LOG_TAG).w("GroupDaoHelper addData exception !" + e.toString(), e);
        }
        return isSuccess;
    }

    /**
     * Writes all groups in one transaction with insert-or-replace semantics. Portraits are not
     * filled here, so rows without one are left for updateGroupPortrait. Only ClassCastException
     * is caught, which covers an Iterable that is not a List; other database exceptions reach the
     * caller.
     */
    @Override
    public <T> boolean addList(Iterable<T> t) {
        boolean isSuccess = false;
        try {
            MyLogger.getLogger(LOG_TAG).d("GroupDaoHelper addList ,groupDao is null ? " + (groupDao == null) + ",t is null ? " + (t == null));
            if (groupDao != null && t != null) {
                groupDao.insertOrReplaceInTx((List<GroupEQ>) t);
                isSuccess = true;
            }
        } catch (ClassCastException e) {
            MyLogger.getLogger(LOG_TAG).w("GroupDaoHelper addList exception !" + e.toString(), e);
        }
        return isSuccess;
    }

    /**
     * Writes the given group's current fields back with update, and the row stays in the table. It
     * returns false for null input, a missing DAO, or an argument that is not a GroupEQ, through
     * the caught ClassCastException.
     */
    public <T> boolean deleteGroup(T t) {
        boolean isSuccess = false;
        try {
            MyLogger.getLogger(LOG_TAG).d("GroupDaoHelper deleteGroup ,groupDao is null ? " + (groupDao == null) + ",t is null ? " + (t == null));
            if (groupDao != null && t != null) {
                groupDao.update((GroupEQ) t);
                isSuccess = true;
            }
        } catch (ClassCastException e) {
            MyLogger.getLogger(LOG_TAG).w("GroupDaoHelper deleteGroup exception !" + e.toString(), e);
        }
        return isSuccess;
    }


    /**
     * Always recomputes the portrait from the current members before the write, so a membership
     * change also changes the hash that getGroupByPortrait matches. Only ClassCastException is
     * caught.
     */
    @Override
    public <T> boolean updateData(T t) {
        boolean isSuccess = false;
        try {
            MyLogger.getLogger(LOG_TAG).d("GroupDaoHelper updateData ,groupDao is null ? " + (groupDao == null) + ",t is null ? " + (t == null));
            if (groupDao != null && t != null) {
                ((GroupEQ)t).setPortrait(MsgUtils.getMD5FromMebers(((GroupEQ) t).getMembers()));
                groupDao.update((GroupEQ) t);
                isSuccess = true;
            }
        } catch (ClassCastException e) {
            MyLogger.getLogger(LOG_TAG).w("GroupDaoHelper updateData exception !" + e.toString(), e);
        }
        return isSuccess;
    }

    /**
     * The id is parsed as a long primary key, and a non-numeric id throws NumberFormatException,
     * which this method does not catch. A key with no row still returns true.
     */
    @Override
    public boolean deleteData(String id) {
        boolean isSuccess = false;
        MyLogger.getLogger(LOG_TAG).d("GroupDaoHelper deleteData ,groupDao is null ? " + (groupDao == null) + ",is is null ? " + (TextUtils.isEmpty(id)));
        if (groupDao != null && !TextUtils.isEmpty(id)) {
            groupDao.deleteByKey(Long.parseLong(id));
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Removes the listed groups in one transaction; as in addList, only an argument that is not a
     * List is turned into false.
     */
    @Override
    public <T> boolean deleteList(Iterable<T> t) {
        boolean isSuccess = false;
        try {
            MyLogger.getLogger(LOG_TAG).d("GroupDaoHelper deleteList ,groupDao is null ? " + (groupDao == null) + ",t is null ? " + (t == null));
            if (groupDao != null && t != null) {
                groupDao.deleteInTx((List<GroupEQ>) t);
                isSuccess = true;
            }
        } catch (ClassCastException e) {
            MyLogger.getLogger(LOG_TAG).w("GroupDaoHelper deleteList exception !" + e.toString(), e);
        }
        return isSuccess;
    }

    /**
     * Loads by numeric primary key. It returns null when nothing matches, the DAO is missing or
     * the id is empty; a non-numeric id throws NumberFormatException, which the ClassCastException
     * handler does not catch.
     */
    @Override
    public GroupEQ getDataById(String id) {
        GroupEQ group = null;
        try {
            MyLogger.getLogger(LOG_TAG).d("GroupDaoHelper getDataById ,groupDao is null ? " + (groupDao == null) + ",is is null ? " + (TextUtils.isEmpty(id)));
            if (groupDao != null && !TextUtils.isEmpty(id)) {
                group = groupDao.load(Long.parseLong(id));
            }
        } catch (ClassCastException e) {
            MyLogger.getLogger(LOG_TAG).w("GroupDaoHelper getDataById exception !" + e.toString(), e);
        }
        return group;
    }

    /**
     * Returns null, not an empty list, when the DAO is missing.
     */
    @Override
    public List getAllData() {
        List<GroupEQ> groupList = null;
        MyLogger.getLogger(LOG_TAG).d("GroupDaoHelper getAllData ,groupDao is null ? " + (groupDao == null));
        if (groupDao != null) {
            QueryBuilder<GroupEQ> qb = groupDao.queryBuilder();
            // Keeps rows whose type is null or anything other than 2 and 3. The separate null test
            // is needed because NOT IN never matches a NULL column in SQL.
            qb.whereOr(GroupEQDao.Properties.Type.isNull(),GroupEQDao.Properties.Type.notIn(2, 3));
            // greenDAO joins conditions with AND, so this text appends "AND 1 group by <group_id
            // column>" after the type test. The constant 1 keeps the WHERE valid, and the group by
            // returns one row per group_id. For example, two stored rows with group_id g1 come
            // back as one, and this query does not set which of the two SQLite picks.
            qb.where(new WhereCondition.StringCondition("1" + " group by " + GroupEQDao.Properties.Group_id.columnName));
            groupList = qb.list();
        }
        return groupList;
    }

    /**
     * Counts rows whose Id column equals the given string and reports whether any exists.
     */
    @Override
    public boolean hasKey(String id) {
        boolean isExist = false;
        MyLogger.getLogger(LOG_TAG).d("GroupDaoHelper hasKey ,groupDao is null ? " + (groupDao == null) + ",is is null ? " + (TextUtils.isEmpty(id)));
        if (groupDao != null && !TextUtils.isEmpty(id)) {
            QueryBuilder<GroupEQ> qb = groupDao.queryBuilder();
            qb.where(GroupEQDao.Properties.Id.eq(id));
            isExist = qb.buildCount().count() > 0;
        }
        return isExist;
    }

    /**
     * Counts every row with no type filter or group_id grouping, so the count can exceed the size
     * of getAllData's list.
     */
    @Override
    public long getTotalCount() {
        long size = 0;
        if (groupDao != null) {
            QueryBuilder<GroupEQ> qb = groupDao.queryBuilder();
            size = qb.buildCount().count();
        }
        return size;
    }

    @Override
    public boolean deleteAll() {
        boolean isSuccess = false;
        MyLogger.getLogger(LOG_TAG).d("GroupDaoHelper deleteAll ,groupDao is null ? " + (groupDao == null));
        if (groupDao != null) {
            groupDao.deleteAll();
            isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    public void notifyEventBus(IEventType eventType) {
        EventBus.getDefault().post(eventType);
    }

    /**
     * Returns the first row with the given group_id, or null. No ordering is set, so when several
     * rows match, the pick follows database order.
     */
    public GroupEQ getGroupByGroupId(String group_id) {
        GroupEQ groupEQ = null;
        MyLogger.getLogger(LOG_TAG).d("GroupDaoHelper getGroupByGroupId ,groupDao is null ? " + (groupDao == null) + ",is is null ? " + (TextUtils.isEmpty(group_id)));
        if (groupDao != null) {
            QueryBuilder<GroupEQ> qb = groupDao.queryBuilder();
            qb.where(GroupEQDao.Properties.Group_id.eq(group_id));
            List<GroupEQ> result = qb.list();
            if (result != null) {
                if(result.size() != 0) {
                    groupEQ = result.get(0);
                }
            }
        }
        return groupEQ;
    }

    /**
     * Fills in missing portraits. It selects rows whose portrait is null or empty and whose type
     * is null or not 2 (the two OR groups are joined by AND), computes each MD5 from the members,
     * then writes all of them back in one transaction.
     */
    public void updateGroupPortrait() {
        MyLogger.getLogger(LOG_TAG).d("GroupDaoHelper updateGroupPortrait ,groupDao is null ? " + (groupDao == null));
        if (groupDao != null) {
            QueryBuilder<GroupEQ> qb = groupDao.queryBuilder();
            qb.whereOr(GroupEQDao.Properties.Portrait.isNull() ,GroupEQDao.Properties.Portrait.eq(""));
            qb.whereOr(GroupEQDao.Properties.Type.isNull(),GroupEQDao.Properties.Type.notEq(2));
            List<GroupEQ> result = qb.list();
            MyLogger.getLogger(LOG_TAG).d("GroupDaoHelper updateGroupPortrait result size:"+result.size());
            for(GroupEQ group:result){
                group.setPortrait(MsgUtils.getMD5FromMebers(group.getMembers()));
            }
            if (groupDao != null) {
                groupDao.updateInTx(result);
            }
        }
    }
    
    /**
     * Finds the newest group, by create_time descending, whose stored portrait equals hash and
     * whose type is null or not 2. hash must be in the form MsgUtils.getMD5FromMebers writes.
     * Returns null if no group matches.
     */
    public GroupEQ getGroupByPortrait(List<CMMember> memberList,String hash) {
        GroupEQ groupEQ = null;
        MyLogger.getLogger(LOG_TAG).d("GroupDaoHelper getGroupByGroupId ,groupDao is null ? " + (groupDao == null));
        if (groupDao != null) {
            QueryBuilder<GroupEQ> qb = groupDao.queryBuilder();
            qb.where(GroupEQDao.Properties.Portrait.eq(hash));
            qb.whereOr(GroupEQDao.Properties.Type.isNull(),GroupEQDao.Properties.Type.notEq(2));
            qb.orderDesc(GroupEQDao.Properties.Create_time);
            List<GroupEQ> result = qb.list();
            if (result != null) {
                if(result.size() != 0) {
                    groupEQ = result.get(0);
                }
            }
        }
        return groupEQ;
    }

    public List getGroupIsSaved() {
        MyLogger.getLogger(LOG_TAG).d("GroupDaoHelper getGroupIsSaved ,groupDao is null ? " + (groupDao == null));
        List<GroupEQ> groupList = null;
        if (groupDao != null) {
            QueryBuilder<GroupEQ> qb = groupDao.queryBuilder();
            // Saved groups are rows whose save equals 1, one per group_id by the same group by
            // clause as getAllData; no type filter applies here.
            qb.where(GroupEQDao.Properties.Save.eq(1), new WhereCondition.StringCondition("1" + " group by " + GroupEQDao.Properties.Group_id.columnName));
            groupList = qb.list();
        }
        return groupList;
    }

    /**
     * Proceeds only when the added uid has no local contact, or that contact's user_state is "2"
     * or "256"; otherwise it returns false at once. It then takes the first row of type 1 and
     * switches its type to TYPE_NORMAL when MsgUtils counts at least 200 members in it.
     */
    public boolean updateAllMemberGroupAfterAddMember(String addedUid) {
        boolean updated = false;
        Contact contact = ContactDaoHelper.getInstance().getContactByKey(addedUid);
        if (contact == null || "2".equals(contact.getUser_state()) || "256".equals(contact.getUser_state())) {
            MyLogger.getLogger(LOG_TAG).d("GroupDaoHelper updateAllMemberGroupAfterAddMember ,groupDao is null ? " + (groupDao == null));
            GroupEQ groupEQ = null;
            if (groupDao != null) {
                QueryBuilder<GroupEQ> qb = groupDao.queryBuilder();
                qb.where(GroupEQDao.Properties.Type.eq(1));
                List<GroupEQ> result = qb.list();
                if (result != null) {
                    if (result.size() > 0) {
                        groupEQ = result.get(0);
                    }
                }
            }
            if (groupEQ != null) {
                // At exactly 200 members the group is converted; at 199 nothing changes and the
                // method returns false.
                if (MsgUtils.getMemberSize(groupEQ) >= 200) {
                    groupEQ.setType(GroupDbContants.TYPE_NORMAL);
                    // Going through updateData also recomputes the portrait before the write.
                    GroupDaoHelper.getInstance().updateData(groupEQ);
                    // The conversation change event is posted only when a conversion took place.
                    EventBus.getDefault().post(new ConvChangeEvent(ConvChangeEvent.TYPE_UPDATE));
                    updated = true;
                }
            }
        }
        return updated;
    }


    /**
     * 查询群组信息
     *
     * @param searchContent
     * @param queryMaxCount 最大量
     * @return
     */
    public List<GroupEQ> queryGroupEQForSearch(String searchContent, int queryMaxCount) {
        // Requires groupDao to be set, because it is used here without a null check. searchContent
        // becomes a LIKE '%text%' substring match on a non-null subject, so % and _ inside it act
        // as wildcards, and results come one per group_id. A queryMaxCount of zero or less means
        // no limit; for example, 10 returns at most 10 groups.
        QueryBuilder<GroupEQ> queryBuilder = groupDao.queryBuilder();
        queryBuilder.where(GroupEQDao.Properties.Subject.isNotNull(),
                GroupEQDao.Properties.Subject.like("%" + searchContent + "%"),
                new WhereCondition.StringCondition("1" + " group by " + GroupEQDao.Properties.Group_id.columnName));
        if (queryMaxCount > 0) {
            queryBuilder.limit(queryMaxCount);
        }
        return queryBuilder.list();
    }

    /**
     * 清空占用内存即instance字段设为null
     */
    public void release() {
        // The next getInstance call builds a new helper and reads the DAO again. Callers that
        // still hold this object keep using its DAO.
        instance = null;
    }
}
