package com.evrerel.ercs.message.jimao.manager;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.event.message.JiMaoEvent;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.bean.DownloadTask;
import com.evrerel.ercs.message.jimao.activity.JiMaoShowActivity;
import com.evrerel.ercs.message.jimao.deckview.JiMaoInfo;
import com.evrerel.ercs.message.manager.DownloadManager;
import com.loopj.android.http.TextHttpResponseHandler;
import com.selrilin.sdk.utils.MD5;

import org.apache.http.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.greenrobot.event.EventBus;

/**
 * Keeps track of the jimao ("鸡毛信", urgent letters) of the account.
 * <p>
 * A jimao travels as a chat message of content type -2 whose content is the server's JSON:
 * {@code {"jid":..., "uuid":..., "msgid":..., "content":{"type":"text"|"audio", "content":...,
 * "duration":...}, "unread_members":[uid,...], "action":...}}. The same JSON (its
 * unread_members and action) comes back from GET {@link HttpEqClient.Message#getJiMaoInfo(long)}.
 * <p>
 * A received jimao that is still unread pops up as a card deck ({@link JiMaoShowActivity}) while
 * the main screen is in front; its voice is fetched ahead so it can be played from the card.
 * Read-status pushes (modules im_jimao / task_jimao, res_id = jid) and the sync after login ask
 * the server for the current status, write it into the message and post a
 * {@link JiMaoEvent#ACTION_UPDATE} event; a new received jimao posts {@link JiMaoEvent#ACTION_ADD}.
 */
public class JiMaoManager {
    private static final String TAG = "JiMaoManager";

    private static JiMaoManager instance;

    private final Map<Long, JiMaoInfo> infoCache = new ConcurrentHashMap<>();
    private volatile boolean jmShow = false;
    private volatile boolean appForeground = false;

    public static synchronized JiMaoManager getInstance() {
        if (instance == null) {
            instance = new JiMaoManager();
        }
        return instance;
    }

    private JiMaoManager() {
    }

    /**
     * Reads the jimao a message carries. Returns null for a message that holds no jimao JSON.
     *
     * @param cache also keep the result as the latest known state of its jid
     */
    public JiMaoInfo format(Message message, boolean cache) {
        if (message == null || TextUtils.isEmpty(message.getContent())) {
            return null;
        }
        JSONObject json;
        try {
            json = JSON.parseObject(message.getContent());
        } catch (Exception e) {
            MyLogger.getLogger().w(TAG + ": message " + message.getId() + " holds no jimao JSON");
            return null;
        }
        if (json == null) {
            return null;
        }
        JiMaoInfo info = new JiMaoInfo();
        info.jid = json.getLongValue("jid");
        if (info.jid == 0 && message.getJimaoId() != null) {
            info.jid = message.getJimaoId();
        }
        info.messageId = message.getId() == null ? 0 : message.getId();
        info.action = json.getIntValue("action");

        JSONObject body = contentObject(json.get("content"));
        if (body != null) {
            info.type = body.getString("type");
            info.content = body.getString("content");
            info.duration = body.getIntValue("duration");
        } else {
            info.type = json.getString("type");
            Object content = json.get("content");
            info.content = content == null ? null : content.toString();
            info.duration = json.getIntValue("duration");
        }
        if (TextUtils.isEmpty(info.type)) {
            info.type = JiMaoInfo.TYPE_TEXT;
        }
        if (JiMaoInfo.TYPE_AUDIO.equals(info.type) && info.duration == 0) {
            info.duration = durationFromUrl(info.content);
        }
        info.unread_members = unreadMembers(json.get("unread_members"));

        if (cache && info.jid != 0) {
            infoCache.put(info.jid, info);
        }
        return info;
    }

    /** The latest known state of a jimao: the cached one, else the one its local message holds. */
    public JiMaoInfo getJiMaoInfo(long jid) {
        JiMaoInfo info = infoCache.get(jid);
        if (info != null) {
            return info;
        }
        Message message = MessageDaoHelper.getInstance().getJMMessage(jid);
        return message == null ? null : format(message, true);
    }

