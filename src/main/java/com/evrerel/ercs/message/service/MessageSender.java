/*
 * Records outgoing chat messages as local Message rows and sends them through the IM SDK's message
 * manager, keeping each row in step with the send result. The save methods build a row with status
 * 0; most insert it, but the image one returns it unsaved. The resend helpers write status 1,
 * build a CMMessage body and pass it with a callback to the shared sendMessage or to
 * forwardMessage. The callbacks then write the packet id, guid and time with status 2 on success,
 * or status 3 on error. forwardMessage picks a helper by stored content type, and
 * getUrlInfoAndSend fetches link metadata over HTTP before it sends a rich-text message. The mail
 * paths run on the app executor: they resolve the addresses to contacts, then to a single chat, a
 * created group or a local virtual group, and store the sent mail as a message.
 */
package com.evrerel.ercs.message.service;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.common.utils.DESEncrypt_iv;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.utils.app.UploadFileAsync;
import com.evrerel.ercs.k9mail_library.Address;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.manager.GroupManager;
import com.evrerel.ercs.message.manager.MessageManager;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.messagebody.AtTextMessageBody;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.LocationMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.manager.CMMessageManager;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.SdkUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.http.Header;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Description: 消息发送服务
 * PackageName: com.evrerel.ercs.message.service
 */

public class MessageSender {
    private static final String TAG = "MessageSender";
    /**
     * Holds the one shared instance; it stays until release clears it, and the next getInstance
     * call then builds a fresh one.
     */
    private static MessageSender mMessageSender;
    /**
     * Fetched once in the constructor and reused by every send, so an instance keeps the manager
     * it started with until release and a later getInstance.
     */
    private CMMessageManager mCmMessageManager;

    /**
     * Private so that instances come only from getInstance.
     */
    private MessageSender() {
        mCmMessageManager = CMIMHelper.getCmMessageManager();
    }

    /**
     * Checks twice so that, once the field is set, callers skip the lock; the instance is built
     * lazily on the first call and again on the first call after release.
     */
    public static MessageSender getInstance() {
        if (mMessageSender == null) {
            synchronized (MessageSender.class) {
                if (mMessageSender == null) {
                    mMessageSender = new MessageSender();
                }
            }
        }
        return mMessageSender;
    }

    /**
     * 重传要转发的消息
     */
    public void forwardMessage(String messageId, String conversationId) {
        // If either the conversation or the message id does not resolve, the method returns
        // without sending and without touching any status.
        Conversation conversation = ConversationDaoHelper.getInstance().getDataById(conversationId);
        if (conversation != null) {
            final Message message = MessageDaoHelper.getInstance().getDataById(messageId);
            if (message != null) {
                // Conversation type 0 maps to chat type 0 and any other value maps to 1; for
                // example a conversation of type 2 is sent with chat type 1.
                int chatType;
                if (conversation.getType() == 0) {
                    chatType = 0;
                } else {
                    chatType = 1;
                }
                // Content types 0, 16 and 17 all resend the stored content as plain text with no
                // extra; types not matched by any branch below are left unsent and unchanged.
                if (message.getContent_type() == 0 || message.getContent_type() == 16 || message.getContent_type() == 17) {
                    getInstance().sendTextMessage(message, chatType, conversation.getRecipient_address(), message.getContent(), null, null);
                } else if (message.getContent_type() == 1) {
                    // Type 1 goes through the picture selector, which either uploads the local
                    // file again or reuses the stored server URLs.
                    getInstance().selectForwardPicMsgOrSendPicMsg(message, chatType, conversation.getRecipient_address());
                } else if (message.getContent_type() == 2) {
                    // Type 2 resends the voice file whose local path is kept in the content field.
                    getInstance().sendVoiceMessage(message, chatType, conversation.getRecipient_address());
                } else if (message.getContent_type() == 12) {
                    // Written this way so that a null play value counts as not resolved.
                    // getUrlInfoAndSend sets play to 1 once it has handled the link, and only then
                    // is the stored content sent directly as rich text; otherwise the link is
                    // looked up again from the origin URL.
                    if (!Integer.valueOf(1).equals(message.getPlay())) {
                        getInstance().getUrlInfoAndSend(chatType, conversation.getRecipient_address(), message.getOrigin_url(), message);
                    } else {
                        getInstance().sendTextMessage(message, chatType, conversation.getRecipient_address(), message.getContent(), "urlRichText", null);
                    }
                } else if (message.getContent_type() == 10) {
                    // Type 10 is sent through the text path with extra "location", carrying the
                    // stored content as the text.
                    getInstance().sendTextMessage(message, chatType, conversation.getRecipient_address(), message.getContent(), "location", null);
                }
            }
        }
    }

    /**
     * The three URLs are only filled in by a successful earlier send, so an empty one means the
     * picture must be uploaded from the local path kept in content; all three present means the
     * server copies can be forwarded without uploading.
     */
    public void selectForwardPicMsgOrSendPicMsg(Message message, int chatType, String mCurrentRecipient) {
        if (TextUtils.isEmpty(message.getOrigin_url()) || TextUtils.isEmpty(message.getMiddle_url()) || TextUtils.isEmpty(message.getThumb_url())) {
            /**
             * 发送新图片的处理
             */
            sendPicMessage(message, chatType, mCurrentRecipient);
        } else {
            /**
             * 转发图片消息的处理
             */
            forwardPicMessage(message, chatType, mCurrentRecipient);
        }
    }

