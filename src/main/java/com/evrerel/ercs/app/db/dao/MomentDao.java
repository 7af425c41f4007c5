package com.evrerel.ercs.app.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.evrerel.ercs.app.db.bean.Moment;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "MOMENT": cached work-moment posts, keyed by moment_id.
 */
public class MomentDao extends AbstractDao<Moment, String> {

    public static final String TABLENAME = "MOMENT";

    /**
     * Properties of entity Moment.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Moment_id = new Property(0, String.class, "moment_id", true, "MOMENT_ID");
        public final static Property Uid = new Property(1, String.class, "uid", false, "UID");
        public final static Property Avatar = new Property(2, String.class, "avatar", false, "AVATAR");
        public final static Property Content = new Property(3, String.class, "content", false, "CONTENT");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property Comment_num = new Property(5, Integer.class, "comment_num", false, "COMMENT_NUM");
        public final static Property Like_num = new Property(6, Integer.class, "like_num", false, "LIKE_NUM");
        public final static Property Create_time = new Property(7, String.class, "create_time", false, "CREATE_TIME");
        public final static Property Img = new Property(8, String.class, "img", false, "IMG");
        public final static Property Visibility = new Property(9, String.class, "visibility", false, "VISIBILITY");
        public final static Property Corp_id = new Property(10, String.class, "corp_id", false, "CORP_ID");
        public final static Property Corp_name = new Property(11, String.class, "corp_name", false, "CORP_NAME");
        public final static Property Liked = new Property(12, Integer.class, "liked", false, "LIKED");
        public final static Property Extra_1 = new Property(13, String.class, "extra_1", false, "EXTRA_1");
        public final static Property Extra_2 = new Property(14, String.class, "extra_2", false, "EXTRA_2");
        public final static Property Extra_3 = new Property(15, String.class, "extra_3", false, "EXTRA_3");
        public final static Property IsPublic = new Property(16, Integer.class, "isPublic", false, "IS_PUBLIC");
    }

    public MomentDao(DaoConfig config) {
        super(config);
    }

    public MomentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"MOMENT\" (" + //
                "\"MOMENT_ID\" TEXT PRIMARY KEY ," + // 0: moment_id
                "\"UID\" TEXT," + // 1: uid
                "\"AVATAR\" TEXT," + // 2: avatar
                "\"CONTENT\" TEXT," + // 3: content
                "\"NAME\" TEXT," + // 4: name
                "\"COMMENT_NUM\" INTEGER," + // 5: comment_num
                "\"LIKE_NUM\" INTEGER," + // 6: like_num
                "\"CREATE_TIME\" TEXT," + // 7: create_time
                "\"IMG\" TEXT," + // 8: img
                "\"VISIBILITY\" TEXT," + // 9: visibility
                "\"CORP_ID\" TEXT," + // 10: corp_id
                "\"CORP_NAME\" TEXT," + // 11: corp_name
                "\"LIKED\" INTEGER," + // 12: liked
                "\"EXTRA_1\" TEXT," + // 13: extra_1
                "\"EXTRA_2\" TEXT," + // 14: extra_2
                "\"EXTRA_3\" TEXT," + // 15: extra_3
                "\"IS_PUBLIC\" INTEGER);"); // 16: isPublic
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MOMENT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Moment entity) {
        stmt.clearBindings();

        String moment_id = entity.getMoment_id();
        if (moment_id != null) {
            stmt.bindString(1, moment_id);
        }

        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(2, uid);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(3, avatar);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }

        Integer comment_num = entity.getComment_num();
        if (comment_num != null) {
            stmt.bindLong(6, comment_num);
        }

        Integer like_num = entity.getLike_num();
        if (like_num != null) {
            stmt.bindLong(7, like_num);
        }

        String create_time = entity.getCreate_time();
        if (create_time != null) {
            stmt.bindString(8, create_time);
        }

        String img = entity.getImg();
        if (img != null) {
            stmt.bindString(9, img);
        }

        String visibility = entity.getVisibility();
        if (visibility != null) {
            stmt.bindString(10, visibility);
        }

        String corp_id = entity.getCorp_id();
        if (corp_id != null) {
            stmt.bindString(11, corp_id);
        }

        String corp_name = entity.getCorp_name();
        if (corp_name != null) {
            stmt.bindString(12, corp_name);
        }

        Integer liked = entity.getLiked();
        if (liked != null) {
            stmt.bindLong(13, liked);
        }

        String extra_1 = entity.getExtra_1();
        if (extra_1 != null) {
            stmt.bindString(14, extra_1);
        }

        String extra_2 = entity.getExtra_2();
        if (extra_2 != null) {
            stmt.bindString(15, extra_2);
        }

        String extra_3 = entity.getExtra_3();
        if (extra_3 != null) {
            stmt.bindString(16, extra_3);
        }

        Integer isPublic = entity.isPublic();
        if (isPublic != null) {
            stmt.bindLong(17, isPublic);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Moment entity) {
        stmt.clearBindings();

        String moment_id = entity.getMoment_id();
        if (moment_id != null) {
            stmt.bindString(1, moment_id);
        }

        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(2, uid);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(3, avatar);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }

        Integer comment_num = entity.getComment_num();
        if (comment_num != null) {
            stmt.bindLong(6, comment_num);
        }

        Integer like_num = entity.getLike_num();
        if (like_num != null) {
            stmt.bindLong(7, like_num);
        }

        String create_time = entity.getCreate_time();
        if (create_time != null) {
            stmt.bindString(8, create_time);
        }

        String img = entity.getImg();
        if (img != null) {
            stmt.bindString(9, img);
        }

        String visibility = entity.getVisibility();
        if (visibility != null) {
            stmt.bindString(10, visibility);
        }

        String corp_id = entity.getCorp_id();
        if (corp_id != null) {
            stmt.bindString(11, corp_id);
        }

        String corp_name = entity.getCorp_name();
        if (corp_name != null) {
            stmt.bindString(12, corp_name);
        }

        Integer liked = entity.getLiked();
        if (liked != null) {
            stmt.bindLong(13, liked);
        }

        String extra_1 = entity.getExtra_1();
        if (extra_1 != null) {
            stmt.bindString(14, extra_1);
        }

        String extra_2 = entity.getExtra_2();
        if (extra_2 != null) {
            stmt.bindString(15, extra_2);
        }

        String extra_3 = entity.getExtra_3();
        if (extra_3 != null) {
            stmt.bindString(16, extra_3);
        }

        Integer isPublic = entity.isPublic();
        if (isPublic != null) {
            stmt.bindLong(17, isPublic);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Moment readEntity(Cursor cursor, int offset) {
        Moment entity = new Moment( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // moment_id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // uid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // avatar
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // content
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // comment_num
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // like_num
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // create_time
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // img
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // visibility
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // corp_id
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // corp_name
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // liked
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // extra_1
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // extra_2
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // extra_3
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16) // isPublic
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Moment entity, int offset) {
        entity.setMoment_id(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAvatar(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setComment_num(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setLike_num(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setCreate_time(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setImg(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setVisibility(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCorp_id(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setCorp_name(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setLiked(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setExtra_1(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setExtra_2(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setExtra_3(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setPublic(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
    }

    @Override
    protected final String updateKeyAfterInsert(Moment entity, long rowId) {
        return entity.getMoment_id();
    }

    @Override
    public String getKey(Moment entity) {
        if(entity != null) {
            return entity.getMoment_id();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Moment entity) {
        return entity.getMoment_id() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
