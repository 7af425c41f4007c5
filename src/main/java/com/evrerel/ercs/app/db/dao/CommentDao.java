package com.evrerel.ercs.app.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.evrerel.ercs.app.db.bean.Comment;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "COMMENT": cached comments of work moments, keyed by comment_id.
 */
public class CommentDao extends AbstractDao<Comment, String> {

    public static final String TABLENAME = "COMMENT";

    /**
     * Properties of entity Comment.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Comment_id = new Property(0, String.class, "comment_id", true, "COMMENT_ID");
        public final static Property Moment_id = new Property(1, String.class, "moment_id", false, "MOMENT_ID");
        public final static Property Comment_time = new Property(2, String.class, "comment_time", false, "COMMENT_TIME");
        public final static Property Content = new Property(3, String.class, "content", false, "CONTENT");
        public final static Property Avatar = new Property(4, String.class, "avatar", false, "AVATAR");
        public final static Property From_name = new Property(5, String.class, "from_name", false, "FROM_NAME");
        public final static Property From_id = new Property(6, String.class, "from_id", false, "FROM_ID");
        public final static Property To_id = new Property(7, String.class, "to_id", false, "TO_ID");
        public final static Property To_name = new Property(8, String.class, "to_name", false, "TO_NAME");
        public final static Property Extra_1 = new Property(9, String.class, "extra_1", false, "EXTRA_1");
        public final static Property Extra_2 = new Property(10, String.class, "extra_2", false, "EXTRA_2");
        public final static Property Extra_3 = new Property(11, String.class, "extra_3", false, "EXTRA_3");
    }

    public CommentDao(DaoConfig config) {
        super(config);
    }

    public CommentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"COMMENT\" (" + //
                "\"COMMENT_ID\" TEXT PRIMARY KEY ," + // 0: comment_id
                "\"MOMENT_ID\" TEXT," + // 1: moment_id
                "\"COMMENT_TIME\" TEXT," + // 2: comment_time
                "\"CONTENT\" TEXT," + // 3: content
                "\"AVATAR\" TEXT," + // 4: avatar
                "\"FROM_NAME\" TEXT," + // 5: from_name
                "\"FROM_ID\" TEXT," + // 6: from_id
                "\"TO_ID\" TEXT," + // 7: to_id
                "\"TO_NAME\" TEXT," + // 8: to_name
                "\"EXTRA_1\" TEXT," + // 9: extra_1
                "\"EXTRA_2\" TEXT," + // 10: extra_2
                "\"EXTRA_3\" TEXT);"); // 11: extra_3
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"COMMENT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Comment entity) {
        stmt.clearBindings();

        String comment_id = entity.getComment_id();
        if (comment_id != null) {
            stmt.bindString(1, comment_id);
        }

        String moment_id = entity.getMoment_id();
        if (moment_id != null) {
            stmt.bindString(2, moment_id);
        }

        String comment_time = entity.getComment_time();
        if (comment_time != null) {
            stmt.bindString(3, comment_time);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(5, avatar);
        }

        String from_name = entity.getFrom_name();
        if (from_name != null) {
            stmt.bindString(6, from_name);
        }

        String from_id = entity.getFrom_id();
        if (from_id != null) {
            stmt.bindString(7, from_id);
        }

        String to_id = entity.getTo_id();
        if (to_id != null) {
            stmt.bindString(8, to_id);
        }

        String to_name = entity.getTo_name();
        if (to_name != null) {
            stmt.bindString(9, to_name);
        }

        String extra_1 = entity.getExtra_1();
        if (extra_1 != null) {
            stmt.bindString(10, extra_1);
        }

        String extra_2 = entity.getExtra_2();
        if (extra_2 != null) {
            stmt.bindString(11, extra_2);
        }

        String extra_3 = entity.getExtra_3();
        if (extra_3 != null) {
            stmt.bindString(12, extra_3);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Comment entity) {
        stmt.clearBindings();

        String comment_id = entity.getComment_id();
        if (comment_id != null) {
            stmt.bindString(1, comment_id);
        }

        String moment_id = entity.getMoment_id();
        if (moment_id != null) {
            stmt.bindString(2, moment_id);
        }

        String comment_time = entity.getComment_time();
        if (comment_time != null) {
            stmt.bindString(3, comment_time);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(5, avatar);
        }

        String from_name = entity.getFrom_name();
        if (from_name != null) {
            stmt.bindString(6, from_name);
        }

        String from_id = entity.getFrom_id();
        if (from_id != null) {
            stmt.bindString(7, from_id);
        }

        String to_id = entity.getTo_id();
        if (to_id != null) {
            stmt.bindString(8, to_id);
        }

        String to_name = entity.getTo_name();
        if (to_name != null) {
            stmt.bindString(9, to_name);
        }

        String extra_1 = entity.getExtra_1();
        if (extra_1 != null) {
            stmt.bindString(10, extra_1);
        }

        String extra_2 = entity.getExtra_2();
        if (extra_2 != null) {
            stmt.bindString(11, extra_2);
        }

        String extra_3 = entity.getExtra_3();
        if (extra_3 != null) {
            stmt.bindString(12, extra_3);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Comment readEntity(Cursor cursor, int offset) {
        Comment entity = new Comment( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // comment_id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // moment_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // comment_time
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // content
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // avatar
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // from_name
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // from_id
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // to_id
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // to_name
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // extra_1
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // extra_2
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // extra_3
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Comment entity, int offset) {
        entity.setComment_id(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setMoment_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setComment_time(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAvatar(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFrom_name(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFrom_id(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTo_id(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTo_name(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setExtra_1(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setExtra_2(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setExtra_3(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
    }

    @Override
    protected final String updateKeyAfterInsert(Comment entity, long rowId) {
        return entity.getComment_id();
    }

    @Override
    public String getKey(Comment entity) {
        if(entity != null) {
            return entity.getComment_id();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Comment entity) {
        return entity.getComment_id() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
