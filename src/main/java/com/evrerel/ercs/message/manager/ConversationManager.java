/*
 * Sends per-user conversation updates to the server and reconciles locally stored conversations
 * with the server's state. Each request method first checks that an account with a login
 * corporation is present, and logs out and returns otherwise. It then posts a JSON body through
 * HttpEqClient whose username is the user id and corporation id joined by an underscore. The two
 * reconcile methods take a map from recipient address to server conversation, load the matching
 * local row, and adjust its unread count and its hide and top flags. They write the row back only
 * when something changed, and a single lazily created instance serves all callers.
 */
package com.evrerel.ercs.message.manager;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.entity.StringEntity;

public class ConversationManager {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ConversationManager mConversationManager;
    /**
     * Status codes a caller can pass as status; updateConversationStatus sends that argument
     * unchanged in the request body.
     */
    public final static int STATUS_TYPE_DELETE = 0;
    public final static int STATUS_TYPE_AVAILABLE = 1;
    public final static int STATUS_TYPE_TOP = 2;
    public final static int STATUS_TYPE_READED = 3;

    private ConversationManager() {
    }

    public static ConversationManager getInstance() {
        // Checked again inside the lock so that two threads racing past the first check still
        // create only one instance.
        if (mConversationManager == null) {
            synchronized (ConversationManager.class) {
                if (mConversationManager == null) {
                    mConversationManager = new ConversationManager();
                }
            }
        }

        return mConversationManager;
    }

