/*
 * Times basic database operations on the local message store. Each public handler takes a View,
 * which suits layout click handlers. Each runs one operation and shows the elapsed milliseconds in
 * tv_consume. onCreate reads the conversation id from the "conv_id" extra and times a count of
 * every Message row. The query, delete and update handlers all start from the latest message of
 * that conversation, fetched through MessageDaoHelper. Other handlers drop or create an index on
 * conversation_id, or create 500 message-shaped tables in one transaction. lastTime and
 * consumeTime are scratch fields shared by every timed step.
 */
package com.evrerel.ercs.message.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.dao.MessageDao;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.main.manager.AccountManager;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class TestDbActivity extends BaseEventActivity {

    private MessageDao messageDao;
    /**
     * Stays -1 when the launching intent carries no "conv_id" extra.
     */
    private long conversationId = -1;
    /**
     * The start stamp and duration are overwritten by every timed handler, so tv_consume only
     * reflects the most recent operation.
     */
    private long lastTime, consumeTime;
    private TextView tv_total, tv_consume, index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testdb);
        tv_total = (TextView) findViewById(R.id.tv_total);
        tv_consume = (TextView) findViewById(R.id.tv_consume);
        index = (TextView) findViewById(R.id.index);
        conversationId = getIntent().getLongExtra("conv_id",-1);
        messageDao = DbManager.getInstance().getDaoSession().getMessageDao();
        QueryBuilder<Message> qb = messageDao.queryBuilder();
        lastTime = System.currentTimeMillis();
        // Only the count itself is inside the timed window. Building the query happens before
        // lastTime is taken.
        long result = qb.count();
        consumeTime = System.currentTimeMillis() - lastTime;
        tv_consume.setText("query消耗" + consumeTime + "ms");
        tv_total.setText("total:" + result);
    }

    @Override
    public void onEventMainThread(IEventType event) {

    }

    /**
     * Builds num unsaved messages for the current conversation. Each is stamped with the current
     * time and has its flags set to 0. The address is "<userId>_<corp id>" from the logged-in
     * account, so an account with a login corporation must exist. Smack's Packet.nextID gives each
     * message its own packet id.
     */
    private List<Message> buildMessage(int num) {
        List<Message> messageList = new ArrayList<Message>();
        for (int i = 0; i < num; i++) {
            Message message = new Message();
            message.setTime(new Date());
            message.setSend_recv(0);
            message.setRead(0);
            message.setStatus(0);
            message.setJimaoId(0L);
            message.setContent_type(0);
            message.setAddress(AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
            message.setConversation_id(conversationId + "");
            message.setContent("test insert");
            message.setPacket_id(Packet.nextID());
            message.setTask(0);
            messageList.add(message);
        }
        return messageList;
    }

    public void insert(View v) {
        // Only the transactional insert is timed, not the building of the message.
        List<Message> messages = buildMessage(1);
        lastTime = System.currentTimeMillis();
        messageDao.insertInTx(messages);
        consumeTime = System.currentTimeMillis() - lastTime;
        tv_consume.setText("insert消耗" + consumeTime + "ms");
    }

    public void query(View v) {
        // The latest message is fetched only to log its guid; the timed query below is a separate
        // one.
        Message message = MessageDaoHelper.getInstance().getLastedMessage(conversationId+"");
        MyLogger.getLogger().d("guid:"+message.getGuid());
        QueryBuilder<Message> qb = messageDao.queryBuilder();
        // Filters by this conversation, sorts by time ascending and caps the result at 20, so the
        // oldest 20 rows come back. Example: a conversation with 50 messages shows "total:20".
        qb.where(MessageDao.Properties.Conversation_id.eq(conversationId));
        qb.limit(20);
        qb.orderAsc(MessageDao.Properties.Time);

        lastTime = System.currentTimeMillis();
        List<Message> result= qb.list();
        consumeTime = System.currentTimeMillis() - lastTime;
        tv_consume.setText("query消耗" + consumeTime + "ms");
        tv_total.setText("total:" + result.size());
    }

    public void delete(View v) {
        Message message = MessageDaoHelper.getInstance().getLastedMessage(conversationId+"");
        // The deletion runs as raw SQL on the underlying database, not through the DAO. It matches
        // the latest message by both conversation_id and _id.
        Database db = DbManager.getInstance().getDaoMaster().getDatabase();
        try {
            lastTime = System.currentTimeMillis();
            String sql = "DELETE FROM Message WHERE conversation_id="+ conversationId +" and _id="+message.getId();
            db.execSQL(sql);
            consumeTime = System.currentTimeMillis() - lastTime;
            tv_consume.setText("优化delete消耗" + consumeTime + "ms");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void update(View v) {
        // Changes extra and origin_url on the latest message, then times a DAO update, which
        // writes the row matching that entity's key.
        Message message = MessageDaoHelper.getInstance().getLastedMessage(conversationId+"");
        message.setExtra("lalala");
        message.setOrigin_url("http://images.sample.example/files/adapter.gif");
        lastTime = System.currentTimeMillis();
        messageDao.update(message);
        consumeTime = System.currentTimeMillis() - lastTime;
        tv_consume.setText("update消耗" + consumeTime + "ms");
    }

    public void deleteIndex(View v) {
        Database database = DbManager.getInstance().getDaoMaster().getDatabase();
        try {
            // SQLite rejects dropping an index that does not exist. That error is caught, and the
            // index label then stays unchanged.
            database.execSQL("DROP INDEX message_index");
            index.setText("INDEX droped");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addIndex(View v) {
        Database database = DbManager.getInstance().getDaoMaster().getDatabase();
        try {
            // There is no IF NOT EXISTS here, so creating the index a second time fails and is
            // only logged.
            database.execSQL("CREATE INDEX message_index on message(conversation_id)");
            index.setText("INDEX added");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void generatetable(View v) {
        generateDecomposeMessageTable();
    }

    /**
     * Creates 500 tables with the message column layout. Each name is three random characters,
     * then "talker_qyid_userid_", the loop index and "MESSAGE". Because of the random prefix, a
     * repeat run normally adds new tables instead of matching existing ones through IF NOT EXISTS.
     */
    private void generateDecomposeMessageTable() {
        Database db = DbManager.getInstance().getDaoMaster().getDatabase();
        try {
            lastTime = System.currentTimeMillis();
            int size = 500;
            // All 500 CREATE statements share one transaction, so they commit together when it is
            // marked successful.
            db.beginTransaction();
            for (int i = 0; i < size; i++) {
                String tablename = StringUtils.randomString(3) + "talker_qyid_userid_" + i + "MESSAGE";
                String sql = "CREATE TABLE IF NOT EXISTS \"" + tablename + "\" (" + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + "\"PACKET_ID\" TEXT," + "\"AT_CONTACTS\" TEXT," + "\"CONVERSATION_ID\" TEXT NOT NULL ," + "\"CONTENT\" TEXT," + "\"STATUS\" INTEGER," + "\"CONTENT_TYPE\" INTEGER," + "\"READ\" INTEGER," + "\"SEND_RECV\" INTEGER," + "\"ADDRESS\" TEXT NOT NULL ," + "\"TIME\" INTEGER NOT NULL ," + "\"SCALE\" TEXT," + "\"THUMB_URL\" TEXT," + "\"MIDDLE_URL\" TEXT," + "\"ORIGIN_URL\" TEXT," + "\"DURATION\" TEXT," + "\"TITLE\" TEXT," + "\"PLAY\" INTEGER," + "\"TASK\" INTEGER," + "\"JIMAO_ID\" INTEGER," + "\"GUID\" INTEGER," + "\"EXTRA\" TEXT);";
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            consumeTime = System.currentTimeMillis() - lastTime;
            tv_consume.setText("生成表" + size + "个，消耗" + consumeTime + "ms");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
