package com.evrerel.ercs.app.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.evrerel.ercs.app.db.bean.Contact;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CONTACT": contacts keyed by uid. Contact.getTitles() loads the contact's
 * CONTACT_ORG rows through ContactOrgDao.
 */
public class ContactDao extends AbstractDao<Contact, String> {

    public static final String TABLENAME = "CONTACT";

    /**
     * Properties of entity Contact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Uid = new Property(0, String.class, "uid", true, "UID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Phone = new Property(2, String.class, "phone", false, "PHONE");
        public final static Property Tele = new Property(3, String.class, "tele", false, "TELE");
        public final static Property Shortphone = new Property(4, String.class, "shortphone", false, "SHORTPHONE");
        public final static Property AvatarTime = new Property(5, Long.class, "avatarTime", false, "AVATAR_TIME");
        public final static Property Mail = new Property(6, String.class, "mail", false, "MAIL");
        public final static Property Imacct = new Property(7, String.class, "imacct", false, "IMACCT");
        public final static Property Pinyin = new Property(8, String.class, "pinyin", false, "PINYIN");
        public final static Property Pinyin_head = new Property(9, String.class, "pinyin_head", false, "PINYIN_HEAD");
        public final static Property IsMulti = new Property(10, Boolean.class, "isMulti", false, "isMulti");
        public final static Property User_state = new Property(11, String.class, "user_state", false, "USER_STATE");
    }

    private DaoSession daoSession;

    public ContactDao(DaoConfig config) {
        super(config);
    }

    public ContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT\" (" + //
                "\"UID\" TEXT PRIMARY KEY NOT NULL ," + // 0: uid
                "\"NAME\" TEXT," + // 1: name
                "\"PHONE\" TEXT," + // 2: phone
                "\"TELE\" TEXT," + // 3: tele
                "\"SHORTPHONE\" TEXT," + // 4: shortphone
                "\"AVATAR_TIME\" INTEGER," + // 5: avatarTime
                "\"MAIL\" TEXT," + // 6: mail
                "\"IMACCT\" TEXT," + // 7: imacct
                "\"PINYIN\" TEXT," + // 8: pinyin
                "\"PINYIN_HEAD\" TEXT," + // 9: pinyin_head
                "\"isMulti\" INTEGER," + // 10: isMulti
                "\"USER_STATE\" TEXT);"); // 11: user_state
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONTACT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Contact entity) {
        stmt.clearBindings();

        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(1, uid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(3, phone);
        }

        String tele = entity.getTele();
        if (tele != null) {
            stmt.bindString(4, tele);
        }

        String shortphone = entity.getShortphone();
        if (shortphone != null) {
            stmt.bindString(5, shortphone);
        }

        Long avatarTime = entity.getAvatarTime();
        if (avatarTime != null) {
            stmt.bindLong(6, avatarTime);
        }

        String mail = entity.getMail();
        if (mail != null) {
            stmt.bindString(7, mail);
        }

        String imacct = entity.getImacct();
        if (imacct != null) {
            stmt.bindString(8, imacct);
        }

        String pinyin = entity.getPinyin();
        if (pinyin != null) {
            stmt.bindString(9, pinyin);
        }

        String pinyin_head = entity.getPinyin_head();
        if (pinyin_head != null) {
            stmt.bindString(10, pinyin_head);
        }

        Boolean isMulti = entity.getIsMulti();
        if (isMulti != null) {
            stmt.bindLong(11, isMulti ? 1L: 0L);
        }

        String user_state = entity.getUser_state();
        if (user_state != null) {
            stmt.bindString(12, user_state);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Contact entity) {
        stmt.clearBindings();

        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(1, uid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(3, phone);
        }

        String tele = entity.getTele();
        if (tele != null) {
            stmt.bindString(4, tele);
        }

        String shortphone = entity.getShortphone();
        if (shortphone != null) {
            stmt.bindString(5, shortphone);
        }

        Long avatarTime = entity.getAvatarTime();
        if (avatarTime != null) {
            stmt.bindLong(6, avatarTime);
        }

        String mail = entity.getMail();
        if (mail != null) {
            stmt.bindString(7, mail);
        }

        String imacct = entity.getImacct();
        if (imacct != null) {
            stmt.bindString(8, imacct);
        }

        String pinyin = entity.getPinyin();
        if (pinyin != null) {
            stmt.bindString(9, pinyin);
        }

        String pinyin_head = entity.getPinyin_head();
        if (pinyin_head != null) {
            stmt.bindString(10, pinyin_head);
        }

        Boolean isMulti = entity.getIsMulti();
        if (isMulti != null) {
            stmt.bindLong(11, isMulti ? 1L: 0L);
        }

        String user_state = entity.getUser_state();
        if (user_state != null) {
            stmt.bindString(12, user_state);
        }
    }

    @Override
    protected final void attachEntity(Contact entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Contact readEntity(Cursor cursor, int offset) {
        Contact entity = new Contact( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // uid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // phone
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // tele
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // shortphone
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // avatarTime
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // mail
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // imacct
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // pinyin
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // pinyin_head
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // isMulti
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // user_state
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Contact entity, int offset) {
        entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPhone(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTele(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setShortphone(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAvatarTime(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setMail(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setImacct(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPinyin(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPinyin_head(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setIsMulti(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setUser_state(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
    }

    @Override
    protected final String updateKeyAfterInsert(Contact entity, long rowId) {
        return entity.getUid();
    }

    @Override
    public String getKey(Contact entity) {
        if(entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Contact entity) {
        return entity.getUid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
