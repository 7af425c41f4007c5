/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase. SQLCipher's native library exists
 * only on Android devices; here the databases are opened through Android's plain SQLite (Robolectric
 * provides it, see org.greenrobot.greendao.database.EncryptedDatabaseOpenHelper), so there is no
 * native library to load.
 */
package net.sqlcipher.database;

import android.content.Context;

public class SQLiteDatabase {

    private SQLiteDatabase() {
    }

    /** Would load SQLCipher's native libraries; plain SQLite needs none, so this does nothing. */
    public static synchronized void loadLibs(Context context) {
    }
}
