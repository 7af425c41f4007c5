package com.evrerel.ercs.app.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.evrerel.ercs.app.db.bean.Notification;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "NOTIFICATION": per-address notification switches. The column names are those of
 * DbConstants.Notification.
 */
public class NotificationDao extends AbstractDao<Notification, Long> {

    public static final String TABLENAME = "NOTIFICATION";

    /**
     * Properties of entity Notification.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property _address = new Property(1, String.class, "_address", false, "_address");
        public final static Property _notify = new Property(2, Integer.class, "_notify", false, "_notify");
        public final static Property _notify_detail = new Property(3, Integer.class, "_notify_detail", false, "_notify_detail");
    }

    public NotificationDao(DaoConfig config) {
        super(config);
    }

    public NotificationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"NOTIFICATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"_address\" TEXT," + // 1: _address
                "\"_notify\" INTEGER," + // 2: _notify
                "\"_notify_detail\" INTEGER);"); // 3: _notify_detail
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTIFICATION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Notification entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String _address = entity.get_address();
        if (_address != null) {
            stmt.bindString(2, _address);
        }

        Integer _notify = entity.get_notify();
        if (_notify != null) {
            stmt.bindLong(3, _notify);
        }

        Integer _notify_detail = entity.get_notify_detail();
        if (_notify_detail != null) {
            stmt.bindLong(4, _notify_detail);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Notification entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String _address = entity.get_address();
        if (_address != null) {
            stmt.bindString(2, _address);
        }

        Integer _notify = entity.get_notify();
        if (_notify != null) {
            stmt.bindLong(3, _notify);
        }

        Integer _notify_detail = entity.get_notify_detail();
        if (_notify_detail != null) {
            stmt.bindLong(4, _notify_detail);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Notification readEntity(Cursor cursor, int offset) {
        Notification entity = new Notification( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // _address
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // _notify
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3) // _notify_detail
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Notification entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.set_address(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.set_notify(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.set_notify_detail(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(Notification entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Notification entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Notification entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