    /** The received jimao still unread, oldest first. */
    public ArrayList<JiMaoInfo> getJMMessage() {
        ArrayList<JiMaoInfo> result = new ArrayList<>();
        List<Message> messages = MessageDaoHelper.getInstance().getJMMessage();
        if (messages != null) {
            for (Message message : messages) {
                JiMaoInfo info = format(message, true);
                if (info != null) {
                    result.add(info);
                }
            }
        }
        return result;
    }

    /** Set while the card deck is on screen, so it is not opened twice. */
    public void setJMShow(boolean show) {
        jmShow = show;
    }

    /**
     * A jimao message was received and stored: fetch its voice, tell the deck (if open) and open
     * the deck when the main screen is in front.
     */
    public void onReceiverMessage(Message message) {
        JiMaoInfo info = format(message, true);
        if (info == null) {
            return;
        }
        MyLogger.getLogger().d(TAG + ": received " + info);
        fetchVoice(info);
        EventBus.getDefault().post(new JiMaoEvent(info, JiMaoEvent.ACTION_ADD));
        showIfNeeded();
    }

    /**
     * A read-status push for one jimao ("res_id" or "jid" is the jimao id): its status is asked
     * from the server.
     */
    public void receivePullInfo(JSONObject pullInfo) {
        if (pullInfo == null) {
            return;
        }
        MyLogger.getLogger().d(TAG + ": receivePullInfo " + pullInfo.toJSONString());
        long jid = pullInfo.getLongValue("res_id");
        if (jid == 0) {
            jid = pullInfo.getLongValue("jid");
        }
        if (jid != 0) {
            refreshFromServer(jid);
        }
    }

    /**
     * After the message sync: asks the server again for every sent jimao that still has readers
     * to wait for.
     */
    public void syncSentJimaoStatus() {
        List<Message> sent = MessageDaoHelper.getInstance().getSentJMMessage();
        if (sent == null) {
            return;
        }
        for (Message message : sent) {
            JiMaoInfo info = format(message, true);
            if (info == null || info.jid == 0 || info.action == 1) {
                continue;
            }
            if (unreadCount(info.unread_members) > 0) {
                refreshFromServer(info.jid);
            }
        }
    }

    /** The main screen came to the front: open the deck if unread jimao are waiting. */
    public void appOnResume() {
        appForeground = true;
        showIfNeeded();
    }

    public void appOnPause() {
        appForeground = false;
    }

