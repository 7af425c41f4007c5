package com.evrerel.ercs.app.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.evrerel.ercs.app.db.bean.ContactOrg;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "CONTACT_ORG": which departments a contact belongs to. Rows are the to-many
 * targets of Contact.getTitles(); ContactOrg.getContact() resolves the contact by uid.
 */
public class ContactOrgDao extends AbstractDao<ContactOrg, Long> {

    public static final String TABLENAME = "CONTACT_ORG";

    /**
     * Properties of entity ContactOrg.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uid = new Property(1, String.class, "uid", false, "UID");
        public final static Property Corp_id = new Property(2, Short.class, "corp_id", false, "CORP_ID");
        public final static Property Org_id = new Property(3, String.class, "org_id", false, "ORG_ID");
        public final static Property Duty = new Property(4, String.class, "duty", false, "DUTY");
        public final static Property Position = new Property(5, String.class, "position", false, "POSITION");
        public final static Property Priority = new Property(6, Long.class, "priority", false, "PRIORITY");
        public final static Property Pinyin = new Property(7, String.class, "pinyin", false, "PINYIN");
    }

    private DaoSession daoSession;

    private Query<ContactOrg> contact_TitlesQuery;

    public ContactOrgDao(DaoConfig config) {
        super(config);
    }

    public ContactOrgDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_ORG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"UID\" TEXT," + // 1: uid
                "\"CORP_ID\" INTEGER," + // 2: corp_id
                "\"ORG_ID\" TEXT," + // 3: org_id
                "\"DUTY\" TEXT," + // 4: duty
                "\"POSITION\" TEXT," + // 5: position
                "\"PRIORITY\" INTEGER," + // 6: priority
                "\"PINYIN\" TEXT);"); // 7: pinyin
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONTACT_ORG__id ON \"CONTACT_ORG\"" +
                " (\"_id\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONTACT_ORG\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactOrg entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(2, uid);
        }

        Short corp_id = entity.getCorp_id();
        if (corp_id != null) {
            stmt.bindLong(3, corp_id);
        }

        String org_id = entity.getOrg_id();
        if (org_id != null) {
            stmt.bindString(4, org_id);
        }

        String duty = entity.getDuty();
        if (duty != null) {
            stmt.bindString(5, duty);
        }

        String position = entity.getPosition();
        if (position != null) {
            stmt.bindString(6, position);
        }

        Long priority = entity.getPriority();
        if (priority != null) {
            stmt.bindLong(7, priority);
        }

        String pinyin = entity.getPinyin();
        if (pinyin != null) {
            stmt.bindString(8, pinyin);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactOrg entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(2, uid);
        }

        Short corp_id = entity.getCorp_id();
        if (corp_id != null) {
            stmt.bindLong(3, corp_id);
        }

        String org_id = entity.getOrg_id();
        if (org_id != null) {
            stmt.bindString(4, org_id);
        }

        String duty = entity.getDuty();
        if (duty != null) {
            stmt.bindString(5, duty);
        }

        String position = entity.getPosition();
        if (position != null) {
            stmt.bindString(6, position);
        }

        Long priority = entity.getPriority();
        if (priority != null) {
            stmt.bindLong(7, priority);
        }

        String pinyin = entity.getPinyin();
        if (pinyin != null) {
            stmt.bindString(8, pinyin);
        }
    }

    @Override
    protected final void attachEntity(ContactOrg entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ContactOrg readEntity(Cursor cursor, int offset) {
        ContactOrg entity = new ContactOrg( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // uid
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2), // corp_id
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // org_id
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // duty
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // position
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // priority
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // pinyin
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ContactOrg entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCorp_id(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2));
        entity.setOrg_id(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDuty(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPosition(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPriority(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setPinyin(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    @Override
    protected final Long updateKeyAfterInsert(ContactOrg entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ContactOrg entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ContactOrg entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "titles" to-many relationship of Contact. */
    public List<ContactOrg> _queryContact_Titles(String uid) {
        synchronized (this) {
            if (contact_TitlesQuery == null) {
                QueryBuilder<ContactOrg> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.Uid.eq(null));
                queryBuilder.orderDesc(Properties.Priority);
                contact_TitlesQuery = queryBuilder.build();
            }
        }
        Query<ContactOrg> query = contact_TitlesQuery.forCurrentThread();
        query.setParameter(0, uid);
        return query.list();
    }

}
