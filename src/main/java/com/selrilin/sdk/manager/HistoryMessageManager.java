/*
 * Fetches chat history, sync batches and read-receipt positions from an HTTP history server and
 * hands the results to caller callbacks. Public entry methods check their arguments and build a
 * JSON body holding the current user's name, taken from SdkUtils.myJid. They then start an
 * HttpPostTask subclass against an address from CMChatConfig.ServerConfig. RequestHistoryMsg turns
 * the response into CMMessage objects through MessageParserUtils. RequestAckMessage parses each
 * array entry as XMPP message XML and keeps the highest read-receipt guid per sender. When the
 * configured URL is empty no request runs, and the callback then receives nothing.
 */
package com.selrilin.sdk.manager;

import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.MessageHistory;
import com.selrilin.sdk.utils.MessageParserUtils;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;
import com.selrilin.sdk.utils.asyncTask.HttpPostTask;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HistoryMessageManager {

    private MyLogger logger = MyLogger.getLogger("HistoryMessageManager");
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile HistoryMessageManager hisMsgManger;

    private static final int DEFAULTNUMBERS = 100;
    private static final int MAXNUMBERS = 10;

    /**
     * errId values passed to Error: ERROR_DATA_RESOLVE when a body cannot be parsed,
     * ERROR_RESPONSE for a non-200 receipt request; history requests use the literals 3000 (count
     * not positive) and 3001 (non-200 or null body) instead.
     */
    public static int ERROR_DATA_RESOLVE = 1; // 数据解析出错
    public static int ERROR_RESPONSE = 0; // http 响应错误

    /**
     * Success gets non-null, de-duplicated messages; RequestedAll is called when the server
     * returns an empty result or no entry parses; Error gets an errId and either the HTTP code or
     * -1.
     */
    public static interface HistoryMessageCallback {
        public void Success(List<CMMessage> response);

        public void RequestedAll();

        public void Error(int errId, int failCode);
    }

    /**
     * RequestHistoryMsg checks for this type with instanceof and then reads the body as an object
     * holding a "message" array instead of a bare array.
     */
    public static interface SyncMessageCallback extends HistoryMessageCallback {

    }

    public interface AckMessageCallback {

        /**
         * The map goes from sender address to the highest read guid seen for it, in the order
         * senders first appear.
         */
        public void Success(HashMap<String, Long> msgId);

        public void Error(int errId, int failCode);
    }

    protected static HistoryMessageManager getInstance() {
        if (hisMsgManger == null) {
            synchronized (HistoryMessageManager.class) {
                if (hisMsgManger == null) {
                    hisMsgManger = new HistoryMessageManager();
                }
            }
        }
        return hisMsgManger;
    }

    private HistoryMessageManager() {
    }

    /**
     * Fails with NullPointerException before any network work; the request's begin guid is sent as
     * "client-guid".
     */
    public void syncMessages(MessageHistory request, SyncMessageCallback callback) {
        if (request == null || callback == null) {
            throw new NullPointerException();
        }
        getSyncMessages(request, callback);
    }

    /**
     * 单聊
     *
     * @param request
     * @param callback
     */
    public void getChatMessages(MessageHistory request, HistoryMessageCallback callback) {
        if (request == null || request.getTargetUserName() == null || callback == null) {
            throw new NullPointerException();
        }
        // Single chat requires a name accepted by SdkUtils.checkUserName, while group chat below
        // only requires a name that is not blank after trimming.
        if (!SdkUtils.checkUserName(request.getTargetUserName())) {
            throw new IllegalArgumentException("targetUserName illegal");
        }
        // Type 0 selects the single-chat address and the "to" key in the body.
        getHistoryMessage(0, request, callback);
    }

    /**
     * 群聊
     *
     * @param request
     * @param callback
     */
    public void getGroupChatMessages(MessageHistory request, HistoryMessageCallback callback) {
        if (request == null || request.getTargetUserName() == null || callback == null) {
            throw new NullPointerException();
        }
        if (TextUtils.isEmpty(request.getTargetUserName().trim())) {
            throw new IllegalArgumentException("targetUserName illegal");
        }
        // Type 1 selects the group address and the "group" key.
        getHistoryMessage(1, request, callback);
    }

    private void getSyncMessages(MessageHistory request, SyncMessageCallback callback) {
        // Keeps the part of myJid before "@" plus the service name; with myJid "bob@chat" and
        // service name "chat" this gives "bob", and a JID lacking that suffix is kept whole.
        String username = SdkUtils.myJid.split("@" + CMChatConfig.ServerConfig.xmppServiceName)[0];

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("client-guid", request.getBeginGuid());
            jsonObject.put("username", username);
            // A count of zero or less leaves "limit" out of the body entirely, unlike
            // getHistoryMessage, which rejects it.
            if (request.getCount() > 0) {
                jsonObject.put("limit", request.getCount());
            }
            // The callback's type decides how onPostExecute reads the body, so a
            // SyncMessageCallback here means the object-with-"message" form.
            RequestHistoryMsg requestHistoryMsg = new RequestHistoryMsg(callback);
            requestHistoryMsg.addJsonEntity(jsonObject.toString());
            requestHistoryMsg.addHeadValuePair("Content-Type", "application/json");

            String url = CMChatConfig.ServerConfig.getHistoryServerSyncAddress();

            logger.i("getSyncMessages url:" + url + "," + jsonObject.toString());
            // An empty address skips the request, and the callback then never fires.
            if (!TextUtils.isEmpty(url)) {
                requestHistoryMsg.execute(url);
            }
        } catch (JSONException e) {
            // On a JSONException the error is only printed and the callback gets no answer.
            e.printStackTrace();
        }
    }

    /**
     * @param type 0 单聊, 1 群聊
     */
    private void getHistoryMessage(int type, MessageHistory request, HistoryMessageCallback callback) {
        // The target passes through SdkUtils.getStringWithAppkey before it is sent as "to" or
        // "group".
        String to = SdkUtils.getStringWithAppkey(request.getTargetUserName());

        // A count must be positive; otherwise Error(3000, -1) is delivered synchronously and no
        // request is made.
        if (request.getCount() <= 0) {
            callback.Error(3000, -1);
        } else {
            String from = SdkUtils.myJid.split("@" + CMChatConfig.ServerConfig.xmppServiceName)[0];

            RequestHistoryMsg requestHistoryMsg = new RequestHistoryMsg(callback);

            String url = CMChatConfig.ServerConfig.getHistoryServerAddress(type);

            JSONObject jsonObject = new JSONObject();
            try {
                if (type == 0) {
                    jsonObject.put("to", to);
                } else if (type == 1) {
                    jsonObject.put("group", to);
                }
                jsonObject.put("from", from);
                // Begin and end guids of zero or less are left out of the body, so only positive
                // values bound the range.
                if (request.getBeginGuid() > 0) {
                    jsonObject.put("begin", request.getBeginGuid());
                }
                if (request.getEndGuid() > 0) {
                    jsonObject.put("end", request.getEndGuid());
                }

                jsonObject.put("limit", request.getCount());

                // Direction is sent as the string "1" when inverse and "0" otherwise;
                // "includebegin" appears only when isInclude is true.
                jsonObject.put("direction", request.isInverse() ? "1" : "0");
                if (request.isInclude()) {
                    jsonObject.put("includebegin", "1");
                }
                requestHistoryMsg.addJsonEntity(jsonObject.toString());
                requestHistoryMsg.addHeadValuePair("Content-Type", "application/json");
                logger.i("url:" + url + "," + jsonObject.toString());
                if (!TextUtils.isEmpty(url)) {
                    requestHistoryMsg.execute(url);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Non-static so it can use the outer logger and error constants; one instance serves one
     * request.
     */
    private class RequestHistoryMsg extends HttpPostTask {

        private HistoryMessageCallback callback;

        public RequestHistoryMsg(HistoryMessageCallback historyCallback) {
            this.callback = historyCallback;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            logger.d("getResponseCode():" + getResponseCode() + ",result==null" + (result == null));
            // A non-200 code or a null body yields Error(3001, code) before any parsing is tried.
            if (getResponseCode() != 200 || result == null) {
                callback.Error(3001, getResponseCode());
            } else {
                // Matches the two empty forms by exact string, a bare "[]" or the sync object with
                // an empty array and reached true; other empty shapes, such as extra whitespace,
                // go on to parsing and end in RequestedAll through the empty list.
                if (getResponseCode() == 200 && (result.equals("[]") || result.equals("{\"message\":[],\"reached\":true}"))) {
                    logger.d("RequestedAll ");
                    callback.RequestedAll();
                } else {
                    List<CMMessage> msgList = new ArrayList<CMMessage>();
                    try {
                        JSONArray json;
                        // 同步接口与历史消息接口返回json数据处理
                        if(callback instanceof SyncMessageCallback){
                            // A body whose shape does not match the callback type throws
                            // JSONException, which the outer catch turns into
                            // Error(ERROR_DATA_RESOLVE, -1).
                            json = new JSONObject(result).getJSONArray("message");
                        }else{
                            json = new JSONArray(result);
                        }
                        int size = json.length();

                        for (int i = 0; i < size; i++) {
                            // Each raw entry is logged only when the batch has fewer than 600
                            // entries, which keeps large responses out of the log.
                            if (size < 600) {
                                logger.d("resovleMessageXML: " +json.get(i).toString());
                            }
                            CMMessage tem = MessageParserUtils.resovleMessageXML(json.get(i).toString());

                            // Unparseable entries come back null and are skipped; contains relies
                            // on CMMessage's equals to drop repeats, scanning the list for each
                            // entry.
                            if (tem != null && !msgList.contains(tem)) {
                                msgList.add(tem);
                            }
                        }
                        // If every entry was null or a repeat, the caller gets RequestedAll rather
                        // than an empty Success.
                        if (msgList.size() > 0) {
                            // Exceptions thrown by the caller's Success are caught here, so they
                            // cannot reach the outer catch and cause Error after Success.
                            try {
                                callback.Success(msgList);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            callback.RequestedAll();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.Error(ERROR_DATA_RESOLVE, -1);
                    }
                }
            }
        }

    }

    /**
     * 请求服务器最新消息回执guid
     *
     * @param userName (单聊时用户名字)
     * @param mCallback
     */
    public void getAckMessages(final String userName, final AckMessageCallback mCallback) {
        if (mCallback == null) {
            throw new NullPointerException();
        }
        String from = SdkUtils.myJid.split("@" + CMChatConfig.ServerConfig.xmppServiceName)[0];
        // Passing -1 selects the receipt address, distinct from the 0 and 1 used for history.
        String url = CMChatConfig.ServerConfig.getHistoryServerAddress(-1);

        RequestAckMessage requestAckMessage = new RequestAckMessage(mCallback);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("from", from);
            if (userName != null) {
                // This IllegalArgumentException is not a JSONException, so it escapes to the
                // caller before any request is started.
                if (!SdkUtils.checkUserName(userName)) {
                    throw new IllegalArgumentException(userName + "，输入用户名不合法");
                }
                jsonObject.put("to", SdkUtils.getStringWithAppkey(userName));
            }
            requestAckMessage.addJsonEntity(jsonObject.toString());
            requestAckMessage.addHeadValuePair("Content-Type", "application/json");
            logger.i("url:" + url + "," + jsonObject.toString());

            if (!TextUtils.isEmpty(url)) {
                requestAckMessage.execute(url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    class RequestAckMessage extends HttpPostTask {
        private AckMessageCallback callback;

        public RequestAckMessage(AckMessageCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            logger.i("返回结果：" + result + ",响应码：" + getResponseCode());
            if (getResponseCode() != 200) {
                callback.Error(ERROR_RESPONSE, getResponseCode());
            } else {
                // LinkedHashMap keeps senders in the order they were first met in the response.
                HashMap<String, Long> guids = new LinkedHashMap<String, Long>();
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    // An empty array is a success with an empty map, not an error.
                    if (jsonArray.length() <= 0) {
                        callback.Success(guids);
                    } else {
                        try {
                            XmlPullParser parser;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // A fresh parser per entry, with namespace processing on so that
                                // the receipt extension is found by its namespace.
                                parser = XmlPullParserFactory.newInstance().newPullParser();
                                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                                parser.setInput(new StringReader(jsonArray.get(i).toString()));
                                int eventType = parser.getEventType();

                                while (eventType != XmlPullParser.END_DOCUMENT) {
                                    // Only "message" start tags are handled;
                                    // PacketParserUtils.parseMessage consumes the element up to
                                    // its end tag.
                                    if (eventType == XmlPullParser.START_TAG && parser.getName().equals("message")) {
                                        Message message = PacketParserUtils.parseMessage(parser);
                                        String from = SdkUtils.getAddressFromString(message.getFrom(), false);
                                        DeliveryReceipt dr = (DeliveryReceipt) message.getExtension("received",
                                                "urn:xmpp:receipts");

                                        // 每个发送方只保留最大的已读回执guid
                                        if (dr.getReceiptType().equals("readed")) {
                                            // Keeps the largest guid per sender; with readed
                                            // receipts 5, 9, 7 from one sender the map ends at 9.
                                            if (guids.get(from) == null
                                                    || guids.get(from) < new Long(dr.getGuid())) {
                                                guids.put(from, new Long(dr.getGuid()));
                                            }
                                        }
                                    }
                                    // Advances until END_DOCUMENT so each entry is read to its end
                                    // before the next is parsed.
                                    eventType = parser.next();
                                }
                            }
                            // Delivered once after every entry is read; an exception on any entry
                            // drops the whole map and reports Error(ERROR_DATA_RESOLVE, -1)
                            // instead.
                            callback.Success(guids);
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.Error(ERROR_DATA_RESOLVE, -1);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.Error(ERROR_DATA_RESOLVE, -1);
                }
            }
        }

    }

}
