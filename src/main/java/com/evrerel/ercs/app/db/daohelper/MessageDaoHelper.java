/*
 * Wraps the greenDAO Message table: it inserts, updates, deletes and queries message rows, and
 * after writes it keeps the owning Conversation row's summary (preview, counts, guid, hidden flag)
 * in step and posts EventBus events so listeners can refresh. Writes flow from the public add and
 * delete methods into the private updateConversationAfterInsert and updateConversationAfterDelete,
 * which read back from the same table and save through ConversationDaoHelper. One lazily created
 * instance holds the DAO taken from DbManager's session at construction; if that lookup fails the
 * DAO stays null and most methods then return false, zero, null or an empty result. Further
 * helpers recognise older JSON message content and rewrite those rows into newer content types,
 * and update mail read state on the app's executor.
 */
package com.evrerel.ercs.app.db.daohelper;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.DbConstants.ConversationDbContants;
import com.evrerel.ercs.app.db.DbConstants.MessageDbContants;
import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.dao.ContactDao;
import com.evrerel.ercs.app.db.dao.MessageDao;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.mail.MailCountEvent;
import com.evrerel.ercs.app.event.main.ConvChangeEvent;
import com.evrerel.ercs.app.event.message.MailReadStateEvent;
import com.evrerel.ercs.app.event.message.MessageDbOperateEvent;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.jimao.manager.JiMaoManager;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the generic IDaoHelper contract for Message rows. Callers normally reach it through
 * getInstance, and release drops the shared reference so that the next getInstance builds a new
 * helper with a new DAO lookup.
 */
public class MessageDaoHelper implements IDaoHelper {
    private static final String LOG_TAG = "MessageDaoHelper";
    /**
     * Shared helper, created by the first getInstance call and set back to null by release.
     */
    private static MessageDaoHelper instance;
    /**
     * DAO for the Message table. It is null if the session lookup in the constructor failed, and
     * each guarded method then treats the store as unavailable.
     */
    private MessageDao messageDao;

    /**
     * Returns the shared helper, building it on the first call or on the first call after release.
     */
    public static MessageDaoHelper getInstance() {
        if (instance == null) {
            instance = new MessageDaoHelper();
        }
        return instance;
    }

