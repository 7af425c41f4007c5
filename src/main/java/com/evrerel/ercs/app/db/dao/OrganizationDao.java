package com.evrerel.ercs.app.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.evrerel.ercs.app.db.bean.Organization;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "ORGANIZATION": the corporation's department tree, keyed by org_id.
 */
public class OrganizationDao extends AbstractDao<Organization, String> {

    public static final String TABLENAME = "ORGANIZATION";

    /**
     * Properties of entity Organization.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Org_id = new Property(0, String.class, "org_id", true, "ORG_ID");
        public final static Property Parent_id = new Property(1, String.class, "parent_id", false, "PARENT_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Priority = new Property(3, String.class, "priority", false, "PRIORITY");
        public final static Property Priority_level = new Property(4, Integer.class, "priority_level", false, "PRIORITY_LEVEL");
    }

    public OrganizationDao(DaoConfig config) {
        super(config);
    }

    public OrganizationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"ORGANIZATION\" (" + //
                "\"ORG_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: org_id
                "\"PARENT_ID\" TEXT," + // 1: parent_id
                "\"NAME\" TEXT," + // 2: name
                "\"PRIORITY\" TEXT," + // 3: priority
                "\"PRIORITY_LEVEL\" INTEGER);"); // 4: priority_level
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ORGANIZATION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Organization entity) {
        stmt.clearBindings();

        String org_id = entity.getOrg_id();
        if (org_id != null) {
            stmt.bindString(1, org_id);
        }

        String parent_id = entity.getParent_id();
        if (parent_id != null) {
            stmt.bindString(2, parent_id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String priority = entity.getPriority();
        if (priority != null) {
            stmt.bindString(4, priority);
        }

        Integer priority_level = entity.getPriority_level();
        if (priority_level != null) {
            stmt.bindLong(5, priority_level);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Organization entity) {
        stmt.clearBindings();

        String org_id = entity.getOrg_id();
        if (org_id != null) {
            stmt.bindString(1, org_id);
        }

        String parent_id = entity.getParent_id();
        if (parent_id != null) {
            stmt.bindString(2, parent_id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String priority = entity.getPriority();
        if (priority != null) {
            stmt.bindString(4, priority);
        }

        Integer priority_level = entity.getPriority_level();
        if (priority_level != null) {
            stmt.bindLong(5, priority_level);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Organization readEntity(Cursor cursor, int offset) {
        Organization entity = new Organization( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // org_id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // parent_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // priority
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4) // priority_level
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Organization entity, int offset) {
        entity.setOrg_id(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setParent_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPriority(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPriority_level(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
    }

    @Override
    protected final String updateKeyAfterInsert(Organization entity, long rowId) {
        return entity.getOrg_id();
    }

    @Override
    public String getKey(Organization entity) {
        if(entity != null) {
            return entity.getOrg_id();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Organization entity) {
        return entity.getOrg_id() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
