package com.evrerel.ercs.app.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.evrerel.ercs.app.db.bean.Threads;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "threads": mail thread entries (see Threads).
 */
public class ThreadsDao extends AbstractDao<Threads, Long> {

    public static final String TABLENAME = "threads";

    /**
     * Properties of entity Threads.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Root = new Property(1, Long.class, "root", false, "root");
    }

    public ThreadsDao(DaoConfig config) {
        super(config);
    }

    public ThreadsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"threads\" (" + //
                "\"id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"root\" INTEGER);"); // 1: root
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"threads\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Threads entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long root = entity.getRoot();
        if (root != null) {
            stmt.bindLong(2, root);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Threads entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long root = entity.getRoot();
        if (root != null) {
            stmt.bindLong(2, root);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Threads readEntity(Cursor cursor, int offset) {
        Threads entity = new Threads( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1) // root
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Threads entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRoot(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
    }

    @Override
    protected final Long updateKeyAfterInsert(Threads entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Threads entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Threads entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