    /**
     * The constructor is public, so other code can also build separate helpers, and each one
     * fetches its own DAO. Any exception from the session lookup is printed and swallowed, which
     * leaves messageDao null.
     */
    public MessageDaoHelper() {
        try {
            messageDao = DbManager.getInstance().getDaoSession()
                    .getMessageDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts or replaces one Message, refreshes its conversation's summary, then posts an insert
     * event with a count of 1 and a conversation-change event. It returns false when the DAO or
     * the argument is null or when the argument is not a Message. The row is written before the
     * refresh so that the counts the refresh takes include it.
     */
    @Override
    public <T> boolean addData(T t) {
        boolean result = true;
        try {
            if (messageDao == null || t == null) {
                result = false;
            } else {
                Message m = (Message) t;
                // isNew must be read before insertOrReplace, because greenDAO writes the generated
                // key back into the entity on insert. For example, id null or 0 counts as new, but
                // a message reloaded from the DB with id 42 does not, so saving a received JiMao
                // message a second time does not hand it to JiMaoManager again.
                boolean isNew = (m.getId() == null || m.getId() == 0);
                messageDao.insertOrReplace(m);
                // The conversation summary is refreshed from the message just written, not from a
                // re-query. A message older than another of the conversation's messages only
                // refreshes the counts.
                updateConversationAfterInsert(m);
                MessageDbOperateEvent mEvent = new MessageDbOperateEvent(MessageDbOperateEvent.TYPE_INSERT, m.getConversation_id());
                mEvent.setMsg_count(1);
                notifyEventBus(mEvent);
                notifyEventBus(new ConvChangeEvent(ConvChangeEvent.TYPE_INSERT));
                // Only received messages of the JiMao content type are passed to JiMaoManager, and
                // only when the row was new.
                if (m.getContent_type() == MessageDbContants.TYPE_JIMAO && m.getSend_recv() == MessageDbContants.MSG_RECV) {
                    if (isNew) {
                        JiMaoManager.getInstance().onReceiverMessage(m);
                    }
                }
            }
        } catch (ClassCastException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public <T> boolean addList(Iterable<T> t) {
        return addList(t, true);
    }

    /**
     * Batch insert in one transaction. Messages are grouped by conversation id to count them. Each
     * conversation is then refreshed once from its highest-guid message, which getLastedMessage
     * fetches again from the DB instead of taking it from the list as addData does, and one insert
     * event per conversation carries that conversation's count. notifyConv false suppresses only
     * the general ConvChangeEvent, not the per-conversation events.
     */
    public <T> boolean addList(Iterable<T> t, boolean notifyConv) {
        boolean result = true;
        try {
            MyLogger.getLogger(LOG_TAG).d("MessageDaoHelper addList ,messageDao is null ? " + (messageDao == null));
            if (messageDao == null || t == null) {
                result = false;
            } else {
                // The Iterable must actually be a List of Message. Any other type raises
                // ClassCastException, which is caught below and turned into a false result.
                messageDao.insertOrReplaceInTx((List<Message>) t);
                if (notifyConv)
                    notifyEventBus(new ConvChangeEvent(ConvChangeEvent.TYPE_INSERT));
                // Per-conversation tallies. For example, messages for conversations A, A and B
                // give {A=2, B=1}, so A's event carries msg_count 2 and B's carries 1.
                Map<String, Integer> counts = new HashMap();
                boolean jimaoProcessed = false;
                for (Message m : (List<Message>) t) {
                    if (counts.get(m.getConversation_id()) == null) {
                        counts.put(m.getConversation_id(), 1);
                    } else {
                        counts.put(m.getConversation_id(), counts.get(m.getConversation_id()) + 1);
                    }
                    // jimaoProcessed limits JiMaoManager to the first received JiMao message in
                    // the batch, and later ones in the same list are not passed on. Unlike
                    // addData, there is no check here that the row is new.
                    if (m.getContent_type() == MessageDbContants.TYPE_JIMAO && m.getSend_recv() == MessageDbContants.MSG_RECV && !jimaoProcessed) {
                        JiMaoManager.getInstance().onReceiverMessage(m);
                        jimaoProcessed = true;
                    }
                }
                for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                    // updateConversationAfterInsert returns early when getLastedMessage gives
                    // null, so a conversation with no readable latest row still gets its event but
                    // no refresh.
                    updateConversationAfterInsert(getLastedMessage(entry.getKey()));
                    MessageDbOperateEvent mEvent = new MessageDbOperateEvent(MessageDbOperateEvent.TYPE_INSERT, entry.getKey());
                    mEvent.setMsg_count(counts.get(entry.getKey()));
                    notifyEventBus(mEvent);
                }
            }

        } catch (ClassCastException e) {
            result = false;
        }
        return result;
    }

    /**
     * Inserts only those history messages whose packet_id is not already stored, using one lookup
     * and one plain insert per message, with no transaction. A single history-insert event is
     * tagged with the first element's conversation, so the list is expected to hold one
     * conversation. The conversation summary is not refreshed. It returns true whenever the DAO
     * and the list are present, even if nothing was new.
     */
    public <T> boolean addHistoryList(Iterable<T> t) {
        boolean needNotify = false;
        try {
            if (messageDao != null && t != null) {
                List<Message> list = (List<Message>) t;
                for (Message message : list) {
                    // Duplicates inside the list are handled too: if two entries share packet_id
                    // "p1", the first is inserted and the second then finds it and is skipped. A
                    // message with an empty packet_id always finds nothing here, so it is always
                    // inserted.
                    Message m = getDataByPacketId(message.getPacket_id());
                    if (m == null) {
                        messageDao.insert(message);
                        needNotify = true;
                    }
                }
                if (needNotify && list.size() > 0) {
                    notifyEventBus(new MessageDbOperateEvent(MessageDbOperateEvent.TYPE_INSERT_HISTORY, list.get(0).getConversation_id()));
                }
                return true;
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stamps the message with the current time so that it sorts as newest in the time-ordered
     * queries. The resend event is posted before updateData writes the row.
     */
    public <T> boolean updateResendData(T t) {
        ((Message) t).setTime(new Date());
        notifyEventBus(new MessageDbOperateEvent(MessageDbOperateEvent.TYPE_RESEND, ((Message) t).getConversation_id()));
        return updateData(t);
    }

    @Override
    public <T> boolean updateData(T t) {
        return updateData(t, true);
    }

    /**
     * Updates an existing row by primary key. The flag only controls the two events: with
     * updateConv false the row is written silently, which the bulk paths below use. The
     * Conversation row itself is not rewritten here in either case.
     */
    public <T> boolean updateData(T t, boolean updateConv) {
        MyLogger.getLogger(LOG_TAG).d("MessageDaoHelper updateData ,messageDao is null ? " + (messageDao == null));
        boolean result = true;
        try {
            if (messageDao == null || t == null) {
                result = false;
            } else {
                messageDao.update((Message) t);
                if (updateConv) {
                    notifyEventBus(new MessageDbOperateEvent(MessageDbOperateEvent.TYPE_UPDATE, ((Message) t).getConversation_id()));
                    notifyEventBus(new ConvChangeEvent(ConvChangeEvent.TYPE_UPDATE));
                }
            }
        } catch (ClassCastException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Batch update in one transaction, with no events. updateMailReadState calls this and then
     * posts its own events.
     */
    public boolean updateDataInTh(List<Message> messages) {
        boolean result = true;
        try {
            if (messageDao == null || messages == null) {
                result = false;
            } else {
                Log.e("dd", "message.updateDataInTh");
                messageDao.updateInTx(messages);
            }
        } catch (ClassCastException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Records the account's sync guid before deleting, so the value is read while the row still
     * exists. For example, deleting the message with the top guid 900 still stores 900. It then
     * deletes the row, posts a delete event and refreshes the conversation summary from the rows
     * that remain.
     */
    @Override
    public boolean deleteData(String id) {
        boolean result = true;
        MyLogger.getLogger(LOG_TAG).d("MessageDaoHelper deleteData ,messageDao is null ? " + (messageDao == null));
        if (messageDao == null || TextUtils.isEmpty(id)) {
            result = false;
        } else {
            // The id must parse as a long, or NumberFormatException escapes. If no row has this
            // id, nothing is changed and false is returned.
            Message m = messageDao.load(Long.parseLong(id));
            if (m == null) {
                return false;
            }
            // Passing null makes getMaxGuidMessage look across every conversation, not only this
            // message's conversation.
            AccountManager.getInstance().getAccount().setSyncMessagesGuid(getMaxGuidMessage(null));
            messageDao.deleteByKey(Long.parseLong(id));
            notifyEventBus(new MessageDbOperateEvent(MessageDbOperateEvent.TYPE_DELETE, m.getConversation_id()));
            updateConversationAfterDelete(m);
        }
        return result;
    }

    /**
     * Variant that passes the list position through in the delete event. It neither returns a
     * result nor updates the account's sync guid. The id must name an existing row, because the
     * loaded message is used without a null check.
     */
    public void deleteData(String id, int position) {
        if (messageDao != null && !TextUtils.isEmpty(id)) {
            Message m = messageDao.load(Long.parseLong(id));
            messageDao.deleteByKey(Long.parseLong(id));
            notifyEventBus(new MessageDbOperateEvent(MessageDbOperateEvent.TYPE_DELETE, m.getConversation_id(), position));
            updateConversationAfterDelete(m);
        }

    }

    /**
     * Records the global max guid, then deletes the whole list in one transaction. For each
     * distinct conversation id it posts one delete event and refreshes that conversation once. The
     * map serves only as a seen-set, and its values are never read. For example, deleting three
     * messages from A and one from B gives two events and two refreshes.
     */
    @Override
    public <T> boolean deleteList(Iterable<T> t) {
        boolean result = true;
        try {
            MyLogger.getLogger(LOG_TAG).d("MessageDaoHelper deleteList ,messageDao is null ? " + (messageDao == null));
            if (messageDao == null || t == null) {
                result = false;
            } else {
                AccountManager.getInstance().getAccount().setSyncMessagesGuid(getMaxGuidMessage(null));
                messageDao.deleteInTx((List<Message>) t);
                Map<String, Integer> convs = new HashMap<>();
                for (Message message : (List<Message>) t) {
                    if (!convs.containsKey(message.getConversation_id())) {
                        convs.put(message.getConversation_id(), 1);
                        notifyEventBus(new MessageDbOperateEvent(MessageDbOperateEvent.TYPE_DELETE, message.getConversation_id()));
                        updateConversationAfterDelete(message);
                    }
                }
            }
        } catch (ClassCastException e) {
            result = false;
        }
        return result;
    }

    /**
     * Loads by primary key. The id must parse as a long: a NumberFormatException is not caught
     * here, only ClassCastException is.
     */
    @Override
    public Message getDataById(String id) {
        try {
            if (messageDao == null || TextUtils.isEmpty(id))
                return null;

            return messageDao.load(Long.parseLong(id));
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * 通过Packet_id获取消息
     */
    public Message getDataByPacketId(String packetId) {
        // When several rows share the packet_id, the one with the lowest id is returned. An empty
        // id, a null DAO or no match gives null.
        try {
            if (messageDao == null || TextUtils.isEmpty(packetId))
                return null;
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.where(MessageDao.Properties.Packet_id.eq(packetId));
            qb.orderAsc(MessageDao.Properties.Id);
            List<Message> mList = qb.list();
            if (null == mList || mList.size() == 0) {
                MyLogger.getLogger(LOG_TAG).d("MessageDaoHelper getDataByPacketId ,result is null, packetId:" + packetId);
                return null;
            } else
                return mList.get(0);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        MyLogger.getLogger(LOG_TAG).d("MessageDaoHelper getDataByPacketId ,result is null, packetId:" + packetId);
        return null;
    }

    /**
     * 根据packetId批量获取本地消息数据集合
     *
     * @param mList
     * @return 本地有数据的消息集合
     */
    @Deprecated
    public List<Message> getDatasByPacketIds(List<Message> mList) {
        // Splits the input into chunks of about 50 or more and runs one OR query per chunk,
        // collecting every local row that matches. For 149 messages: part = 2, size = 74, surplus
        // = 1, so the chunks are [0,74) and [74,149). For 30 messages part is forced to 1, giving
        // a single chunk of 30. In each chunk the first message matches by packet_id or guid, and
        // the rest match by packet_id only. A null input ends in the generic catch and gives an
        // empty list.
        try {
            if (messageDao == null)
                return new ArrayList<Message>();
            // An empty input is handed back as the same list object, not as a copy.
            if (mList.isEmpty())
                return mList;

            List<Message> messageList = new ArrayList<Message>();
            int part = mList.size() / 50;
            int size;
            int surplus;
            if (part == 0) {
                part = 1;
            }
            size = mList.size() / part;
            surplus = mList.size() % part;

            for (int i = 0; i < part; i++) {
                List<Message> temp = new ArrayList<Message>();
                if (i == part - 1) {
                    temp = mList.subList(i * size, (i + 1) * size + surplus);
                } else {
                    temp = mList.subList(i * size, (i + 1) * size);
                }

                QueryBuilder<Message> qbs = messageDao.queryBuilder();
                WhereCondition where = null;
                for (Message message : temp) {
                    if (null != message) {
                        MyLogger.getLogger(LOG_TAG).d("getDatasByPacketIds  getPacket_id:" + message.getPacket_id() + ",getGuid:" + message.getGuid());
                        if (null == where) {
                            where = qbs.or(MessageDao.Properties.Packet_id.eq(message.getPacket_id()), MessageDao.Properties.Guid.eq(message.getGuid()));
                        } else {
                            where = qbs.or(where, MessageDao.Properties.Packet_id.eq(message.getPacket_id()));
                        }
                    }
                }
                qbs.where(where);
                messageList.addAll(qbs.list());
            }

            mList = messageList;
            return mList;
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<Message>();
    }

    /**
     * Counts the conversation's messages whose Read column is 1. updateConversationAfterInsert
     * stores this number as the conversation's unread count.
     */
    public long getUnreadMessageNumByConvId(String convId) {
        long result = 0;
        MyLogger.getLogger(LOG_TAG).d("MessageDaoHelper getUnreadMessageNumByConvId ,messageDao is null ? " + (messageDao == null));
        if (messageDao == null) {
            return result;
        }
        try {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.where(MessageDao.Properties.Conversation_id.eq(convId));
            qb.where(MessageDao.Properties.Read.eq(1));
            result = qb.count();
        } catch (ClassCastException e) {
            MyLogger.getLogger(LOG_TAG).w("MessageDaoHelper getUnreadMessageNumByConvId exception !", e);
        }

        return result;
    }

    /**
     * Counts the conversation's messages whose guid is strictly greater than lastReadGuid. For
     * example, guids 10, 11 and 12 with lastReadGuid 10 give 2. The Read column is not consulted.
     */
    public long getLatentUnreadMessageNum(Long convId, Long lastReadGuid) {
        long result = 0;
        MyLogger.getLogger(LOG_TAG).d("MessageDaoHelper getUnreadMessageNum ,messageDao is null ? " + (messageDao == null) + ",lastReadGuid:" + lastReadGuid);
        if (messageDao == null) {
            return result;
        }

        try {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.where(MessageDao.Properties.Conversation_id.eq(convId));
            qb.where(MessageDao.Properties.Guid.gt(lastReadGuid));
            result = qb.count();
        } catch (ClassCastException e) {
            MyLogger.getLogger(LOG_TAG).w("MessageDaoHelper getUnreadMessageNum exception !" + e.toString(), e);
        }

        return result;
    }

    /**
     * 获取邮箱类型最近一条消息
     *
     * @param convId
     * @return Message 返回最近的一条消息
     */
    public Message getLastedMailMessage(String convId) {
        // Returns the latest message of content type 7 in the conversation, by time, limited to
        // status 2 or 5. greenDAO ANDs the whereOr group with the where conditions that follow. It
        // returns null when nothing matches.
        MyLogger.getLogger(LOG_TAG).d("MessageDaoHelper getLastedMailMessage ,messageDao is null ? " + (messageDao == null));
        if (messageDao == null) {
            return null;
        }

        try {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.whereOr(MessageDao.Properties.Status.eq(2),
                    MessageDao.Properties.Status.eq(5));
            qb.where(MessageDao.Properties.Conversation_id.eq(convId),
                    MessageDao.Properties.Content_type.eq(7));
            qb.orderDesc(MessageDao.Properties.Time);
            qb.limit(1);
            List<Message> result = qb.list();

            if (!result.isEmpty())
                return result.get(0);
        } catch (ClassCastException e) {
            MyLogger.getLogger(LOG_TAG).w("MessageDaoHelper getLastedMailMessage exception !" + e.toString(), e);
        }

        return null;
    }

    /**
     * "Latest" here means the highest guid, not the latest time. Under SQLite's descending order,
     * null guids sort last, so a row without a guid is picked only when no row in the conversation
     * has one.
     */
    public Message getLastedMessage(String convId) {
        MyLogger.getLogger(LOG_TAG).d("MessageDaoHelper getLastedMessage ,messageDao is null ? " + (messageDao == null));
        if (messageDao == null) {
            return null;
        }

        try {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.where(MessageDao.Properties.Conversation_id.eq(convId));
            qb.orderDesc(MessageDao.Properties.Guid);
            qb.limit(1);
            List<Message> result = qb.list();

            if (!result.isEmpty())
                return result.get(0);

        } catch (ClassCastException e) {
            MyLogger.getLogger(LOG_TAG).w("MessageDaoHelper getUnreadMessageNum exception !" + e.toString(), e);
        }

        return null;
    }

    /**
     * Returns the highest guid value, not a message. It looks in one conversation, or across all
     * messages when convId is null or empty. It gives 0 when the DAO is null, when nothing
     * matches, or when the top row's guid is null. The delete paths call it with null to get the
     * global value.
     */
    public long getMaxGuidMessage(String convId) {
        long result = 0;
        MyLogger.getLogger(LOG_TAG).d("MessageDaoHelper getMaxGuidMessage ,messageDao is null ? " + (messageDao == null));
        if (messageDao == null) {
            return result;
        }

        try {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            if (!TextUtils.isEmpty(convId)) {
                qb.where(MessageDao.Properties.Conversation_id.eq(convId));
            }
            qb.orderDesc(MessageDao.Properties.Guid);
            qb.limit(1);
            List<Message> messages = qb.list();

            if (!messages.isEmpty())
                return messages.get(0).getGuid() == null ? 0 : messages.get(0).getGuid();

        } catch (ClassCastException e) {
            MyLogger.getLogger(LOG_TAG).w("MessageDaoHelper getUnreadMessageNum exception !" + e.toString(), e);
        }

        return result;
    }

    @Override
    public List getAllData() {
        List<Message> result = null;
        if (messageDao != null) {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            result = qb.list();
        }

        return result;
    }

    @Override
    public boolean hasKey(String key) {
        if (messageDao == null || TextUtils.isEmpty(key))
            return false;

        QueryBuilder<Message> qb = messageDao.queryBuilder();
        // This filters the Message query by message id, as getDataById does.
        qb.where(MessageDao.Properties.Id.eq(key));

        // Uses a count query, so no entities are loaded just to test for presence.
        return qb.buildCount().count() > 0 ? true : false;
    }

    @Override
    public long getTotalCount() {
        if (messageDao == null)
            return 0;

        QueryBuilder<Message> qb = messageDao.queryBuilder();
        return qb.buildCount().count();
    }

    /**
     * Counts every row of the conversation, including the status -1 rows that the paging queries
     * leave out. Both conversation refreshes store this number as total_count.
     */
    public long getTotalCountByConvId(String convId) {
        if (messageDao == null)
            return 0;

        QueryBuilder<Message> qb = messageDao.queryBuilder();
        qb.where(MessageDao.Properties.Conversation_id.eq(convId));
        return qb.buildCount().count();
    }

    /**
     * Clears the whole table, with no events and no conversation refresh.
     */
    @Override
    public boolean deleteAll() {
        boolean result = false;
        if (messageDao != null) {
            messageDao.deleteAll();
            result = true;
        }
        return result;
    }

    @Override
    public void notifyEventBus(IEventType event) {
        // Every event from this helper goes through the default EventBus instance.
        EventBus.getDefault().post(event);
    }

    /**
     * Returns the whole conversation in ascending id order, status -1 rows included. It returns
     * null when the DAO is missing.
     */
    public List getAllMessageByConversation(long conv_id) {
        List<Message> result = null;
        if (messageDao != null) {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.where(MessageDao.Properties.Conversation_id.eq(conv_id));
            qb.orderAsc(MessageDao.Properties.Id);
            result = qb.list();
        }
        return result;
    }

    /**
     * Returns true when the conversation holds at least one message whose content type is not 4.
     * The ordering has no effect on the count. updateConversationAfterInsert uses it to decide
     * whether to clear the hidden flag.
     */
    public boolean conversationHasNormalMsg(long conv_id) {
        if (messageDao != null) {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.where(MessageDao.Properties.Conversation_id.eq(conv_id));
            qb.where(MessageDao.Properties.Content_type.notEq(4));
            qb.orderAsc(MessageDao.Properties.Id);
            return qb.count() > 0;
        }
        return false;
    }

    /**
     * Returns the lowest-id message whose JimaoId equals Id, or null.
     */
    public Message getJMMessage(long Id) {
        Message msg = null;
        if (messageDao != null) {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.where(MessageDao.Properties.JimaoId.isNotNull(), MessageDao.Properties.JimaoId.eq(Id));
            qb.orderAsc(MessageDao.Properties.Id);
            List<Message> list = qb.list();
            if (list != null && list.size() != 0) {
                msg = list.get(0);
            }
        }
        return msg;
    }

    /**
     * @return 0 无@消息，1 @我，2 @所有人
     */
    public int getAtMeMessage(long conversationId, String uid) {
        // Only the newest matching message, by time, decides the result: it must be received, have
        // Read 1, and have AtContacts containing uid or the all-members flag. If an older message
        // mentioned everyone but the newest one mentions only this uid, the result is 1, not 2.
        int result = 0;
        if (messageDao != null) {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.where(MessageDao.Properties.Send_recv.eq(1),
                    MessageDao.Properties.Conversation_id.eq(conversationId),
                    MessageDao.Properties.Read.eq(1));
            qb.whereOr(MessageDao.Properties.AtContacts.like("%" + uid + "%"),
                    MessageDao.Properties.AtContacts.like("%at_all_flag_in_group%"));
            qb.orderDesc(MessageDao.Properties.Time);
            qb.limit(1);
            List<Message> messages = qb.list();

            if (messages != null && !messages.isEmpty()) {
                Message message = messages.get(0);
                if (message.getAtContacts().contains("at_all_flag_in_group")) {
                    result = 2;
                } else {
                    result = 1;
                }
            }
        }
        return result;
    }

    /**
     * Returns received messages with Read 1 and a positive JimaoId, oldest id first.
     * getJMMessageNoReadSize counts the same filter.
     */
    public List getJMMessage() {
        List<Message> result = null;
        if (messageDao != null) {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.where(MessageDao.Properties.JimaoId.isNotNull(), MessageDao.Properties.JimaoId.gt(0), MessageDao.Properties.Read.eq(1), MessageDao.Properties.Send_recv.eq(1));
            qb.orderAsc(MessageDao.Properties.Id);
            result = qb.list();
        }
        return result;
    }

    public long getJMMessageNoReadSize() {
        long size = 0;
        if (messageDao != null) {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            // Same filter as getJMMessage(), counted without loading rows, so the ordering has no
            // effect here.
            qb.where(MessageDao.Properties.JimaoId.isNotNull(), MessageDao.Properties.JimaoId.gt(0), MessageDao.Properties.Read.eq(1), MessageDao.Properties.Send_recv.eq(1));
            qb.orderAsc(MessageDao.Properties.Id);
            size = qb.buildCount().count();
        }
        return size;
    }

    /**
     * Returns JiMao messages with Send_recv 0, in ascending time.
     */
    public List getSentJMMessage() {
        List<Message> result = null;
        if (messageDao != null) {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.where(MessageDao.Properties.JimaoId.isNotNull(), MessageDao.Properties.JimaoId.gt(0),
                    MessageDao.Properties.Send_recv.eq(0));
            qb.orderAsc(MessageDao.Properties.Time);
            result = qb.list();
        }
        return result;
    }

    /**
     * 获取当前会话消息记录
     *
     * @param conv_id
     * @param msg_id
     * @param number
     * @return msg_id之前的number条消息。
     */
    public List getMessageHistorySize(long conv_id, long msg_id, int number) {
        // Fetches one page of older messages. It takes the number rows just below msg_id, newest
        // first, so that the limit keeps the ones closest to msg_id, then sorts them ascending.
        // For example, ids 1 to 10 with msg_id 8 and number 3 query 7, 6, 5 and return 5, 6, 7. A
        // number of 0 or less means no limit. Status -1 rows are excluded.
        List list = null;
        if (messageDao != null) {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.where(MessageDao.Properties.Conversation_id.eq(conv_id),
                    MessageDao.Properties.Id.lt(msg_id), MessageDao.Properties.Status.notEq(-1));
            qb.orderDesc(MessageDao.Properties.Id);
            if (number > 0)
                qb.limit(number);
            list = qb.list();
            Collections.sort(list, new Comparator<Message>() {

                @Override
                public int compare(Message lhs, Message rhs) {
                    // Ascending by id: a larger lhs id compares as 1.
                    return (rhs.getId() < lhs.getId()) ? 1
                            : ((rhs.getId() == lhs.getId()) ? 0 : -1);
                }
            });
        }
        return list;
    }

    /**
     * 获取当前会话消息记录
     *
     * @param conv_id
     * @param msg_id
     * @return msg_id之后number条消息。
     */
    public List getMessageNewSize(long conv_id, long msg_id, int number) {
        // msg_id -1 removes the id bound and gives the newest number messages of the conversation.
        // Otherwise only ids above msg_id qualify, and the descending order with a limit keeps the
        // newest of them. For example, ids 1 to 10 with msg_id 3 and number 2 query 10, 9 and
        // return 9, 10. A number of 0 or less means no limit.
        List list = null;
        if (messageDao != null) {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            if (msg_id == -1) {
                qb.where(MessageDao.Properties.Conversation_id.eq(conv_id), MessageDao.Properties.Status.notEq(-1));
            } else {
                qb.where(MessageDao.Properties.Conversation_id.eq(conv_id),
                        MessageDao.Properties.Id.gt(msg_id),
                        MessageDao.Properties.Status.notEq(-1));
            }
            qb.orderDesc(MessageDao.Properties.Id);
            if (number > 0)
                qb.limit(number);
            list = qb.list();
            Collections.sort(list, new Comparator<Message>() {

                @Override
                public int compare(Message lhs, Message rhs) {
                    return (rhs.getId() < lhs.getId()) ? 1
                            : ((rhs.getId() == lhs.getId()) ? 0 : -1);
                }
            });
        }
        return list;
    }

    /**
     * Sorts ascending by time. Collections.sort is stable, so messages with equal times keep their
     * incoming order. Every time must be non-null.
     */
    private void sortMessage(List<Message> list) {
        Collections.sort(list, new Comparator<Message>() {

            @Override
            public int compare(Message lhs, Message rhs) {
                return (rhs.getTime().before(lhs.getTime())) ? 1
                        : ((rhs.getTime().after(lhs.getTime())) ? -1 : 0);
            }
        });
    }

    /**
     * Two-phase fetch. First it takes up to number messages with status 0 or 1 on the chosen side
     * of time (after it when isFront, before it otherwise; no bound when time is null), newest
     * first, then sorts them ascending. If that is short, it fills the gap with messages of any
     * other status except -1 and places them before the first group. For example, number 20 with
     * 15 found gives a second query limited to 5, and the result is those 5 followed by the 15.
     * Each group is sorted on its own.
     */
    public List getMessageNewSizeOfTime(long convId, Date time, int number, boolean isFront) {
        List list = null;
        if (messageDao != null) {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.where(MessageDao.Properties.Conversation_id.eq(convId));
            qb.whereOr(MessageDao.Properties.Status.eq(1),
                    MessageDao.Properties.Status.eq(0));
            if (null != time) {
                if (isFront)
                    qb.where(MessageDao.Properties.Time.gt(time));
                else
                    qb.where(MessageDao.Properties.Time.lt(time));
            }
            qb.orderDesc(MessageDao.Properties.Time);
            if (number > 0)
                qb.limit(number);
            list = qb.list();
            sortMessage(list);
            // When number is 0 or less, the first query has no limit and this difference is never
            // positive, so only status 0 and 1 rows are returned.
            if (number - list.size() > 0) {
                qb = messageDao.queryBuilder();
                qb.where(MessageDao.Properties.Conversation_id.eq(convId),
                        MessageDao.Properties.Status.notEq(-1),
                        MessageDao.Properties.Status.notEq(1),
                        MessageDao.Properties.Status.notEq(0));
                if (null != time) {
                    if (isFront)
                        qb.where(MessageDao.Properties.Time.gt(time));
                    else
                        qb.where(MessageDao.Properties.Time.lt(time));
                }
                qb.orderDesc(MessageDao.Properties.Time);
                if (number > 0)
                    qb.limit(number - list.size());
                List<Message> newList = qb.list();
                sortMessage(newList);
                list.addAll(0, newList);
            }
        }
        return list;
    }

    /**
     * Single-query version: status -1 is excluded, order true means after time and false means
     * before it, and a null time gives the newest messages. It keeps the newest number messages
     * and returns them ascending by time.
     */
    @Deprecated
    public List getMessageNewSizeByTime(long conv_id, Date time, int number, boolean order) {
        List list = null;
        if (messageDao != null) {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            if (null == time)
                qb.where(MessageDao.Properties.Conversation_id.eq(conv_id), MessageDao.Properties.Status.notEq(-1));
            else {
                if (order)
                    qb.where(MessageDao.Properties.Conversation_id.eq(conv_id),
                            MessageDao.Properties.Time.gt(time),
                            MessageDao.Properties.Status.notEq(-1));
                else
                    qb.where(MessageDao.Properties.Conversation_id.eq(conv_id),
                            MessageDao.Properties.Time.lt(time),
                            MessageDao.Properties.Status.notEq(-1));
            }
            qb.orderDesc(MessageDao.Properties.Time);
            if (number > 0)
                qb.limit(number);
            list = qb.list();
            Collections.sort(list, new Comparator<Message>() {

                @Override
                public int compare(Message lhs, Message rhs) {
                    // This comparator orders by time only; equal times compare as 0.
                    return (rhs.getTime().before(lhs.getTime()))? 1
                            : ((rhs.getTime().after(lhs.getTime())) ? -1 : 0);
                }
            });
        }
        return list;
    }

    /**
     * Returns every message from msg_id onward, msg_id included, in ascending id order, with no
     * limit and no status -1 rows.
     */
    public List getMessageWithID(long conv_id, long msg_id) {
        List list = null;
        if (messageDao != null) {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.where(MessageDao.Properties.Conversation_id.eq(conv_id),
                    MessageDao.Properties.Id.ge(msg_id), MessageDao.Properties.Status.notEq(-1));
            qb.orderAsc(MessageDao.Properties.Id);
            list = qb.list();
        }
        return list;
    }

    /**
     * Returns content type 1 messages of the conversation in ascending id order, without status -1
     * rows.
     */
    public List getImageMessageByConversation(long conv_id) {
        List list = null;
        if (messageDao != null) {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.where(MessageDao.Properties.Conversation_id.eq(conv_id),
                    MessageDao.Properties.Content_type.eq(1), MessageDao.Properties.Status.notEq(-1));
            qb.orderAsc(MessageDao.Properties.Id);
            list = qb.list();
        }
        return list;
    }

    /**
     * A draft here is a status -1 row whose content type is 0 or -4. When several exist, the one
     * with the highest id wins.
     */
    public Message getDraftMessageByConversation(long conv_id) {
        Message msg = null;
        if (messageDao != null) {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.where(MessageDao.Properties.Conversation_id.eq(conv_id), MessageDao.Properties.Status.eq(-1));
            qb.whereOr(MessageDao.Properties.Content_type.eq(0),
                    MessageDao.Properties.Content_type.eq(-4));
            qb.orderDesc(MessageDao.Properties.Id);
            List<Message> list = qb.list();
            if (list != null && list.size() != 0) {
                msg = list.get(0);
            }
        }
        return msg;
    }

    /**
     * Returns every content type 7 row across all conversations, in no set order. It returns null
     * when the DAO is missing.
     */
    public List<Message> getMailMessageList() {
        List list = null;
        if (messageDao != null) {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.where(MessageDao.Properties.Content_type.eq(7));
            list = qb.list();
        }
        return list;
    }

    /**
     * Finds a message whose Scale column holds approveId; changeMessageToApprove writes that value
     * there. forCreate selects content type -3, otherwise 4. Without an ORDER BY, the first match
     * is whatever row SQLite returns first.
     */
    public Message getApproveMsg(String approveId, boolean forCreate) {
        Message msg = null;
        if (messageDao != null) {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.where(MessageDao.Properties.Scale.isNotNull(), MessageDao.Properties.Scale.eq(approveId));
            if (forCreate) {
                qb.where(MessageDao.Properties.Content_type.eq(-3));
            } else {
                qb.where(MessageDao.Properties.Content_type.eq(4));
            }
            List<Message> list = qb.list();
            if (list != null && list.size() != 0) {
                msg = list.get(0);
            }
        }
        return msg;
    }

    public void deleteMailMsg(String uid) {
        // The mail uid is looked up as a packet_id, which matches updateMessageMailStateSent
        // storing the mail id there. Going through deleteData also updates the sync guid, posts
        // the event and refreshes the summary.
        Message msg = getDataByPacketId(uid);
        if (null != msg) {
            deleteData(msg.getId() + "");
        }
    }

    /**
     * Deletes the draft directly, with no delete event and no sync-guid update. The summary
     * refresh still runs, and that refresh posts a ConvChangeEvent.
     */
    public void deleteDraftMessageByConversation(long conv_id) {
        if (messageDao != null) {
            Message msg = getDraftMessageByConversation(conv_id);
            if (msg != null) {
                messageDao.delete(msg);
                updateConversationAfterDelete(msg);
            }
        }
    }

    /**
     * Searches content by substring for types 0, 16 and 17, excluding status -1, newest first,
     * with no limit when number is 0 or less. Unlike the other queries this one has no null-DAO
     * guard, so the DAO must exist. key goes straight into the LIKE pattern, so any % or _ in it
     * act as wildcards.
     */
    public List<Message> queryMessageForSearch(String key, int number) {
        QueryBuilder<Message> qb = messageDao.queryBuilder();
        qb.where(qb.or(
                        qb.and(MessageDao.Properties.Content_type.eq(0), MessageDao.Properties.Content.like("%" + key + "%")),
                        qb.and(MessageDao.Properties.Content_type.eq(16),
                                MessageDao.Properties.Content.like("%" + key + "%")),
                        qb.and(MessageDao.Properties.Content_type.eq(17),
                                MessageDao.Properties.Content.like("%" + key + "%"))),
                MessageDao.Properties.Status.notEq(-1));
        if (number > 0)
            qb.limit(number);
        qb.orderDesc(MessageDao.Properties.Time);
        return qb.list();
    }

    /**
     * Selects received messages with Read 1 whose guid lies in (0, guid], in ascending id order. A
     * null guid returns null without querying.
     */
    private List getOldUnreadReceivedMessage(long conv_id, Long guid) {
        List list = null;
        if (guid != null) {
            if (messageDao != null) {
                QueryBuilder<Message> qb = messageDao.queryBuilder();
                qb.where(MessageDao.Properties.Conversation_id.eq(conv_id));
                qb.where(MessageDao.Properties.Send_recv.eq(1));
                qb.where(MessageDao.Properties.Read.eq(1));
                qb.where(MessageDao.Properties.Guid.gt("0"),
                        MessageDao.Properties.Guid.le(guid));
                qb.orderAsc(MessageDao.Properties.Id);
                list = qb.list();
            }
        }
        return list;
    }

    /**
     * Marks each message found by getOldUnreadReceivedMessage as READED and saves it one at a
     * time, without events, then returns how many were changed. For example, guid 50 with unread
     * received guids 48, 50 and 52 marks 48 and 50 and returns 2. The conversation's unread count
     * is not recomputed here.
     */
    public int getOldUnreadMessage(long conv_id, Long guid) {
        int count = 0;
        MyLogger.getLogger(LOG_TAG).d("MessageDaoHelper getOldUnreadMessage ,messageDao is null ? " + (messageDao == null) + ",guid:" + guid);
        List<Message> mList = getOldUnreadReceivedMessage(conv_id, guid);
        if (mList != null) {
            MyLogger.getLogger(LOG_TAG).d("MessageDaoHelper getOldUnreadMessage mList size:" + mList.size());
            for (Message msg : mList) {
                if (null != msg) {
                    msg.setRead(MessageDbContants.READED);
                    updateData(msg, false);
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Rewrites the conversation summary from the given message, then saves it. For example, with
     * stored times 10:00 and 10:05, inserting a 10:02 message finds one later row, so isOlder is
     * true: the preview stays on the 10:05 message but the total still rises. A message with a
     * null time is never treated as older. The total and unread counts are recounted from the DB
     * on every call.
     */
    private void updateConversationAfterInsert(Message lastMessage) {
        if (lastMessage == null) {
            MyLogger.getLogger().d("MessageDaoHelper::updateConversationAfterInsert,lastMessage==null ? " + (lastMessage == null));
            return;
        }

        Conversation conv = ConversationDaoHelper.getInstance().getDataById(
                lastMessage.getConversation_id());
        if (conv == null)
            return;

        // A message older than another stored message of the conversation leaves date, preview
        // and guid as they are.
        boolean isOlder = lastMessage.getTime() != null && messageDao.queryBuilder().where(
                MessageDao.Properties.Conversation_id.eq(lastMessage.getConversation_id()),
                MessageDao.Properties.Time.gt(lastMessage.getTime())).count() > 0;
        if (!isOlder) {
            conv.setDate(lastMessage.getTime());
            conv.setEdit_date(lastMessage.getTime());
            conv.setMsg_content(lastMessage.getContent_type() == MessageDbContants.TYPE_MAIL ? lastMessage
                    .getTitle() : lastMessage.getContent());
            conv.setMsg_content_type(lastMessage.getContent_type() + "");
            conv.setMsg_status(lastMessage.getStatus() + "");
            conv.setLast_msg_address(lastMessage.getAddress());
            conv.setMsg_send_recv(lastMessage.getSend_recv() + "");
        }

        // The hidden flag is cleared only for non-notify messages, and only when the conversation
        // holds a message whose content type is not 4.
        if (lastMessage.getContent_type() != MessageDbContants.TYPE_NOTIFY) {
            if (conversationHasNormalMsg(conv.getId())) {
                conv.setHide(ConversationDbContants.NOT_HIDE);
            }
        }
        Long totalCount = getTotalCountByConvId(lastMessage.getConversation_id());
        conv.setTotal_count(totalCount.intValue());
        if (!isOlder && lastMessage.getGuid() != null) {
            conv.setGuid(lastMessage.getGuid());
        }
        Long count = getUnreadMessageNumByConvId(lastMessage.getConversation_id());
        MyLogger.getLogger().d("updateConversationAfterInsert ,content:" + lastMessage.getContent() + ",unread:" + count);
        conv.setUnread_count(count.intValue());
        // Saved with the flag false. addData posts its own ConvChangeEvent after this returns.
        ConversationDaoHelper.getInstance().updateData(conv, false);
    }

    /**
     * Chooses the newest remaining message by time, whereas getLastedMessage chooses by guid.
     * Unlike the insert refresh, this leaves date, edit_date, the hidden flag and the unread count
     * as they are. It saves with the default updateData and then posts a ConvChangeEvent.
     */
    private void updateConversationAfterDelete(Message m) {
        // A message whose conversation row is missing leaves nothing to refresh.
        Conversation conv = ConversationDaoHelper.getInstance().getDataById(
                m.getConversation_id());
        if (conv == null)
            return;
        QueryBuilder<Message> qb = messageDao.queryBuilder();
        qb.where(MessageDao.Properties.Conversation_id.eq(m
                .getConversation_id()));
        qb.orderDesc(MessageDao.Properties.Time);
        qb.limit(1);
        List<Message> conversations = qb.list();

        if (conversations != null && conversations.size() != 0) {
            conv.setMsg_content(conversations.get(0).getContent_type() == MessageDbContants.TYPE_MAIL ? conversations
                    .get(0).getTitle() : conversations.get(0).getContent());
            conv.setMsg_send_recv(conversations.get(0).getSend_recv() + "");
            conv.setMsg_status(conversations.get(0).getStatus() + "");
            conv.setMsg_content_type(conversations.get(0).getContent_type() + "");
            // The total is recounted from the DB, so a multi-message delete that refreshes once
            // per conversation still gets the right count.
            conv.setTotal_count((int) getTotalCountByConvId(m.getConversation_id()));
            conv.setLast_msg_address(conversations.get(0).getAddress());
            // If the newest remaining message has no guid, the conversation keeps its previous
            // guid.
            if (conversations.get(0).getGuid() != null) {
                conv.setGuid(conversations.get(0).getGuid());
            }
        } else {
            // With no messages left, the preview fields are blanked, the total becomes 0 and the
            // guid resets to 0.
            conv.setMsg_content("");
            conv.setMsg_send_recv("");
            conv.setMsg_status("");
            conv.setMsg_content_type("");
            conv.setTotal_count(0);
            conv.setGuid(0L);
        }
        ConversationDaoHelper.getInstance().updateData(conv);

        notifyEventBus(new ConvChangeEvent(ConvChangeEvent.TYPE_UPDATE));
    }

    /**
     * 将状态为1或0的消息统一改为状态3
     */
    public void updateMessageAction() {
        // Moves every message with status 0 or 1, in all conversations, to STATUS_SEND_FAIL in one
        // transaction, with no events and no conversation refresh.
        MyLogger.getLogger().d("messageDao isNull: " + (messageDao == null ? "true" : "false"));
        if (messageDao != null) {
            MyLogger.getLogger().d("MessageDaoHelper::updateMessageAction");
            QueryBuilder<Message> queryBuilder = messageDao.queryBuilder();
            queryBuilder.whereOr(MessageDao.Properties.Status.eq(1),
                    MessageDao.Properties.Status.eq(0));
            List<Message> messageNew = queryBuilder.list();
            for (Message messages : messageNew) {
                messages.setStatus(MessageDbContants.STATUS_SEND_FAIL);
            }
            messageDao.updateInTx(messageNew);
        }
    }

    /**
     * Re-keys a stored mail message from its temporary packet id to the server mail id. Its status
     * becomes sent only when the old id starts with "MAILLOCAL:". A null oldPacketId finds no
     * message, so startsWith is never reached with null. Saving through addData replaces the row
     * by its existing id, refreshes the conversation and posts insert events; isNew is false, so
     * JiMaoManager is not called.
     */
    public void updateMessageMailStateSent(String oldPacketId, String mailId) {
        MyLogger.getLogger().d("MessageDaoHelper::updateMessageMailStateSent from " + oldPacketId + " to " + mailId);
        if (!TextUtils.isEmpty(mailId)) {
            Message message = getDataByPacketId(oldPacketId);
            if (message != null) {
                message.setPacket_id(mailId);
                if (oldPacketId.startsWith("MAILLOCAL:")) {
                    message.setStatus(MessageDbContants.STATUS_SENT);
                }
                addData(message);
            }
        }
    }

    public void updateMessageMailSendFailed(String mailId) {
        MyLogger.getLogger().d("MessageDaoHelper::updateMessageMailSendFailed from " + mailId);
        if (!TextUtils.isEmpty(mailId)) {
            try {
                // Blocks the calling thread for two seconds before the lookup, so this belongs off
                // the UI thread. An interruption is printed and the lookup still runs.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Message message = getDataByPacketId(mailId);
            if (message != null) {
                message.setStatus(MessageDbContants.STATUS_SEND_FAIL);
                updateData(message);
            }
        }
    }

    /**
     * Queues the work on the app executor and returns at once. For each uid it loads the message
     * by packet_id and writes hasRead into both Read and Play. All changed rows are saved in one
     * transaction, and then a read-state event and a mail count event are posted. uids must be
     * non-null. The conversation id list can contain repeats.
     */
    public void updateMailReadState(final List<String> uids, final Integer hasRead) {
        RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
            @Override
            public void run() {
                if (!uids.isEmpty()) {
                    List<Message> msgList = new ArrayList<Message>();
                    List<String> conversationIdList = new ArrayList<String>();
                    for (String id : uids) {
                        MyLogger.getLogger().d("MessageDaoHelper::updateMailReadState ID: " + id);
                        Message message = getDataByPacketId(id);
                        if (message != null) {
                            // A message that is already read and played is skipped.
                            if (message.getRead() == MessageDbContants.READED && message.getPlay() == MessageDbContants.VOICE_PLAY) {
                                continue;
                            }
                            message.setRead(hasRead);
                            message.setPlay(hasRead);
                            msgList.add(message);
                            if (!TextUtils.isEmpty(message.getConversation_id())) {
                                conversationIdList.add(message.getConversation_id());
                            }
                        }
                    }
                    // The events are posted only when at least one message actually changed.
                    if (!msgList.isEmpty()) {
                        updateDataInTh(msgList);
                        EventBus.getDefault().post(new MailReadStateEvent(conversationIdList));
                        EventBus.getDefault().post(new MailCountEvent());
                    }
                }
            }
        });
    }

    /**
     * Clears only the shared reference; an object already held elsewhere keeps its DAO and stays
     * usable.
     */
    public void release() {
        instance = null;
    }

    private void copyMessage(Message target, Message source) {
    }

    /**
     * Loads every row of the conversation, newest first by time, and takes the first row's
     * address. It returns "" when there are no rows or no DAO, and null if that row's address is
     * null.
     */
    public String getNewMessageAddressByConversationId(String con_id) {
        String address = "";
        if (messageDao != null) {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.where(MessageDao.Properties.Conversation_id.eq(con_id));
            qb.orderDesc(MessageDao.Properties.Time);
            List<Message> list = qb.list();
            if (list != null && list.size() != 0) {
                address = list.get(0).getAddress();
            }
        }
        return address;
    }

    /**
     * A non-empty extra decides on its own: exactly "location" is true and anything else is false.
     * Only when extra is empty does the content matter, and then it must contain all five key
     * substrings. This is a text check, not a JSON parse.
     */
    public boolean isLocationMessage(String extra, String content) {
        boolean isLocation = false;
        if (TextUtils.isEmpty(extra)) {
            if (!TextUtils.isEmpty(content) && content.contains("subtitle") && content.contains("title") && content.contains("longitude") && content.contains("latitude") && content.contains("url"))
                isLocation = true;
        } else {
            if (extra.equals("location"))
                isLocation = true;
        }
        return isLocation;
    }

    /**
     * Same pattern: extra "cloud_file" decides, otherwise content must contain all seven key
     * substrings.
     */
    public boolean isCloudFileMessage(String extra, String content) {
        boolean isCloudFileMessage = false;
        if (TextUtils.isEmpty(extra)) {
            if (!TextUtils.isEmpty(content) && content.contains("path") && content.contains("name") && content.contains("size_string") && content.contains("version") && content.contains("bytes") && content.contains("creator_id") && content.contains("create_time"))
                isCloudFileMessage = true;
        } else {
            if (extra.equals("cloud_file"))
                isCloudFileMessage = true;
        }
        return isCloudFileMessage;
    }

    /**
     * Extra "urlRichText" or "richText" decides, otherwise content must contain all five key
     * substrings.
     */
    public boolean isRichTextMessage(String extra, String content) {
        boolean isRichTextMessage = false;
        if (TextUtils.isEmpty(extra)) {
            if (!TextUtils.isEmpty(content) && content.contains("picture") && content.contains("subject") && content.contains("preview") && content.contains("contentUrl") && content.contains("source"))
                isRichTextMessage = true;
        } else {
            if (extra.equals("urlRichText") || extra.equals("richText"))
                isRichTextMessage = true;
        }
        return isRichTextMessage;
    }

    /**
     * Extra "approve" decides, otherwise content must contain all seven key substrings.
     */
    public boolean isApproveMessage(String extra, String content) {
        boolean isApproveMessage = false;
        if (TextUtils.isEmpty(extra)) {
            if (!TextUtils.isEmpty(content) && content.contains("approveId") && content.contains("approveUrl") && content.contains("approveTypeName") && content.contains("state") && content.contains("stateMsg") && content.contains("creator") && content.contains("receiver"))
                isApproveMessage = true;
        } else {
            if (extra.equals("approve"))
                isApproveMessage = true;
        }
        return isApproveMessage;
    }

    /**
     * Rewrite pass over content type 111 rows and over type -3 rows with a null Duration. Each row
     * is tried against location, rich text, cloud file and approve in that order, and the first
     * match rewrites its content type and copies JSON fields into columns, saving without events.
     * Rows that match none stay unchanged. The loop walks a fresh qb.list() result, not the list
     * counted above.
     */
    public void changeMessageFormat() {
        if (messageDao != null) {
            QueryBuilder<Message> qb = messageDao.queryBuilder();
            qb.whereOr(MessageDao.Properties.Content_type.eq(111), qb.and(MessageDao.Properties.Content_type.eq(-3), MessageDao.Properties.Duration.isNull()));
            List<Message> list = qb.list();
            MyLogger.getLogger().d("changeMessageFormat::size=" + (list == null ? 0 : list.size()));
            if (list != null && list.size() > 0) {
                for (Message msg : qb.list()) {
                    if (isLocationMessage(msg.getExtra(), msg.getContent())) {
                        MyLogger.getLogger().d("changeMessageFormat::isLocationMessage, content=" + msg.getContent());
                        msg.setContent_type(MessageDbContants.TYPE_LOCATION);
                        try {
                            // If parsing fails, the new content type is set only in memory and the
                            // row is not saved. Duration stores latitude and longitude joined by
                            // an underscore, e.g. latitude 31.2 and longitude 121.5 give
                            // "31.2_121.5".
                            JSONObject jobj = JSON.parseObject(msg.getContent());
                            msg.setDuration(jobj.getString("latitude") + "_" + jobj.getString("longitude"));
                            msg.setTitle(jobj.getString("title"));
                            msg.setThumb_url(jobj.getString("url"));
                            msg.setScale("0.62");
                            getInstance().updateData(msg, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (isRichTextMessage(msg.getExtra(), msg.getContent())) {
                        MyLogger.getLogger().d("changeMessageFormat::isRichTextMessage, content=" + msg.getContent());
                        msg.setContent_type(MessageDbContants.TYPE_RICH_TEXT);
                        try {
                            JSONObject jobj = JSON.parseObject(msg.getContent());
                            msg.setTitle(jobj.getString("subject"));
                            msg.setThumb_url(jobj.getString("picture"));
                            msg.setOrigin_url(jobj.getString("contentUrl"));
                            msg.setDuration(jobj.getString("preview"));
                            getInstance().updateData(msg, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (isCloudFileMessage(msg.getExtra(), msg.getContent())) {
                        MyLogger.getLogger().d("changeMessageFormat::isCloudFileMessage, content=" + msg.getContent());
                        msg.setContent_type(MessageDbContants.TYPE_FILE);
                        try {
                            JSONObject jContent = JSON.parseObject(msg.getContent());
                            // A null parse result skips the save, so the row keeps its old type in
                            // the DB.
                            if (jContent != null) {
                                msg.setTitle(jContent.getString("name"));
                                msg.setOrigin_url(jContent.getString("path"));
                                msg.setScale(jContent.getString("size_string"));
                                getInstance().updateData(msg, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (isApproveMessage(msg.getExtra(), msg.getContent())) {
                        MyLogger.getLogger().d("changeMessageFormat::isApproveMessage, content=" + msg.getContent());
                        // This row is saved even if changeMessageToApprove failed partway, because
                        // that method sets the approve type before it parses anything.
                        changeMessageToApprove(msg);
                        getInstance().updateData(msg, false);
                    }
                }
            }
        }
    }

    /**
     * Sets the approve type and duration first, so a later parse failure still leaves the message
     * typed as approve. For type "update", it copies the new state into the matching create
     * message (content type -3) and saves that, then turns this message into a notify message:
     * origin_url keeps the raw JSON and content becomes a readable summary. Otherwise, if a
     * content type 4 message for the same approveId exists, its state from origin_url is copied
     * into this message's JSON content.
     */
    public void changeMessageToApprove(Message message) {
        try {
            message.setContent_type(MessageDbContants.TYPE_APPROVE);
            message.setDuration("approve");
            JSONObject jobj = JSON.parseObject(message.getContent());
            if ("update".equals(jobj.getString("type"))) {
                Message createMsg = getInstance().getApproveMsg(jobj.getString("approveId"), true);
                if (createMsg != null) {
                    JSONObject create = JSON.parseObject(createMsg.getContent());
                    create.put("state", jobj.getString("state"));
                    createMsg.setContent(create.toJSONString());
                    getInstance().updateData(createMsg, false);
                }
                // The raw JSON kept in origin_url is what the else branch reads back from a
                // content type 4 message found by getApproveMsg.
                message.setContent_type(MessageDbContants.TYPE_NOTIFY);
                message.setOrigin_url(message.getContent());
                message.setContent("[审批]" + jobj.getString("approveTypeName") + "申请" + jobj.getString("stateMsg"));
            } else {
                Message updateMsg = getInstance().getApproveMsg(jobj.getString("approveId"), false);
                if (updateMsg != null) {
                    JSONObject update = JSON.parseObject(updateMsg.getOrigin_url());
                    jobj.put("state", update.getString("state"));
                    message.setContent(jobj.toJSONString());
                }
            }
            // Stored in Scale so that getApproveMsg can find this message by approveId later.
            message.setScale(jobj.getString("approveId"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