    private void showIfNeeded() {
        if (jmShow || !appForeground) {
            return;
        }
        if (MessageDaoHelper.getInstance().getJMMessageNoReadSize() <= 0) {
            return;
        }
        RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!jmShow && appForeground) {
                    JiMaoShowActivity.showActivity(RCSApp.getInstance());
                }
            }
        });
    }

    private void refreshFromServer(final long jid) {
        HttpEqClient.get(HttpEqClient.Message.getJiMaoInfo(jid), null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().d(TAG + ": status of jimao " + jid + " failed [" + statusCode + "] " + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, final String responseString) {
                RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
                    @Override
                    public void run() {
                        applyServerStatus(jid, responseString);
                    }
                });
            }
        });
    }

    /**
     * Writes the server's unread list and action into the local message of the jimao and tells
     * the screens. A received jimao the account has read elsewhere is marked read here too.
     */
    private void applyServerStatus(long jid, String responseString) {
        JSONObject remote;
        try {
            remote = JSON.parseObject(responseString);
        } catch (Exception e) {
            MyLogger.getLogger().w(TAG + ": status of jimao " + jid + " is not JSON: " + responseString);
            return;
        }
        if (remote == null) {
            return;
        }
        Message message = MessageDaoHelper.getInstance().getJMMessage(jid);
        if (message == null) {
            MyLogger.getLogger().d(TAG + ": no local message for jimao " + jid);
            return;
        }
        JSONObject local;
        try {
            local = JSON.parseObject(message.getContent());
        } catch (Exception e) {
            local = null;
        }
        if (local == null) {
            local = new JSONObject();
            local.put("jid", jid);
        }
        if (remote.containsKey("unread_members")) {
            local.put("unread_members", JSON.parseArray(unreadMembers(remote.get("unread_members"))));
        }
        if (remote.containsKey("action")) {
            local.put("action", remote.getIntValue("action"));
        }
        if (!local.containsKey("content") && remote.containsKey("content")) {
            local.put("content", remote.get("content"));
        }
        message.setContent(local.toJSONString());

        if (message.getSend_recv() != null && message.getSend_recv() == 1 && message.getRead() != null && message.getRead() == 1) {
            String me = AccountManager.getInstance().getAccount() == null ? null : AccountManager.getInstance().getAccount().getUserId();
            JSONArray unread = JSON.parseArray(unreadMembers(local.get("unread_members")));
            boolean stillUnread = false;
            for (Object uid : unread) {
                if (String.valueOf(uid).equals(me)) {
                    stillUnread = true;
                    break;
                }
            }
            if (me != null && !stillUnread) {
                // Read on another device: it leaves the deck and the conversation's unread count.
                message.setRead(0);
                Conversation conversation = ConversationDaoHelper.getInstance().getDataById(message.getConversation_id());
                if (conversation != null && conversation.getUnread_count() != null && conversation.getUnread_count() > 0) {
                    conversation.setUnread_count(conversation.getUnread_count() - 1);
                    ConversationDaoHelper.getInstance().updateData(conversation);
                }
            }
        }
        MessageDaoHelper.getInstance().updateData(message);

        JiMaoInfo info = format(message, true);
        if (info != null) {
            EventBus.getDefault().post(new JiMaoEvent(info, JiMaoEvent.ACTION_UPDATE));
        }
    }

    /** Downloads the voice of an audio jimao to where the deck and the chat look for it. */
    private void fetchVoice(JiMaoInfo info) {
        if (!JiMaoInfo.TYPE_AUDIO.equals(info.type) || TextUtils.isEmpty(info.content) || FileUtil.ACCOUNT_VOICE == null) {
            return;
        }
        File file = new File(FileUtil.ACCOUNT_VOICE, MD5.Md5(info.content) + ".amr");
        if (!file.exists()) {
            DownloadManager.getInstance().addDownloadTask(new DownloadTask(info.content, file.getAbsolutePath(), null));
        }
    }

    /** The content part may come as an object or as a JSON string of one. */
    private static JSONObject contentObject(Object content) {
        if (content instanceof JSONObject) {
            return (JSONObject) content;
        }
        if (content instanceof String && ((String) content).trim().startsWith("{")) {
            try {
                return JSON.parseObject((String) content);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /** A voice URL made by the create screen ends in "?l=&lt;seconds&gt;". */
    private static int durationFromUrl(String url) {
        if (url == null) {
            return 0;
        }
        int index = url.lastIndexOf("l=");
        if (index < 0) {
            return 0;
        }
        try {
            return Integer.parseInt(url.substring(index + 2).replaceAll("[^0-9].*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The unread uids as a JSON array string ("[]" when absent). */
    private static String unreadMembers(Object value) {
        if (value == null) {
            return "[]";
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).toJSONString();
        }
        String text = value.toString().trim();
        if (text.startsWith("[")) {
            try {
                return JSON.parseArray(text).toJSONString();
            } catch (Exception e) {
                return "[]";
            }
        }
        // A comma separated list of uids.
        JSONArray array = new JSONArray();
        for (String uid : text.split(",")) {
            if (!TextUtils.isEmpty(uid.trim())) {
                array.add(uid.trim());
            }
        }
        return array.toJSONString();
    }

    private static int unreadCount(String unreadMembers) {
        try {
            return JSON.parseArray(unreadMembers).size();
        } catch (Exception e) {
            return 0;
        }
    }
}
