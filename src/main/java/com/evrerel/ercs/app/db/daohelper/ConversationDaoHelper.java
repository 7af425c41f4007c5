/*
 * Wraps the greenDAO ConversationDao in a lazily created shared helper that reads and writes
 * Conversation rows, and after most inserts, updates and deletes it posts a ConvChangeEvent on the
 * default EventBus. Several operations also keep a remote side in step: hiding, pinning, unpinning
 * and unhiding a conversation call ConversationManager with a status number or the last read
 * message guid, and hiding can also delete the conversation in the IM SDK. Visible lists are built
 * by running one query for pinned rows and one for unpinned rows, then joining the results. Unread
 * counts are recounted through MessageDaoHelper and saved back in one transaction.
 */
package com.evrerel.ercs.app.db.daohelper;

import android.text.TextUtils;
import android.util.Log;

import com.evrerel.ercs.app.db.DbConstants.ConversationDbContants;
import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.dao.ContactDao;
import com.evrerel.ercs.app.db.dao.ConversationDao;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.ConvChangeEvent;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.message.manager.ConversationManager;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.selrilin.sdk.manager.CMIMHelper;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.greenrobot.greendao.query.QueryBuilder;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ConversationDaoHelper implements IDaoHelper {
    private final static String LOG_TAG = "ContactDaoHelper";

    /**
     * Shared instance, built on the first getInstance call and set back to null by release.
     */
    private static ConversationDaoHelper instance;
    /**
     * Taken once from DbManager's current DaoSession in the constructor; most methods check it for
     * null and return false, null or 0 when it is missing.
     */
    private ConversationDao conversationDao;

    public ConversationDaoHelper() {
        conversationDao = DbManager.getInstance().getDaoSession().getConversationDao();
    }

    /**
     * Lazily creates the helper; after release, the next call builds a new one that fetches the
     * DAO from DbManager again.
     */
    public static ConversationDaoHelper getInstance() {
        if (instance == null) {
            instance = new ConversationDaoHelper();
        }
        return instance;
    }

    @Override
    public <T> boolean addData(T t) {
        // Posts a TYPE_INSERT event by default; call addData(t, false) to write without an event.
        return this.addData(t, true);
    }

    /**
     * Casts t to Conversation and uses insertOrReplace, so a row with the same key is overwritten
     * rather than rejected; returns false only when the DAO or t is null.
     */
    public <T> boolean addData(T t, boolean notify) {
        boolean isSuccess = true;

        if (conversationDao != null && t != null) {
            conversationDao.insertOrReplace((Conversation) t);

            if (notify) {
                notifyEventBus(new ConvChangeEvent(ConvChangeEvent.TYPE_INSERT));
            }
        } else {
            isSuccess = false;
        }

        return isSuccess;
    }

    @Override
    public <T> boolean addList(Iterable<T> t) {
        boolean isSuccess = true;

        if (conversationDao != null && t != null) {
            // The Iterable must really be a List of Conversation; the whole batch runs in one
            // transaction and only one TYPE_INSERT event is posted, however many rows it holds.
            conversationDao.insertOrReplaceInTx((List<Conversation>) t);
            notifyEventBus(new ConvChangeEvent(ConvChangeEvent.TYPE_INSERT));
        } else {
            isSuccess = false;
        }

        return isSuccess;
    }

    @Override
    public <T> boolean updateData(T t) {
        return this.updateData(t, true);
    }

    /**
     * greenDAO update writes the entity's fields over the row with the same key; the result is
     * false only when the DAO or t is null.
     */
    public <T> boolean updateData(T t, boolean notify) {
        boolean isSuccess = false;

        if (conversationDao != null && t != null) {
            conversationDao.update(((Conversation) t));
            if (notify) {
                notifyEventBus(new ConvChangeEvent(ConvChangeEvent.TYPE_UPDATE));
            }
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Updates the whole batch in one transaction, then posts one TYPE_UPDATE event, so the unread
     * recount methods below send listeners one event per batch. Only a ClassCastException is
     * caught, and it turns into false.
     */
    public boolean updateDataInTh(List<Conversation> list) {
        try {
            if (conversationDao != null && list != null) {
                Log.e("dd", "message.updateDataInTh");
                conversationDao.updateInTx(list);
                notifyEventBus(new ConvChangeEvent(ConvChangeEvent.TYPE_UPDATE));
                return true;
            }
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Because maxGuid is null, this form also looks up the newest message guid and deletes the
     * conversation in the IM SDK.
     */
    public <T> boolean hideData(T t) {
        return hideData(t, null);
    }


    /**
     * Expects t to be a non-null Conversation. The steps run in order: its id is dropped from
     * MsgUtils, it is marked hidden with zero unread and not pinned, it is saved with a
     * TYPE_UPDATE event, and then the last read guid is reported remotely. Always returns true.
     */
    public <T> boolean hideData(final T t, Long maxGuid) {
        MyLogger.getLogger(LOG_TAG).d("ConversationDaoHelper hideData " + ",conversationDao is null ? " + (conversationDao == null) + ",t is null ? " + (t == null));
        MsgUtils.removeConvertionId(((Conversation) t).getRecipient_address());
        ((Conversation) t).setHide(ConversationDbContants.HIDE);
        ((Conversation) t).setUnread_count(0);
        ((Conversation) t).setTop(ConversationDbContants.NOT_TOP);
        updateData(t);

        // A caller that passes its own maxGuid skips both the local guid lookup and the IM SDK
        // delete; only the null case removes the conversation there.
        if(maxGuid == null){
            maxGuid =  MessageDaoHelper.getInstance().getMaxGuidMessage(((Conversation) t).getId() + "");
            // 删除会话时，将IMSDK中的会话也删除
            CMIMHelper.getCmMessageManager().setConversationDelete(((Conversation) t).getType(), ((Conversation) t).getRecipient_address());
        }

        // The remote status is set to 0 only inside onSuccess, so if the last-read update fails,
        // the local row stays hidden and no status call is made.
        ConversationManager.getInstance().updateLastReaded(((Conversation) t).getRecipient_address(), maxGuid, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ConversationManager.getInstance().updateConversationStatus(((Conversation) t).getRecipient_address(), 0);
            }
        });


        return true;
    }

    @Override
    public boolean deleteData(String id) {
        // Clears every id cached in MsgUtils, not just this one, and does so even when the id is
        // empty and nothing is deleted.
        MsgUtils.clearConvertionId();
        boolean isSuccess = false;
        if (conversationDao != null && !TextUtils.isEmpty(id)) {
            // The id must parse as a long; non-numeric text throws NumberFormatException here.
            conversationDao.deleteByKey(Long.parseLong(id));
            notifyEventBus(new ConvChangeEvent(ConvChangeEvent.TYPE_DELETE));
            isSuccess = true;
        }

        return isSuccess;
    }

    @Override
    public <T> boolean deleteList(Iterable<T> t) {
        boolean isSuccess = true;

        MyLogger.getLogger(LOG_TAG).d("ConversationDaoHelper deleteList " + ",conversationDao is null ? " + (conversationDao == null) + ",t is null ? " + (t == null));
        MsgUtils.clearConvertionId();
        if (conversationDao != null && t != null) {
            // Deletes all given rows in one transaction and posts one TYPE_DELETE event; the id
            // cache above is cleared whatever the outcome.
            conversationDao.deleteInTx((List<Conversation>) t);
            notifyEventBus(new ConvChangeEvent(ConvChangeEvent.TYPE_DELETE));
        } else {
            isSuccess = false;
        }

        return isSuccess;
    }

    @Override
    public Conversation getDataById(String id) {
        Conversation conversation = null;
        if (conversationDao != null && !TextUtils.isEmpty(id)) {
            // Loads by primary key; returns null for an unknown or empty id or a missing DAO, and
            // throws NumberFormatException for non-numeric text.
            conversation = conversationDao.load(Long.parseLong(id));
        }
        return conversation;
    }

    @Override
    public List getAllData() {
        List<Conversation> conversationList = null;

        if (conversationDao != null) {
            QueryBuilder<Conversation> qb = conversationDao.queryBuilder();
            conversationList = qb.list();
        }
        return conversationList;
    }

    /**
     * Rows with Top above 0 come first, newest Edit_date first, followed by rows with Top equal to
     * 0, newest Date first. Both halves leave out type 5 and rows whose Hide is 1, and when
     * needMail is false they also leave out types -1 and -2. Returns null if the DAO is missing.
     */
    public List getAllOrderData(boolean needMail) {
        List<Conversation> conversationList = null;
        QueryBuilder<Conversation> qb;
        if (conversationDao != null) {
            qb = conversationDao.queryBuilder();
            // Rows with a negative or null Top match neither query and are never listed.
            qb.where(ConversationDao.Properties.Top.gt(0), ConversationDao.Properties.Type.notEq
                    (5)).orderDesc
                    (ConversationDao.Properties.Edit_date);
            if (!needMail) {
                qb.where(ConversationDao.Properties.Type.notEq(-1), ConversationDao.Properties.Type.notEq(-2));
            }
            // Hide is tested as null or not 1 because in SQL a comparison with a null column is
            // not true, so notEq(1) alone would drop rows whose Hide was never set.
            qb.whereOr(ConversationDao.Properties.Hide.isNull(), ConversationDao.Properties.Hide.notEq(1));
            conversationList = qb.list();
            qb = conversationDao.queryBuilder();
            qb.where(ConversationDao.Properties.Top.eq(0), ConversationDao.Properties.Type.notEq
                    (5)).orderDesc
                    (ConversationDao.Properties.Date);
            if (!needMail) {
                qb.where(ConversationDao.Properties.Type.notEq(-1), ConversationDao.Properties.Type.notEq(-2));
            }
            qb.whereOr(ConversationDao.Properties.Hide.isNull(), ConversationDao.Properties.Hide.notEq(1));
            // The unpinned rows are appended to the list from the first query, so the pinned block
            // stays at the head.
            conversationList.addAll(qb.list());
        }
        return conversationList;
    }

    /**
     * Uses the same two-part ordering as getAllOrderData but keeps only type 5 rows, and has no
     * mail filter.
     */
    public List getAllMassTextingOrderData() {
        List<Conversation> conversationList = null;
        QueryBuilder<Conversation> qb;
        if (conversationDao != null) {
            qb = conversationDao.queryBuilder();
            qb.where(ConversationDao.Properties.Top.gt(0), ConversationDao.Properties.Type.eq
                    (5)).orderDesc
                    (ConversationDao.Properties.Edit_date);
            qb.whereOr(ConversationDao.Properties.Hide.isNull(), ConversationDao.Properties.Hide.notEq(1));
            conversationList = qb.list();
            qb = conversationDao.queryBuilder();
            qb.where(ConversationDao.Properties.Top.eq(0), ConversationDao.Properties.Type.eq
                    (5)).orderDesc
                    (ConversationDao.Properties.Date);
            qb.whereOr(ConversationDao.Properties.Hide.isNull(), ConversationDao.Properties.Hide.notEq(1));
            conversationList.addAll(qb.list());
        }
        return conversationList;
    }

    /**
     * Returns the conversations of types -2 and -1 with no hidden or pinned filter, or null when
     * the DAO is missing.
     */
    public List getAllMailData() {
        List<Conversation> conversationList = null;
        QueryBuilder<Conversation> qb;
        if (conversationDao != null) {
            qb = conversationDao.queryBuilder();
            qb.whereOr(ConversationDao.Properties.Type.eq(-2), ConversationDao.Properties.Type.eq(-1));
            conversationList = qb.list();
        }
        return conversationList;
    }

    @Override
    public boolean hasKey(String key) {
        boolean isExist = false;

        if (conversationDao != null && !TextUtils.isEmpty(key)) {
            // Counts the rows whose Id equals the key instead of loading them; true when at least
            // one matches.
            QueryBuilder<Conversation> qb = conversationDao.queryBuilder();
            qb.where(ConversationDao.Properties.Id.eq(key));
            long count = qb.buildCount().count();

            if (count > 0) {
                isExist = true;
            }
        }

        return isExist;
    }

    @Override
    public long getTotalCount() {
        long count = 0;
        if (conversationDao == null) {
            return count;
        } else {
            // Counts all rows, hidden ones included.
            QueryBuilder qb = conversationDao.queryBuilder();
            return qb.buildCount().count();
        }
    }

    @Override
    public boolean deleteAll() {
        boolean isSuccess = false;

        if (conversationDao != null) {
            // Removes every row without posting an event and without clearing the MsgUtils id
            // cache, unlike deleteData and deleteList.
            conversationDao.deleteAll();
            isSuccess = true;
        }

        return isSuccess;
    }

    @Override
    public void notifyEventBus(IEventType event) {
        // Every ConvChangeEvent from this class is posted through this call.
        EventBus.getDefault().post(event);
    }

    public void markConversationReaded(String conv_id) {
        // The unread count is saved, with an event, only when it is not already 0, which avoids a
        // needless write. The newest message guid is then sent to ConversationManager, but only
        // when the conversation has at least one local message.
        if (conversationDao != null) {
            Conversation conversation = getDataById(conv_id);
            if (conversation == null) {
                return;
            }
            if (conversation.getUnread_count() != 0) {
                conversation.setUnread_count(0);
                this.updateData(conversation);
            }
            Long maxGuid =  MessageDaoHelper.getInstance().getMaxGuidMessage(conv_id);
            List msgList = MessageDaoHelper.getInstance().getAllMessageByConversation(Long.parseLong(conv_id));
            if (msgList != null && msgList.size() > 0) {
                ConversationManager.getInstance().updateLastReaded(conversation.getRecipient_address(), maxGuid);
            }
        }
    }

    public void updateConversatinUnreadNum(List<String> id){
        // The list must be non-null. Each id that loads a conversation gets its unread count
        // recounted; unknown ids are skipped, and all the rows found are saved in one batch. For
        // ids 7, 8 and 9 where 8 has no row, two conversations are updated.
        if(!id.isEmpty()){
            List<Conversation> conversationList=new ArrayList<Conversation>();
            for(String mid:id){
                Conversation conversation = getDataById(mid);
                if(conversation!=null){
                    // MessageDaoHelper's count is narrowed to int by the cast.
                    conversation.setUnread_count((int)MessageDaoHelper.getInstance().getUnreadMessageNumByConvId(mid));
                    conversationList.add(conversation);
                }
            }
            updateDataInTh(conversationList);
        }
    }

    public void updateAllConversationUnread() {
        // Recounts only the rows getAllOrderData(true) returns, so hidden rows, type 5 rows and
        // rows with a negative or null Top keep their stored counts.
        List<Conversation> changeList = new ArrayList<>();
        List<Conversation> conversationList = getAllOrderData(true);
        for (Conversation mConversation : conversationList) {
            if (mConversation != null) {
                mConversation.setUnread_count((int) MessageDaoHelper.getInstance().getUnreadMessageNumByConvId(mConversation.getId().toString()));
                changeList.add(mConversation);
            }
        }
        updateDataInTh(changeList);
    }

    /**
     * 根据地址 获取Conversation
     */
    public Conversation getConversationByAddress(String recipientAddress, boolean updateConversationStatus) {
        // Returns the first non-type-5 conversation with this recipient address, or null. When
        // updateConversationStatus is true and the row is hidden, it is unhidden locally with a
        // TYPE_UPDATE event and reported to ConversationManager with status 1.
        Conversation mConversation = null;
        MyLogger.getLogger(LOG_TAG).d("ConversationDaoHelper getConversationByAddress " + ",conversationDao is null ? " + (conversationDao == null) + ",address: " + recipientAddress+",updateConversationStatus:"+updateConversationStatus);
        if (conversationDao != null) {
            QueryBuilder<Conversation> qb = conversationDao.queryBuilder();
            qb.where(ConversationDao.Properties.Recipient_address.eq(recipientAddress), ConversationDao.Properties.Type.notEq(5));
            List<Conversation> list = qb.list();
            if (list != null && list.size() != 0) {
                mConversation = list.get(0);
                // Hide is checked for null before the comparison because its getter returns an
                // object that can be null.
                if (updateConversationStatus && mConversation.getHide() != null && mConversation.getHide() == ConversationDbContants.HIDE) {
                    mConversation.setHide(ConversationDbContants.NOT_HIDE);
                    ConversationDaoHelper.getInstance().updateData(mConversation);
                    MyLogger.getLogger(LOG_TAG).d("ConversationDaoHelper getConversationByAddress updateConversationStatus AVAILABLE,"+mConversation.getRecipient_address());
                    ConversationManager.getInstance().updateConversationStatus(mConversation.getRecipient_address(), 1);
                }
            }
        }
        return mConversation;
    }

    /**
     * 根据地址 获取 群发会话 Conversation
     */
    public Conversation getMassTextingConversationByAddress(String recipientAddress) {
        // Finds the type 5 conversation for an address and unhides it locally if it is hidden;
        // unlike getConversationByAddress, it sends no remote status.
        Conversation mConversation = null;
        MyLogger.getLogger(LOG_TAG).d("ConversationDaoHelper getMassTextingConversationByAddress " + ",conversationDao is null ? " + (conversationDao == null) + ",address: " + recipientAddress);
        if (conversationDao != null) {
            QueryBuilder<Conversation> qb = conversationDao.queryBuilder();
            qb.where(ConversationDao.Properties.Recipient_address.eq(recipientAddress));

            // A second where call is ANDed with the first, so both the address and the type must
            // match.
            qb.where(ConversationDao.Properties.Type.eq(5));
            List<Conversation> list = qb.list();
            if (list != null && list.size() != 0) {
                mConversation = list.get(0);
                if (mConversation.getHide() != null && mConversation.getHide() == ConversationDbContants.HIDE) {
                    mConversation.setHide(ConversationDbContants.NOT_HIDE);
                    ConversationDaoHelper.getInstance().updateData(mConversation);
                }
            }

        }
        return mConversation;
    }

    /**
     * 根据地址 获取Conversation
     */
    public Conversation getConversationByAddress(String recipientAddress) {
        // By default a hidden match is unhidden and reported with status 1.
        return getConversationByAddress(recipientAddress, true);
    }

    /**
     * 根据type 获取Conversation
     */
    public Conversation getConversationByType(int type) {
        // Returns the first row of the given type; if it is hidden, it is always unhidden locally
        // and reported remotely with status 1.
        Conversation mConversation = null;
        if (conversationDao != null) {
            QueryBuilder<Conversation> qb = conversationDao.queryBuilder();
            qb.where(ConversationDao.Properties.Type.eq(type));
            List<Conversation> list = qb.list();
            if (list != null && list.size() != 0) {
                mConversation = list.get(0);
                if (mConversation.getHide() != null && mConversation.getHide() == ConversationDbContants.HIDE) {
                    mConversation.setHide(ConversationDbContants.NOT_HIDE);
                    ConversationDaoHelper.getInstance().updateData(mConversation);
                    MyLogger.getLogger(LOG_TAG).d("ConversationDaoHelper getConversationByType updateConversationStatus AVAILABLE,"+mConversation.getRecipient_address());
                    ConversationManager.getInstance().updateConversationStatus(mConversation.getRecipient_address(), 1);
                }
            }
        }
        return mConversation;
    }

    public void setConversationTop(String conv_id) {
        // Pins the conversation and reports status 2 remotely.
        setConversationTop(conv_id, true);
    }

    /**
     * Stamps Edit_date with the current time; getAllOrderData sorts pinned rows by Edit_date
     * descending, so the most recently pinned conversation is listed first. Pass updateRemote as
     * false to change only the local row.
     */
    public void setConversationTop(String conv_id, boolean updateRemote) {
        if (conversationDao != null) {
            Conversation conversation = getDataById(conv_id);
            if (conversation == null) {
                return;
            }
            conversation.setTop(ConversationDbContants.TOP);
            conversation.setEdit_date(new Date());
            this.updateData(conversation);
            if (updateRemote) {
                ConversationManager.getInstance().updateConversationStatus(conversation.getRecipient_address(), 2);
            }
        }
    }

    public void setConversationNotTop(String conv_id) {
        setConversationNotTop(conv_id, true);
    }

    public void setConversationNotTop(String conv_id, boolean updateRemote) {
        // Unpins the row locally with a TYPE_UPDATE event and leaves Edit_date as it was; when
        // updateRemote is true, the remote status is set to 1.
        if (conversationDao != null) {
            Conversation conversation = getDataById(conv_id);
            if (conversation == null) {
                return;
            }
            conversation.setTop(ConversationDbContants.NOT_TOP);
            this.updateData(conversation);
            MyLogger.getLogger(LOG_TAG).d("ConversationDaoHelper getConversationNotTop updateConversationStatus AVAILABLE,"+conversation.getRecipient_address());
            if (updateRemote) {
                ConversationManager.getInstance().updateConversationStatus(conversation.getRecipient_address(), 1);
            }
        }
    }


    /**
     * Sums Unread_count over non-hidden rows that have unread messages, leaving out types -1 and
     * -2 unless needMail is true. A row counts only if its MsgUtils notification record, created
     * when absent, returns 0 from get_notify. Example: unread counts 2, 5 and 3 where the middle
     * row's get_notify is 1 give a total of 5.
     */
    public int getConversationTotalUnreadNum(boolean needMail) {
        if (conversationDao == null) {
            return 0;
        } else {
            int totalNum = 0;
            QueryBuilder<Conversation> qb = conversationDao.queryBuilder();
            qb.where(ConversationDao.Properties.Unread_count.notEq(0));
            if (!needMail) {
                qb.where(ConversationDao.Properties.Type.notEq(-1), ConversationDao.Properties.Type.notEq(-2));
            }
            qb.whereOr(ConversationDao.Properties.Hide.isNull(), ConversationDao.Properties.Hide.notEq(1));

            List<Conversation> mList = qb.list();
            for (Conversation conversation : mList) {
                if (MsgUtils.createNotificationIfNotExits(conversation.getRecipient_address()).get_notify() == 0) {
                    totalNum = totalNum + conversation.getUnread_count();
                }
            }
            return totalNum;
        }
    }

    /**
     * Returns the row's last message address, not its recipient address, or null when no row has
     * this id or the DAO is missing.
     */
    public String getAddressByConversation(String conv_id) {
        if (conversationDao != null) {
            QueryBuilder<Conversation> qb = conversationDao.queryBuilder();
            qb.where(ConversationDao.Properties.Id.eq(conv_id));
            List<Conversation> list = qb.list();
            if (list != null && list.size() > 0) {
                return list.get(0).getLast_msg_address();
            }
        }
        return null;
    }

    /**
     * Deletes all type 3 conversations through deleteList, so the MsgUtils id cache is cleared and
     * one TYPE_DELETE event is posted; nothing happens when there are none.
     */
    public void deleteMailEntrance() {

        if (conversationDao != null) {
            QueryBuilder<Conversation> qb = conversationDao.queryBuilder();
            qb.where(ConversationDao.Properties.Type.eq(3));

            List<Conversation> list = qb.list();
            if (list != null && list.size() > 0) {
                deleteList(list);
            }

        }

    }

    public void release() {
        // Later getInstance calls build a new helper; references already held still point at the
        // old helper and its DAO.
        instance = null;
    }

}
