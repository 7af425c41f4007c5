/*
 * Opens the app's encrypted greenDAO database and moves an older schema forward. On a fresh
 * install, onCreate lets the parent do its setup and then adds SQLite triggers. These triggers
 * keep Conversation rows in step with their Message rows and carry deletes through the mail
 * folder, message and part tables. On upgrade, onUpgrade runs in ascending order every migration
 * block whose version is above oldVersion, and the blocks for 9 and 10 also reset sync timestamps
 * held by AccountManager and TaskMgr.
 */
package com.evrerel.ercs.app.db;

import android.content.Context;

import com.evrerel.ercs.app.db.dao.DaoMaster;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.task.manager.TaskMgr;

import org.greenrobot.greendao.database.Database;

public class RcsOpenHelper extends DaoMaster.EncryptedOpenHelper {
	public RcsOpenHelper(Context context,String passWord) {
		super(context,passWord);
	}
	
	@Override
	public void  onUpgrade(Database db, int oldVersion, int newVersion)
	{
		MyLogger.getLogger().d("RcsOpenHelper on Upgrade from oldVersion " + oldVersion
				+ " to new Version " + newVersion);
		// Blocks add up rather than exclude each other: upgrading from 12 to 22 runs the blocks
		// for 13 through 22 in this order. When oldVersion is equal to or above newVersion,
		// nothing changes.
		if (oldVersion < newVersion) {

			if (oldVersion < 2) {
			db.execSQL("ALTER TABLE 'CONTACT' ADD 'USER_STATE' TEXT;");
			}
			if (oldVersion < 3) {
				db.execSQL("ALTER TABLE 'MESSAGE' ADD 'JIMAO_ID' INTEGER;");
			}
			if (oldVersion < 4) {
				db.execSQL("ALTER TABLE 'MESSAGE' ADD 'AT_CONTACTS' TEXT;");
			}

			if (oldVersion < 9) {
				// getAccount() may return null here, and then the contact update time is left as
				// it was; otherwise it is set to 0 in the same step that creates the empty
				// CONTACT_ORG table.
				if(AccountManager.getInstance().getAccount() != null) {
					AccountManager.getInstance().getAccount().setCorpContactUpdateTime(0L);
				}
				db.execSQL("ALTER TABLE 'ORGANIZATION' ADD 'PRIORITY_LEVEL' INTEGER;");

				db.execSQL("CREATE TABLE IF NOT EXISTS 'CONTACT_ORG' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,'UID' TEXT,'CORP_ID' INTEGER,'ORG_ID' TEXT,'DUTY' TEXT,'POSITION' TEXT,'PRIORITY' INTEGER);");
				db.execSQL("CREATE INDEX  IF NOT EXISTS IDX_CONTACT_ORG__id ON CONTACT_ORG (_id);");
			}

			if(oldVersion < 10)
			{
				// The task timestamp is reset to 0 in the same step that adds STATUS_READ_TIME,
				// and TASK rows already stored hold NULL in the new column.
				TaskMgr.getInstance().setTaskHttpTimeStamp(0L);
				db.execSQL("ALTER TABLE 'TASK' ADD 'STATUS_READ_TIME' INTEGER;");
			}

			if (oldVersion < 11) {
				// Needs CONTACT_ORG from the block for 9; when starting below 9, both blocks run
				// and in that order.
				db.execSQL("ALTER TABLE 'CONTACT_ORG' ADD 'PINYIN' TEXT;");
			}
			if (oldVersion < 12) {
				db.execSQL("ALTER TABLE 'TASK' ADD 'ATTACH_NUM' INTEGER;");
			}

			if (oldVersion < 13) {
				//聊天表添加字段
				db.execSQL("ALTER TABLE 'MESSAGE' ADD 'GUID' INTEGER;"); //随机数类型
				db.execSQL("ALTER TABLE 'MESSAGE' ADD 'EXTRA' TEXT;"); //保存Json字符串数据

				//评论
				db.execSQL("CREATE TABLE IF NOT EXISTS 'COMMENT' ('COMMENT_ID' TEXT PRIMARY KEY ,'MOMENT_ID' TEXT,'COMMENT_TIME' TEXT,'CONTENT' TEXT,'AVATAR' TEXT,'FROM_NAME' TEXT,'FROM_ID' TEXT,'TO_ID' TEXT,'TO_NAME' TEXT,'EXTRA_1' TEXT,'EXTRA_2' TEXT,'EXTRA_3' TEXT);");

				//动态
				db.execSQL("CREATE TABLE IF NOT EXISTS 'MOMENT' ('MOMENT_ID' TEXT PRIMARY KEY ,'UID' TEXT,'AVATAR' TEXT,'CONTENT' TEXT,'NAME' TEXT,'COMMENT_NUM' INTEGER,'LIKE_NUM' INTEGER,'CREATE_TIME' TEXT,'IMG' TEXT,'VISIBILITY' TEXT,'CORP_ID' TEXT,'CORP_NAME' TEXT,'LIKED' INTEGER,'EXTRA_1' TEXT,'EXTRA_2' TEXT,'EXTRA_3' TEXT);");
			}

			if(oldVersion < 14) {
				// Installs the message insert trigger, which the block for 20 drops again, so any
				// upgrade from below 20 ends without it.
				onUpdateDB13to14(db);
			}
			if(oldVersion < 15) {
				db.execSQL("ALTER TABLE 'GROUP_EQ' ADD 'TYPE' INTEGER;");
			}
			if (oldVersion < 16) {
				db.execSQL("ALTER TABLE 'TASK' ADD 'UN_READ_NUM' INTEGER;");
				db.execSQL("ALTER TABLE 'TASK' ADD 'NOTICE_NUM' INTEGER;");
			}
			if(oldVersion < 17) {
				db.execSQL("ALTER TABLE 'CONVERSATION' ADD 'HIDE' INTEGER;");
			}
			if (oldVersion < 18) {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + "\"" + "PENDING_COMMANDS" + "\"" + " (" +
						"\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
						"\"COMMAND\" TEXT," + // 1: command
						"\"ARGUMENTS\" TEXT," + // 2: arguments
						"\"EXTRA\" TEXT);");
			}
			if (oldVersion < 19) {
				db.execSQL("ALTER TABLE 'CONVERSATION' ADD 'GUID' INTEGER;");
			}
			if (oldVersion < 20) {
				db.execSQL("DROP TRIGGER IF EXISTS update_conversation_after_insert_message");
			}
			if (oldVersion < 21) {
				// DEFAULT 0 gives existing MOMENT rows 0 instead of NULL in the new column.
				db.execSQL("ALTER TABLE 'MOMENT' ADD 'IS_PUBLIC' INTEGER DEFAULT 0;");
			}
			if (oldVersion < 22) {
				db.execSQL("ALTER TABLE 'GROUP_EQ' ADD 'CREATE_TIME' LONG;");
			}
		}
	}
	
	/**
	 * Dropping first means the CREATE always installs this definition. On each new Message the
	 * trigger copies time, content, type, status, address and direction onto its Conversation,
	 * then recounts total_count and unread_count, where unread means read = 1.
	 */
	private void onUpdateDB13to14(Database db) {
		db.execSQL("ALTER TABLE 'CONVERSATION' ADD 'LAST_MSG_ADDRESS' TEXT;");
		
		db.execSQL("DROP TRIGGER IF EXISTS update_conversation_after_insert_message");
		db.execSQL("CREATE TRIGGER IF NOT EXISTS update_conversation_after_insert_message"
				+ " AFTER INSERT ON Message"
				+ " BEGIN"
				+ "    UPDATE Conversation SET date = new.time, edit_date = new.time, "
				+ "msg_content = new.content, msg_content_type = new.content_type, "
				+ "msg_status = new.status, last_msg_address = new.address, msg_send_recv = new.send_recv"
				+ "   WHERE _id = new.conversation_id ; "
				+ "   UPDATE Conversation SET total_count = (SELECT COUNT(Message._id) FROM Message WHERE "
				+ "Message.conversation_id = new.conversation_id), "
				+ "unread_count = (SELECT COUNT(Message._id) FROM Message WHERE Message.conversation_id = "
				+ "new.conversation_id AND Message.read = 1)"
				+ "   WHERE _id = new.conversation_id ;  END;");
	}
	
	@Override
	public void onCreate(Database db) {
		// Triggers come after super.onCreate because SQLite rejects CREATE TRIGGER on a table that
		// does not exist yet.
		super.onCreate(db);
		
		// One trigger sets read = 0, meaning read, on all of a conversation's messages when its
		// unread_count becomes 0. set_message_part_root and set_thread_root make an inserted row
		// its own root when root is NULL.
		setMessageTrigger(db);
	}
	
	
	/**
	 * @description 设置消息表的触发器
	 */
	private void setMessageTrigger(Database db) {
        //当更新消息状态时，将该消息最新的状态更新到会话表中去。
        db.execSQL("CREATE TRIGGER IF NOT EXISTS update_conversation_after_update_message_status"
        		+ " AFTER UPDATE OF status ON Message"
        		+ " BEGIN " 
        		+ "   UPDATE Conversation SET msg_status = (SELECT status FROM Message WHERE "
        		+ "conversation_id = new.conversation_id ORDER BY time DESC LIMIT 1 )"
        		+ "   WHERE Conversation._id = new.conversation_id;"
        		+ "  END;");
       
        //当删除会话时，删除该会话下所有的消息。
        db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_messages_after_delete_conversation" 
        		+ " AFTER DELETE ON Conversation"
                + " BEGIN" 
                + "    DELETE FROM Message WHERE Message.conversation_id = old._id;" 
                + "  END;");
        
        //当会话会话未读数清零时，将所有消息都标识为已读。
        db.execSQL("CREATE TRIGGER IF NOT EXISTS update_message_after_update_conversation_unread_zero" 
        		+ " AFTER UPDATE OF unread_count ON Conversation"
                + " BEGIN" 
                + "    UPDATE Message SET read = 0"
                + " WHERE new.unread_count = 0"
                + " AND Message.conversation_id = new._id;" 
                + "  END;");
        // 邮箱部分
        db.execSQL("CREATE TRIGGER set_message_part_root AFTER INSERT ON message_parts"
                + " BEGIN UPDATE message_parts SET root=id WHERE root IS NULL AND "
                + "ROWID = NEW.ROWID; END");
        // 邮箱部分
        db.execSQL("CREATE TRIGGER set_thread_root AFTER INSERT ON threads BEGIN "
                + "UPDATE threads SET root=id WHERE root IS NULL AND ROWID = NEW.ROWID; END");
        // 邮箱部分
        db.execSQL("DROP TRIGGER IF EXISTS delete_folder");
        // Deleting a folder first deletes its mail_messages, which fires delete_message below, so
        // one folder delete clears all three tables.
        db.execSQL("CREATE TRIGGER delete_folder BEFORE DELETE ON folders "
                + "BEGIN DELETE FROM mail_messages WHERE old.id = folder_id; END;");
        // 邮箱部分
        db.execSQL("DROP TRIGGER IF EXISTS delete_message");
        // A top-level part's root equals its own id, so deleting by root removes that part and any
        // parts inserted with the same root.
        db.execSQL("CREATE TRIGGER delete_message BEFORE DELETE ON mail_messages"
                + " BEGIN DELETE FROM message_parts WHERE root = OLD.message_part_id;END");
	}
}
