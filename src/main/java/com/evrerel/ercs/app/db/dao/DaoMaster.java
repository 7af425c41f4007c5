/*
 * DaoMaster fixes schema version 22 and ties together the sixteen DAO classes this database uses.
 * Its static helpers create or drop every table, one DAO at a time. The open helpers call
 * createAllTables on first creation, and the two Dev helpers drop and recreate everything on
 * upgrade. The constructor registers each DAO class into daoConfigMap, and newSession hands that
 * map to DaoSession, which looks up every DAO class in it. Adding an entity therefore means adding
 * it to createAllTables, dropAllTables, the constructor and DaoSession alike.
 */
package com.evrerel.ercs.app.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.EncryptedDatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
	/**
	 * Passed both to the open helpers and to AbstractDaoMaster. Raising it makes an existing
	 * database go through onUpgrade, which with the Dev helpers erases all stored data.
	 */
	public static final int SCHEMA_VERSION = 22;

	/** Creates underlying database table using DAOs. */
	public static void createAllTables(Database db, boolean ifNotExists) {
		// onCreate passes ifNotExists as false, so here a table that already exists causes an
		// error rather than being skipped.
		ContactDao.createTable(db, ifNotExists);
		ContactOrgDao.createTable(db, ifNotExists);
		OrganizationDao.createTable(db, ifNotExists);
		MessageDao.createTable(db, ifNotExists);
		ConversationDao.createTable(db, ifNotExists);
		GroupEQDao.createTable(db, ifNotExists);
		TaskDao.createTable(db, ifNotExists);
		DynamicDao.createTable(db, ifNotExists);
		NotificationDao.createTable(db, ifNotExists);
		FoldersDao.createTable(db, ifNotExists);
		MailMessagesDao.createTable(db, ifNotExists);
		MessagePartsDao.createTable(db, ifNotExists);
		ThreadsDao.createTable(db, ifNotExists);
		MomentDao.createTable(db, ifNotExists);
		CommentDao.createTable(db, ifNotExists);
		PendingCommandsDao.createTable(db, ifNotExists);
	}

	/** Drops underlying database table using DAOs. */
	public static void dropAllTables(Database db, boolean ifExists) {
		ContactDao.dropTable(db, ifExists);
		ContactOrgDao.dropTable(db, ifExists);
		OrganizationDao.dropTable(db, ifExists);
		MessageDao.dropTable(db, ifExists);
		ConversationDao.dropTable(db, ifExists);
		GroupEQDao.dropTable(db, ifExists);
		TaskDao.dropTable(db, ifExists);
		DynamicDao.dropTable(db, ifExists);
		NotificationDao.dropTable(db, ifExists);
		FoldersDao.dropTable(db, ifExists);
		MailMessagesDao.dropTable(db, ifExists);
		MessagePartsDao.dropTable(db, ifExists);
		ThreadsDao.dropTable(db, ifExists);
		MomentDao.dropTable(db, ifExists);
		CommentDao.dropTable(db, ifExists);
		PendingCommandsDao.dropTable(db, ifExists);
	}

	/**
	 * Same table creation as OpenHelper, but built on greenDAO's encrypted helper. The factory is
	 * typed as Object and is passed on unchanged, together with populatePin.
	 */
	public static abstract class EncryptedOpenHelper extends EncryptedDatabaseOpenHelper {
		public EncryptedOpenHelper(Context context, String name) {
			super(context, name, SCHEMA_VERSION);
		}

		public EncryptedOpenHelper(Context context, String name, Object factory, boolean populatePin) {
			super(context, name, factory, SCHEMA_VERSION, populatePin);
		}

		@Override
		public void onCreate(Database db) {
			Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
			createAllTables(db, false);
		}
	}

	/**
	 * Creates every table when the database file is first created; DevOpenHelper is the concrete
	 * subclass shown.
	 */
	public static abstract class OpenHelper extends DatabaseOpenHelper {
		public OpenHelper(Context context, String name) {
			super(context, name, SCHEMA_VERSION);
		}

		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory, SCHEMA_VERSION);
		}

		@Override
		public void onCreate(Database db) {
			Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
			createAllTables(db, false);
		}
	}

	/** WARNING: Drops all table on Upgrade! Use only during development. */
	public static class DevOpenHelper extends OpenHelper {
		public DevOpenHelper(Context context, String name) {
			super(context, name);
		}

		@Override
		public void onUpgrade(Database db, int oldVersion, int newVersion) {
			// Tables are dropped with ifExists true, so missing ones are tolerated. onCreate can
			// then create them with ifNotExists false, because none remain. For example, upgrading
			// from 21 to 22 leaves all sixteen tables empty.
			Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
			dropAllTables(db, true);
			onCreate(db);
		}
	}

	/** WARNING: Drops all table on Upgrade! Use only during development. */
	public static class EncryptedDevOpenHelper extends EncryptedOpenHelper {
		public EncryptedDevOpenHelper(Context context, String name) {
			super(context, name);
		}

		public EncryptedDevOpenHelper(Context context, String name, Object factory, boolean populatePin) {
			super(context, name, factory, populatePin);
		}

		@Override
		public void onUpgrade(Database db, int oldVersion, int newVersion) {
			// Same drop-and-recreate upgrade as DevOpenHelper, applied to the encrypted database.
			Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
			dropAllTables(db, true);
			onCreate(db);
		}
	}

	public DaoMaster(SQLiteDatabase db) {
		// Wraps the platform database in greenDAO's Database interface, so both constructors share
		// one setup path.
		this(new StandardDatabase(db));
	}

	public DaoMaster(Database db) {
		super(db, SCHEMA_VERSION);
		// Each registration adds a DaoConfig to daoConfigMap under its DAO class. DaoSession
		// clones these entries, so a class left out here makes its lookup return null there.
		registerDaoClass(ContactDao.class);
		registerDaoClass(ContactOrgDao.class);
		registerDaoClass(OrganizationDao.class);
		registerDaoClass(MessageDao.class);
		registerDaoClass(ConversationDao.class);
		registerDaoClass(GroupEQDao.class);
		registerDaoClass(TaskDao.class);
		registerDaoClass(DynamicDao.class);
		registerDaoClass(NotificationDao.class);
		registerDaoClass(FoldersDao.class);
		registerDaoClass(MailMessagesDao.class);
		registerDaoClass(MessagePartsDao.class);
		registerDaoClass(ThreadsDao.class);
		registerDaoClass(MomentDao.class);
		registerDaoClass(CommentDao.class);
		registerDaoClass(PendingCommandsDao.class);
	}

	@Override
	public DaoSession newSession() {
		// Defaults to the Session identity scope, although DaoSession forces None for four of the
		// DAOs whatever type is given.
		return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
	}

	@Override
	public DaoSession newSession(IdentityScopeType type) {
		return new DaoSession(db, type, daoConfigMap);
	}

}
