package com.evrerel.ercs.app.db;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.bean.Task;
import com.evrerel.ercs.app.db.dao.ContactDao;
import com.evrerel.ercs.app.db.dao.ConversationDao;
import com.evrerel.ercs.app.db.dao.DaoMaster;
import com.evrerel.ercs.app.db.dao.GroupEQDao;
import com.evrerel.ercs.app.db.dao.TaskDao;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.db.daohelper.TaskDaoHelper;
import com.evrerel.ercs.main.activity.MainTabActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.stub.ApiServer;

import org.greenrobot.greendao.database.Database;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        // DbManager and its helpers are static singletons: start each test with none open.
        if (DbManager.isDbExist()) {
            DbManager.getInstance().release();
        }
        api = AppHost.api();
    }

    @After
    public void tearDown() {
        if (DbManager.isDbExist()) {
            DbManager.getInstance().release();
        }
        api.stop();
    }

    private String login() {
        long uid = api.addUser("13800000001", "secret1", "张三");
        long corp = api.addCorp("示例公司", uid);
        Activity main = AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1"));
        assertEquals(MainTabActivity.class, main.getClass());
        return uid + "_" + corp + ".db";
    }

    private static Set<String> tables(Database db) {
        Set<String> names = new HashSet<String>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (c.moveToNext()) {
            names.add(c.getString(0).toUpperCase());
        }
        c.close();
        return names;
    }

    private static Set<String> columns(Database db, String table) {
        Set<String> names = new HashSet<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            names.add(c.getString(1));
        }
        c.close();
        return names;
    }

    @Test
    public void loginCreatesTheUsersDatabaseAndItsRowsSurviveARestart() throws Exception {
        String name = login();
        assertEquals(name, DbManager.DB_NAME);
        Set<String> tables = tables(DbManager.getInstance().getDaoSession().getDatabase());
        for (String t : new String[]{"CONTACT", "CONTACT_ORG", "ORGANIZATION", "MESSAGE", "CONVERSATION", "GROUP_EQ",
                "TASK", "DYNAMIC", "NOTIFICATION", "FOLDERS", "MAIL_MESSAGES", "MESSAGE_PARTS", "THREADS", "MOMENT",
                "COMMENT", "PENDING_COMMANDS"}) {
            assertTrue(t + " in " + tables, tables.contains(t));
        }

        ContactDaoHelper.getInstance().addData(new Contact("u-77", "李四", "13900000077", null, null, 0L, "li@a.cn",
                "13900000077", "lisi", "ls", false, "1"));
        Conversation conv = new Conversation(null, "13900000077", 0, 0, null, null, null, null, null, 0, 0,
                new Date(), new Date(), 0, 0L);
        ConversationDaoHelper.getInstance().addData(conv);
        for (int i = 1; i <= 2; i++) {
            MessageDaoHelper.getInstance().addData(new Message(null, "p" + i, null, conv.getId().toString(), "你好" + i,
                    1, 0, 1, 1, "13900000077", new Date(1000L * i), null, null, null, null, null, null, 0, 0, 0L,
                    (long) i, null));
        }
        TaskDaoHelper.getInstance().replaceTask(new Task(501L, "写周报", "本周", "本周", null, 0, 0L, 1L, 2L, "u-77",
                "u-77", 0, 0L, 0, 0, 0, 0));
        GroupDaoHelper.getInstance().addData(new GroupEQ(null, "g-9", "项目组", 1, "hash", "u-77", "u-77,u-78", 0, 3L));

        // The app ends; on the next start the saved account opens the same database again.
        DbManager.getInstance().release();
        AppHost.begin();
        assertEquals(name, DbManager.DB_NAME);

        assertEquals("李四", ContactDaoHelper.getInstance().getContactByKey("u-77").getName());
        Conversation back = ConversationDaoHelper.getInstance().getConversationByAddress("13900000077");
        assertEquals("你好2", back.getMsg_content());
        List<Message> messages = MessageDaoHelper.getInstance().getAllMessageByConversation(back.getId());
        assertEquals(2, messages.size());
        assertEquals("写周报", TaskDaoHelper.getInstance().getDataById(501L).getContent());
        assertEquals("项目组", GroupDaoHelper.getInstance().getGroupByGroupId("g-9").getSubject());
    }

    @Test
    public void anOlderDatabaseIsUpgradedWhenTheUserLogsIn() throws Exception {
        // The database a version-12 build left for this user: no moments/comments/pending commands yet, and the
        // message, conversation, group and task tables without their later columns.
        long uid = api.addUser("13800000001", "secret1", "张三");
        long corp = api.addCorp("示例公司", uid);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RCSApp.getInstance().getDatabasePath(uid + "_" + corp + ".db"), null);
        Database oldDb = new org.greenrobot.greendao.database.StandardDatabase(old);
        DaoMaster.createAllTables(oldDb, false);
        for (String t : new String[]{"MOMENT", "COMMENT", "PENDING_COMMANDS", "MESSAGE", "CONVERSATION", "GROUP_EQ", "TASK"}) {
            old.execSQL("DROP TABLE " + t);
        }
        old.execSQL("CREATE TABLE MESSAGE (_id INTEGER PRIMARY KEY AUTOINCREMENT, PACKET_ID TEXT, AT_CONTACTS TEXT,"
                + " CONVERSATION_ID TEXT NOT NULL, CONTENT TEXT, STATUS INTEGER, CONTENT_TYPE INTEGER, READ INTEGER,"
                + " SEND_RECV INTEGER, ADDRESS TEXT NOT NULL, TIME INTEGER NOT NULL, SCALE TEXT, THUMB_URL TEXT,"
                + " MIDDLE_URL TEXT, ORIGIN_URL TEXT, DURATION TEXT, TITLE TEXT, PLAY INTEGER, TASK INTEGER, JIMAO_ID INTEGER)");
        old.execSQL("CREATE TABLE CONVERSATION (_id INTEGER PRIMARY KEY AUTOINCREMENT, RECIPIENT_ADDRESS TEXT,"
                + " TYPE INTEGER NOT NULL, TOP INTEGER, MSG_CONTENT_TYPE TEXT, MSG_CONTENT TEXT, MSG_STATUS TEXT,"
                + " MSG_SEND_RECV TEXT, TOTAL_COUNT INTEGER, UNREAD_COUNT INTEGER, DATE INTEGER, EDIT_DATE INTEGER)");
        old.execSQL("CREATE TABLE GROUP_EQ (_id INTEGER PRIMARY KEY AUTOINCREMENT, GROUP_ID TEXT, SUBJECT TEXT,"
                + " SAVE INTEGER NOT NULL, PORTRAIT TEXT, CHAIRMAN TEXT, MEMBERS TEXT)");
        old.execSQL("CREATE TABLE TASK (TASK_ID INTEGER PRIMARY KEY NOT NULL, CONTENT TEXT, DESCRIPTION TEXT,"
                + " DESCRIPTION_BRIEF TEXT, QUOTE TEXT, QUOTE_TYPE INTEGER, TIME_OF_DEAD INTEGER, TIME_OF_CREATE INTEGER,"
                + " TIME_OF_UPDATE INTEGER, MEMBERS TEXT, CREATOR TEXT, STATUS_CNT INTEGER, STATUS_READ_TIME INTEGER,"
                + " CATEGORY INTEGER, ATTACH_NUM INTEGER)");
        old.execSQL("INSERT INTO CONVERSATION (RECIPIENT_ADDRESS, TYPE, TOP, TOTAL_COUNT, UNREAD_COUNT) VALUES (?, 0, 0, 0, 0)",
                new Object[]{"13900000077"});
        old.execSQL("INSERT INTO GROUP_EQ (GROUP_ID, SUBJECT, SAVE, PORTRAIT) VALUES (?, ?, 1, ?)",
                new Object[]{"g-9", "项目组", "hash"});
        old.setVersion(12);
        old.close();

        Activity main = AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1"));
        assertEquals(MainTabActivity.class, main.getClass());
        Database db = DbManager.getInstance().getDaoSession().getDatabase();
        assertEquals(DaoMaster.SCHEMA_VERSION, ((SQLiteDatabase) db.getRawDatabase()).getVersion());
        assertTrue(tables(db).containsAll(java.util.Arrays.asList("MOMENT", "COMMENT", "PENDING_COMMANDS")));
        assertTrue(columns(db, "MOMENT").contains("IS_PUBLIC"));
        assertTrue(columns(db, "TASK").containsAll(java.util.Arrays.asList("UN_READ_NUM", "NOTICE_NUM")));
        // The old rows read through the helpers, with the new columns now written and read.
        GroupEQ group = GroupDaoHelper.getInstance().getGroupByGroupId("g-9");
        assertEquals("项目组", group.getSubject());
        group.setCreate_time(42L);
        GroupDaoHelper.getInstance().updateData(group);
        assertEquals(Long.valueOf(42L), GroupDaoHelper.getInstance().getGroupByGroupId("g-9").getCreate_time());
        Conversation conv = ConversationDaoHelper.getInstance().getConversationByAddress("13900000077");
        MessageDaoHelper.getInstance().addData(new Message(null, "p1", null, conv.getId().toString(), "新消息", 1, 0, 1,
                1, "13900000077", new Date(5000L), null, null, null, null, null, null, 0, 0, 0L, 7L, "{}"));
        conv = ConversationDaoHelper.getInstance().getConversationByAddress("13900000077");
        assertEquals("新消息", conv.getMsg_content());
        assertEquals("13900000077", conv.getLast_msg_address());
        assertEquals(7L, conv.getGuid());
    }

    @Test
    public void deletingAConversationDeletesOnlyItsMessages() throws Exception {
        login();
        long[] ids = new long[2];
        for (int c = 0; c < 2; c++) {
            Conversation conv = new Conversation(null, "1390000007" + c, 0, 0, null, null, null, null, null, 0, 0,
                    new Date(), new Date(), 0, 0L);
            ConversationDaoHelper.getInstance().addData(conv);
            ids[c] = conv.getId();
            MessageDaoHelper.getInstance().addData(new Message(null, "p" + c, null, String.valueOf(ids[c]), "你好", 1, 0,
                    1, 1, "1390000007" + c, new Date(), null, null, null, null, null, null, 0, 0, 0L, 1L, null));
        }
        ConversationDaoHelper.getInstance().deleteData(String.valueOf(ids[0]));
        assertEquals(0, MessageDaoHelper.getInstance().getAllMessageByConversation(ids[0]).size());
        assertEquals(1, MessageDaoHelper.getInstance().getAllMessageByConversation(ids[1]).size());
    }

    @Test
    public void aLateMessageLeavesTheConversationsPreviewOnTheNewestOne() throws Exception {
        login();
        Conversation conv = new Conversation(null, "13900000077", 0, 0, null, null, null, null, null, 0, 0,
                new Date(), new Date(), 0, 0L);
        ConversationDaoHelper.getInstance().addData(conv);
        // A message that arrives late (its time is before the one shown) must not take the preview back.
        MessageDaoHelper.getInstance().addData(new Message(null, "p2", null, conv.getId().toString(), "新消息", 2, 0, 1,
                1, "13900000077", new Date(2000L), null, null, null, null, null, null, 0, 0, 0L, 2L, null));
        MessageDaoHelper.getInstance().addData(new Message(null, "p1", null, conv.getId().toString(), "旧消息", 2, 0, 1,
                1, "13900000077", new Date(1000L), null, null, null, null, null, null, 0, 0, 0L, 1L, null));
        Conversation back = ConversationDaoHelper.getInstance().getDataById(conv.getId().toString());
        assertEquals("新消息", back.getMsg_content());
        assertEquals(2000L, back.getDate().getTime());
        assertEquals(2L, back.getGuid());
    }

    @Test
    public void markingSelectedMailsReadSkipsOnesAlreadyRead() throws Exception {
        login();
        Conversation conv = new Conversation(null, "li@a.cn", -2, 0, null, null, null, null, null, 0, 0,
                new Date(), new Date(), 0, 0L);
        ConversationDaoHelper.getInstance().addData(conv);
        // The first selected mail is read already, the second is not.
        MessageDaoHelper.getInstance().addData(new Message(null, "m1", null, conv.getId().toString(), "正文", 2, 7, 0,
                1, "li@a.cn", new Date(1000L), null, null, null, null, null, "周报", 0, 0, 0L, null, null));
        MessageDaoHelper.getInstance().addData(new Message(null, "m2", null, conv.getId().toString(), "正文", 2, 7, 1,
                1, "li@a.cn", new Date(2000L), null, null, null, null, null, "月报", 1, 0, 0L, null, null));
        MessageDaoHelper.getInstance().updateMailReadState(java.util.Arrays.asList("m1", "m2"), 0);
        // The helper's work runs on the app's single executor: wait until it is through.
        RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        assertEquals(Integer.valueOf(0), MessageDaoHelper.getInstance().getDataByPacketId("m2").getRead());
        assertEquals(0, MessageDaoHelper.getInstance().getUnreadMessageNumByConvId(conv.getId().toString()));
    }

    @Test
    public void aSentDynamicMovesToTheServersIdAndGoesWithItsTask() throws Exception {
        login();
        TaskDaoHelper tasks = TaskDaoHelper.getInstance();
        tasks.replaceTask(new Task(501L, "写周报", null, null, null, 0, 0L, 1L, 2L, "u-77", "u-77", 0, 0L, 0, 0, 0, 0));
        // Stored under the local id (also its packet id) while sending; the server's answer gives it its own id.
        com.evrerel.ercs.app.db.bean.Dynamic dynamic = new com.evrerel.ercs.app.db.bean.Dynamic(-7L, 501L, 1, 1, 0,
                "好的", 0, "u-77", 10L, 10L, 0, -7L);
        tasks.replaceDynamic(dynamic);
        dynamic.setDynamicId(9001L);
        dynamic.setAction(2);
        tasks.changeDynamicKey(dynamic);
        assertEquals(null, tasks.getDynamicDataById(-7L));
        assertEquals("好的", tasks.getDynamicDataById(9001L).getContent());

        tasks.deleteTask(501L);
        assertEquals(null, tasks.getDataById(501L));
        assertEquals(0, tasks.queryTask_Dynamics(501L, -1, -1, 0).size());
    }
}