    /**
     * 转发图片消息
     */
    private void forwardPicMessage(final Message message, int chatType, String mCurrentRecipient) {
        try {
            // Built from the stored server URLs rather than a local file, so the forward carries
            // no upload; the middle URL fills two argument positions.
            ImageMessageBody messageBody = new ImageMessageBody("fixFileName", message.getOrigin_url(),
                    message.getMiddle_url(), message.getMiddle_url(), message.getThumb_url());
            // Scale is stored as a height-to-width ratio string; for example "0.75" gives height
            // 750 and width 1000. A value that is not a number throws here, before the status
            // write, so the row keeps its old status and the catch below only logs.
            if (!TextUtils.isEmpty(message.getScale())) {
                float scale = Float.parseFloat(message.getScale());
                /**
                 * 图片宽设为1000，高按比例计算
                 */
                messageBody.setHeight((int) (scale * 1000));
                messageBody.setWidth(1000);
            }
            // The status is set to 1 before the send call, so a callback that fires
            // synchronously, such as the error path in forwardImageMessage, is not overwritten.
            message.setStatus(1);
            MessageDaoHelper.getInstance().updateData(message);
            // forwardImageMessage turns an exception from the SDK into an onError call, so this
            // callback also covers failures that never reach the network.
            getInstance().forwardImageMessage(message, chatType, mCurrentRecipient, messageBody, null, new CMChatListener.CMCallBack() {
                @Override
                public void onSuccess(CMMessage cmMessage) {
                    MyLogger.getLogger().d("MessageSender:forwardPicMessage success" + cmMessage.toString());
                    // The SDK's packet id replaces the placeholder written at save time, and the
                    // time is rebuilt from the guid so that the row shows the time the server
                    // assigned.
                    message.setPacket_id(cmMessage.getPacketId());
                    message.setStatus(2);
                    message.setGuid(cmMessage.getGuid());
                    // restoreGuidToTime yields a millisecond string; Long.parseLong throws if it
                    // is not numeric, and that exception escapes this callback before any write.
                    message.setTime(new Date(Long.parseLong(SdkUtils.restoreGuidToTime(cmMessage.getGuid()))));
                    ImageMessageBody imageMessageBody = (ImageMessageBody) cmMessage.getMessageBody();
                    // The server URLs are copied back so that a later forward of this message
                    // takes the forwardPicMessage branch.
                    message.setOrigin_url(imageMessageBody.getOriginalUri());
                    message.setThumb_url(imageMessageBody.getSmallUri());
                    /**
                     * 优先按大图展示，没有大图时用中图
                     */
                    message.setMiddle_url(TextUtils.isEmpty(imageMessageBody.getLargeUri()) ? imageMessageBody.getMiddleUri() : imageMessageBody.getLargeUri());
                    message.setScale(Float.intBitsToFloat(imageMessageBody.getHeight()) / Float.intBitsToFloat(imageMessageBody.getWidth()) + "");
                    // A single write after all fields are set persists the sent state together
                    // with the new URLs.
                    MessageDaoHelper.getInstance().updateData(message);
                }

                @Override
                public void onProgress(CMMessage cmMessage, int i) {
                }

                @Override
                public void onError(CMMessage cmMessage, String s) {
                    MyLogger.getLogger().d("MessageSender:forwardPicMessage fail" + s + " cmMessage: " + cmMessage.toString());
                    // When the database is gone, the callback stops here, so no row write and no
                    // toast take place.
                    if (!DbManager.isDbExist()) {
                        return;
                    }
                    // The SDK id is kept only when present; otherwise the earlier packet id stays,
                    // which for a freshly saved picture is the recipient plus a random suffix.
                    if (!TextUtils.isEmpty(cmMessage.getPacketId())) {
                        message.setPacket_id(cmMessage.getPacketId());
                    }
                    message.setStatus(3);
                    MessageDaoHelper.getInstance().updateData(message);
                    // Shows the left-group toast only for the two group errors; any other error
                    // only marks the row failed.
                    checkErrorNotInGroupAndToast(s);
                }
            });
        } catch (Exception e) {
            // Catches failures from building the body or parsing the scale; the error path then
            // leaves the row as it was, with no status 3.
            MyLogger.getLogger().e("MessageActivity forwardPicMessage Error:" + e.toString(), e);
        }
    }

    /**
     * 重发失败的语音消息
     */
    public void sendVoiceMessage(final Message msg, int chat_type, String mCurrentRecipient) {
        try {
            // Duration is stored as a string by saveVoiceMessageAndReadyToSend; a non-numeric
            // value throws here, before the status write, and the catch only logs.
            int duration = Integer.parseInt(msg.getDuration());
            // Same ordering as the other senders: the status of 1 is written before sending, so
            // an immediate synchronous error from sendMessage is kept.
            msg.setStatus(1);
            MessageDaoHelper.getInstance().updateData(msg);
            // The content field holds the local audio file path, and the SDK sends the file.
            getInstance().sendAudioMessage(chat_type, mCurrentRecipient, msg.getContent(), duration, new CMChatListener.CMCallBack() {
                @Override
                public void onSuccess(CMMessage m) {
                    MyLogger.getLogger().d("MessageSender:send voice message success");
                    // The success path mirrors the other senders: the SDK packet id, status 2, and
                    // the time and guid taken from the returned guid.
                    msg.setPacket_id(m.getPacketId());
                    msg.setStatus(2);
                    msg.setTime(new Date(Long.parseLong(SdkUtils.restoreGuidToTime(m.getGuid()))));
                    msg.setGuid(m.getGuid());
                    MessageDaoHelper.getInstance().updateData(msg);
                }

                @Override
                public void onProgress(CMMessage m, int progress) {
                }

                @Override
                public void onError(CMMessage m, String error) {
                    MyLogger.getLogger().d("MessageSender:send voice message fail:" + error);
                    // Returns early if the database no longer exists, so no update or toast
                    // follows a teardown.
                    if (!DbManager.isDbExist()) {
                        return;
                    }
                    // An empty SDK packet id keeps the placeholder id that was written at save
                    // time.
                    if (!TextUtils.isEmpty(m.getPacketId())) {
                        msg.setPacket_id(m.getPacketId());
                    }
                    msg.setStatus(3);
                    MessageDaoHelper.getInstance().updateData(msg);
                    checkErrorNotInGroupAndToast(error);
                }
            });
        } catch (Exception e) {
            // A failure before sendAudioMessage, such as a bad duration, leaves the row status
            // unchanged.
            MyLogger.getLogger().e("MessageActivity sendVoiceError:" + e.toString(), e);
        }
    }

