/*
 * Sends chat messages over an XMPP connection for one-to-one (chat type 0), group (type 1) and
 * space-separated multi-recipient (type 2) conversations, uploading media files over HTTP first
 * when the content needs it. Public entry points check the message and route it by content type;
 * file-backed content runs FileUploadAsyncTask, whose returned links become a FileMessageExtention
 * stored on the message under EXTENTION_FILEMESSAGE before the send is queued. Queued sends run on
 * a five-thread pool, where each worker builds a Smack Message, sends it, waits up to 20 seconds
 * for a matching reply and retries up to CUSTOM_DEFAULT_TRY_TIMES attempts. Chat and MultiUserChat
 * objects are cached in shared maps, and release() stops the retry loops, clears the caches, shuts
 * the pool and detaches the incoming-message listener.
 */
package com.selrilin.sdk.manager;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.BizMessageBody;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.ProgressListener;
import com.selrilin.sdk.entity.ProgressOutHttpEntity;
import com.selrilin.sdk.entity.messagebody.AtTextMessageBody;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.LocationMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.RichTextMessageBody;
import com.selrilin.sdk.entity.messagebody.SMSMessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.entity.messagebody.VideoMessageBody;
import com.selrilin.sdk.entity.messagebody.VoiceMailMessageBody;
import com.selrilin.sdk.extentions.AtMessageExtention;
import com.selrilin.sdk.extentions.DeliveryReceiptRequestAndType;
import com.selrilin.sdk.extentions.ExtraMessageData;
import com.selrilin.sdk.extentions.FileMessageExtention;
import com.selrilin.sdk.extentions.MessageBizExtention;
import com.selrilin.sdk.extentions.filter.SMSDeliveryReceiptFilter;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.ImageUtil;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.DeliveryReceiptFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.address.packet.MultipleAddresses;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance(); a release() call ends one instance's life,
 * and the next getInstance() builds a fresh one with a new pool, empty caches and the done flag
 * cleared.
 */
public class CMMessageManager {

    /**
     * 等待消息回执的超时时间
     */
    private static final int CUSTOMDEFAULTPACKETREPLYTIMEOUT = 20000;

    /**
     * 消息尝试次数
     */
    private static int CUSTOM_DEFAULT_TRY_TIMES = 5;
    /**
     * 消息异常未收到回应的尝试时间
     */
    private static final int CUSTOM_DEFAULT_TRY_TIME_SPAN = 20000;
    /**
     * 未连接时的间隔时间
     */
    private static final int CUSTOM_DEFAULT_SHORT_TIME_SPAN = 4000;
    /**
     * Attribute key shared by three places: the upload result handler and forwardMessage store a
     * FileMessageExtention under it, and both message builders read it back and attach it to the
     * outgoing packet.
     */
    private static final String EXTENTION_FILEMESSAGE = "fileMessageExtention";
    /**
     * The same fixed pool runs send workers, one-shot packet sends and most file uploads, so at
     * most five of these run at once and the rest wait in the pool queue.
     */
    private static final int THREAD_NUMBER_IN_POOLS = 5;
    private static final MyLogger logger = MyLogger.getLogger("CMMessageManager");
    /**
     * Set by getInstance() and cleared by release(); a caller still holding an old reference keeps
     * an instance whose pool is shut down and whose retry loops are stopped.
     */
    private static CMMessageManager mInstance = null;
    /**
     * Cached one-to-one Chat objects keyed by the bare address from
     * SdkUtils.getAddressFromString(to, false); entries are created lazily by the chat send worker
     * and are only cleared by release().
     */
    private Map<String, Chat> chats = Collections.synchronizedMap(new HashMap<String, Chat>());
    private Map<String, MultiUserChat> mucs = Collections.synchronizedMap(new HashMap<String, MultiUserChat>());
    /**
     * Created with the instance; once release() shuts it down, every submit helper reports failure
     * to the callback instead of queueing.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(THREAD_NUMBER_IN_POOLS);
    /**
     * At most one listener is kept registered; addMessageListener removes the previous one before
     * adding a new one, and release() removes it from the current connection.
     */
    private CMPacketListener cmPacketListener;
    /**
     * Once true, every retry loop and upload loop stops at its next check and reports failure; it
     * is read and written only through the synchronized accessors so pool threads see the change.
     */
    private boolean done = false;

    /**
     * Private so the only way to get an instance is getInstance().
     */
    private CMMessageManager() {
    }

    /**
     * Writes a static field, so the new count applies to every later send and upload, including
     * those of an instance created after release(). Each loop copies the value when it starts, so
     * sends already running keep their old count. Any value of 1 or less still gives exactly one
     * attempt: with 0, the first failure decrements it to -1, which is not above zero, so the
     * error is reported at once.
     */
    public void setReSendTimes(int SendTimes) {
        CUSTOM_DEFAULT_TRY_TIMES = SendTimes;
    }

