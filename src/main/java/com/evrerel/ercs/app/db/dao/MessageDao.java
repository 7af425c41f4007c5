package com.evrerel.ercs.app.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.evrerel.ercs.app.db.bean.Message;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "MESSAGE": chat messages. conversation_id holds the _id of the CONVERSATION row;
 * RcsOpenHelper's triggers keep CONVERSATION in step with this table.
 */
public class MessageDao extends AbstractDao<Message, Long> {

    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Packet_id = new Property(1, String.class, "packet_id", false, "PACKET_ID");
        public final static Property AtContacts = new Property(2, String.class, "atContacts", false, "AT_CONTACTS");
        public final static Property Conversation_id = new Property(3, String.class, "conversation_id", false, "CONVERSATION_ID");
        public final static Property Content = new Property(4, String.class, "content", false, "CONTENT");
        public final static Property Status = new Property(5, Integer.class, "status", false, "STATUS");
        public final static Property Content_type = new Property(6, Integer.class, "content_type", false, "CONTENT_TYPE");
        public final static Property Read = new Property(7, Integer.class, "read", false, "READ");
        public final static Property Send_recv = new Property(8, Integer.class, "send_recv", false, "SEND_RECV");
        public final static Property Address = new Property(9, String.class, "address", false, "ADDRESS");
        public final static Property Time = new Property(10, java.util.Date.class, "time", false, "TIME");
        public final static Property Scale = new Property(11, String.class, "scale", false, "SCALE");
        public final static Property Thumb_url = new Property(12, String.class, "thumb_url", false, "THUMB_URL");
        public final static Property Middle_url = new Property(13, String.class, "middle_url", false, "MIDDLE_URL");
        public final static Property Origin_url = new Property(14, String.class, "origin_url", false, "ORIGIN_URL");
        public final static Property Duration = new Property(15, String.class, "duration", false, "DURATION");
        public final static Property Title = new Property(16, String.class, "title", false, "TITLE");
        public final static Property Play = new Property(17, Integer.class, "play", false, "PLAY");
        public final static Property Task = new Property(18, Integer.class, "task", false, "TASK");
        public final static Property JimaoId = new Property(19, Long.class, "jimaoId", false, "JIMAO_ID");
        public final static Property Guid = new Property(20, Long.class, "guid", false, "GUID");
        public final static Property Extra = new Property(21, String.class, "extra", false, "EXTRA");
    }

    private DaoSession daoSession;

    public MessageDao(DaoConfig config) {
        super(config);
    }

    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PACKET_ID\" TEXT," + // 1: packet_id
                "\"AT_CONTACTS\" TEXT," + // 2: atContacts
                "\"CONVERSATION_ID\" TEXT NOT NULL ," + // 3: conversation_id
                "\"CONTENT\" TEXT," + // 4: content
                "\"STATUS\" INTEGER," + // 5: status
                "\"CONTENT_TYPE\" INTEGER," + // 6: content_type
                "\"READ\" INTEGER," + // 7: read
                "\"SEND_RECV\" INTEGER," + // 8: send_recv
                "\"ADDRESS\" TEXT NOT NULL ," + // 9: address
                "\"TIME\" INTEGER NOT NULL ," + // 10: time
                "\"SCALE\" TEXT," + // 11: scale
                "\"THUMB_URL\" TEXT," + // 12: thumb_url
                "\"MIDDLE_URL\" TEXT," + // 13: middle_url
                "\"ORIGIN_URL\" TEXT," + // 14: origin_url
                "\"DURATION\" TEXT," + // 15: duration
                "\"TITLE\" TEXT," + // 16: title
                "\"PLAY\" INTEGER," + // 17: play
                "\"TASK\" INTEGER," + // 18: task
                "\"JIMAO_ID\" INTEGER," + // 19: jimaoId
                "\"GUID\" INTEGER," + // 20: guid
                "\"EXTRA\" TEXT);"); // 21: extra
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Message entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String packet_id = entity.getPacket_id();
        if (packet_id != null) {
            stmt.bindString(2, packet_id);
        }

        String atContacts = entity.getAtContacts();
        if (atContacts != null) {
            stmt.bindString(3, atContacts);
        }

        String conversation_id = entity.getConversation_id();
        if (conversation_id != null) {
            stmt.bindString(4, conversation_id);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }

        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(6, status);
        }

        Integer content_type = entity.getContent_type();
        if (content_type != null) {
            stmt.bindLong(7, content_type);
        }

        Integer read = entity.getRead();
        if (read != null) {
            stmt.bindLong(8, read);
        }

        Integer send_recv = entity.getSend_recv();
        if (send_recv != null) {
            stmt.bindLong(9, send_recv);
        }

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(10, address);
        }

        java.util.Date time = entity.getTime();
        if (time != null) {
            stmt.bindLong(11, time.getTime());
        }

        String scale = entity.getScale();
        if (scale != null) {
            stmt.bindString(12, scale);
        }

        String thumb_url = entity.getThumb_url();
        if (thumb_url != null) {
            stmt.bindString(13, thumb_url);
        }

        String middle_url = entity.getMiddle_url();
        if (middle_url != null) {
            stmt.bindString(14, middle_url);
        }

        String origin_url = entity.getOrigin_url();
        if (origin_url != null) {
            stmt.bindString(15, origin_url);
        }

        String duration = entity.getDuration();
        if (duration != null) {
            stmt.bindString(16, duration);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(17, title);
        }

        Integer play = entity.getPlay();
        if (play != null) {
            stmt.bindLong(18, play);
        }

        Integer task = entity.getTask();
        if (task != null) {
            stmt.bindLong(19, task);
        }

        Long jimaoId = entity.getJimaoId();
        if (jimaoId != null) {
            stmt.bindLong(20, jimaoId);
        }

        Long guid = entity.getGuid();
        if (guid != null) {
            stmt.bindLong(21, guid);
        }

        String extra = entity.getExtra();
        if (extra != null) {
            stmt.bindString(22, extra);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Message entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String packet_id = entity.getPacket_id();
        if (packet_id != null) {
            stmt.bindString(2, packet_id);
        }

        String atContacts = entity.getAtContacts();
        if (atContacts != null) {
            stmt.bindString(3, atContacts);
        }

        String conversation_id = entity.getConversation_id();
        if (conversation_id != null) {
            stmt.bindString(4, conversation_id);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }

        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(6, status);
        }

        Integer content_type = entity.getContent_type();
        if (content_type != null) {
            stmt.bindLong(7, content_type);
        }

        Integer read = entity.getRead();
        if (read != null) {
            stmt.bindLong(8, read);
        }

        Integer send_recv = entity.getSend_recv();
        if (send_recv != null) {
            stmt.bindLong(9, send_recv);
        }

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(10, address);
        }

        java.util.Date time = entity.getTime();
        if (time != null) {
            stmt.bindLong(11, time.getTime());
        }

        String scale = entity.getScale();
        if (scale != null) {
            stmt.bindString(12, scale);
        }

        String thumb_url = entity.getThumb_url();
        if (thumb_url != null) {
            stmt.bindString(13, thumb_url);
        }

        String middle_url = entity.getMiddle_url();
        if (middle_url != null) {
            stmt.bindString(14, middle_url);
        }

        String origin_url = entity.getOrigin_url();
        if (origin_url != null) {
            stmt.bindString(15, origin_url);
        }

        String duration = entity.getDuration();
        if (duration != null) {
            stmt.bindString(16, duration);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(17, title);
        }

        Integer play = entity.getPlay();
        if (play != null) {
            stmt.bindLong(18, play);
        }

        Integer task = entity.getTask();
        if (task != null) {
            stmt.bindLong(19, task);
        }

        Long jimaoId = entity.getJimaoId();
        if (jimaoId != null) {
            stmt.bindLong(20, jimaoId);
        }

        Long guid = entity.getGuid();
        if (guid != null) {
            stmt.bindLong(21, guid);
        }

        String extra = entity.getExtra();
        if (extra != null) {
            stmt.bindString(22, extra);
        }
    }

    @Override
    protected final void attachEntity(Message entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Message readEntity(Cursor cursor, int offset) {
        Message entity = new Message( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // packet_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // atContacts
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // conversation_id
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // content
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // status
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // content_type
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // read
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // send_recv
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // address
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)), // time
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // scale
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // thumb_url
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // middle_url
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // origin_url
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // duration
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // title
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // play
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // task
            cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19), // jimaoId
            cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20), // guid
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21) // extra
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPacket_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAtContacts(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setConversation_id(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setContent(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setStatus(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setContent_type(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setRead(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setSend_recv(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setAddress(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTime(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
        entity.setScale(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setThumb_url(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setMiddle_url(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setOrigin_url(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setDuration(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setTitle(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setPlay(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setTask(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setJimaoId(cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19));
        entity.setGuid(cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
        entity.setExtra(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
    }

    @Override
    protected final Long updateKeyAfterInsert(Message entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Message entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Message entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
