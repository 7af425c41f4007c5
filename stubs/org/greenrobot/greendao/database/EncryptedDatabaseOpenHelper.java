/*
 * Stand-in for greenDAO 2.2's EncryptedDatabaseOpenHelper (de.greenrobot.dao.database), which no
 * registry serves and which greenDAO 3.2.2 does not ship. The original opens the database through
 * SQLCipher, whose native library exists only on Android devices. This stand-in opens the same
 * file through Android's plain SQLite (Robolectric provides it): the password is accepted and
 * ignored, so the database is NOT encrypted.
 */
package org.greenrobot.greendao.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class EncryptedDatabaseOpenHelper extends SQLiteOpenHelper {

    public EncryptedDatabaseOpenHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /**
     * The factory (a SQLCipher cursor factory in the original) and the flag that asked to load the
     * SQLCipher native libraries have no meaning over plain SQLite, so both are ignored.
     */
    public EncryptedDatabaseOpenHelper(Context context, String name, Object factory, int version,
                                       boolean loadSQLCipherNativeLibs) {
        super(context, name, null, version);
    }

    /** Opens (creating or upgrading as needed) the database for writing; the password is not used. */
    public Database getWritableDatabase(String password) {
        return wrap(getWritableDatabase());
    }

    /** Opens the database for reading; the password is not used. */
    public Database getReadableDatabase(String password) {
        return wrap(getReadableDatabase());
    }

    protected Database wrap(SQLiteDatabase sqLiteDatabase) {
        return new StandardDatabase(sqLiteDatabase);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onCreate(wrap(db));
    }

    /** Override this to create the tables. */
    public void onCreate(Database db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(wrap(db), oldVersion, newVersion);
    }

    /** Override this to migrate the tables. */
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        onOpen(wrap(db));
    }

    public void onOpen(Database db) {
    }
}