    /**
     * Lazily creates the singleton with a lock taken only on the first calls; the second null
     * check inside the lock stops two threads that both saw null from each building an instance.
     */
    protected static CMMessageManager getInstance() {
        if (null == mInstance) {
            synchronized (CMMessageManager.class) {
                if (null == mInstance) {
                    logger.w("new CMMessageManager()");
                    mInstance = new CMMessageManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Synchronized on the instance, the same lock used for lazy Chat and MultiUserChat creation
     * and for the done flag.
     */
    protected synchronized void release() {
        // Runs first so that any worker already looping, and any task still in the queue, sees the
        // flag and exits with "not connected" instead of waiting through more retries.
        stopResendMessage();
        if (chats != null) {
            chats.clear();
        }
        if (mucs != null) {
            mucs.clear();
        }
        // shutdown() refuses new tasks but lets queued ones run; those find the done flag set and
        // finish at once with an error callback.
        if (executorService != null && !executorService.isShutdown()){
            executorService.shutdown();
        }

        // The listener is removed only from the connection current at this moment, which is the
        // one addMessageListener registered it on if the connection has not been replaced since.
        XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
        if (null != conn && cmPacketListener != null) {
            conn.removePacketListener(cmPacketListener);
        }
        // After this, getInstance() builds a new instance rather than returning this one.
        mInstance = null;
        logger.w("mInstance=null");
    }

    /**
     * Throws NullPointerException for a null callback. With no connection it returns without
     * registering anything and without telling the caller. The filter accepts groupchat, chat and
     * normal messages, plus any Message carrying a "received" extension in the urn:xmpp:receipts
     * namespace, and hands all of them to one CMPacketListener.
     */
    public void addMessageListener(CMChatListener.CMMessageReceivedCallBack messageCallBack) {
        if (messageCallBack == null) {
            throw new NullPointerException();
        }
        final XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
        if (null != conn) {
            /**
             * 过滤出聊天消息
             */
            PacketFilter packetFilter = new OrFilter(
                    new MessageTypeFilter(Message.Type.groupchat),
                    new MessageTypeFilter(Message.Type.chat),
                    new MessageTypeFilter(Message.Type.normal),
                    new AndFilter(new SMSDeliveryReceiptFilter("received", "urn:xmpp:receipts"), new PacketTypeFilter(Message.class)));
            // Removing the old listener first means repeated calls replace the callback instead of
            // delivering each packet once per call.
            if (cmPacketListener != null) {
                logger.w("removePacketListener ,clear older one");
                conn.removePacketListener(cmPacketListener);
            }
            cmPacketListener = new CMPacketListener(messageCallBack);
            logger.e("addPacketListener 加入监听");
            conn.addPacketListener(cmPacketListener, packetFilter);
        }
    }

    /**
     * 判断聊天类型
     *
     * @param cmMessage
     * @return
     */
    private boolean checkChatType(final CMMessage cmMessage, final CMChatListener.CallBack callBack) {
        // Reports a bad recipient through callBack.onError and returns false instead of throwing.
        // Type 0 needs a name accepted by SdkUtils.checkUserName, type 1 only a non-empty group
        // id, and type 2 splits the recipient on single spaces and checks every token, so "alice
        // bob" checks two names while a doubled space produces an empty token that is checked as
        // well. Any other chat type is rejected.
        switch (cmMessage.getChatType()) {
            case 0:
                if (!SdkUtils.checkUserName(cmMessage.getTo())) {
                    callBack.onError(cmMessage, cmMessage.getTo() + ",用户名不合法，请重新输入");
                    return false;
                }
                break;
            case 1:
                if (TextUtils.isEmpty(cmMessage.getTo())) {
                    callBack.onError(cmMessage, "群ID不能为空");
                    return false;
                }
                break;
            case 2:
                String[] usernames = cmMessage.getTo().split(" ");
                for (String username : usernames) {
                    if (!SdkUtils.checkUserName(username)) {
                        callBack.onError(cmMessage, username + ",存在用户名不合法，请重新输入");
                        return false;
                    }
                }
                break;
            default:
                callBack.onError(cmMessage, "传入会话类型参数错误，不支持的会话类型");
                return false;
        }
        return true;
    }

    /**
     * Routes a checked message by content type: 1 and -1 to the image path, 0, 3 and 5 straight to
     * queueing with no upload, 2 to audio, 4 to video, 6 to file, 8 to SMS, 9 to voicemail, 10 to
     * location, 11 to the @-text path and 13 to rich text. Any other content type, such as 7 or
     * 12, returns without a callback, so the caller hears nothing.
     */
    private void doSendMessage(final CMMessage cmMessage,
                               final CMChatListener.CallBack callBack) {
        if (checkChatType(cmMessage, callBack)) {
            logger.w("doSendMessage");
            switch (cmMessage.getContentType()) {
                case -1:
                case 1:
                    sendMessagePic(cmMessage, callBack);
                    break;
                case 0:
                case 3:
                case 5:
                    sendMessageText(cmMessage, callBack);
                    break;
                case 2:
                    sendMessageAudio(cmMessage, callBack);
                    break;
                case 4:
                    sendMessageVideo(cmMessage, callBack);
                    break;
                case 6:
                    sendMessageFile(cmMessage, callBack);
                    break;
                case 8:
                    sendMessageSMS(cmMessage, callBack);
                    break;
                case 9:
                    sendMessageVoiceMail(cmMessage, callBack);
                    break;
                case 10:
                    sendMessageLocation(cmMessage, callBack);
                    break;
                case 11:
                    sendMessageATText(cmMessage, callBack);
                    break;
                case 13:
                    sendMessageRichText(cmMessage, callBack);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the packet extension from links the body already holds, which is why forwarding needs
     * no upload. The subtype checks run before the final FileMessageBody branch because that
     * branch matches every body passed in; a video's thumbnail goes into the middle link slot, and
     * a location carries its coordinates, address and image size alongside the original link.
     */
    private FileMessageExtention buildForwardFileMessageExtention(int filetype, FileMessageBody fileMessageBody) {
        FileMessageExtention packetExtension = new FileMessageExtention(fileMessageBody.getFileName(), filetype);
        if (fileMessageBody instanceof AudioMessageBody) {
            packetExtension.setDuration(((AudioMessageBody) fileMessageBody).getDuration());
            packetExtension.setFileLength(fileMessageBody.getFileLength());
            packetExtension.setOriginal_link(fileMessageBody.getOriginalUri());
        } else if (fileMessageBody instanceof ImageMessageBody) {
            packetExtension.setOriginal_link(fileMessageBody.getOriginalUri());
            packetExtension.setLarge_link(((ImageMessageBody) fileMessageBody).getLargeUri());
            packetExtension.setMiddle_link(((ImageMessageBody) fileMessageBody).getMiddleUri());
            packetExtension.setSmall_link(((ImageMessageBody) fileMessageBody).getSmallUri());
            packetExtension.setWidth(((ImageMessageBody) fileMessageBody).getWidth());
            packetExtension.setHeight(((ImageMessageBody) fileMessageBody).getHeight());
            packetExtension.setFileLength(fileMessageBody.getFileLength());
        } else if (fileMessageBody instanceof VideoMessageBody) {
            packetExtension.setOriginal_link(fileMessageBody.getOriginalUri());
            packetExtension.setMiddle_link(((VideoMessageBody) fileMessageBody).getThumbnailUrl());
            packetExtension.setDuration(((VideoMessageBody) fileMessageBody).getDuration());
            packetExtension.setFileLength(fileMessageBody.getFileLength());
        } else if (fileMessageBody instanceof VoiceMailMessageBody) {
            packetExtension.setDuration(((VoiceMailMessageBody) fileMessageBody).getDuration());
            packetExtension.setFileLength(fileMessageBody.getFileLength());
            packetExtension.setOriginal_link(fileMessageBody.getOriginalUri());
            packetExtension.setOriginal_link(fileMessageBody.getOriginalUri());
        } else if (fileMessageBody instanceof LocationMessageBody) {
            packetExtension.setLatitude(((LocationMessageBody) fileMessageBody).getLatitude());
            packetExtension.setLongitude(((LocationMessageBody) fileMessageBody).getLongitude());
            packetExtension.setLocationDesc(((LocationMessageBody) fileMessageBody).getAddress());
            packetExtension.setWidth(((LocationMessageBody) fileMessageBody).getWidth());
            packetExtension.setHeight(((LocationMessageBody) fileMessageBody).getHeight());
            packetExtension.setFileLength(fileMessageBody.getFileLength());
            packetExtension.setOriginal_link(fileMessageBody.getOriginalUri());
        } else if (fileMessageBody instanceof FileMessageBody) {
            packetExtension.setOriginal_link(fileMessageBody.getOriginalUri());
            packetExtension.setFileLength(fileMessageBody.getFileLength());
        }
        return packetExtension;
    }

    /**
     * Re-sends content whose files are already hosted. A null recipient, body or callback throws
     * NullPointerException, a bad chat type goes to callBack.onError, and the per-type checks
     * below throw for missing links before anything is queued. Content types without a case here
     * are queued as they are, without the length or file checks of the normal send paths.
     */
    public void forwardMessage(int chatType, String to, MessageBody messageBody, String extra,
                               CMChatListener.CMCallBack callBack) {
        if (to == null || messageBody == null || callBack == null) {
            throw new NullPointerException();
        }
        CMMessage message = new CMMessage(chatType, to, messageBody);
        if (checkChatType(message, callBack)) {
            message.setExtra(extra);
            switch (message.getContentType()) {
                // An image must carry all four links; if any is missing the call throws instead of
                // reporting through the callback.
                case 1:
                    ImageMessageBody imageMessageBody = (ImageMessageBody) messageBody;
                    if (imageMessageBody.getOriginalUri() != null
                            && imageMessageBody.getLargeUri() != null
                            && imageMessageBody.getMiddleUri() != null
                            && imageMessageBody.getSmallUri() != null) {
                        // The check ignores case, so an original link ending in "photo.GIF"
                        // switches the message to content type -1, the same value sendMessagePic
                        // sets for GIF files.
                        if (imageMessageBody.getOriginalUri().toLowerCase().endsWith(".gif")) {
                            message.setContentType(-1);
                        }
                    } else {
                        throw new NullPointerException(" forward uri is null ");
                    }
                    break;
                case 2:
                    AudioMessageBody audioMessageBody = (AudioMessageBody) messageBody;
                    if (audioMessageBody.getOriginalUri() == null) {
                        throw new NullPointerException();
                    }
                    break;
                case 4:
                    VideoMessageBody videoMessageBody = (VideoMessageBody) messageBody;
                    if (videoMessageBody.getFileName() == null
                            || videoMessageBody.getOriginalUri() == null
                            || videoMessageBody.getThumbnailUrl() == null
                            ) {
                        throw new NullPointerException();
                    }
                    break;
                case 6:
                    FileMessageBody fileMessageBody = (FileMessageBody) messageBody;
                    if (fileMessageBody.getOriginalUri() == null
                            || fileMessageBody.getFileName() == null) {
                        throw new NullPointerException();
                    }
                    break;
                case 10:
                    LocationMessageBody locationMessageBody = (LocationMessageBody) messageBody;
                    if (locationMessageBody.getOriginalUri() == null
                            || locationMessageBody.getAddress() == null
                            ) {
                        throw new NullPointerException();
                    }
                    break;
                case 11:
                    // Forwarding content type 11 always throws, so such messages can only go out
                    // through sendMessage.
                    throw new UnsupportedOperationException();
                case 13:
                    RichTextMessageBody richMessageBody = (RichTextMessageBody) messageBody;
                    if (richMessageBody.getTitle() == null
                            || richMessageBody.getWebSite() == null) {
                        throw new NullPointerException();
                    }
                    break;
                default:
                    break;
            }
            // Runs after the switch so that a GIF's -1 content type is what the extension records
            // as its file type.
            if (messageBody instanceof FileMessageBody) {
                message.setAttribute(EXTENTION_FILEMESSAGE,
                        buildForwardFileMessageExtention(message.getContentType(), (FileMessageBody) messageBody));
            }
            // Queues by chat type directly, skipping doSendMessage, so no upload task and no file
            // checks run for forwarded content.
            doSubmitMessageToExecutor(message, callBack);
        }
    }

    /**
     * 发送消息
     *
     * @param cmMessage
     * @param callBack
     */
    public void sendMessage(final CMMessage cmMessage, final CMChatListener.CMCallBack callBack) {
        // A null recipient, callback or body content throws NullPointerException on the caller
        // thread; a null body itself also throws, from the getContent() call. Every other problem
        // is reported through the callback by the routing that follows.
        String to = cmMessage.getTo();
        MessageBody messageBody = cmMessage.getMessageBody();
        if (callBack == null || to == null || messageBody.getContent() == null) {
            throw new NullPointerException("Parameter cannot be null");
        }
        doSendMessage(cmMessage, callBack);
    }

    /**
     * 设置会话删除状态
     *
     * @param chatType
     * @param userOrGroupName
     */
    public void setConversationDelete(int chatType, String userOrGroupName) {
        // Only chat types 0 and 1 with a non-null name do anything; any other input returns
        // silently. The packet goes to the fixed "conversation" address on the configured XMPP
        // service, typed chat or groupchat to match, with a "conversation_delete" receipt whose
        // conversation id SdkUtils.getStringWithAppkey builds from the name. It is sent once with
        // no callback, no retry and no wait for a reply.
        if ((chatType == 1 || chatType == 0)
                && userOrGroupName != null) {
            Message msg = new Message("conversation" + "@" + CMChatConfig.ServerConfig.xmppServiceName,
                    chatType == 0 ? Message.Type.chat : Message.Type.groupchat);
            DeliveryReceipt deliveryReceipt = new DeliveryReceipt("conversation_delete");
            deliveryReceipt.setConversation_id(SdkUtils.getStringWithAppkey(userOrGroupName));
            msg.addExtension(deliveryReceipt);
            submitMessage(msg, null);
        }
    }


    /**
     * 设置会话已读状态
     *
     * @param chatType
     * @param userOrGroupName
     */
    public void setConversationReaded(int chatType, String userOrGroupName) {
        // Same as setConversationDelete except that the receipt kind is "conversation_readed";
        // types other than 0 and 1, or a null name, are ignored silently, and the packet is sent
        // once with no result reported.
        if ((chatType == 1 || chatType == 0)
                && userOrGroupName != null) {
            Message msg = new Message("conversation" + "@" + CMChatConfig.ServerConfig.xmppServiceName,
                    chatType == 0 ? Message.Type.chat : Message.Type.groupchat);
            DeliveryReceipt deliveryReceipt = new DeliveryReceipt("conversation_readed");
            deliveryReceipt.setConversation_id(SdkUtils.getStringWithAppkey(userOrGroupName));
            msg.addExtension(deliveryReceipt);
            submitMessage(msg, null);
        }
    }

    /**
     * Sends a "readed" receipt carrying the acknowledged message's guid to the sender's JID. A
     * null ackMessage throws, an invalid recipient calls onFailed when a callback is given, and
     * otherwise the packet goes out once through submitMessage with no wait for a reply.
     */
    public void sendMessage(final AckMessage ackMessage, final CMChatListener.OnCMListener callback) {
        if (null == ackMessage) {
            throw new NullPointerException(
                    "parameter should not be null");
        }

        if (!SdkUtils.checkUserName(ackMessage.getTo())) {
            if (callback != null) {
                callback.onFailed(ackMessage.getTo() + ",用户名不合法，请重新输入");
            }
        } else {
            Message msg = new Message(SdkUtils.getJidWithServiceName(ackMessage.getTo(), false),
                    Message.Type.chat);
            DeliveryReceipt deliveryReceipt = new DeliveryReceipt("readed", ackMessage.getGuid(), null);
            msg.addExtension(deliveryReceipt);
            submitMessage(msg, callback);
        }
    }

    /**
     * One attempt, no retry and no reply wait: onSuccess only means the connection accepted the
     * packet. A shut-down pool fails at once on the caller thread, while every other result is
     * reported from a pool thread. Unlike the message workers, this only needs the connection to
     * be connected, not authenticated.
     */
    private void submitMessage(final Message msg, final CMChatListener.OnCMListener callback) {
        if (null == executorService || executorService.isShutdown()) {
            if (callback != null) {
                callback.onFailed("消息报文发送失败");
            }
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
                if (null != connection && connection.isConnected()) {
                    try {
                        connection.sendPacket(msg);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFailed("消息报文发送失败");
                        }
                        return;
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed("消息报文发送失败");
                    }
                }
            }
        });
    }


    /**
     * @-text goes only to groups; status 1 and progress -1 are reported before queueing, and any
     * other chat type fails through the callback without sending.
     */
    private void sendMessageATText(final CMMessage cmMessage, final CMChatListener.CallBack callBack) {
        if (cmMessage.getChatType() == 1) {
            cmMessage.setStatus(1);
            callBack.onProgress(cmMessage, -1);
            submitGroupChatMessage(cmMessage, callBack);
        } else {
            callBack.onError(cmMessage, "传入会话类型参数错误，仅能为群聊");
        }
    }

    /**
     * Text-like content needs no upload, so it goes straight to chat-type routing.
     */
    private void sendMessageText(final CMMessage cmMessage, final CMChatListener.CallBack callBack) {
        doSubmitMessageToExecutor(cmMessage, callBack);
    }


    /**
     * Unlike most checks in this class, a missing title or website throws NullPointerException on
     * the caller thread instead of calling onError.
     */
    private void sendMessageRichText(final CMMessage cmMessage, final CMChatListener.CallBack callBack) {
        RichTextMessageBody richMessageBody = (RichTextMessageBody) cmMessage.getMessageBody();
        if (richMessageBody.getTitle() == null
                || richMessageBody.getWebSite() == null) {
            throw new NullPointerException();
        }
        doSubmitMessageToExecutor(cmMessage, callBack);
    }

    /**
     * Text over 1000 characters throws IllegalArgumentException on the caller thread: 1000
     * characters pass, 1001 throw. One-to-one sends use the Chat worker and type 2 the
     * multi-recipient worker; groups are rejected through the callback.
     */
    private void sendMessageSMS(final CMMessage cmMessage, final CMChatListener.CallBack callBack) {
        String filePath = cmMessage.getMessageBody().getContent();
        if (filePath.length() > 1000) {  //最多1000个字
            throw new IllegalArgumentException("发送短信文本字数太长，最多1000字");
        }
        if (cmMessage.getChatType() == 0) {
            cmMessage.setStatus(1);
            callBack.onProgress(cmMessage, -1);
            submitChatMessage(cmMessage, callBack);
        } else if (cmMessage.getChatType() == 2) {
            cmMessage.setStatus(1);
            callBack.onProgress(cmMessage, -1);
            submitMutilChatMessage(cmMessage, callBack);
        } else {
            callBack.onError(cmMessage, "传入会话类型参数错误");
        }
    }

    /**
     * Worker for multi-recipient sends. The packet is built once, outside the loop, so every retry
     * resends the same packet id and the reply filter keeps matching. A missing connection ends
     * the send after a 4 second pause with no retry. A connection that is not both connected and
     * authenticated counts as a failed attempt without sending anything.
     */
    private void sendPacketMessageInBackGround(final CMMessage cmMessage,
                                               final CMChatListener.CallBack callBack) {
        Message message = composeMutilOrChatMessage(cmMessage);
        int leftTimes = CUSTOM_DEFAULT_TRY_TIMES;
        while (isResendMessageAllowed()) {
            XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
            if (null == connection) {
                logger.w("sendPacketMessageInBackGround, however connection is null ,should login first, callback.onError() ");
                cmMessage.setStatus(3);
                try {
                    logger.w("sendChatMessageInBackGround try sleep 4s");
                    Thread.sleep(CUSTOM_DEFAULT_SHORT_TIME_SPAN);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                callBack.onError(cmMessage, "not connected");
                return;
            } else {
                logger.w("sendPacketMessageInBackGround");
                if (connection.isConnected() && connection.isAuthenticated()) {
                    // The collector is created before the packet is sent so that a reply arriving
                    // quickly is already captured; it only accepts a Message with a "received"
                    // urn:xmpp:receipts extension for this message's packet id.
                    try {
                        // 创建一个包过滤器（发送包的id）
                        PacketFilter filter = new AndFilter(
                                new DeliveryReceiptFilter("received", "urn:xmpp:receipts", cmMessage.getPacketId()),
                                new PacketTypeFilter(Message.class));
                        ((AndFilter) filter).setSendPingIfNoResponse(true);
                        // 创建一个包收集器
                        PacketCollector collector = connection
                                .createPacketCollector(filter);
                        // If sending throws, the collector is cancelled so it stops gathering
                        // packets, and the exception is rethrown to the outer catch, which decides
                        // between giving up and retrying.
                        try {
                            XMPPConnectionManager.getInstance().sendOnlinePacket();
                            connection.sendPacket(message);
                        } catch (Exception e) {
                            collector.cancel();
                            throw e;
                        }
                        // Waits up to 20000 ms; a timeout or an error reply throws into the outer
                        // catch instead of returning, so reaching the next line means a receipt
                        // arrived.
                        Packet packet = collector.nextResultOrThrow(CUSTOMDEFAULTPACKETREPLYTIMEOUT);
                        if (null != packet) {
                            DeliveryReceipt deliveryReceiptRequest = (DeliveryReceipt) packet
                                    .getExtension("received", "urn:xmpp:receipts");
                            // A non-empty guid in the receipt replaces the message's guid;
                            // Long.valueOf throws on a non-numeric guid, and the outer catch then
                            // treats this attempt as failed.
                            if (!TextUtils.isEmpty(deliveryReceiptRequest.getGuid())) {
                                cmMessage.setGuid(Long.valueOf(deliveryReceiptRequest.getGuid()));
                            }
                        }
                        // Both steps are wrapped on their own so that an exception thrown by the
                        // caller's onSuccess never reaches the outer catch, which would otherwise
                        // resend a message that was already delivered.
                        try {
                            cmMessage.setProgress(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            cmMessage.setStatus(2);
                            callBack.onSuccess(cmMessage);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    } catch (Exception e) {
                        logger.e("send failed,start to e.printStackTrace:");
                        e.printStackTrace();
                        logger.e("send failed,packetId:" + message.getPacketID());
                        // Only an exception whose message is exactly "recipient-unavailable" stops
                        // retrying; every other failure, including a reply timeout, goes on to the
                        // attempt count below.
                        if (e.getMessage() != null && e.getMessage().equals("recipient-unavailable")) {
                            cmMessage.setStatus(3);
                            callBack.onError(cmMessage, "recipient-unavailable");
                            return;
                        }
                    }
                }
            }
            // With the default of 5 attempts, the worst case is five 20 second reply waits plus
            // four 20 second pauses, about 180 seconds, before "消息报文发送失败" is reported.
            leftTimes--;
            if (leftTimes > 0) {
                try {
                    logger.w("sendPacketMessageInBackGround try sleep");
                    Thread.sleep(CUSTOM_DEFAULT_TRY_TIME_SPAN);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                cmMessage.setStatus(3);
                callBack.onError(cmMessage, "消息报文发送失败");
                return;
            }
        }
        // Reached only when the loop ends because release() set the done flag.
        cmMessage.setStatus(3);
        callBack.onError(cmMessage, "not connected");
    }

    /**
     * Builds the packet shared by the one-to-one and multi-recipient workers. A BizMessageBody
     * goes to the recipient under "pubacct." on the service domain and changes the caller's
     * CMMessage chat type to 100; type 2 goes to the bare service domain with every recipient
     * listed as "bcc" in a MultipleAddresses extension; anything else goes to the recipient's JID.
     * The packet id is stored on the CMMessage so the workers' reply filter can match it.
     */
    private Message composeMutilOrChatMessage(CMMessage cmMessage) {
        Message msg = null;
        MessageBody messageBody = cmMessage.getMessageBody();
        if (messageBody instanceof BizMessageBody) {
            msg = new Message(
                    cmMessage.getTo() + "@pubacct." + CMChatConfig.ServerConfig.xmppServiceName,
                    Message.Type.chat);
            cmMessage.setChatType(100);
        } else if (cmMessage.getChatType() == 2) {
            msg = new Message(CMChatConfig.ServerConfig.xmppServiceName, Message.Type.chat);
            MultipleAddresses multipleAddresses = new MultipleAddresses();
            // 多人发送
            for (String username : cmMessage.getTo().split(" ")) {
                multipleAddresses.addAddress("bcc",
                        SdkUtils.getJidFromUserName(username), null, null, false,
                        null);
            }
            msg.addExtension(multipleAddresses);
        } else {
            msg = new Message(SdkUtils.getJidWithServiceName(cmMessage.getTo(), false), Message.Type.chat);
        }
        cmMessage.setPacketId(msg.getPacketID());


        // Only text and SMS carry their real content in the body; voicemail, location, rich text
        // and other files carry fixed placeholder strings, and their data travels in extensions. A
        // BizMessageBody is attached as an extension and the body is left unset.
        if (messageBody instanceof TextMessageBody) {
            msg.setBody(((TextMessageBody) cmMessage.getMessageBody())
                    .getMessageContent());
        } else if (messageBody instanceof SMSMessageBody) {
            MessageBizExtention messageBizExtention = new MessageBizExtention("sms");
            msg.addExtension(messageBizExtention);
            String filePath = cmMessage.getMessageBody().getContent();
            msg.setBody(filePath);
        } else if (messageBody instanceof VoiceMailMessageBody) {
            MessageBizExtention messageBizExtention = new MessageBizExtention("voicemail");
            msg.addExtension(messageBizExtention);
            msg.setBody("file msg");
        } else if (messageBody instanceof LocationMessageBody) {
            msg.setBody("location msg");
        } else if (messageBody instanceof RichTextMessageBody) {
            RichTextMessageBody richMessageBody = (RichTextMessageBody) messageBody;
            FileMessageExtention richExtention = new FileMessageExtention(richMessageBody.getTitle(),
                    richMessageBody.getWebSite(), richMessageBody.getSummary(), richMessageBody.getIconUrl());
            msg.setBody("rich text msg");
            msg.addExtension(richExtention);
        } else if (messageBody instanceof BizMessageBody) {
            msg.addExtension((BizMessageBody) messageBody);
        } else {
            msg.setBody("file msg");
        }

        // Present only after an upload or a forward stored one; a plain text message has none.
        FileMessageExtention packetExtention = (FileMessageExtention) cmMessage.getAttribute(EXTENTION_FILEMESSAGE);
        if (packetExtention != null) {
            msg.addExtension(packetExtention);
        }
        if (cmMessage.getExtra() != null) {
            ExtraMessageData extraMessageData = new ExtraMessageData(cmMessage.getExtra());
            msg.addExtension(extraMessageData);
        }

        // When read receipts are required the packet asks for both "arrive|read" through the
        // custom request; otherwise it carries the standard delivery receipt request, which the
        // workers' "received" filter then waits for.
        if (CMChatOption.isRequireReadedAck()) {
            DeliveryReceiptRequestAndType deliveryReceiptRequest = new DeliveryReceiptRequestAndType("arrive|read");
            msg.addExtension(deliveryReceiptRequest);
        } else {
            DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
        }
        return msg;
    }

    /**
     * Worker for one-to-one sends; it follows the same retry and reply-wait rules as
     * sendPacketMessageInBackGround but sends through a cached Chat. If the send itself throws,
     * the exception goes straight to the outer catch and is handled like any other failed attempt.
     */
    private void sendChatMessageInBackGround(final CMMessage cmMessage,
                                             final CMChatListener.CallBack callBack) {
        Message message = composeMutilOrChatMessage(cmMessage);
        int leftTimes = CUSTOM_DEFAULT_TRY_TIMES;
        while (isResendMessageAllowed()) {
            // Looked up on every attempt so a Chat that another thread cached in the meantime is
            // reused.
            String user = SdkUtils.getAddressFromString(cmMessage.getTo(), false);
            Chat chat = chats.get(user);
            XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
            if (null == connection) {
                logger.w("sendChatMessageInBackGround, however connection is null ,should login first, callback.onError() ");
                cmMessage.setStatus(3);
                try {
                    logger.w("sendChatMessageInBackGround try sleep 4s");
                    Thread.sleep(CUSTOM_DEFAULT_SHORT_TIME_SPAN);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                callBack.onError(cmMessage, "not connected");
                return;
            } else {
                // The Chat is created lazily and cached in chats. Up to five pool threads can
                // reach this line at once, so creation is done under the manager lock.
                if (chat == null) {
                    // The second lookup inside the lock keeps two threads that both missed the
                    // cache from creating and caching two Chat objects for one user.
                    synchronized (this) {
                        chat = chats.get(user);
                        if (chat == null) {
                            chat = ChatManager.getInstanceFor(connection).createChat(
                                    SdkUtils.getJidWithServiceName(user, false), null);
                            chats.put(user, chat);
                        }
                    }
                }
                logger.w("sendChatMessageInBackGround");
                if (connection.isConnected() && connection.isAuthenticated()) {
                    try {
                        // 创建一个包过滤器（发送包的id）
                        PacketFilter filter = new AndFilter(
                                new DeliveryReceiptFilter("received", "urn:xmpp:receipts", cmMessage.getPacketId()),
                                new PacketTypeFilter(Message.class));
                        ((AndFilter) filter).setSendPingIfNoResponse(true);
                        // 创建一个包收集器
                        PacketCollector collector = connection
                                .createPacketCollector(filter);
                        // Each attempt sends the online packet just before the message, in that
                        // order, for every retry.
                        XMPPConnectionManager.getInstance().sendOnlinePacket();
                        chat.sendMessage(message);
                        Packet packet = collector.nextResultOrThrow(CUSTOMDEFAULTPACKETREPLYTIMEOUT);
                        if (null != packet) {
                            DeliveryReceipt deliveryReceiptRequest = (DeliveryReceipt) packet
                                    .getExtension("received", "urn:xmpp:receipts");
                            if (!TextUtils.isEmpty(deliveryReceiptRequest.getGuid())) {
                                cmMessage.setGuid(Long.valueOf(deliveryReceiptRequest.getGuid()));
                            }
                        }
                        try {
                            cmMessage.setProgress(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            cmMessage.setStatus(2);
                            callBack.onSuccess(cmMessage);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    } catch (Exception e) {
                        logger.e("send failed,start to e.printStackTrace:");
                        e.printStackTrace();
                        logger.e("send failed,packetId:" + message.getPacketID());
                        // Only the exact text "recipient-unavailable" ends the send early; other
                        // failures consume an attempt and, if any remain, wait 20 seconds before
                        // the next.
                        if (e.getMessage() != null && e.getMessage().equals("recipient-unavailable")) {
                            cmMessage.setStatus(3);
                            callBack.onError(cmMessage, "recipient-unavailable");
                            return;
                        }
                    }
                }
            }
            leftTimes--;
            if (leftTimes > 0) {
                try {
                    logger.w("sendChatMessageInBackGround try sleep");
                    Thread.sleep(CUSTOM_DEFAULT_TRY_TIME_SPAN);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                cmMessage.setStatus(3);
                callBack.onError(cmMessage, "消息报文发送失败");
                return;
            }
        }
        // Reached only after release() stopped resending, whether before the first attempt or
        // between attempts.
        logger.w("sendChatMessageInBackGround, send not allowed, callback.onError() ");
        cmMessage.setStatus(3);
        callBack.onError(cmMessage, "not connected");
    }

    /**
     * Synchronized on the instance so a value written by release() on another thread is seen by
     * the pool threads.
     */
    private synchronized boolean isResendMessageAllowed() {
        return !done;
    }

    private synchronized void stopResendMessage() {
        done = true;
    }

    /**
     * Worker for group sends, addressed to the room JID built from the group id. Unlike the other
     * builder it adds no receipt request; instead it waits for a Message with the same packet id
     * and takes the guid straight from it. Any exception with a non-null message ends the send
     * with an error, so only an exception whose message is null, or a connection that is not
     * authenticated, leads to another attempt.
     */
    private void sendGroupChatMessageInBackGround(final CMMessage cmMessage,
                                                  final CMChatListener.CallBack callBack) {
        Message message = new Message(SdkUtils.getJidWithServiceName(cmMessage.getTo(), true), Message.Type.groupchat);
        cmMessage.setPacketId(message.getPacketID());

        if (cmMessage.getMessageBody() instanceof TextMessageBody) {
            message.setBody(((TextMessageBody) cmMessage.getMessageBody())
                    .getMessageContent());
        } else if (cmMessage.getMessageBody() instanceof AtTextMessageBody) {
            AtTextMessageBody atTextMessageBody = (AtTextMessageBody) (cmMessage.getMessageBody());
            List<String> userNames = atTextMessageBody.getAtUsernames();
            AtMessageExtention atMessageExtention = new AtMessageExtention(userNames);
            // The "at_all_flag_in_group" entry is turned into the extension's at-all flag and then
            // removed from the list, so only real names are checked below; an invalid name fails
            // the send before anything is transmitted.
            if (userNames.contains("at_all_flag_in_group")) {
                atMessageExtention.setAtAll(true);
                userNames.remove("at_all_flag_in_group");
            }
            if (!SdkUtils.checkUserNameList(userNames)) {
                cmMessage.setStatus(3);
                callBack.onError(cmMessage, "含有不合法的用户名");
                return;
            }
            message.addExtension(atMessageExtention);
            message.setBody(atTextMessageBody.getMessageContent());
        } else if (cmMessage.getMessageBody() instanceof LocationMessageBody) {
            message.setBody("location msg");
        } else if (cmMessage.getMessageBody() instanceof RichTextMessageBody) {
            RichTextMessageBody richMessageBody = (RichTextMessageBody) (cmMessage.getMessageBody());
            FileMessageExtention richExtention = new FileMessageExtention(richMessageBody.getTitle(),
                    richMessageBody.getWebSite(), richMessageBody.getSummary(), richMessageBody.getIconUrl());
            message.setBody("rich text msg");
            message.addExtension(richExtention);
        } else {
            message.setBody("file msg");
        }
        FileMessageExtention packetExtention = (FileMessageExtention) cmMessage.getAttribute(EXTENTION_FILEMESSAGE);
        if (packetExtention != null) {
            message.addExtension(packetExtention);
        }
        if (cmMessage.getExtra() != null) {
            ExtraMessageData extraMessageData = new ExtraMessageData(cmMessage.getExtra());
            message.addExtension(extraMessageData);
        }
        int leftTimes = CUSTOM_DEFAULT_TRY_TIMES;
        boolean flag = true;
        // The done flag is checked at the start of every attempt, so release() stops the loop with
        // a "not connected" error before the next send.
        while (flag) {
            if (!isResendMessageAllowed()) {
                cmMessage.setStatus(3);
                callBack.onError(cmMessage, "not connected");
                break;
            }
            String user = SdkUtils.getAddressFromString(cmMessage.getTo(), true);
            MultiUserChat muc = mucs.get(user);
            XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
            // Like the other workers, a missing connection waits 4 seconds and then fails with no
            // retry.
            if (null == connection) {
                cmMessage.setStatus(3);
                try {
                    logger.w("sendChatMessageInBackGround try sleep 4s");
                    Thread.sleep(CUSTOM_DEFAULT_SHORT_TIME_SPAN);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                callBack.onError(cmMessage, "not connected");
                break;
            } else {
                String room = SdkUtils.getJidWithServiceName(user, true);
                if (muc == null) {
                    // The lock and the second lookup give one MultiUserChat per group even when
                    // several pool threads miss the cache at once; getMUCByGroupId uses the same
                    // lock.
                    synchronized (this) {
                        muc = mucs.get(user);
                        if (muc == null) {
                            muc = new MultiUserChat(connection, room);
                            mucs.put(user, muc);
                        }
                    }
                }
                if (connection.isConnected() && connection.isAuthenticated()) {
                    try {
                        // 创建一个包过滤器（发送包的id）
                        PacketFilter fileter = new AndFilter(
                                new PacketIDFilter(message.getPacketID()),
                                new PacketTypeFilter(Message.class));
                        ((AndFilter) fileter).setSendPingIfNoResponse(true);
                        // 创建一个包收集器
                        PacketCollector collector = connection
                                .createPacketCollector(fileter);
                        XMPPConnectionManager.getInstance().sendOnlinePacket();
                        muc.sendMessage(message);
                        Packet packet = collector.nextResultOrThrow(CUSTOMDEFAULTPACKETREPLYTIMEOUT);
                        if (null != packet && packet instanceof Message) {
                            cmMessage.setGuid(((Message) packet).getGuid());
                        }
                        try {
                            cmMessage.setProgress(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            cmMessage.setStatus(2);
                            callBack.onSuccess(cmMessage);
                            break;
                        } catch (Exception e) {
                            logger.w("onSuccess 回调里出现异常");
                            e.printStackTrace();
                            break;
                        }
                    } catch (Exception e) {
                        logger.e("send failed,start to e.printStackTrace，packetId:"
                                + message.getPacketID());
                        e.printStackTrace();
                        // The error text passed to the callback depends on the exception message:
                        // exactly "forbidden" or "recipient-unavailable" is passed on as it is,
                        // any message containing "not active" becomes "group not active", and
                        // anything else is passed through unchanged.
                        if (null != e.getMessage()) {
                            cmMessage.setStatus(3);
                            if (e.getMessage().equals("recipient-unavailable")) {
                                callBack.onError(cmMessage, "recipient-unavailable");
                                break;
                            } else if (e.getMessage().equals("forbidden")) {
                                callBack.onError(cmMessage, "forbidden");
                                break;
                            } else if (e.getMessage().contains("not active")) {
                                callBack.onError(cmMessage, "group not active");
                                break;
                            } else if (e.getMessage().contains("Originator not in group")) {
                                callBack.onError(cmMessage, e.getMessage());
                                break;
                            } else {
                                callBack.onError(cmMessage, e.getMessage());
                                break;
                            }
                        }
                    }
                }
            }
            // Decremented only after an attempt that threw an exception with a null message, or
            // one skipped because the connection was not authenticated.
            leftTimes--;
            if (leftTimes > 0) {
                try {
                    logger.w("sendGroupChatMessageInBackGround try sleep");
                    Thread.sleep(CUSTOM_DEFAULT_TRY_TIME_SPAN);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                cmMessage.setStatus(3);
                callBack.onError(cmMessage, "消息报文发送失败");
                break;
            }
        }

    }

    /**
     * True for null, the empty string or a path that is exactly "/"; any other value, existing or
     * not, counts as non-empty.
     */
    private boolean checkFileEmpty(String filePath) {
        if (TextUtils.isEmpty(filePath)
                || filePath.equals("/")) {
            return true;
        }
        return false;
    }

    /**
     * Accepts only chat types 0, 1 and 2 and logs every other value.
     */
    private boolean isValidChatType(int chatType) {
        if (chatType == 0
                || chatType == 1
                || chatType == 2) {
        } else {
            logger.e("isValidChatType(), IllegalArgument chatType ");
            return false;
        }
        return true;
    }

    /**
     * Checks run in this order: chat type, empty path, image suffix, existence, non-zero length,
     * size below 10 * 1024 * 1024 = 10485760 bytes (a file of exactly that size is rejected), then
     * a bounds-only decode. Each failure reports through the callback and stops; only a file
     * passing all of them is uploaded.
     */
    private void sendMessagePic(final CMMessage cmMessage, final CMChatListener.CallBack callBack) {
        if (isValidChatType(cmMessage.getChatType())) {
            String filePath = cmMessage.getMessageBody().getContent();
            if (checkFileEmpty(filePath)) {
                callBack.onError(cmMessage, "传入文件路径不能为空");
                logger.e("传入文件路径不能为空");
                return;
            }
            if (checkFileformat(1, filePath)) {
                BitmapFactory.Options options = null;
                File sourceImgFile = new File(filePath);
                if (!sourceImgFile.exists()) {
                    callBack.onError(cmMessage, "文件不存在");
                    logger.e("文件不存在");
                    return;
                }
                if (sourceImgFile.length() <= 0) {
                    callBack.onError(cmMessage, "文件内容不能为空");
                    logger.e("文件内容不能为空");
                    return;
                }
                if (sourceImgFile.length() >= 10 * 1024 * 1024) {
                    callBack.onError(cmMessage, "文件大小过大");
                    logger.e("文件大小过大");
                    return;
                }
                options = new BitmapFactory.Options();
                // Decodes only the header to read width and height without loading the pixels; a
                // non-positive width or height then marks the file as not decodable.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                if (options.outWidth > 0 && options.outHeight > 0) {
                    int degree = ImageUtil.readPictureDegree(filePath);
                    // A rotation of 90 or 270 degrees swaps the stored sides: a file stored as
                    // 4000 wide and 3000 high with 90 degrees recorded is reported as 3000 wide
                    // and 4000 high; 0 or 180 degrees keeps the stored sides.
                    boolean changeRatio = (degree % 180 == 0) ? false : true;

                    ((ImageMessageBody) (cmMessage.getMessageBody())).setHeight(changeRatio ? options.outWidth
                            : options.outHeight);
                    ((ImageMessageBody) (cmMessage.getMessageBody())).setWidth(changeRatio ? options.outHeight
                            : options.outWidth);
                    // Content type -1 makes the uploaded extension carry -1 as its file type as
                    // well, because buildFileMessageExtention reads the content type after this
                    // change.
                    if (SdkUtils.isGifImage(filePath)) {
                        cmMessage.setContentType(-1);
                    }
                    FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask(cmMessage, callBack);
                    // The upload runs on the manager's pool and holds one of its five threads for
                    // its whole retry loop; like any AsyncTask start, this call must be made on
                    // the main thread.
                    fileUploadAsyncTask.executeOnExecutor(executorService, sourceImgFile);
                } else {
                    callBack.onError(cmMessage, "传入图片不合法，非图片内容");
                    logger.e("传入图片不合法，非图片内容");
                    return;
                }
            } else {
                callBack.onError(cmMessage, "传入图片文件格式错误，不支持的图片格式");
                return;
            }
        } else {
            callBack.onError(cmMessage, "传入会话类型参数错误，不支持的会话类型");
            return;
        }

    }
    /**
     * Same checks as images except the suffix list is the broad type 6 list and no size limit or
     * decode step applies, so a file of any positive length is uploaded.
     */
    private void sendMessageFile(final  CMMessage cmMessage,final CMChatListener.CallBack callBack) {
        /**
         * 文件路径 文件格式检查
         */
        if(isValidChatType(cmMessage.getChatType())){
            String filePath = cmMessage.getMessageBody().getContent();
            if(checkFileEmpty(filePath)){
                callBack.onError(cmMessage,"传入文件路径不能为空");
                return;
            }
            if (checkFileformat(6, filePath)) {
                File sourceFile = new File(filePath);
                if(!sourceFile.exists()){
                    callBack.onError(cmMessage,"文件不存在");
                    return;
                }
                if(sourceFile.length() <= 0){
                    callBack.onError(cmMessage,"文件内容不能为空");
                    return;
                }
                FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask(cmMessage, callBack);
                fileUploadAsyncTask.executeOnExecutor(executorService, sourceFile);
            }else{
                callBack.onError(cmMessage,"传入文件格式错误，不支持的文件格式");
                return;
            }
        }else{
            callBack.onError(cmMessage,"传入会话类型参数错误，不支持的会话类型");
            return;
        }
    }

    /**
     * Location content needs a snapshot image and a position. The checks run in order: chat type,
     * empty path, coordinates, address, image suffix, existence, non-zero length and a size below
     * 10485760 bytes.
     */
    private void sendMessageLocation(final CMMessage cmMessage, final CMChatListener.CallBack callBack) {
        if (isValidChatType(cmMessage.getChatType())) {
            LocationMessageBody locationMessageBody = (LocationMessageBody) cmMessage.getMessageBody();
            String filePath = cmMessage.getMessageBody().getContent();
            BitmapFactory.Options options = null;
            if (checkFileEmpty(filePath)) {
                callBack.onError(cmMessage, "传入文件路径不能为空");
                return;
            }
            /**
             * 经纬度判断
             */
            String locationDesc = locationMessageBody.getAddress();
            double longtitudu = locationMessageBody.getLongitude();
            double latitude = locationMessageBody.getLatitude();
            // The ranges are inclusive: latitude 90.0 and longitude -180.0 pass, while latitude
            // 90.1 is rejected.
            if (longtitudu < -180 || longtitudu > 180 || latitude < -90
                    || latitude > 90) {
                callBack.onError(cmMessage, "经纬度输入错误，纬度介于-90~90，经度介于-180~180");
            } else if (null == locationDesc) {
                callBack.onError(cmMessage, "位置地址描述不能为空");
            } else {
                if (checkFileformat(1, filePath)) {
                    File sourceImgFile = new File(filePath);
                    if (!sourceImgFile.exists()) {
                        callBack.onError(cmMessage, "文件不存在");
                        return;
                    }
                    if (sourceImgFile.length() <= 0) {
                        callBack.onError(cmMessage, "文件内容不能为空");
                        return;
                    }
                    if (sourceImgFile.length() >= 10 * 1024 * 1024) {
                        callBack.onError(cmMessage, "文件大小过大");
                        return;
                    }
                    options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // Unlike the image path, the decoded size is stored without checking that
                    // decoding worked and without any rotation adjustment.
                    BitmapFactory.decodeFile(filePath, options);
                    locationMessageBody.setHeight(options.outHeight);
                    locationMessageBody.setWidth(options.outWidth);
                    FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask(cmMessage, callBack);
                    // execute() uses AsyncTask's own default executor rather than the manager
                    // pool, so this upload does not take one of the five pool threads; its loop
                    // still stops when the done flag is set.
                    fileUploadAsyncTask.execute(sourceImgFile);
                } else {
                    callBack.onError(cmMessage, "传入图片文件格式错误，不支持的图片格式");
                }
            }
        } else {
            callBack.onError(cmMessage, "传入会话类型参数错误，不支持的会话类型");
            return;
        }
    }

    /**
     * There is no empty-path check here: an empty path fails as "文件不存在", because no file exists at
     * that path. The size limits run before the suffix check, and only ".mp3" and ".amr" files are
     * accepted.
     */
    private void sendMessageVoiceMail(final CMMessage cmMessage, final CMChatListener.CallBack callBack) {
        if (isValidChatType(cmMessage.getChatType())) {
            String filePath = cmMessage.getMessageBody().getContent();
            File sourceFile = new File(filePath);
            if (!sourceFile.exists()) {
                callBack.onError(cmMessage, "文件不存在");
                return;
            }
            if (sourceFile.length() <= 0) {
                callBack.onError(cmMessage, "文件内容不能为空");
                return;
            }
            if (sourceFile.length() >= 10 * 1024 * 1024) {
                callBack.onError(cmMessage, "文件大小过大");
                return;
            }
            if (checkFileformat(2, filePath)) {
                FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask(cmMessage, callBack);
                fileUploadAsyncTask.executeOnExecutor(executorService, sourceFile);
            } else {
                callBack.onError(cmMessage, "传入语音文件格式错误，不支持的语音格式");
                return;
            }

        } else {
            callBack.onError(cmMessage, "传入会话类型参数错误，不支持的会话类型");
            return;
        }
    }

    /**
     * Same order as the voicemail path, but with the video suffix list; every failure ends in an
     * onError callback.
     */
    private void sendMessageVideo(final CMMessage cmMessage, final CMChatListener.CallBack callBack) {
        if (isValidChatType(cmMessage.getChatType())) {
            String filePath = cmMessage.getMessageBody().getContent();
            File sourceFile = new File(filePath);
            if (!sourceFile.exists()) {
                callBack.onError(cmMessage, "文件不存在");
                return;
            }
            if (sourceFile.length() <= 0) {
                callBack.onError(cmMessage, "文件内容不能为空");
                return;
            }
            if (sourceFile.length() >= 10 * 1024 * 1024) {
                callBack.onError(cmMessage, "文件大小过大");
                return;
            }
            if (checkFileformat(4, filePath)) {
                FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask(cmMessage, callBack);
                fileUploadAsyncTask.executeOnExecutor(executorService, sourceFile);
            } else {
                callBack.onError(cmMessage, "传入视频文件格式错误，不支持的视频格式");
            }
        } else {
            callBack.onError(cmMessage, "传入会话类型参数错误，不支持的会话类型");
            return;
        }
    }

    /**
     * Identical checks to voicemail (existence, non-zero length, below 10485760 bytes, ".mp3" or
     * ".amr"), with the upload run on the manager pool.
     */
    private void sendMessageAudio(CMMessage cmMessage, CMChatListener.CallBack callBack) {
        /**
         * 文件路径 文件格式检查
         */
        if (isValidChatType(cmMessage.getChatType())) {
            String filePath = cmMessage.getMessageBody().getContent();
            File sourceFile = new File(filePath);
            if (!sourceFile.exists()) {
                callBack.onError(cmMessage, "文件不存在");
                return;
            }
            if (sourceFile.length() <= 0) {
                callBack.onError(cmMessage, "文件内容不能为空");
                return;
            }
            if (sourceFile.length() >= 10 * 1024 * 1024) {
                callBack.onError(cmMessage, "文件大小过大");
                return;
            }
            if (checkFileformat(2, filePath)) {
                {
                    FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask(cmMessage, callBack);
                    fileUploadAsyncTask.executeOnExecutor(executorService, sourceFile);
                }
            } else {
                callBack.onError(cmMessage, "传入语音文件格式错误，不支持的语音格式");
            }

        } else {
            callBack.onError(cmMessage, "传入会话类型参数错误，不支持的会话类型");
            return;
        }
    }

    /**
     * 文件格式
     *
     * @param fileMode 文件类型
     * @param filePath 文件路径
     */
    private boolean checkFileformat(int fileMode, String filePath) {
        boolean checkResult = false;
        filePath = filePath.toLowerCase();
        switch (fileMode) {
            case 2:
                if (filePath.endsWith(".mp3") || filePath.endsWith(".amr")) {
                    checkResult = true;
                }
                break;
            case 1:
                if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg")
                        || filePath.endsWith(".png") || filePath.endsWith(".bmp")
                        || filePath.endsWith(".gif")) {
                    checkResult = true;
                }
                break;
            case 4:
                if (filePath.endsWith(".rmvb") || filePath.endsWith(".avi")
                        || filePath.endsWith(".rm") || filePath.endsWith(".mpg")
                        || filePath.endsWith(".mpeg") || filePath.endsWith(".mov")
                        || filePath.endsWith(".wmv") || filePath.endsWith(".asf")
                        || filePath.endsWith(".dat") || filePath.endsWith(".asx")
                        || filePath.endsWith(".mp4") || filePath.endsWith(".3gp")) {
                    checkResult = true;
                }
                break;
            case 6:
                if (filePath.endsWith(".bmp") || filePath.endsWith(".gif")
                        || filePath.endsWith(".jpeg") || filePath.endsWith(".jpeg2000")
                        || filePath.endsWith(".jp2") || filePath.endsWith(".tiff")
                        || filePath.endsWith(".psd") || filePath.endsWith(".png")
                        || filePath.endsWith(".svg") || filePath.endsWith(".pcx")
                        || filePath.endsWith(".dxf") || filePath.endsWith(".wmf")
                        || filePath.endsWith(".emf") || filePath.endsWith(".lic")
                        || filePath.endsWith(".fli") || filePath.endsWith(".flc")
                        || filePath.endsWith(".eps") || filePath.endsWith(".tga")
                        || filePath.endsWith(".jpg") || filePath.endsWith(".wma")
                        || filePath.endsWith(".mp3") || filePath.endsWith(".wav")
                        || filePath.endsWith(".mid") || filePath.endsWith(".mp1")
                        || filePath.endsWith(".mp2") || filePath.endsWith(".amr")
                        || filePath.endsWith(".wma") || filePath.endsWith(".m4a")
                        || filePath.endsWith(".aac") || filePath.endsWith(".rmvb")
                        || filePath.endsWith(".avi") || filePath.endsWith(".rm")
                        || filePath.endsWith(".mpg") || filePath.endsWith(".mpeg")
                        || filePath.endsWith(".mov") || filePath.endsWith(".wmv")
                        || filePath.endsWith(".asf") || filePath.endsWith(".dat")
                        || filePath.endsWith(".asx") || filePath.endsWith(".wvx")
                        || filePath.endsWith(".mpe") || filePath.endsWith(".mpa")
                        || filePath.endsWith(".mp4") || filePath.endsWith(".3gp")
                        || filePath.endsWith(".apk") || filePath.endsWith(".ipa")
                        || filePath.endsWith(".doc") || filePath.endsWith(".docx")
                        || filePath.endsWith(".ppt") || filePath.endsWith(".pptx")
                        || filePath.endsWith(".xls") || filePath.endsWith(".xlsx")
                        || filePath.endsWith(".txt") || filePath.endsWith(".plist")
                        || filePath.endsWith(".vcf")) {
                    checkResult = true;
                }
                break;
        }
        return checkResult;
    }


    /**
     * A shut-down pool reports "not connected" at once on the caller thread; otherwise the
     * multi-recipient worker runs later on a pool thread and reports from there.
     */
    private void submitMutilChatMessage(final CMMessage cmMessage,
                                        final CMChatListener.CallBack callBack) {
        if (executorService == null || executorService.isShutdown()) {
            if (callBack != null) {
                callBack.onError(cmMessage, "not connected");
            }
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                sendPacketMessageInBackGround(cmMessage, callBack);
            }
        });
    }

    /**
     * Same rule as the multi-recipient helper, queueing the one-to-one worker instead.
     */
    private void submitChatMessage(final CMMessage cmMessage,
                                   final CMChatListener.CallBack callBack) {
        if (executorService == null || executorService.isShutdown()) {
            if (callBack != null) {
                callBack.onError(cmMessage, "not connected");
            }
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                sendChatMessageInBackGround(cmMessage, callBack);
            }
        });
    }

    /**
     * Sets status 1 and reports progress -1 unless the message's progress is exactly 99, in which
     * case nothing is reported.
     */
    private void setProgressPrepared(final CMMessage cmMessage, final CMChatListener.CallBack callBack) {
        if (cmMessage.getProgress() != 99) {
            cmMessage.setStatus(1);
            callBack.onProgress(cmMessage, -1);
        }
    }

    /**
     * Routes by chat type only: 0 to the one-to-one worker, 1 to the group worker and 2 to the
     * multi-recipient worker, each after the preparation callback. Any other chat type fails
     * through the callback without queueing.
     */
    private void doSubmitMessageToExecutor(CMMessage cmMessage, CMChatListener.CallBack callBack) {
        if (cmMessage.getChatType() == 0) {
            setProgressPrepared(cmMessage, callBack);
            submitChatMessage(cmMessage, callBack);
        } else if (cmMessage.getChatType() == 1) {
            setProgressPrepared(cmMessage, callBack);
            submitGroupChatMessage(cmMessage, callBack);
        } else if (cmMessage.getChatType() == 2) {
            setProgressPrepared(cmMessage, callBack);
            submitMutilChatMessage(cmMessage, callBack);
        } else {
            callBack.onError(cmMessage, "传入会话类型参数错误，不支持的会话类型");
        }
    }

    /**
     * Same rule as the other submit helpers, queueing the group worker.
     */
    private void submitGroupChatMessage(final CMMessage cmMessage,
                                        final CMChatListener.CallBack callBack) {
        if (executorService == null || executorService.isShutdown()) {
            if (callBack != null) {
                callBack.onError(cmMessage, "not connected");
            }
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                sendGroupChatMessageInBackGround(cmMessage, callBack);
            }
        });
    }

    public void addMUC(String username, MultiUserChat muc) {
        if (username.contains("@")) {
            username = username.split("@")[0];
        }
        mucs.put(username, muc);
    }

    /**
     * Removes the key as given with no stripping, so only a bare group id removes an entry that
     * addMUC stored.
     */
    public void removeMUC(String username) {
        mucs.remove(username);
    }

    public synchronized MultiUserChat getMUCByGroupId(String username) throws SmackException.NotConnectedException {
        SdkUtils.checkGroupId(username);
        if (username.contains("@")) {
            username = username.split("@")[0];
        }
        MultiUserChat muc = mucs.get(username);
        XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
        if (null != connection) {
            if (muc == null) {
                muc = new MultiUserChat(connection, SdkUtils.getJidWithServiceName(username, true));
                addMUC(username, muc);
            }
            return muc;
        } else {
            throw new SmackException.NotConnectedException();
        }
    }

    /**
     * Uploads one file and then queues its message. onPreExecute reports status 1 and progress -1,
     * doInBackground posts the file with retries, onProgressUpdate relays percentages, and
     * onPostExecute turns the server's JSON reply into a FileMessageExtention and hands the
     * message to chat-type routing. resultJson is written by uploadFile on the background thread
     * and read later in onPostExecute.
     */
    private class FileUploadAsyncTask extends AsyncTask<File, Integer, Boolean> {

        private CMMessage cmMessage;
        private CMChatListener.CallBack callBack;
        private String resultJson;
        /**
         * Length of the whole multipart entity, used as the denominator of the progress
         * percentage.
         */
        private long totalSize;

        public FileUploadAsyncTask(CMMessage cmMessage, CMChatListener.CallBack callBack) {
            this.cmMessage = cmMessage;
            this.callBack = callBack;
        }

        @Override
        protected void onPreExecute() {
            logger.i("onPreExecute");
            cmMessage.setStatus(1);
            callBack.onProgress(cmMessage, -1);
        }

        @Override
        protected Boolean doInBackground(File... params) {
            logger.w("doInBackground");
            // The form carries two parts, a text part "fileName" with the file's name and a file
            // part "file", encoded as UTF-8 in browser-compatible mode.
            MultipartEntityBuilder entitys = MultipartEntityBuilder.create();
            entitys.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            entitys.setCharset(Charset.forName("UTF-8"));// 设置请求的编码格式
            File sourceImgFile = params[0];
            entitys.addTextBody("fileName", sourceImgFile.getName());
            entitys.addPart("file", new FileBody(sourceImgFile));
            logger.w("文件路径：" + sourceImgFile.getAbsolutePath());
            HttpEntity httpEntity = entitys.build();
            totalSize = httpEntity.getContentLength();
            ProgressListener progressListener = new ProgressListener() {
                @Override
                public void transferred(long transferedBytes) {
                    // The product is taken in long arithmetic before the cast: 500000 of 2000000
                    // bytes sent gives 500000 * 100 / 2000000 = 25.
                    publishProgress((int) (transferedBytes * 100 / totalSize));
                }
            };
            ProgressOutHttpEntity progressHttpEntity = new ProgressOutHttpEntity(
                    httpEntity, progressListener);
            // The same wrapped entity is posted on every attempt, and each failed attempt is
            // followed by a 20 second pause while attempts remain; release() ends the loop through
            // the done flag.
            int leftTimes = CUSTOM_DEFAULT_TRY_TIMES;
            String url = CMChatConfig.ServerConfig.getNewFileServerAddress();
            logger.w("url:" + url);
            while (isResendMessageAllowed()) {
                boolean result = uploadFile(url, progressHttpEntity);
                if (result) {
                    return true;
                } else {
                    leftTimes--;
                }
                if (leftTimes > 0) {
                    try {
                        Thread.sleep(CUSTOM_DEFAULT_TRY_TIME_SPAN);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    return false;
                }
            }
            return false;
        }

        /**
         * Calls back only when the percentage changes, so repeated equal values produce one
         * callback; an exception from the callback is printed and swallowed.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            int curProgress = progress[0];
            if (curProgress != cmMessage.getProgress()) {
                cmMessage.setProgress(curProgress);
                try {
                    callBack.onProgress(cmMessage, curProgress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * A false result, or a JSON reply that cannot be parsed, ends in "文件上传失败"; only a parsed
         * reply attaches the extension and queues the message for sending.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                try {
                    cmMessage.setAttribute(EXTENTION_FILEMESSAGE,
                            buildFileMessageExtention(cmMessage, resultJson));
                    doSubmitMessageToExecutor(cmMessage, callBack);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onError(cmMessage, "文件上传失败");
                }
            } else {
                callBack.onError(cmMessage, "文件上传失败");
            }
        }


        /**
         * Reads links from the server reply with optString, which yields an empty string for a
         * missing key, so an absent link becomes "" rather than null. The links are also copied
         * back onto the message body, which lets the message later be forwarded without another
         * upload. For a location, the middle link slot is filled from "original_link".
         */
        private FileMessageExtention buildFileMessageExtention(CMMessage cmMessage, String result) throws JSONException {
            JSONObject o = new JSONObject(result);
            FileMessageBody fileMessageBody = ((FileMessageBody) cmMessage
                    .getMessageBody());
            FileMessageExtention packetExtension = new FileMessageExtention(fileMessageBody.getFileName(), cmMessage.getContentType());
            if (fileMessageBody instanceof AudioMessageBody) {
                packetExtension.setDuration(((AudioMessageBody) fileMessageBody).getDuration());
                packetExtension.setFileLength(fileMessageBody.getFileLength());
                packetExtension.setOriginal_link(o.optString("original_link"));
                ((FileMessageBody) cmMessage.getMessageBody()).setOriginalUri(packetExtension.getOriginal_link());
            } else if (fileMessageBody instanceof ImageMessageBody) {
                packetExtension.setOriginal_link(o.optString("original_link"));
                packetExtension.setLarge_link(o.optString("large_link"));
                packetExtension.setMiddle_link(o.optString("middle_link"));
                packetExtension.setSmall_link(o.optString("small_link"));
                packetExtension.setWidth(((ImageMessageBody) fileMessageBody).getWidth());
                packetExtension.setHeight(((ImageMessageBody) fileMessageBody).getHeight());
                packetExtension.setFileLength(fileMessageBody.getFileLength());
                ((FileMessageBody) cmMessage.getMessageBody()).setOriginalUri(packetExtension.getOriginal_link());
                ((ImageMessageBody) cmMessage.getMessageBody()).setLargeUri(packetExtension.getLarge_link());
                ((ImageMessageBody) cmMessage.getMessageBody()).setMiddleUri(packetExtension.getMiddle_link());
                ((ImageMessageBody) cmMessage.getMessageBody()).setSmallUri(packetExtension.getSmall_link());
            } else if (fileMessageBody instanceof VideoMessageBody) {
                packetExtension.setOriginal_link(o.optString("original_link"));
                packetExtension.setMiddle_link(o.optString("middle_link"));
                packetExtension.setDuration(((VideoMessageBody) fileMessageBody).getDuration());
                packetExtension.setFileLength(fileMessageBody.getFileLength());

                // Width is the text between the first "_" and the last "_", and height the text
                // between the last "_" and the last "|": a value such as "v_640_480|" gives width
                // 640 and height 480. An empty or missing value leaves both sizes unset.
                String measure = o.optString("measure");
                if (!TextUtils.isEmpty(measure)) {
                    packetExtension.setWidth(
                            Integer.valueOf(measure.substring(measure.indexOf("_") + 1, measure.lastIndexOf("_"))));
                    packetExtension.setHeight(
                            Integer.valueOf(measure.substring(measure.lastIndexOf("_") + 1, measure.lastIndexOf("|"))));
                }
                ((FileMessageBody) cmMessage.getMessageBody()).setOriginalUri(packetExtension.getOriginal_link());
                ((VideoMessageBody) cmMessage.getMessageBody()).setThumbnailUrl(packetExtension.getMiddle_link());
            } else if (fileMessageBody instanceof VoiceMailMessageBody) {
                packetExtension.setDuration(((VoiceMailMessageBody) fileMessageBody).getDuration());
                packetExtension.setFileLength(fileMessageBody.getFileLength());
                packetExtension.setOriginal_link(o.optString("original_link"));
                ((FileMessageBody) cmMessage.getMessageBody()).setOriginalUri(packetExtension.getOriginal_link());
            } else if (fileMessageBody instanceof LocationMessageBody) {
                packetExtension.setOriginal_link(o.optString("original_link"));
                packetExtension.setLarge_link(o.optString("large_link"));
                packetExtension.setMiddle_link(o.optString("original_link"));
                packetExtension.setSmall_link(o.optString("small_link"));
                packetExtension.setLatitude(((LocationMessageBody) fileMessageBody).getLatitude());
                packetExtension.setLongitude(((LocationMessageBody) fileMessageBody).getLongitude());
                packetExtension.setLocationDesc(((LocationMessageBody) fileMessageBody).getAddress());
                packetExtension.setWidth(((LocationMessageBody) fileMessageBody).getWidth());
                packetExtension.setHeight(((LocationMessageBody) fileMessageBody).getHeight());
                packetExtension.setFileLength(fileMessageBody.getFileLength());
                ((FileMessageBody) cmMessage.getMessageBody()).setOriginalUri(packetExtension.getOriginal_link());
            } else if (fileMessageBody instanceof FileMessageBody) {
                packetExtension.setOriginal_link(o.optString("original_link"));
                packetExtension.setFileLength(fileMessageBody.getFileLength());
                ((FileMessageBody) cmMessage.getMessageBody()).setOriginalUri(packetExtension.getOriginal_link());
            }
            return packetExtension;
        }

        /**
         * 上传文件
         *
         * @param urlStr
         * @return
         */
        public Boolean uploadFile(String urlStr, ProgressOutHttpEntity progressHttpEntity) {
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(
                    "http.protocol.version", HttpVersion.HTTP_1_1);
            httpClient.getParams().setParameter(
                    "http.connection.timeout", 5000);
            HttpPost httpPost = new HttpPost(urlStr);
            httpPost.setEntity(progressHttpEntity);
            try {
                HttpResponse response = httpClient.execute(httpPost);
                logger.w("status code:" + response.getStatusLine().getStatusCode());
                if (response.getStatusLine().getStatusCode() == 200) {
                    // 接收服务器返回的响应数据
                    HttpEntity resEntity = response.getEntity();
                    if (resEntity != null) {
                        // 读取服务器返回的响应数据
                        resultJson = EntityUtils.toString(resEntity, "utf-8");
                        logger.w("返回json值：" + resultJson);
                        return true;
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (httpClient != null && httpClient.getConnectionManager() != null) {
                    // 最后要关闭HttpClient对象的连接管理器
                    httpClient.getConnectionManager().shutdown();
                }
            }
            return false;
        }

    }


}