    /**
     * 更新会话的状态
     * @param mCurrentRecipient
     * @param status
     */
    public void updateConversationStatus(String mCurrentRecipient, int status) {
        // Without an account or a corporation the username cannot be built, so the session is
        // ended instead of sending a request.
        if (AccountManager.getInstance().getAccount() == null) {
            MyLogger.getLogger().d("updateConversationStatus Account is null");
            LoginManager.getInstance().logOut(RCSApp.getInstance());
            return;
        }
        if (AccountManager.getInstance().getAccount().getLoginCorporation() == null) {
            MyLogger.getLogger().d("updateConversationStatus LoginCorporation is null");
            LoginManager.getInstance().logOut(RCSApp.getInstance());
            return;
        }

        JSONObject obj = new JSONObject();
        // The server key joins user id and corporation id; for example, user "42" in corporation
        // "7" gives "42_7".
        obj.put("username", AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        obj.put("conver", mCurrentRecipient);
        obj.put("status", status);

        // Failures while building or posting are printed and swallowed, so the caller gets no
        // signal either way.
        try {
            StringEntity params = new StringEntity(obj.toJSONString());
            MyLogger.getLogger().d("updateConversationStatus body:" + obj.toJSONString());
            // No response handler is given, so the reply to this post is not observed here.
            HttpEqClient.post(HttpEqClient.Account.getUpdateConversation(), params, null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 获取会话列表
     * @param modified
     * @param responseHandler
     */
    public void getConversationList(Long modified, JsonHttpResponseHandler responseHandler) {
        if (AccountManager.getInstance().getAccount() == null) {
            MyLogger.getLogger().d("getConversationList Account is null");
            LoginManager.getInstance().logOut(RCSApp.getInstance());
            return;
        }
        if (AccountManager.getInstance().getAccount().getLoginCorporation() == null) {
            MyLogger.getLogger().d("getConversationList LoginCorporation is null");
            LoginManager.getInstance().logOut(RCSApp.getInstance());
            return;
        }
        JSONObject obj = new JSONObject();
        obj.put("username", AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        // modified is sent as given, and responseHandler is handed straight to the post, which is
        // where the list arrives.
        obj.put("modified", modified);

        try {
            StringEntity params = new StringEntity(obj.toJSONString());
            MyLogger.getLogger().d("getConversationList body:" + obj.toJSONString());
            HttpEqClient.post(HttpEqClient.Account.getConversationList(), params, responseHandler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新最后已读的消息的序号
     * @param mCurrentRecipient
     * @param lastGuid
     */
    public void updateLastReaded(String mCurrentRecipient, Long lastGuid) {
        // Convenience overload that posts without a response handler.
        updateLastReaded(mCurrentRecipient,lastGuid,null);
    }
    public void updateLastReaded(String mCurrentRecipient, Long lastGuid,JsonHttpResponseHandler responseHandler) {
        // An empty recipient or a non-positive guid is logged and dropped before the account
        // check, so this path never logs out; lastGuid must not be null because it is unboxed
        // here.
        if (TextUtils.isEmpty(mCurrentRecipient) || lastGuid <= 0) {
            MyLogger.getLogger().d("updateLastReaded mCurrentRecipient:" + mCurrentRecipient + ",lastGuid:" + lastGuid);
            return;
        }
        if (AccountManager.getInstance().getAccount() == null) {
            MyLogger.getLogger().d("updateLastReaded Account is null");
            LoginManager.getInstance().logOut(RCSApp.getInstance());
            return;
        }
        if (AccountManager.getInstance().getAccount().getLoginCorporation() == null) {
            MyLogger.getLogger().d("updateLastReaded LoginCorporation is null");
            LoginManager.getInstance().logOut(RCSApp.getInstance());
            return;
        }
        JSONObject obj = new JSONObject();
        obj.put("username", AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        obj.put("lastRead", lastGuid);
        obj.put("conver", mCurrentRecipient);

        try {
            StringEntity params = new StringEntity(obj.toJSONString());
            MyLogger.getLogger().d("updateLastReaded body:" + obj.toJSONString());
            HttpEqClient.post(HttpEqClient.Account.getUpdateLastRead(), params, responseHandler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each server conversation keyed by address, corrects the local unread count and unhides a
     * hidden local conversation that still has unread messages. Entries with no local row are
     * skipped, and each local row is written at most once.
     */
    public void updateConversationByUnread(Map<String, Conversation> tempMap){
        for (Map.Entry<String, Conversation> entry : tempMap.entrySet()) {
            Conversation conversation = ConversationDaoHelper.getInstance().getConversationByAddress(entry.getKey(), false);
            if (conversation == null) {
                continue;
            }
            Conversation temp = entry.getValue();
            boolean update = false;
            //减去通知期间收到的msg
            int count = MessageDaoHelper.getInstance()
                    .getOldUnreadMessage(conversation.getId(), temp.getGuid()); //正在聊天的未读消息数
            if(count != 0){
                MyLogger.getLogger().d("updateConversationByUnread minus count:" + count);
                // Subtracts the messages counted by getOldUnreadMessage up to the server guid and
                // clamps at zero; for example, a local unread count of 5 minus 8 gives 0 rather
                // than -3.
                int temcount = conversation.getUnread_count() - count;
                if (temcount < 0) {
                    temcount = 0;
                }
                conversation.setUnread_count(temcount);
                update = true;
            }

            //sync消息，如果本地是隐藏消息且未读数不等于0，取消隐藏，返回的是正确的未读数
            if (temp.getHide().intValue() == 1 && 1 == conversation.getHide().intValue()) {
                long unReadcount = MessageDaoHelper.getInstance().getLatentUnreadMessageNum(conversation.getId(),
                        temp.getGuid());

                if (unReadcount > 0) {
                    MyLogger.getLogger().d("syncMessages，sync hide conversation，however unread is not 0, key：" + entry.getKey() + ",unread count:" + unReadcount);
                    conversation.setHide(0);
                    update = true;
                }
            }


            // The update flag combines both changes into a single database write.
            if (update) {
                ConversationDaoHelper.getInstance().updateData(conversation);
            }

        }


    }

    /**
     * For each server conversation keyed by address, applies the same unread correction as
     * updateConversationByUnread. It then copies the server's hide and top flags to the local row
     * when either differs, and entries with no local row are skipped.
     */
    public void updateConversationHideAndTop(Map<String, Conversation> tempMap){


        for (Map.Entry<String, Conversation> entry : tempMap.entrySet()) {
            Conversation temp = entry.getValue();
            Conversation conversation = ConversationDaoHelper.getInstance().getConversationByAddress(entry.getKey(), false);
            if (conversation == null) {
                continue;
            }
            boolean update = false;
            int count = MessageDaoHelper.getInstance()
                    .getOldUnreadMessage(conversation.getId(), temp.getGuid()); //正在聊天的未读消息数
            if(count != 0){
                MyLogger.getLogger().d("updateConversationHideAndTop minus count:" + count);
                int temcount = conversation.getUnread_count() - count;
                if (temcount < 0) {
                    temcount = 0;
                }
                conversation.setUnread_count(temcount);
                update = true;
            }

            if (temp.getHide() != conversation.getHide() || temp.getTop() != conversation.getTop()) {
                MyLogger.getLogger().d("syncMessages，RequestedAll，entry.getKey()：" + entry.getKey()
                        + ",hide:" + temp.getHide() + ",top:" + temp.getTop());
                conversation.setHide(temp.getHide());
                // Hiding also removes the address from MsgUtils's conversation ids, cancels the
                // notification with id equal to the conversation id plus 105, clears the unread
                // count and unpins the row. A hidden conversation therefore never stays on top,
                // even if the server marks it top.
                if (1 == conversation.getHide().intValue()) {
                    MsgUtils.removeConvertionId(conversation.getRecipient_address());
                    NotificationManager nm = (NotificationManager) RCSApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(conversation.getId().intValue() + 105);
                    conversation.setUnread_count(0);
                    conversation.setTop(0);
                } else {
                    // A visible conversation takes its top flag from the server.
                    conversation.setTop(temp.getTop());
                }
                update = true;
            }

            if (update) {
                ConversationDaoHelper.getInstance().updateData(conversation);
            }
        }
    }
}
