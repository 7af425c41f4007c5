package com.evrerel.ercs.app.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.evrerel.ercs.app.db.bean.Task;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "TASK", keyed by the server's task id. Task.getDynamics() loads the task's
 * DYNAMIC rows through DynamicDao.
 */
public class TaskDao extends AbstractDao<Task, Long> {

    public static final String TABLENAME = "TASK";

    /**
     * Properties of entity Task.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property TaskId = new Property(0, long.class, "taskId", true, "TASK_ID");
        public final static Property Content = new Property(1, String.class, "content", false, "CONTENT");
        public final static Property Description = new Property(2, String.class, "description", false, "DESCRIPTION");
        public final static Property DescriptionBrief = new Property(3, String.class, "descriptionBrief", false, "DESCRIPTION_BRIEF");
        public final static Property Quote = new Property(4, String.class, "quote", false, "QUOTE");
        public final static Property QuoteType = new Property(5, Integer.class, "quoteType", false, "QUOTE_TYPE");
        public final static Property TimeOfDead = new Property(6, Long.class, "timeOfDead", false, "TIME_OF_DEAD");
        public final static Property TimeOfCreate = new Property(7, Long.class, "timeOfCreate", false, "TIME_OF_CREATE");
        public final static Property TimeOfUpdate = new Property(8, Long.class, "timeOfUpdate", false, "TIME_OF_UPDATE");
        public final static Property Members = new Property(9, String.class, "members", false, "MEMBERS");
        public final static Property Creator = new Property(10, String.class, "creator", false, "CREATOR");
        public final static Property StatusCnt = new Property(11, Integer.class, "statusCnt", false, "STATUS_CNT");
        public final static Property StatusReadTime = new Property(12, Long.class, "statusReadTime", false, "STATUS_READ_TIME");
        public final static Property Category = new Property(13, Integer.class, "category", false, "CATEGORY");
        public final static Property AttachNum = new Property(14, Integer.class, "attachNum", false, "ATTACH_NUM");
        public final static Property UnReadNum = new Property(15, Integer.class, "unReadNum", false, "UN_READ_NUM");
        public final static Property NoticeNum = new Property(16, Integer.class, "noticeNum", false, "NOTICE_NUM");
    }

    private DaoSession daoSession;

    public TaskDao(DaoConfig config) {
        super(config);
    }

    public TaskDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TASK\" (" + //
                "\"TASK_ID\" INTEGER PRIMARY KEY NOT NULL ," + // 0: taskId
                "\"CONTENT\" TEXT," + // 1: content
                "\"DESCRIPTION\" TEXT," + // 2: description
                "\"DESCRIPTION_BRIEF\" TEXT," + // 3: descriptionBrief
                "\"QUOTE\" TEXT," + // 4: quote
                "\"QUOTE_TYPE\" INTEGER," + // 5: quoteType
                "\"TIME_OF_DEAD\" INTEGER," + // 6: timeOfDead
                "\"TIME_OF_CREATE\" INTEGER," + // 7: timeOfCreate
                "\"TIME_OF_UPDATE\" INTEGER," + // 8: timeOfUpdate
                "\"MEMBERS\" TEXT," + // 9: members
                "\"CREATOR\" TEXT," + // 10: creator
                "\"STATUS_CNT\" INTEGER," + // 11: statusCnt
                "\"STATUS_READ_TIME\" INTEGER," + // 12: statusReadTime
                "\"CATEGORY\" INTEGER," + // 13: category
                "\"ATTACH_NUM\" INTEGER," + // 14: attachNum
                "\"UN_READ_NUM\" INTEGER," + // 15: unReadNum
                "\"NOTICE_NUM\" INTEGER);"); // 16: noticeNum
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TASK\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Task entity) {
        stmt.clearBindings();

        stmt.bindLong(1, entity.getTaskId());

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(2, content);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }

        String descriptionBrief = entity.getDescriptionBrief();
        if (descriptionBrief != null) {
            stmt.bindString(4, descriptionBrief);
        }

        String quote = entity.getQuote();
        if (quote != null) {
            stmt.bindString(5, quote);
        }

        Integer quoteType = entity.getQuoteType();
        if (quoteType != null) {
            stmt.bindLong(6, quoteType);
        }

        Long timeOfDead = entity.getTimeOfDead();
        if (timeOfDead != null) {
            stmt.bindLong(7, timeOfDead);
        }

        Long timeOfCreate = entity.getTimeOfCreate();
        if (timeOfCreate != null) {
            stmt.bindLong(8, timeOfCreate);
        }

        Long timeOfUpdate = entity.getTimeOfUpdate();
        if (timeOfUpdate != null) {
            stmt.bindLong(9, timeOfUpdate);
        }

        String members = entity.getMembers();
        if (members != null) {
            stmt.bindString(10, members);
        }

        String creator = entity.getCreator();
        if (creator != null) {
            stmt.bindString(11, creator);
        }

        Integer statusCnt = entity.getStatusCnt();
        if (statusCnt != null) {
            stmt.bindLong(12, statusCnt);
        }

        Long statusReadTime = entity.getStatusReadTime();
        if (statusReadTime != null) {
            stmt.bindLong(13, statusReadTime);
        }

        Integer category = entity.getCategory();
        if (category != null) {
            stmt.bindLong(14, category);
        }

        Integer attachNum = entity.getAttachNum();
        if (attachNum != null) {
            stmt.bindLong(15, attachNum);
        }

        Integer unReadNum = entity.getUnReadNum();
        if (unReadNum != null) {
            stmt.bindLong(16, unReadNum);
        }

        Integer noticeNum = entity.getNoticeNum();
        if (noticeNum != null) {
            stmt.bindLong(17, noticeNum);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Task entity) {
        stmt.clearBindings();

        stmt.bindLong(1, entity.getTaskId());

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(2, content);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }

        String descriptionBrief = entity.getDescriptionBrief();
        if (descriptionBrief != null) {
            stmt.bindString(4, descriptionBrief);
        }

        String quote = entity.getQuote();
        if (quote != null) {
            stmt.bindString(5, quote);
        }

        Integer quoteType = entity.getQuoteType();
        if (quoteType != null) {
            stmt.bindLong(6, quoteType);
        }

        Long timeOfDead = entity.getTimeOfDead();
        if (timeOfDead != null) {
            stmt.bindLong(7, timeOfDead);
        }

        Long timeOfCreate = entity.getTimeOfCreate();
        if (timeOfCreate != null) {
            stmt.bindLong(8, timeOfCreate);
        }

        Long timeOfUpdate = entity.getTimeOfUpdate();
        if (timeOfUpdate != null) {
            stmt.bindLong(9, timeOfUpdate);
        }

        String members = entity.getMembers();
        if (members != null) {
            stmt.bindString(10, members);
        }

        String creator = entity.getCreator();
        if (creator != null) {
            stmt.bindString(11, creator);
        }

        Integer statusCnt = entity.getStatusCnt();
        if (statusCnt != null) {
            stmt.bindLong(12, statusCnt);
        }

        Long statusReadTime = entity.getStatusReadTime();
        if (statusReadTime != null) {
            stmt.bindLong(13, statusReadTime);
        }

        Integer category = entity.getCategory();
        if (category != null) {
            stmt.bindLong(14, category);
        }

        Integer attachNum = entity.getAttachNum();
        if (attachNum != null) {
            stmt.bindLong(15, attachNum);
        }

        Integer unReadNum = entity.getUnReadNum();
        if (unReadNum != null) {
            stmt.bindLong(16, unReadNum);
        }

        Integer noticeNum = entity.getNoticeNum();
        if (noticeNum != null) {
            stmt.bindLong(17, noticeNum);
        }
    }

    @Override
    protected final void attachEntity(Task entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }

    @Override
    public Task readEntity(Cursor cursor, int offset) {
        Task entity = new Task( //
            cursor.getLong(offset + 0), // taskId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // content
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // description
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // descriptionBrief
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // quote
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // quoteType
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // timeOfDead
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // timeOfCreate
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // timeOfUpdate
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // members
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // creator
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // statusCnt
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // statusReadTime
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // category
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // attachNum
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // unReadNum
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16) // noticeNum
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Task entity, int offset) {
        entity.setTaskId(cursor.getLong(offset + 0));
        entity.setContent(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDescription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescriptionBrief(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setQuote(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setQuoteType(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setTimeOfDead(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setTimeOfCreate(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setTimeOfUpdate(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setMembers(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCreator(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setStatusCnt(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setStatusReadTime(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setCategory(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setAttachNum(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setUnReadNum(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setNoticeNum(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
    }

    @Override
    protected final Long updateKeyAfterInsert(Task entity, long rowId) {
        entity.setTaskId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Task entity) {
        if(entity != null) {
            return entity.getTaskId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Task entity) {
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