    /**
     * 重传图片
     */
    public void sendPicMessage(final Message message, int chatType, String mCurrentRecipient) {
        try {
            // Same ordering rule: the status of 1 is written before sending, so a synchronous
            // failure's status 3 is kept.
            message.setStatus(1);
            MessageDaoHelper.getInstance().updateData(message);
            // The content field is the local image path; sendImageMessage wraps it in a File, and
            // the SDK then uploads and sends it.
            getInstance().sendImageMessage(chatType, mCurrentRecipient, message.getContent(), new CMChatListener.CMCallBack() {
                @Override
                public void onSuccess(CMMessage cmMessage) {
                    MyLogger.getLogger().d("MessageSender:send pic message success");
                    // Success records the SDK ids and the server image URLs, which turns this row
                    // into one that forwardPicMessage can later reuse.
                    message.setPacket_id(cmMessage.getPacketId());
                    message.setStatus(2);
                    // The message time comes from the guid, so the stored time matches the
                    // server's ordering rather than the save time.
                    message.setTime(new Date(Long.parseLong(SdkUtils.restoreGuidToTime(cmMessage.getGuid()))));
                    message.setGuid(cmMessage.getGuid());
                    ImageMessageBody messageBody1 = (ImageMessageBody) cmMessage.getMessageBody();
                    message.setOrigin_url(messageBody1.getOriginalUri());
                    message.setThumb_url(messageBody1.getSmallUri());
                    /**
                     * 优先按大图展示，没有大图时用中图
                     */
                    message.setMiddle_url(TextUtils.isEmpty(messageBody1.getLargeUri()) ? messageBody1.getMiddleUri() : messageBody1.getLargeUri());
                    message.setScale(Float.intBitsToFloat(messageBody1.getHeight()) / Float.intBitsToFloat(messageBody1.getWidth()) + "");
                    MessageDaoHelper.getInstance().updateData(message);
                }

                @Override
                public void onProgress(CMMessage cmMessage, int i) {
                }

                @Override
                public void onError(CMMessage cmMessage, String s) {
                    MyLogger.getLogger().d("MessageSender:send pic message fail:" + s);
                    // Stops quietly once the database has been removed, so the message object is
                    // not written.
                    if (!DbManager.isDbExist()) {
                        return;
                    }
                    // Keeps the existing packet id if the failed send did not produce one.
                    if (!TextUtils.isEmpty(cmMessage.getPacketId())) {
                        message.setPacket_id(cmMessage.getPacketId());
                    }
                    message.setStatus(3);
                    MessageDaoHelper.getInstance().updateData(message);
                    checkErrorNotInGroupAndToast(s);
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown synchronously before or during the call reach here; failures
            // the SDK reports come through onError instead.
            MyLogger.getLogger().e("MessageActivity sendPicError:" + e.toString(), e);
        }
    }

    /**
     * Wraps the low-level text send with row bookkeeping and is used by the forward path, the link
     * fallback and the rich-text link send. Extra and the @-mention JSON pass straight through.
     */
    public void sendTextMessage(final Message message, final int chat_type, final String mCurrentRecipient, final String text, final String extra, final String atContactId_JSON) {
        // Same ordering rule: the status of 1 is written before sending, so a synchronous
        // failure's status 3 is kept.
        message.setStatus(1);
        MessageDaoHelper.getInstance().updateData(message);
        // The call resolves to the six-argument overload below, which builds either a plain text
        // body or an @-mention body.
        getInstance().sendTextMessage(chat_type, mCurrentRecipient, text, extra, atContactId_JSON, new CMChatListener.CMCallBack() {
            @Override
            public void onSuccess(CMMessage cmMessage) {
                MyLogger.getLogger().e("dd MessageActivity2 sendTextMessage:onSuccess +，packetId：" + cmMessage.getPacketId() + ",guid" + cmMessage.getGuid());
                // Success overwrites the save-time placeholder packet id with the SDK id and marks
                // the row sent.
                message.setPacket_id(cmMessage.getPacketId());
                message.setStatus(2);
                message.setGuid(cmMessage.getGuid());
                message.setTime(new Date(Long.parseLong(SdkUtils.restoreGuidToTime(cmMessage.getGuid()))));
                MessageDaoHelper.getInstance().updateData(message);
            }

            @Override
            public void onProgress(CMMessage cmMessage, int i) {
            }

            @Override
            public void onError(CMMessage cmMessage, String s) {
                // Collects guid, packet id, local id and the error text into one log line for the
                // failure.
                String log = "guid:" + cmMessage.getGuid() + ",packetid:" + cmMessage.getPacketId() + ",id:" + cmMessage.getId() + ",error:" + s;
                MyLogger.getLogger().e("dd MessageActivity2 sendTextMessage:onError" + log);
                if (!DbManager.isDbExist()) {
                    return;
                }
                // Keeps the placeholder packet id when the SDK gave none.
                if (!TextUtils.isEmpty(cmMessage.getPacketId())) {
                    message.setPacket_id(cmMessage.getPacketId());
                }
                // On failure the time is reset to now, so the failed message is dated by when it
                // failed; the guid is also taken from the failed CMMessage.
                message.setTime(new Date());
                message.setStatus(3);
                message.setGuid(cmMessage.getGuid());
                MessageDaoHelper.getInstance().updateData(message);
                checkErrorNotInGroupAndToast(s);

            }
        });
    }

    /**
     * 检测错误是否为不在群内或群不可用，是则toast提示
     */
    public void checkErrorNotInGroupAndToast(String error) {
        // A null error does nothing; otherwise only these two error substrings trigger the toast.
        if (error != null &&
                (error.contains("1001:destination not in group") || error.contains("1003:group not available"))) {
            // Posted to the app's main-thread handler so that the toast is shown from the UI
            // thread whatever thread delivered the SDK callback.
            RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RCSApp.getInstance(), "你已退出该群聊", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Unlike the resend helpers, this does not write status 1 before sending, so the row keeps
     * whatever status it had until a callback arrives.
     */
    public void sendLocationMessage(final Message message, int chat_type, final String mCurrentRecipient, double latitude, double longitude, String address, String picPath) {
        // The map snapshot path is wrapped in a File; a null path throws from the File constructor
        // before anything is sent.
        LocationMessageBody messageBody = new LocationMessageBody(latitude, longitude, address, new File(picPath));
        getInstance().sendAddressMessage(chat_type, mCurrentRecipient, messageBody, new CMChatListener.CMCallBack() {
            @Override
            public void onSuccess(CMMessage cmMessage) {
                // Success stores the SDK packet id, status 2, the guid and the guid-derived time
                // in one write.
                message.setPacket_id(cmMessage.getPacketId());
                message.setStatus(2);
                message.setGuid(cmMessage.getGuid());
                message.setTime(new Date(Long.parseLong(SdkUtils.restoreGuidToTime(cmMessage.getGuid()))));
                MessageDaoHelper.getInstance().updateData(message);

            }

            @Override
            public void onProgress(CMMessage cmMessage, int i) {
            }

            @Override
            public void onError(CMMessage cmMessage, String s) {
                // Skips the write and the toast when the database has been removed.
                if (!DbManager.isDbExist()) {
                    return;
                }
                if (!TextUtils.isEmpty(cmMessage.getPacketId())) {
                    message.setPacket_id(cmMessage.getPacketId());
                }
                message.setStatus(3);
                // The failed message's guid is stored even on error, while the time is left as
                // saved.
                message.setGuid(cmMessage.getGuid());
                MessageDaoHelper.getInstance().updateData(message);
                checkErrorNotInGroupAndToast(s);

            }
        });
    }


    /**
     * 发送文本消息
     *
     * @param chat_type         0单聊，1群聊
     * @param mCurrentRecipient 会话的recipient_address
     * @param text              发送的文本消息
     */
    public void sendTextMessage(int chat_type, String mCurrentRecipient, String text, String extra, String atContactId_JSON, CMChatListener.CMCallBack callBack) {
        // Assigned on every branch below, so the message is always built before the extra is
        // applied.
        CMMessage message;
        // A null or empty mention JSON always gives a plain text body.
        if (TextUtils.isEmpty(atContactId_JSON)) {
            TextMessageBody textMessageBody = new TextMessageBody(text);
            message = new CMMessage(chat_type, mCurrentRecipient, textMessageBody);
        } else {
            // The JSON must be an array of strings; for example ["u1","u2"] gives an @-mention
            // body naming two ids. Malformed JSON throws from parseArray, and this method does not
            // catch it.
            List<String> strings = JSON.parseArray(atContactId_JSON, String.class);
            if (strings != null && strings.size() > 0) {
                AtTextMessageBody textMessageBody = new AtTextMessageBody(text, strings);
                message = new CMMessage(chat_type, mCurrentRecipient, textMessageBody);
            } else {
                TextMessageBody textMessageBody = new TextMessageBody(text);
                message = new CMMessage(chat_type, mCurrentRecipient, textMessageBody);
            }
        }
        // Extra is attached only when non-empty; it is how the receiver tells rich-text link and
        // location messages apart from plain text.
        if (!TextUtils.isEmpty(extra)) {
            message.setExtra(extra);
        }
        // All text sends end in sendMessage, which turns SDK exceptions into onError calls.
        sendMessage(message, callBack);
    }

    /**
     * 发送图片消息
     */
    public void sendImageMessage(int chat_type, String
            mCurrentRecipient, String filePath, CMChatListener.CMCallBack callBack) {
        // Built from a local file path; the upload is left to the SDK.
        ImageMessageBody imageMessageBody = new ImageMessageBody(new File(filePath));
        CMMessage message = new CMMessage(chat_type, mCurrentRecipient, imageMessageBody);
        sendMessage(message, callBack);
    }

    /**
     * 转发图片消息
     */
    public void forwardImageMessage(final Message message, final int chat_type, final String
            mCurrentRecipient, final MessageBody messageBody, final String extra, final CMChatListener.CMCallBack callBack) {
        try {
            // Goes through the SDK's forward call instead of sendMessage, so body and extra are
            // passed separately.
            mCmMessageManager.forwardMessage(chat_type, mCurrentRecipient, messageBody, extra, callBack);
        } catch (Exception e) {
            e.printStackTrace();
            // A CMMessage built from an empty string is handed to onError, so callers see an empty
            // packet id and keep their own.
            CMMessage cmMessage = new CMMessage("");
            callBack.onError(cmMessage, e.toString());

        }
    }

    /**
     * 发送语音消息
     */
    public void sendAudioMessage(int chat_type, String mCurrentRecipient, String filePath, int duration, CMChatListener.CMCallBack callBack) {
        // Duration is passed as given, in the same unit that was recorded when the voice message
        // was saved.
        AudioMessageBody audioMessageBody = new AudioMessageBody(new File(filePath), duration);
        CMMessage message = new CMMessage(chat_type, mCurrentRecipient, audioMessageBody);
        sendMessage(message, callBack);
    }

    /**
     * 发送文件消息
     */
    public void sendFileMessage(int chat_type, String mCurrentRecipient, String filePath, CMChatListener.CMCallBack callBack) {
        // Wraps the local file and sends it through the shared sendMessage, with the same error
        // handling as the other bodies.
        FileMessageBody fileMessageBody = new FileMessageBody(new File(filePath));
        CMMessage message = new CMMessage(chat_type, mCurrentRecipient, fileMessageBody);
        sendMessage(message, callBack);
    }

    /**
     * 发送地址消息
     */
    public void sendAddressMessage(int chat_type, String mCurrentRecipient, LocationMessageBody
            locationMessageBody, CMChatListener.CMCallBack callBack) {

        // The location body is built by the caller; this only addresses it and sends it.
        CMMessage message = new CMMessage(chat_type, mCurrentRecipient, locationMessageBody);
        sendMessage(message, callBack);
    }

    /**
     * 发送组队消息
     */
    public void sendGroupTeamMessage(final Message msg, final String contactUid, final String contactPhone, final CMChatListener.CMCallBack callBack) {
        // An image with no server URL yet must be uploaded first; any other case builds the team
        // message right away.
        if (msg.getContent_type() == 1 && TextUtils.isEmpty(msg.getOrigin_url())) {//上传图片
            // The upload runs off the calling thread; the execute arguments are passed in the
            // order msg, uid, phone, callback, and doInBackground reads them back by index 0 to 3,
            // so the two must stay aligned.
            new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    Message msg = (Message) params[0];
                    // Uploads the local file named by the content field and waits for the result
                    // on the background thread.
                    UploadFileAsync.ResponseHandler response = UploadFileAsync.post("rest/uploadservices/upload", new File(msg.getContent()), null);
                    if (response.statusCode == 200) {
                        try {
                            //上传成功，则发布消息
                            JSONObject jo = JSON.parseObject(response.responseString);
                            // The upload reply supplies the server link and the measure string,
                            // which are stored on the message before it is sent.
                            msg.setOrigin_url(jo.getString("real_link"));
                            msg.setScale(jo.getString("measure"));
                            // Sends from the background thread; the callback is only reached when
                            // the upload succeeded.
                            sendGroupTeamMessage(msg.getContent_type(), msg.getOrigin_url(), msg.getScale(), (String) params[1], (String) params[2], (CMChatListener.CMCallBack) params[3]);
                        } catch (Exception e) {
                            // A reply that is not valid JSON, or a send that throws, marks the row
                            // failed and does not call the callback.
                            msg.setStatus(3);
                            MessageDaoHelper.getInstance().updateData(msg);
                        }
                    } else {
                        // A status other than 200 marks the row failed and does not call the
                        // callback.
                        msg.setStatus(3);
                        MessageDaoHelper.getInstance().updateData(msg);
                    }
                    return null;
                }
            }.execute(msg, contactUid, contactPhone, callBack);
        } else {
            // Images that already have a server URL send that URL, while other content types send
            // their content text; scale travels along either way.
            sendGroupTeamMessage(msg.getContent_type(), msg.getContent_type() == 1 ? msg.getOrigin_url() : msg.getContent(), msg.getScale(), contactUid, contactPhone, callBack);
        }
    }

    /**
     * Builds a tagged text payload from the sender, time, company and content, then sends it as a
     * business message rather than a chat message.
     */
    public void sendGroupTeamMessage(int contentType, String content, String temp, String contactUid, String contactPhone, CMChatListener.CMCallBack callBack) {
        StringBuilder buf = new StringBuilder();
        // Values are concatenated into the tags; in the text summary '&' and '<' are escaped so
        // markup characters in it stay text.
        buf.append("<user_id>" + contactUid + "</user_id>");
        buf.append("<sender>" + contactPhone + "</sender>");
        // The time is formatted in the device's default time zone at the moment of building, not
        // the message's save time.
        buf.append("<create_time>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "</create_time>");
        // The company id comes from the logged-in account; this throws if there is no account or
        // corporation.
        buf.append("<groupcode>" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "</groupcode>");
        // Content type 1 selects reply type 2 with image URL and measure tags; every other type
        // selects reply type 1 with a text summary.
        if (contentType == 1) {
            buf.append("<reply_type>2</reply_type>");
            buf.append("<notify_imgs>" + content + "</notify_imgs>");
            buf.append("<imgs_measure>" + temp + "</imgs_measure>");
        } else {
            buf.append("<reply_type>1</reply_type>");
            // A null content is appended as the literal text null; for example a<b & c becomes
            // a&lt;b &amp; c.
            buf.append("<reply_summary>" + (content == null ? null : content.replace("&", "&amp;").replace("<", "&lt;")) + "</reply_summary>");
        }
        // The payload is wrapped by the SDK's business-message builder and goes through the same
        // sendMessage as chat messages.
        CMMessage message = CMMessage.buildBizMessage("msggw1", "EEC_DEVTEAM_NOTIFY_PUSH", buf.toString());
        sendMessage(message, callBack);
    }

    /**
     * The single send point for chat and business messages. Because exceptions become an onError
     * call on the caller's thread, the callback can run before this returns, which is why the row
     * helpers write status 1 first.
     */
    private void sendMessage(CMMessage message, CMChatListener.CMCallBack callBack) {
        try {
            mCmMessageManager.sendMessage(message, callBack);
        } catch (Exception e) {
            e.printStackTrace();
            callBack.onError(message, e.toString());
        }
    }

    /**
     * 保存留言
     *
     * @param conversation 对话
     * @param text         文本
     */
    public Message saveTextMessageAndReadyToSend(final Conversation conversation, final String text, long jimaoId, String atContactId_JSON) {
        // The new row is stamped with the current time, marked outgoing and unread with status 0,
        // and is inserted into the database before it is returned.
        Message message = new Message();
        message.setTime(new Date());
        message.setSend_recv(0);
        message.setRead(0);
        message.setStatus(0);

        // A positive jimaoId overrides the content type with -2; zero or a negative value stores 0
        // and content type 0.
        if (jimaoId > 0) {
            message.setJimaoId(jimaoId);
            message.setContent_type(-2);
        } else {
            message.setJimaoId(0L);
            message.setContent_type(0);
        }

        // The owner address is userId_corpId, for example user 42 in company 7 gives "42_7".
        message.setAddress(AccountManager.getInstance().getAccount().getUserId() + ""
                + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        message.setConversation_id(conversation.getId() + "");

        message.setContent(text);
        // The packet id holds the recipient address as a placeholder until a successful send
        // replaces it with the SDK id.
        message.setPacket_id(conversation.getRecipient_address());
        message.setTask(0);
        // The mention JSON is stored with the row so that a later send can rebuild the @-mention
        // body.
        message.setAtContacts(atContactId_JSON);
        MessageDaoHelper.getInstance().addData(message);
        return message;
    }

    /**
     * 保存留言
     *
     * @param conversation 对话
     */
    public Message saveTextMessageAndReadyToSend(final Conversation conversation, String content, String imgUrl, long jimaoId, String atContactId_JSON, int content_type, String extra, String special, String title) {
        // Same base fields as the text overload, plus an image URL, an extra, a title and a
        // special value whose use depends on the content type.
        Message message = new Message();
        message.setTime(new Date());
        message.setSend_recv(0);
        message.setRead(0);
        message.setStatus(0);
        // As in the text overload, a positive jimaoId replaces the given content type with -2.
        if (jimaoId > 0) {
            message.setJimaoId(jimaoId);
            message.setContent_type(-2);
        } else {
            message.setJimaoId(0L);
            message.setContent_type(content_type);
        }
        message.setAddress(AccountManager.getInstance().getAccount().getUserId() + ""
                + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        message.setConversation_id(conversation.getId() + "");
        message.setContent(content);
        // The image URL goes into the origin URL, which the picture selector later checks for
        // reuse.
        message.setOrigin_url(imgUrl);
        message.setPacket_id(conversation.getRecipient_address());
        message.setTask(0);
        message.setAtContacts(atContactId_JSON);
        message.setExtra(extra);
        // Content type 10 keeps special in the duration field and fixes the scale at "0.62".
        if (content_type == 10) {
            message.setDuration(special);
            message.setScale("0.62");
        }
        // The title is only stored when non-empty, so an empty title leaves the default value of
        // the row.
        if (!TextUtils.isEmpty(title)) {
            message.setTitle(title);
        }
        MessageDaoHelper.getInstance().addData(message);
        return message;
    }

    /**
     * 保存URL消息
     *
     * @param conversation 对话
     */
    public Message saveTextMessageAndReadyToSend(final Conversation conversation, String content, long jimaoId, String atContactId_JSON, int msg_type, String extra, String preview, String title, String imageUrl, String contentUrl) {
        // Saves a link message whose preview, title, image and target URL are filled from the
        // arguments before any metadata lookup.
        Message message = new Message();
        message.setTime(new Date());
        message.setSend_recv(0);
        message.setRead(0);
        message.setStatus(0);
        // As in the other overloads, a positive jimaoId forces content type -2 regardless of
        // msg_type.
        if (jimaoId > 0) {
            message.setJimaoId(jimaoId);
            message.setContent_type(-2);
        } else {
            message.setJimaoId(0L);
            message.setContent_type(msg_type);
        }
        message.setAddress(AccountManager.getInstance().getAccount().getUserId() + ""
                + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        message.setConversation_id(conversation.getId() + "");
        message.setContent(content);
        message.setPacket_id(conversation.getRecipient_address());
        message.setTask(0);
        message.setAtContacts(atContactId_JSON);
        message.setExtra(extra);
        // For type 12 the duration field carries the preview text, the same field that
        // getUrlInfoAndSend later fills with the page description.
        if (msg_type == 12) {
            message.setDuration(preview);
        }
        // Title, thumbnail and origin URL are set unconditionally, so empty strings are stored as
        // given.
        message.setTitle(title);
        message.setThumb_url(imageUrl);
        message.setOrigin_url(contentUrl);
        MessageDaoHelper.getInstance().addData(message);
        return message;
    }

    /**
     * 保存语音消息
     *
     * @param conversation 对话
     */
    public Message saveVoiceMessageAndReadyToSend(final Conversation conversation, String
            filePaht, int duration) {
        // The row is stored with status 0 and play 0, keeping the local file path as content and
        // the duration as a string for the later resend.
        Message message = new Message();
        message.setTime(new Date());
        message.setSend_recv(0);
        message.setRead(0);
        message.setStatus(0);
        message.setContent_type(2);
        message.setAddress(AccountManager.getInstance().getAccount().getUserId() + ""
                + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        message.setConversation_id(conversation.getId() + "");
        message.setContent(filePaht);
        message.setPacket_id(conversation.getRecipient_address());
        // Duration is stored as text; sendVoiceMessage parses it back with Integer.parseInt.
        message.setDuration(duration + "");
        message.setPlay(0);
        message.setTask(0);
        message.setJimaoId(0L);
        MessageDaoHelper.getInstance().addData(message);
        return message;
    }

    /**
     * 保存图片消息
     *
     * @param conversation 对话
     */
    public Message saveImageMessageAndReadyToSend(final Conversation conversation, String
            filePaht) {
        // Builds an image row with status 0 but never inserts it, so the caller has to save it.
        Message message = new Message();
        message.setTime(new Date());
        message.setSend_recv(0);
        message.setRead(0);
        message.setStatus(0);
        message.setContent_type(1);
        message.setAddress(AccountManager.getInstance().getAccount().getUserId() + ""
                + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        message.setConversation_id(conversation.getId() + "");

        // The placeholder packet id is the recipient plus five random characters, so that two
        // pending images to the same recipient are unlikely to share an id.
        message.setPacket_id(conversation.getRecipient_address() + "_" + StringUtils.randomString(5));

        message.setContent(filePaht);
        message.setTask(0);
        message.setJimaoId(0L);
        return message;
    }

    /**
     * 保存位置信息
     *
     * @param conversation 对话
     */
    public Message saveLocationAddressMessageAndReadyToSend(final Conversation conversation,
                                                            double latitude, double longitude, String address, String picPath) {
        // Builds and inserts a location row: the content holds the snapshot path, the title the
        // address text, and the duration the coordinates.
        Message message = new Message();
        message.setTime(new Date());
        message.setSend_recv(0);
        message.setRead(0);
        message.setStatus(0);
        message.setContent_type(10);
        message.setAddress(AccountManager.getInstance().getAccount().getUserId() + ""
                + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        message.setConversation_id(conversation.getId() + "");

        message.setPacket_id(conversation.getRecipient_address() + "_" + StringUtils.randomString(5));

        message.setContent(picPath);
        message.setTask(0);
        message.setJimaoId(0L);
        message.setTitle(address);
        // The coordinates are packed as latitude_longitude; for example 31.2 and 121.5 are stored
        // as "31.2_121.5".
        message.setDuration(latitude + "_" + longitude);

        MessageDaoHelper.getInstance().addData(message);
        return message;
    }

    /**
     * 发送文件，当前为空实现
     */
    public void saveFileMessageAndReadyToSend(String mCurrentRecipient, String
            text, CMChatListener.CMCallBack callBack) {
    }

    /**
     * Only clears the static field; callers that still hold the old instance keep using it and its
     * manager.
     */
    public void release() {
        mMessageSender = null;
    }

    /**
     * 定时短信
     */
    public Message saveTimingTextMessageAndReadyToSend(final Conversation conversation, String
            text, long timing) {
        // A timed message starts at status 1 with content type -4, and the guid field holds the
        // timing value instead of an SDK guid.
        Message message = new Message();
        message.setTime(new Date());
        message.setSend_recv(0);
        message.setRead(0);
        message.setStatus(1);
        message.setContent_type(-4);
        message.setGuid(timing);
        message.setAddress(AccountManager.getInstance().getAccount().getUserId() + ""
                + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        message.setConversation_id(conversation.getId() + "");
        message.setContent(text);
        // The packet id comes from Smack's packet id generator, not from the recipient placeholder
        // used by the other save methods.
        message.setPacket_id(Packet.nextID());
        message.setTask(0);
        MessageDaoHelper.getInstance().addData(message);
        return message;
    }


    /**
     * Posts a bulk text request over HTTP rather than through the IM SDK, and the result goes only
     * to the given response handler.
     */
    public void sendMassTexting(final List<Contact> contactList, final String text, final Long mTempTimeOfDead, TextHttpResponseHandler responseHandler) {
        MyLogger.getLogger().e("MessageSender sendMassTexting");
        RequestParams requestParams = new RequestParams();
        StringBuilder uids = new StringBuilder("");
        // The uids are joined with a trailing comma; for example uids a and b give "a,b,", and an
        // empty list gives an empty string.
        for (Contact bean : contactList) {
            uids.append(bean.getUid());
            uids.append(",");
        }
        try {
            // If encryption throws, the exception is only printed and the request is still posted
            // without the to field.
            requestParams.add("to", DESEncrypt_iv.encrypt(uids.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestParams.add("content", text);
        // A send time is only added when it is present and positive; null or zero posts the
        // request without one.
        if (mTempTimeOfDead != null && mTempTimeOfDead > 0) {
            requestParams.add("send_time", mTempTimeOfDead + "");
        }
        HttpEqClient.post(HttpEqClient.Message.getSendMassTexting(), requestParams, responseHandler);
    }

    public void saveMailMessageToSend(Address[] to, Address[] cc, Address[] bcc, String title, final String content, Date date, final String uid) {
        MyLogger.getLogger().d("MessageSender saveMailMessageToSend ,uid:" + uid + ",content" + content);
        // Runs on the app's executor, so the database lookups and group creation below happen off
        // the calling thread.
        RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
            @Override
            public void run() {
                // The mail uid is used as the packet id, so a mail that was already stored is not
                // saved a second time.
                Message message = MessageDaoHelper.getInstance().getDataByPacketId(uid);
                if (message != null) {
                    MyLogger.getLogger().w("MessageSender saveMailMessageToSend ,local uid:" + uid + " already exist！！！return！！");
                    return;
                }

                // Only to and cc recipients are merged, so bcc does not take part in choosing the
                // chat; the HashSet removes repeats by Address equality and loses their order.
                List<Address> addresses = new ArrayList<>();
                addresses.addAll(Arrays.asList(to));
                addresses.addAll(Arrays.asList(cc));
                List<Address> newAddresses = new ArrayList<>(new HashSet<>(addresses));
                // No recipients saves nothing, one recipient goes to the single-chat path, and
                // more than one is resolved to a group.
                if (newAddresses.size() == 0) {
                    MyLogger.getLogger().d("MessageSender saveMailMessageToSend addresses size is 0");
                } else if (newAddresses.size() == 1) {
                    MyLogger.getLogger().d("MessageSender saveMailMessageToSend single");
                    saveMailMessageToSend(newAddresses.get(0), title, content, date, uid);
                } else {
                    MyLogger.getLogger().d("MessageSender saveMailMessageToSend group");
                    boolean hasStranger = false;
                    List<CMMember> cmMembers = new ArrayList<>();
                    String corpId = AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "";
                    for (Address address : newAddresses) {
                        boolean findContact = false;
                        // Every contact matching the mail address is examined; an address with no
                        // contact at all is saved as an outside contact and flags the mail as
                        // having a stranger.
                        List<Contact> mContacts = ContactDaoHelper.getInstance().getAllContactsByMail(address.getAddress());
                        if (mContacts == null || mContacts.size() == 0) {
                            hasStranger = true;
                            saveOutsideContact(address, cmMembers);
                        }
                        for (Contact mContact : mContacts) {
                            if (mContact != null) {
                                // A contact with both uid and phone counts as an internal member
                                // and is added as uid_corpId.
                                if (!TextUtils.isEmpty(mContact.getUid()) && !TextUtils.isEmpty(mContact.getPhone())) {
                                    findContact = true;
                                    cmMembers.add(new CMMember(mContact.getUid() + "_" + corpId, mContact.getName()));
                                } else {
                                    // A contact without those is added by mail address only while
                                    // no internal contact has been found yet for this address; its
                                    // stored name is updated when the mail's display name differs.
                                    if (!findContact) {
                                        cmMembers.add(new CMMember(mContact.getMail(), mContact.getName()));
                                        hasStranger = true;
                                        if (!TextUtils.isEmpty(address.getPersonal()) && !address.getPersonal().equals(mContact.getName())) {
                                            mContact.setName(address.getPersonal());
                                            MyLogger.getLogger().d("MessageReciver saveMailMessageToSend, update contact Data，" + address.toString());
                                            ContactDaoHelper.getInstance().updateData(mContact);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The sender is inserted at the front, and the HashSet then removes repeated
                    // members, relying on CMMember equality.
                    cmMembers.add(0, new CMMember(AccountManager.getInstance().getAccount().getUserId() + "_" + corpId, AccountManager.getInstance().getAccount().getName()));
                    List<CMMember> distinctMembers = new ArrayList<>(new HashSet<>(cmMembers));
                    // Two distinct members means the sender plus one other person, so the mail is
                    // stored as a single chat with that person: chat type -2 when a stranger is
                    // involved, 0 otherwise.
                    if (distinctMembers.size() == 2) {
                        distinctMembers.remove(new CMMember(AccountManager.getInstance().getAccount().getUserId() + "_" + corpId, AccountManager.getInstance().getAccount().getName()));
                        saveSentMailMessage(hasStranger ? -2 : 0,
                                distinctMembers.get(0).getMemberId(), title, content, date, uid);
                    } else {
                        // The member uid string and its MD5 hash identify the group, so an
                        // existing group with the same members is found again.
                        String memsString = MsgUtils.getGroupMembersUid(distinctMembers, null);
                        String hash = MsgUtils.getMD5FromMebers(memsString);
                        MyLogger.getLogger().d("MessageReciver saveMailMessageToSend, hasStranger:" + hasStranger + ",hash:" + hash);
                        GroupEQ GroupEQ = GroupDaoHelper.getInstance().getGroupByPortrait(distinctMembers, hash);
                        int chatType = 1;
                        // With internal members only, a missing group is created and the others
                        // are notified; an existing group of type 3 switches the chat type to -1.
                        if (!hasStranger) {
                            if (GroupEQ == null) {
                                //创建群，并且通知对方更新群
                                GroupEQ = GroupManager.getInstance().creatGroupChatNotChairMan(MsgUtils.getMailGroupName(distinctMembers), "", AccountManager.getInstance().getAccount().getName(),
                                        AccountManager.getInstance().getAccount().getUserId() + "_" + corpId, distinctMembers, false);
                            } else {
                                if (GroupEQ.getType() != null && GroupEQ.getType().intValue() == 3) {
                                    chatType = -1;
                                }
                            }
                        } else {
                            // With a stranger present and no existing group, a local group of type
                            // 3 is stored with chat type -1, an id built from the current millis
                            // and five random characters, the member string and the hash.
                            if (GroupEQ == null) {
                                //群是虚拟群，不存在真正的群
                                chatType = -1;
                                GroupEQ = new GroupEQ();
                                GroupEQ.setChairman("");
                                GroupEQ.setGroup_id("mail" + System.currentTimeMillis() + StringUtils.randomString(5));
                                GroupEQ.setSubject(MsgUtils.getMailGroupName(distinctMembers));
                                GroupEQ.setMembers(memsString);
                                GroupEQ.setPortrait(hash);
                                GroupEQ.setSave(0);
                                GroupEQ.setType(3);
                                GroupDaoHelper.getInstance().addData(GroupEQ);
                            } else {
                                if (GroupEQ.getType() != null && GroupEQ.getType().intValue() == 3) {
                                    chatType = -1;
                                }
                            }
                        }
                        // Stores the sent mail under the group id that was found, created or made
                        // locally, with the chosen chat type.
                        saveSentMailMessage(chatType, GroupEQ.getGroup_id(), title, content, date, uid);
                    }
                }
            }

            // Adds an unknown mail address as a local contact: the name comes from the display
            // name or from the mail address, the uid and mail are both the address, and the pinyin
            // is derived from the name.
            private void saveOutsideContact(Address address, List<CMMember> cmMembers) {
                String userName;
                if (TextUtils.isEmpty(address.getPersonal())) {
                    userName = MsgUtils.getUsernameFromMail(address.getAddress());
                } else {
                    userName = address.getPersonal();
                }
                String pinyin = PinYinUtility.converterToPinYin(userName);
                Contact mContact = new Contact();
                mContact.setAvatarTime(0L);
                mContact.setUid(address.getAddress());
                mContact.setPinyin(pinyin);
                mContact.setUser_state("256");
                mContact.setMail(address.getAddress());
                mContact.setName(userName);
                MyLogger.getLogger().d("MessageReciver saveReceiveMailMessage, add contact Data，getPersonal=" + address.getPersonal()
                        + " || getAddress=" + address.getAddress());
                ContactDaoHelper.getInstance().addData(mContact);
                // The member added for this outside contact has "@" appended to its name, unlike
                // the contacts matched from the database.
                cmMembers.add(new CMMember(mContact.getMail(), mContact.getName() + "@"));
            }
        });
    }

    private void saveMailMessageToSend(Address address, String title, String content, Date date, String uid) {
        // createContactIfNotExist receives the builder and may change its content, so the
        // recipient is read back from the builder after the call.
        StringBuilder recipientBuilder = new StringBuilder(address.getAddress());

        int chatType = MessageManager.getInstance().createContactIfNotExist(address, recipientBuilder);
        String recipient = recipientBuilder.toString();

        saveSentMailMessage(chatType, recipient, title, content, date, uid);
    }

    /**
     * The date falls back to now when null; content type 7 marks the row as a mail message.
     */
    private void saveSentMailMessage(int chatType, String recipient, String title, String content, Date date, String uid) {
        Message message = new Message();
        message.setTime(date == null ? new Date() : date);
        message.setSend_recv(0);
        message.setRead(0);
        //uid为本地生成的id时，状态记为发送中
        if (uid.startsWith("MAILLOCAL:")) {
            message.setStatus(1);
        } else {
            //否则记为已发送
            message.setStatus(2);
        }
        message.setContent_type(7);
        message.setAddress(AccountManager.getInstance().getAccount().getUserId() + ""
                + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
        // Looks up or creates the conversation for this recipient and chat type, using the mail
        // date.
        message.setConversation_id(MsgUtils.getConvertionIdByAddressIfNoExits(recipient, chatType, date) + "");
        message.setContent(content);
        message.setTitle(title);
        message.setPacket_id(uid);
        message.setTask(0);
        MessageDaoHelper.getInstance().addData(message);
    }

    /**
     * The link is saved at once as a type 12 row with placeholder JSON, so it is shown before its
     * metadata arrives; the URL fills preview, source and contentUrl.
     */
    public void sendUrlTextMessage(final int chatType, final String mCurrentRecipient, Conversation conversation, String contentUrl) {
        //先将json保存到本地
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("picture", "");
        jsonObject.put("subject", "");
        jsonObject.put("preview", contentUrl);
        jsonObject.put("source", contentUrl);
        jsonObject.put("contentUrl", contentUrl);

        // Saved with extra "urlRichText" and jimaoId 0; the URL is stored as preview, in the
        // duration field, and as the origin URL that the forward path fetches again.
        final Message message = MessageSender.getInstance().saveTextMessageAndReadyToSend(conversation, jsonObject.toString(), 0L, null, 12, "urlRichText", contentUrl, "", "", contentUrl);
        getInstance().getUrlInfoAndSend(chatType, mCurrentRecipient, contentUrl, message);

    }

    /**
     * Fetches title, description and image for the URL, then sends either a rich-text link or, on
     * some failures, the bare URL as plain text. Otherwise the row is marked failed.
     */
    public void getUrlInfoAndSend(final int chatType, final String mCurrentRecipient, final String url, final Message message) {
        RequestParams params = new RequestParams();
        params.put("url", url);
        HttpEqClient.get(HttpEqClient.Message.getUrlInfo(), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                boolean isSendAsNormalText = false;
                // A failure is sent as plain text only when a body is present and is either not a
                // JSON object or contains "error"; an empty body marks the message failed. A body
                // that is not valid JSON is treated as not a JSON object.
                if (!TextUtils.isEmpty(responseString)) {
                    JSONObject obj = null;
                    try {
                        obj = JSON.parseObject(responseString);
                    } catch (Exception e) {
                        MyLogger.getLogger().e("MessageSender getUrlInfoAndSend onFailure parse error:" + e.toString(), e);
                    }
                    if (obj == null || obj.containsKey("error")) {
                        isSendAsNormalText = true;
                    }
                }

                if (isSendAsNormalText) {//发送普通文本
                    // Play is set to 1 here as well, so a later forward sends the stored content
                    // instead of fetching again; only the URL is sent now, with no extra.
                    message.setPlay(1);
                    MessageSender.getInstance().sendTextMessage(message, chatType, mCurrentRecipient, url, null, null);
                } else {
                    //解析失败，发送消息失败，更新消息体记录
                    message.setTime(new Date());
                    message.setStatus(3);
                    MessageDaoHelper.getInstance().updateData(message);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                JSONObject obj = null;
                try {
                    obj = JSON.parseObject(responseString);
                } catch (Exception e) {
                    MyLogger.getLogger().e("MessageSender getUrlInfoAndSend onSuccess parse error:" + e.toString(), e);
                }
                // A null or unparsable result marks the message failed with nothing sent.
                if (obj != null) {
                    // The page description is kept in the duration field and the image in the
                    // thumbnail, matching how sendUrlTextMessage stores the preview.
                    message.setTitle(obj.getString("title"));
                    message.setDuration(obj.getString("description"));
                    message.setThumb_url(obj.getString("image"));
                    message.setPlay(1);

                    //链接信息以json格式存储
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("picture", message.getThumb_url());
                    jsonObject.put("subject", message.getTitle());
                    jsonObject.put("preview", message.getDuration());
                    jsonObject.put("source", url);
                    jsonObject.put("contentUrl", url);

                    // The rebuilt JSON replaces the placeholder content, and the conversation's
                    // last-message text is updated to the same JSON when the conversation exists.
                    message.setContent(jsonObject.toJSONString());
                    Conversation c = ConversationDaoHelper.getInstance().getDataById(message.getConversation_id());
                    if (c != null) {
                        c.setMsg_content(message.getContent());
                        ConversationDaoHelper.getInstance().updateData(c);
                    }
                    // Sent as rich text, so sendTextMessage writes status 1 again and its callback
                    // records the result.
                    MessageSender.getInstance().sendTextMessage(message, chatType, mCurrentRecipient, jsonObject.toJSONString(), "urlRichText", null);
                } else {
                    message.setTime(new Date());
                    message.setStatus(3);
                    MessageDaoHelper.getInstance().updateData(message);
                }
            }
        });
        // Marks the row as sending while the lookup runs; this is written with updateResendData
        // rather than updateData.
        message.setStatus(1);
        MessageDaoHelper.getInstance().updateResendData(message);
    }

}
