/*
 * Turns incoming IM packets, pulled history, server push notices, call outcomes and received mail
 * into local Message rows, and keeps groups, conversations and notifications in step with them.
 * The on-received methods map a CMMessage's content type and extra tag to Message fields. They
 * derive the read flag from mCurrentRecipient and, for unread messages, post a delayed
 * notification through the two main-looper handlers. Group-info packets go through
 * parseGroupMessage, which routes each GroupInfo subtype to a handler that edits the stored
 * GroupEQ and builds a notice row. Media downloads are queued either at once or later through
 * onAddDownloadTask, and their callbacks write the local file path back. Most public entry points
 * are synchronized on the single shared instance; the recipient setters, parseGroupMessage,
 * onAddDownloadTask, call-record saving and mail saving are not.
 */
package com.evrerel.ercs.message.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.event.conference.TeleconfTimeInsufficientEvent;
import com.evrerel.ercs.app.event.main.KickedOutEvent;
import com.evrerel.ercs.app.event.message.GroupEditEvent;
import com.evrerel.ercs.app.event.message.GroupOperateEvent;
import com.evrerel.ercs.app.event.workmoment.CircleNotifyEvent;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.utils.xutils.exception.HttpException;
import com.evrerel.ercs.common.utils.xutils.http.ResponseInfo;
import com.evrerel.ercs.common.utils.xutils.http.callback.RequestCallBack;
import com.evrerel.ercs.conference.constant.ConferenceStatus;
import com.evrerel.ercs.conference.manager.TeleConferenceManager;
import com.evrerel.ercs.contact.ContactMgr;
import com.evrerel.ercs.k9mail_library.Address;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.message.bean.DownloadTask;
import com.evrerel.ercs.message.jimao.manager.JiMaoManager;
import com.evrerel.ercs.message.manager.DownloadManager;
import com.evrerel.ercs.message.manager.GroupManager;
import com.evrerel.ercs.message.manager.MessageManager;
import com.evrerel.ercs.message.manager.NotificationManager;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.evrerel.ercs.talk.util.VoIPUtil;
import com.evrerel.ercs.task.manager.TaskMgr;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;
import com.selrilin.sdk.entity.groupinfo.AddMembersMessage;
import com.selrilin.sdk.entity.groupinfo.CreateGroupMessage;
import com.selrilin.sdk.entity.groupinfo.ExitGroupMessage;
import com.selrilin.sdk.entity.groupinfo.GroupDestroyedMessage;
import com.selrilin.sdk.entity.groupinfo.GroupInfo;
import com.selrilin.sdk.entity.groupinfo.KickMemberMessage;
import com.selrilin.sdk.entity.groupinfo.NickChangedMessage;
import com.selrilin.sdk.entity.groupinfo.OwnerChangedMessage;
import com.selrilin.sdk.entity.groupinfo.SetNameMessage;
import com.selrilin.sdk.entity.messagebody.AtTextMessageBody;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.LocationMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.RichTextMessageBody;
import com.selrilin.sdk.manager.CMIMHelper;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mobile.voip.sdk.callback.VoIP;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.util.TextUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MessageReceiver {
    /**
     * Lazily created singleton. It is volatile so that the double-checked locking in getInstance
     * publishes a fully built instance to other threads.
     */
    private static volatile com.evrerel.ercs.message.service.MessageReceiver mMessageReceiver = null;
    /**
     * Address of the conversation the user has open, either a peer's "uid_corpId" or a group id.
     * Live messages whose sender or group equals it get read 0 and raise no notification, and the
     * mail and call-record savers use it the same way. It starts as, and is cleared back to, the
     * empty string.
     */
    private String mCurrentRecipient = "";

    private MessageReceiver() {

    }

    /**
     * The unsynchronized first test avoids taking the class lock once the instance exists. The
     * second test inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static com.evrerel.ercs.message.service.MessageReceiver getInstance() {
        if (mMessageReceiver == null) {
            synchronized (com.evrerel.ercs.message.service.MessageReceiver.class) {
                if (mMessageReceiver == null) {
                    mMessageReceiver = new com.evrerel.ercs.message.service.MessageReceiver();
                }
            }
        }
        return mMessageReceiver;
    }

    /**
     * Resets to the empty string, so later messages are no longer matched against a previously
     * open conversation.
     */
    public void clearCurrentRecipient() {
        mCurrentRecipient = "";
    }

    public void setCurrentRecipient(String address) {
        mCurrentRecipient = address;
    }

    public String getCurrentRecipient() {
        return mCurrentRecipient;
    }

    /**
     * Live-push entry point: same as passing recvFromPull false, so the group row is ensured and
     * image or voice downloads start immediately.
     */
    public synchronized com.evrerel.ercs.app.db.bean.Message onReceivedGroupMessage(CMMessage cmMessage) {
        return onReceivedGroupMessage(cmMessage, false);
    }

    /**
     * Overwrites the in-memory group's name, member uid list, type and chairman from a server
     * fetch. The first member whose membership is "owner" becomes chairman; if none is found, the
     * old chairman stays. Nothing is persisted here, so callers save the group afterwards. When
     * the full fetch throws, only the name is retried through a lighter server call. Any field
     * already set before the first exception keeps its new value, and a second failure leaves the
     * rest unchanged.
     */
    private void updateGroup(GroupEQ group, String groupId) {
        try {
            CMGroup cmGroup = CMIMHelper.getCmGroupManager().getGroupInfoFromServer(groupId);
            group.setSubject(cmGroup.getGroupName());
            group.setMembers(MsgUtils.getGroupMembersUid(cmGroup.getMembers(), null));
            // The server's group-type string maps to 1 when it equals this literal and to 0
            // otherwise; the same mapping is repeated wherever a CMGroup is read in this class.
            group.setType("qyfx".equals(cmGroup.getGroupType()) ? 1 : 0);
            for (CMMember cmMember : cmGroup.getMembers()) {
                if ("owner".equals(cmMember.getMemberShip())) {
                    group.setChairman(cmMember.getMemberId());
                    break;
                }
            }
        } catch (Exception e) {
            MyLogger.getLogger().e("MessageReceiver Exception: updateGroup excepiton:" + e.toString(), e);
            try {
                group.setSubject(CMIMHelper.getCmGroupManager().getGroupNamefromServer(groupId));
            } catch (Exception e1) {
                MyLogger.getLogger().e("MessageReceiver Exception:updateGroup excepiton:" + e1.toString(), e1);
            }
        }
    }

    /**
     * Ensures a GroupEQ exists for the message's group id. An existing row is returned for the
     * caller to edit. Otherwise a placeholder is built: sender as chairman, empty members, a
     * subject meaning unknown group, and the saved flag from an extra of "saved group". It is then
     * filled from the server by updateGroup and inserted, and null is returned; callers treat null
     * as nothing further to update. If a row appeared meanwhile, the uninserted placeholder is
     * returned instead.
     */
    public synchronized GroupEQ createGroupEQIfNotExist(CMMessage cmMessage) {
        String groupId = cmMessage.getGroupInfo().getGroupId();
        MyLogger.getLogger().d("MessageReceiver:createGroupEQIfNotExist");
        GroupEQ group = GroupDaoHelper.getInstance().getGroupByGroupId(groupId);
        if (group == null) {
            group = new GroupEQ();
            group.setGroup_id(groupId);
            group.setChairman(cmMessage.getFrom());
            group.setMembers("");
            group.setSubject("未知群");
            group.setPortrait("");
            group.setSave("saved group".equals(cmMessage.getExtra()) ? 1 : 0);
            updateGroup(group, groupId);
            // Re-reads after the blocking server round trip so that a row inserted by another
            // caller in the meantime is not duplicated.
            GroupEQ temp = GroupDaoHelper.getInstance().getGroupByGroupId(groupId);
            if (temp == null) {
                GroupDaoHelper.getInstance().addData(group);
                group = null;
            }
        }
        return group;
    }

    /**
     * Resolves or creates the conversation id for the message and stores it as a string. chatType
     * 1 and 8 key the conversation by group id, and 0 by sender address. Any other chatType leaves
     * conversation_id unset.
     */
    private void setMessageConversationId(com.evrerel.ercs.app.db.bean.Message message, CMMessage cmMessage, int chatType) {
        if (chatType == 1) {
            message.setConversation_id(""
                    + MsgUtils.getConvertionIdByAddressIfNoExits(cmMessage.getGroupInfo().getGroupId(), 1, new Date(cmMessage.getTime())));
        } else if (chatType == 0) {
            message.setConversation_id(""
                    + MsgUtils.getConvertionIdByAddressIfNoExits(cmMessage.getFrom(), 0, new Date(cmMessage.getTime())));
        } else if (chatType == 8) {
            message.setConversation_id(""
                    + MsgUtils.getConvertionIdByAddressIfNoExits(cmMessage.getGroupInfo().getGroupId(), 8, new Date(cmMessage.getTime())));
        }
    }

    /**
     * Builds an unsaved Message from a live or pulled group CMMessage; the caller stores it.
     * recvFromPull true skips the group-row check and the immediate media downloads, leaving the
     * downloads to onAddDownloadTask. The switch covers content types 0, 11, 16 and 17 as text, 1
     * as image, 2 as voice, and 10. After the switch, a status of 11 forces read 0, and a message
     * that is still unread schedules a delayed group notification.
     */
    public synchronized com.evrerel.ercs.app.db.bean.Message onReceivedGroupMessage(CMMessage cmMessage, boolean recvFromPull) {
        MyLogger.getLogger().d("MessageReceiver onReceived group Message");
        if (!recvFromPull) {
            createGroupEQIfNotExist(cmMessage);
        }

        com.evrerel.ercs.app.db.bean.Message message = new com.evrerel.ercs.app.db.bean.Message();
        // Jimao id defaults to 0, so non-jimao rows carry 0 rather than no value; only the jimao
        // branch replaces it.
        message.setJimaoId(0L);
        switch (cmMessage.getContentType()) {
            case 0:
            case 11:
            case 16:
            case 17:
                MyLogger.getLogger().d("MessageReceiver:onReceived group text Message");
                message.setTime(new Date(cmMessage.getTime()));
                message.setSend_recv(cmMessage.getSendOrRecv());
                message.setStatus(5);
                message.setContent_type(0);
                message.setAddress(cmMessage.getFrom());
                setMessageConversationId(message, cmMessage, 1);
                message.setPacket_id(cmMessage.getPacketId());
                message.setTask(0);
                message.setContent(cmMessage.getMessageBody().getContent());
                message.setGuid(cmMessage.getGuid());
                message.setExtra(cmMessage.getExtra());
                // 即毛
                if ("jimao".equals(cmMessage.getExtra())) {
                    message.setContent_type(-2);
                    // The content is JSON carrying the jimao id under "jid"; fastjson's
                    // getLongValue yields 0 when the key is absent. Jimao rows are forced to read
                    // 1 and skip the recipient-based read logic below.
                    JSONObject jimaoJson = JSON.parseObject(message.getContent());
                    message.setPlay(1);
                    message.setJimaoId(jimaoJson.getLongValue("jid"));
                    message.setRead(1);
                } else if ("location".equals(cmMessage.getExtra())) { // 位置分享
                    message.setContent_type(10);
                    // Location shares arrive as JSON text. Latitude and longitude are joined with
                    // an underscore into duration, so 31.2 and 121.5 give "31.2_121.5". A constant
                    // scale is stored rather than one measured from an image.
                    JSONObject locationObject = JSON.parseObject(message.getContent());
                    message.setDuration(locationObject.getString("latitude")
                            + "_" + locationObject.getString("longitude"));
                    message.setTitle(locationObject.getString("title"));
                    message.setThumb_url(locationObject.getString("url"));
                    message.setScale("0.62");
                } else if ("cloud_file".equals(cmMessage.getExtra())) {
                    message.setContent_type(5);
                    // fastjson's parseObject returns null for empty content, which this check
                    // covers. Name, path and size string fill title, origin url and scale.
                    JSONObject jContent = JSON.parseObject(message.getContent());
                    if (jContent != null) {
                        message.setTitle(jContent.getString("name"));
                        message.setOrigin_url(jContent.getString("path"));
                        message.setScale(jContent.getString("size_string"));
                    }
                } else if ("urlRichText".equals(cmMessage.getExtra())) {
                    message.setContent_type(12);
                    // Rich-text link fields map as subject to title, picture to thumb url,
                    // contentUrl to origin url, and preview to duration. For types 16 and 17,
                    // middle_url gets a fixed label (literally "sent by SMS") that marks the row.
                    JSONObject richTextObject = JSON.parseObject(message.getContent());
                    message.setTitle(richTextObject.getString("subject"));
                    message.setThumb_url(richTextObject.getString("picture"));
                    message.setOrigin_url(richTextObject.getString("contentUrl"));
                    message.setDuration(richTextObject.getString("preview"));
                    if (cmMessage.getContentType() == 16 || cmMessage.getContentType() == 17) {
                        message.setMiddle_url("短信发送");
                    }
                } else if (cmMessage.getMessageBody() instanceof AtTextMessageBody) {
                    AtTextMessageBody atTextMessageBody = (AtTextMessageBody) cmMessage.getMessageBody();
                    // At-mention bodies keep type 0 and store the mentioned usernames as a JSON
                    // array string.
                    message.setAtContacts(JSON.toJSONString(atTextMessageBody.getAtUsernames()));
                } else if (!TextUtils.isEmpty(cmMessage.getExtra())) {
                    message.setContent_type(111);  // 未定义消息
                } else if (cmMessage.getContentType() == 16) {
                    message.setContent_type(16);
                } else if (cmMessage.getContentType() == 17) {
                    message.setContent_type(17);
                }
                // Read rule shared by the live paths: 0 when the local user sent it (sendOrRecv 0)
                // or when the group is the open conversation, otherwise 1, which means unread.
                // Jimao rows already have read 1 and are excluded.
                if (!("jimao".equals(cmMessage.getExtra()))) {
                    if (cmMessage.getSendOrRecv() == 0) {
                        message.setRead(0);
                    } else {
                        message.setRead(mCurrentRecipient.equals(cmMessage.getGroupInfo().getGroupId()) ? 0 : 1);
                    }
                }
                break;
            case 1:
                MyLogger.getLogger().d("MessageReceiver:onReceived group pic Message");
                // Type 1 is expected to carry an ImageMessageBody; otherwise the cast throws
                // ClassCastException to the caller.
                ImageMessageBody imageMessageBody = (ImageMessageBody) cmMessage.getMessageBody();
                message.setTime(new Date(cmMessage.getTime()));
                message.setSend_recv(cmMessage.getSendOrRecv());
                if (cmMessage.getSendOrRecv() == 0) {
                    message.setRead(0);
                } else {
                    message.setRead(mCurrentRecipient.equals(cmMessage.getGroupInfo().getGroupId()) ? 0 : 1);
                }
                message.setStatus(5);
                message.setContent_type(1);
                message.setAddress(cmMessage.getFrom());
                setMessageConversationId(message, cmMessage, 1);
                message.setContent("");
                message.setOrigin_url(imageMessageBody.getOriginalUri());
                message.setThumb_url(imageMessageBody.getSmallUri());
                // The middle-size url prefers the large uri and falls back to the middle uri when
                // the large one is empty. This url is also the one that gets downloaded.
                message.setMiddle_url(TextUtils.isEmpty(imageMessageBody.getLargeUri()) ? imageMessageBody.getMiddleUri() : imageMessageBody.getLargeUri());
                message.setScale("" + Float.intBitsToFloat(imageMessageBody.getHeight()) / Float.intBitsToFloat(imageMessageBody.getWidth()));
                message.setPacket_id(cmMessage.getPacketId());
                message.setTask(0);
                message.setGuid(cmMessage.getGuid());
                // Live messages download the middle image at once into the picture cache, while
                // pulled ones wait for onAddDownloadTask. The callback then writes the local file
                // path into content.
                if (!recvFromPull) {
                    DownloadManager.getInstance().addDownloadTask(new DownloadTask(message.getMiddle_url(), FileUtil.getPicCacheOutPutPath(), new MyFileDownloadCallback(message, cmMessage.getMessageBody())));
                }
                break;
            case 2:
                MyLogger.getLogger().d("MessageReceiver:onReceived group voice Message");
                AudioMessageBody audioMessageBody = (AudioMessageBody) cmMessage.getMessageBody();
                message.setTime(new Date(cmMessage.getTime()));
                message.setSend_recv(cmMessage.getSendOrRecv());
                if (cmMessage.getSendOrRecv() == 0) {
                    message.setRead(0);
                } else {
                    message.setRead(mCurrentRecipient.equals(cmMessage.getGroupInfo().getGroupId()) ? 0 : 1);
                }
                message.setStatus(5);
                message.setContent_type(2);
                message.setAddress(cmMessage.getFrom());
                setMessageConversationId(message, cmMessage, 1);
                message.setContent("");
                message.setDuration("" + audioMessageBody.getDuration());
                message.setOrigin_url(audioMessageBody.getOriginalUri());
                // Live voice rows get play 1, while both history paths set play 0.
                message.setPlay(1);
                message.setPacket_id(cmMessage.getPacketId());
                message.setTask(0);
                message.setGuid(cmMessage.getGuid());
                // The original audio uri is downloaded into the voice output folder. On success,
                // the callback replaces the empty content with the local path and updates the row.
                if (!recvFromPull) {
                    DownloadManager.getInstance().addDownloadTask(new DownloadTask(audioMessageBody.getOriginalUri(), FileUtil.getVoiceOutPutPath(), new MyFileDownloadCallback(message, cmMessage.getMessageBody())));
                }
                break;
            case 10:
                MyLogger.getLogger().d("MessageReceiver:onReceived location Message");
                LocationMessageBody locationMessageBody = (LocationMessageBody) cmMessage.getMessageBody();
                message.setTime(new Date(cmMessage.getTime()));
                message.setSend_recv(cmMessage.getSendOrRecv());
                if (cmMessage.getSendOrRecv() == 0) {
                    message.setRead(0);
                } else {
                    message.setRead(mCurrentRecipient.equals(cmMessage.getFrom()) ? 0 : 1);
                }
                message.setStatus(5);
                message.setContent_type(10);
                message.setAddress(cmMessage.getFrom());
                setMessageConversationId(message, cmMessage, 0);
                message.setContent("");
                message.setOrigin_url(locationMessageBody.getOriginalUri());
                message.setThumb_url(locationMessageBody.getOriginalUri());
                message.setScale("" + Float.intBitsToFloat(locationMessageBody.getHeight()) / Float.intBitsToFloat(locationMessageBody.getWidth()));
                message.setPacket_id(cmMessage.getPacketId());
                message.setTask(0);
                message.setGuid(cmMessage.getGuid());
                message.setTitle(locationMessageBody.getAddress());
                message.setDuration(locationMessageBody.getLatitude() + "_" + locationMessageBody.getLongitude());
                break;
        }
        // Status 11 overrides every branch's read flag with 0, which also suppresses the
        // notification below.
        if (cmMessage.getStatus() == 11) {
            message.setRead(0);
        }

        if (message.getRead().intValue() != 0) {  //有未读的消息
            // Passes chat type 1 and the final content type; initChatNotify delays the
            // notification and coalesces it per conversation.
            initChatNotify(cmMessage, 1, message.getContent_type());
        }
        return message;
    }

    /**
     * Live one-to-one entry point: downloads media immediately.
     */
    public synchronized com.evrerel.ercs.app.db.bean.Message onReceivedChatMessage(CMMessage cmMessage) {
        return onReceivedChatMessage(cmMessage, true);
    }

    /**
     * Builds an unsaved Message from a one-to-one CMMessage, keyed to the sender's conversation.
     * downloadNow false skips the image and voice downloads so they can be queued later through
     * onAddDownloadTask. Compared with the group path, there is no at-mention or type 11 handling,
     * the "approve" tag is recognised, and a bad location body is caught so the message still
     * keeps type 10.
     */
    public synchronized com.evrerel.ercs.app.db.bean.Message onReceivedChatMessage(CMMessage cmMessage, boolean downloadNow) {
        MyLogger.getLogger().d("MessageReceiver onReceived chat Message");
        com.evrerel.ercs.app.db.bean.Message message = new com.evrerel.ercs.app.db.bean.Message();
        message.setJimaoId(0L);
        switch (cmMessage.getContentType()) {
            case 0:  // 普通文本消息
            case 16:
            case 17:
                MyLogger.getLogger().d("MessageReceiver:onReceived text Message");
                MyLogger.getLogger().d("MessageReceiver:onReceived text Message--from:" + cmMessage.getFrom()
                        + ",status:" + cmMessage.getSendOrRecv());
                message.setTime(new Date(cmMessage.getTime()));
                message.setSend_recv(cmMessage.getSendOrRecv());
                message.setStatus(5);
                message.setContent_type(0);
                message.setAddress(cmMessage.getFrom());
                setMessageConversationId(message, cmMessage, 0);
                message.setContent(cmMessage.getMessageBody().getContent());
                message.setPacket_id(cmMessage.getPacketId());
                message.setTask(0);
                message.setGuid(cmMessage.getGuid());
                // The read flag is set before the extra-tag branches so the jimao branch can
                // overwrite it with 1.
                if (cmMessage.getSendOrRecv() == 0) {
                    message.setRead(0);
                } else {
                    message.setRead(mCurrentRecipient.equals(cmMessage.getFrom()) ? 0 : 1);
                }
                if ("jimao".equals(cmMessage.getExtra())) {
                    message.setContent_type(-2);
                    JSONObject jimaoJson = JSON.parseObject(message.getContent());
                    message.setJimaoId(jimaoJson.getLongValue("jid"));
                    message.setPlay(1);
                    message.setRead(1);
                } else if ("approve".equals(cmMessage.getExtra())) {
                    // Approval messages are passed to changeMessageToApprove and keep content type
                    // 0 unless that call changes it.
                    MessageDaoHelper.getInstance().changeMessageToApprove(message);
                } else if ("location".equals(cmMessage.getExtra())) { // 位置分享
                    message.setContent_type(10);
                    // A malformed location body only prints the stack trace; the row keeps type 10
                    // with whatever fields were already set.
                    try {
                        JSONObject locationObject = JSON.parseObject(message.getContent());
                        message.setDuration(locationObject.getString("latitude")
                                + "_" + locationObject.getString("longitude"));
                        message.setTitle(locationObject.getString("title"));
                        message.setThumb_url(locationObject.getString("url"));
                        message.setScale("0.62");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("cloud_file".equals(cmMessage.getExtra())) {
                    message.setContent_type(5);
                    JSONObject jContent = JSON.parseObject(message.getContent());
                    if (jContent != null) {
                        message.setTitle(jContent.getString("name"));
                        message.setOrigin_url(jContent.getString("path"));
                        message.setScale(jContent.getString("size_string"));
                    }
                } else if ("urlRichText".equals(cmMessage.getExtra())) {
                    message.setContent_type(12);
                    JSONObject richTextObject = JSON.parseObject(message.getContent());
                    message.setTitle(richTextObject.getString("subject"));
                    message.setThumb_url(richTextObject.getString("picture"));
                    message.setOrigin_url(richTextObject.getString("contentUrl"));
                    message.setDuration(richTextObject.getString("preview"));
                    if (cmMessage.getContentType() == 16 || cmMessage.getContentType() == 17) {
                        message.setMiddle_url("短信发送");
                    }
                } else if (!TextUtils.isEmpty(cmMessage.getExtra())) {
                    message.setContent_type(111);  // 未定义消息
                } else if (cmMessage.getContentType() == 16) {
                    message.setContent_type(16);
                } else if (cmMessage.getContentType() == 17) {
                    message.setContent_type(17);
                }
                // Unlike the group path, extra is stored after the branches, for every text-like
                // message.
                message.setExtra(cmMessage.getExtra());
                break;
            case 1:
                MyLogger.getLogger().d("MessageReceiver:onReceived pic Message");
                ImageMessageBody imageMessageBody = (ImageMessageBody) cmMessage.getMessageBody();
                message.setTime(new Date(cmMessage.getTime()));
                message.setSend_recv(cmMessage.getSendOrRecv());
                if (cmMessage.getSendOrRecv() == 0) {
                    message.setRead(0);
                } else {
                    message.setRead(mCurrentRecipient.equals(cmMessage.getFrom()) ? 0 : 1);
                }
                message.setStatus(5);
                message.setContent_type(1);
                message.setAddress(cmMessage.getFrom());
                setMessageConversationId(message, cmMessage, 0);
                message.setContent("");
                message.setOrigin_url(imageMessageBody.getOriginalUri());
                message.setThumb_url(imageMessageBody.getSmallUri());
                message.setMiddle_url(TextUtils.isEmpty(imageMessageBody.getLargeUri()) ? imageMessageBody.getMiddleUri() : imageMessageBody.getLargeUri());
                message.setScale("" + Float.intBitsToFloat(imageMessageBody.getHeight()) / Float.intBitsToFloat(imageMessageBody.getWidth()));
                message.setPacket_id(cmMessage.getPacketId());
                message.setTask(0);
                message.setGuid(cmMessage.getGuid());
                // With downloadNow false, the image download is left to onAddDownloadTask.
                if (downloadNow) {
                    DownloadManager.getInstance().addDownloadTask(new DownloadTask(message.getMiddle_url(), FileUtil.getPicCacheOutPutPath(), new MyFileDownloadCallback(message, cmMessage.getMessageBody())));
                }
                break;
            case 2:
                MyLogger.getLogger().d("MessageReceiver:onReceived voice Message");
                AudioMessageBody audioMessageBody = (AudioMessageBody) cmMessage.getMessageBody();
                message.setTime(new Date(cmMessage.getTime()));
                message.setSend_recv(cmMessage.getSendOrRecv());
                if (cmMessage.getSendOrRecv() == 0) {
                    message.setRead(0);
                } else {
                    message.setRead(mCurrentRecipient.equals(cmMessage.getFrom()) ? 0 : 1);
                }
                message.setStatus(5);
                message.setContent_type(2);
                message.setAddress(cmMessage.getFrom());
                setMessageConversationId(message, cmMessage, 0);
                message.setContent("");
                message.setDuration("" + audioMessageBody.getDuration());
                message.setOrigin_url(audioMessageBody.getOriginalUri());
                message.setPlay(1);
                message.setPacket_id(cmMessage.getPacketId());
                message.setTask(0);
                message.setGuid(cmMessage.getGuid());
                if (downloadNow) {
                    DownloadManager.getInstance().addDownloadTask(new DownloadTask(audioMessageBody.getOriginalUri(), FileUtil.getVoiceOutPutPath(), new MyFileDownloadCallback(message, cmMessage.getMessageBody())));
                }
                break;
            case 10:
                MyLogger.getLogger().d("MessageReceiver:onReceived location Message");
                LocationMessageBody locationMessageBody = (LocationMessageBody) cmMessage.getMessageBody();
                message.setTime(new Date(cmMessage.getTime()));
                message.setSend_recv(cmMessage.getSendOrRecv());
                if (cmMessage.getSendOrRecv() == 0) {
                    message.setRead(0);
                } else {
                    message.setRead(mCurrentRecipient.equals(cmMessage.getFrom()) ? 0 : 1);
                }
                message.setStatus(5);
                message.setContent_type(10);
                message.setAddress(cmMessage.getFrom());
                setMessageConversationId(message, cmMessage, 0);
                message.setContent("");
                message.setOrigin_url(locationMessageBody.getOriginalUri());
                message.setThumb_url(locationMessageBody.getOriginalUri());
                message.setScale("" + Float.intBitsToFloat(locationMessageBody.getHeight()) / Float.intBitsToFloat(locationMessageBody.getWidth()));
                message.setPacket_id(cmMessage.getPacketId());
                message.setTask(0);
                message.setGuid(cmMessage.getGuid());
                message.setTitle(locationMessageBody.getAddress());
                message.setDuration(locationMessageBody.getLatitude() + "_" + locationMessageBody.getLongitude());
                break;
        }
        // Same status-11 override and unread-notification rule as the group path, with chat type
        // 0.
        if (cmMessage.getStatus() == 11) {
            message.setRead(0);
        }

        if (message.getRead().intValue() != 0) {  //有未读的消息
            initChatNotify(cmMessage, 0, message.getContent_type());
        }
        return message;
    }

    /**
     * Handles a group-created packet. It upserts the GroupEQ from the CMGroup, with the first
     * listed member as chairman and the create time taken from the message. It returns an unsaved
     * system notice (status 2, content type 4) addressed to the local user's "uid_corpId". Any
     * exception returns null, including an empty member list failing at get(0), so no notice is
     * stored.
     */
    public synchronized com.evrerel.ercs.app.db.bean.Message onReceivedCreateGroupMessage(CMMessage cmMessage, CMGroup cmGroup) {
        MyLogger.getLogger().d("MessageReceiver onRecivedCreateGroupMessage，groupid：" + cmGroup.getGroupId());
        try {
            GroupEQ group = GroupDaoHelper.getInstance().getGroupByGroupId(cmGroup.getGroupId());
            if (group == null) {
                group = new GroupEQ();
                group.setChairman(cmGroup.getMembers().get(0).getMemberId());
                group.setGroup_id(cmGroup.getGroupId());
                group.setMembers(MsgUtils.getGroupMembersUid(cmGroup.getMembers(), null));
                group.setSubject(cmGroup.getGroupName());
                group.setPortrait("");
                group.setSave(0);
                group.setCreate_time(cmMessage.getTime());
                group.setType("qyfx".equals(cmGroup.getGroupType()) ? 1 : 0);
                GroupDaoHelper.getInstance().addData(group);
            } else {
                group.setSubject(cmGroup.getGroupName());
                group.setChairman(cmGroup.getMembers().get(0).getMemberId());
                group.setMembers(MsgUtils.getGroupMembersUid(cmGroup.getMembers(), null));
                GroupDaoHelper.getInstance().updateData(group);
            }
            com.evrerel.ercs.app.db.bean.Message message = new com.evrerel.ercs.app.db.bean.Message();
            message.setJimaoId(0L);
            message.setPacket_id(cmMessage.getPacketId());
            // A type-1 group files the notice under a type-1 conversation; any other type goes
            // under type 8.
            if (group.getType() == 1) {
                setMessageConversationId(message, cmMessage, 1);
            } else {
                setMessageConversationId(message, cmMessage, 8);
            }
            message.setAddress(AccountManager.getInstance().getAccount().getUserId()
                    + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
            message.setSend_recv(cmMessage.getSendOrRecv());
            message.setTime(new Date(cmMessage.getTime()));
            message.setStatus(2);
            message.setContent_type(4);
            // Sent by us: "You invited <members> to join the group chat". Received with no sender
            // nick in a type-1 group: "You joined the group chat". Otherwise: "<inviter> invited
            // you and <members except the sender> to join the group chat".
            if (message.getSend_recv() == 0) {
                message.setContent("你邀请" + MsgUtils.getGroupMembersName(group.getMembers()) + "加入群聊");
            } else {
                if (cmMessage.getFromNick() == null && group.getType() == 1) {
                    message.setContent("你加入群聊");
                } else {
                    // Inviter name is the local contact name for the uid before the first
                    // underscore, else the packet nick, else that bare uid. For example, a sender
                    // "u42_7" with no contact and no nick gives "u42".
                    Contact contact = ContactDaoHelper.getInstance().getContactByUid(cmMessage.getFrom().split("_")[0]);
                    String nick;
                    if (contact != null) {
                        nick = contact.getName();
                    } else {
                        nick = cmMessage.getFromNick();
                        if (TextUtils.isEmpty(nick)) {
                            nick = cmMessage.getFrom().split("_")[0];
                        }
                    }
                    message.setContent(nick + "邀请你和" + MsgUtils.getGroupMembersName(group.getMembers(), cmMessage.getFrom()) + "加入群聊");
                }
            }
            message.setRead(0);
            message.setGuid(cmMessage.getGuid());
            return message;
        } catch (Exception i) {
            return null;
        }
    }

    /**
     * Clears the cached composite group avatar first, because the membership changes, then handles
     * the packet as a live event.
     */
    public synchronized List<com.evrerel.ercs.app.db.bean.Message> onReceivedExitGroupMessage(CMMessage cmMessage, String groupId) {
        HeadImgCreate.clearAvatarMultiBitmap(groupId);
        return onReceivedExitGroupMessage(cmMessage, groupId, false);
    }

    /**
     * Exit handling splits on direction. If the local user left (sendOrRecv 0), the group's saved
     * flag is cleared and the conversation is hidden unless pulled. A quit event is posted if the
     * conversation was visible, all its messages are deleted, and null is returned. If someone
     * else left, the sender is removed from the members, refreshed from the server for live
     * events, and saved with a member-change event; a list is returned. Any exception returns
     * null.
     */
    public synchronized List<com.evrerel.ercs.app.db.bean.Message> onReceivedExitGroupMessage(CMMessage cmMessage, String groupId,
                                                                                          boolean recvFromPull) {
        MyLogger.getLogger().d("MessageReceiver onReceivedExitGroupMessage,groupId:" + groupId);
        if (cmMessage.getSendOrRecv() == 0) {
            GroupEQ group = GroupDaoHelper.getInstance().getGroupByGroupId(groupId);
            if (group == null) {
                return null;
            }
            if (1 == group.getSave()) {
                group.setSave(0);
                GroupDaoHelper.getInstance().updateData(group);
            }
            Conversation conversation = ConversationDaoHelper.getInstance().getConversationByAddress(groupId, false);
            if (conversation == null) {
                return null;
            }
            if (1 != conversation.getHide()) {
                if (!recvFromPull) {
                    ConversationDaoHelper.getInstance().hideData(conversation);
                }
                EventBus.getDefault().post(new GroupEditEvent(groupId, null, GroupEditEvent.GROUP_QUIT, GroupEditEvent.EDIT_SUCCESS));
            }
            // Messages are deleted even when the conversation was already hidden.
            MessageDaoHelper.getInstance().deleteList(MessageDaoHelper.getInstance().getAllMessageByConversation(conversation.getId()));
        } else {
            List<com.evrerel.ercs.app.db.bean.Message> messages = new ArrayList<com.evrerel.ercs.app.db.bean.Message>();
            boolean chairmanChange = false;
            try {
                // A null group means createGroupEQIfNotExist just inserted a server-filled row, so
                // there is nothing to subtract.
                GroupEQ group = createGroupEQIfNotExist(cmMessage);
                if (group != null) {
                    // Removes the sender's id from the stored member string before the optional
                    // server refresh, so pulled events, which skip the refresh, still drop the
                    // member who left.
                    group.setMembers(MsgUtils.getGroupMembersExcept(group.getMembers(), cmMessage.getFrom()));
                    if (!recvFromPull) {
                        updateGroup(group, groupId);
                    }
                    GroupDaoHelper.getInstance().updateData(group);
                    EventBus.getDefault().post(new GroupOperateEvent(group.getGroup_id(), GroupOperateEvent.GROUP_MEMBERS_CHANGE, group.getSubject()));
                }
                if (chairmanChange) {
                    com.evrerel.ercs.app.db.bean.Message message1 = new com.evrerel.ercs.app.db.bean.Message();
                    message1.setJimaoId(0L);
                    message1.setPacket_id(cmMessage.getPacketId());
                    setMessageConversationId(message1, cmMessage, 1);
                    message1.setAddress(AccountManager.getInstance().getAccount().getUserId()
                            + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
                    message1.setSend_recv(cmMessage.getSendOrRecv());
                    message1.setTime(new Date(cmMessage.getTime()));
                    message1.setStatus(2);
                    message1.setContent_type(4);
                    message1.setRead(0);
                    message1.setGuid(cmMessage.getGuid());
                    Contact chairman = ContactDaoHelper.getInstance().getContactByUid(group.getChairman().split("_")[0]);
                    message1.setContent(chairman == null ? cmMessage.getFrom() : (chairman.getUid().equals(AccountManager.getInstance().getAccount().getUserId()) ? "你" : chairman.getName()) + "成为新的群主");
                    messages.add(message1);
                }
            } catch (Exception i) {
                return null;
            }
            return messages;
        }

        return null;
    }

    /**
     * Rename packet. Stores the new subject when the group row already existed and posts a
     * name-change event. Then returns a notice "<renamer> changed the group name to: <new>", using
     * "you" when the renamer is the local user. Any exception returns null.
     */
    public synchronized com.evrerel.ercs.app.db.bean.Message onReceivedSetGroupNameMessage(CMMessage cmMessage, String groupId, String newName) {
        MyLogger.getLogger().d("MessageReceiver onReceivedSetGroupNameMessage，groupId：" + groupId);
        try {
            GroupEQ group = createGroupEQIfNotExist(cmMessage);
            if (group != null) {
                group.setSubject(newName);
                GroupDaoHelper.getInstance().updateData(group);
                EventBus.getDefault().post(new GroupOperateEvent(group.getGroup_id(), GroupOperateEvent.GROUP_NAME_CHANGE, group.getSubject()));
            }

            Contact contact = ContactDaoHelper.getInstance().getContactByUid(cmMessage.getFrom().split("_")[0]);
            com.evrerel.ercs.app.db.bean.Message message = new com.evrerel.ercs.app.db.bean.Message();
            message.setJimaoId(0L);
            message.setPacket_id(cmMessage.getPacketId());
            setMessageConversationId(message, cmMessage, 1);
            message.setAddress(AccountManager.getInstance().getAccount().getUserId()
                    + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
            message.setSend_recv(cmMessage.getSendOrRecv());
            message.setTime(new Date(cmMessage.getTime()));
            message.setStatus(2);
            message.setContent_type(4);
            // With no local contact, the sender nick names the person who renamed the group.
            message.setContent((contact == null ? cmMessage.getFromNick() : (contact.getUid().equals(AccountManager.getInstance().getAccount().getUserId()) ? "你" : contact.getName())) + "将群名称修改为：" + newName);
            message.setRead(0);
            message.setGuid(cmMessage.getGuid());
            return message;
        } catch (Exception i) {
            return null;
        }
    }

    /**
     * Clears the cached composite avatar before delegating as a live event.
     */
    public synchronized com.evrerel.ercs.app.db.bean.Message onReceivedAddMembersMessage(CMMessage cmMessage, String groupId, List<CMMember> addedCMMembers) {
        HeadImgCreate.clearAvatarMultiBitmap(groupId);
        return onReceivedAddMembersMessage(cmMessage, groupId, addedCMMembers, false);
    }
    /**
     * Add-members packet. Merges the added members into the stored list, refreshes from the server
     * for live events, saves, and posts a member-change event. Returns a notice filed under a
     * type-8 conversation that names the added members. Any exception yields null.
     */
    public synchronized com.evrerel.ercs.app.db.bean.Message onReceivedAddMembersMessage(CMMessage cmMessage, String groupId, List<CMMember> addedCMMembers,
                                                                                      boolean recvFromPull) {
        MyLogger.getLogger().d("MessageReceiver onReceivedAddMembersMessage，groupId：" + groupId);
        for (CMMember member : addedCMMembers) {
            MyLogger.getLogger().d("MessageReceiver onReceivedAddMembersMessage added: " + member.getMemberId());
        }
        try {
            GroupEQ group = createGroupEQIfNotExist(cmMessage);
            if (group != null) {
                group.setMembers(MsgUtils.getGroupMembersUidAdded(group.getMembers(), addedCMMembers));
                if (1 == group.getType() && MsgUtils.getMemberSize(group) >= 200) {
                    // 群成员数达到200时，改为普通群
                    group.setType(0);
                }
                // updateGroup sets the type from the server again, so for live events the stored
                // type is the server's and not the local downgrade, unless that fetch fails.
                if (!recvFromPull) {
                    updateGroup(group, groupId);
                }
                GroupDaoHelper.getInstance().updateData(group);
                EventBus.getDefault().post(new GroupOperateEvent(group.getGroup_id(), GroupOperateEvent.GROUP_MEMBERS_CHANGE, group.getSubject()));
            }

            Contact contact = ContactDaoHelper.getInstance().getContactByUid(cmMessage.getFrom().split("_")[0]);
            com.evrerel.ercs.app.db.bean.Message message = new com.evrerel.ercs.app.db.bean.Message();
            message.setJimaoId(0L);
            message.setPacket_id(cmMessage.getPacketId());
            setMessageConversationId(message, cmMessage, 8);
            message.setAddress(AccountManager.getInstance().getAccount().getUserId()
                    + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
            message.setSend_recv(cmMessage.getSendOrRecv());
            message.setTime(new Date(cmMessage.getTime()));
            message.setStatus(2);
            message.setContent_type(4);
            // "X invited" + names + "joined". With no local contact, the sender nick is used as X.
            message.setContent((contact == null ? cmMessage.getFromNick() : (contact.getUid().equals(AccountManager.getInstance().getAccount().getUserId()) ? "你" : contact.getName())) + "邀请"
                    + MsgUtils.getGroupMembersName(MsgUtils.getGroupMembersUid(addedCMMembers, null), addedCMMembers) + "加入群聊");
            message.setRead(0);
            message.setGuid(cmMessage.getGuid());

            return message;
        } catch (Exception i) {
            return null;
        }
    }

    /**
     * Routes a server push by its type string. Team-notice pushes become a stored row in the
     * "group_team" conversation plus a notification. Work-circle pushes only post an event.
     * Task-group pushes are parsed by parserPullINfo and dispatched on their "module" and "action"
     * fields to task, jimao, contact, corporation, admin, teleconference and config handling.
     * Other types, and the "log" and "license_teleconf" modules, do nothing.
     */
    public synchronized void onReceivedSystemMessage(SystemMessage systemMessage) {
        if (systemMessage.getType().equals("EEC_DEVTEAM_NOTIFY_PUSH")) { // 通知推送消息
            // The content is JSON with phone, notify_type, notify_summary, notify_title and
            // notify_imgs keys, and optionally imgs_measure.
            JSONObject parserPullJSON = JSONObject.parseObject((systemMessage.getContent()));
            Conversation conversation = MsgUtils.createConvertionIfNoExits("group_team", 2);
            com.evrerel.ercs.app.db.bean.Message message = new com.evrerel.ercs.app.db.bean.Message();
            message.setJimaoId(0L);
            // Packet.nextID supplies a fresh packet id, because this row has no IM packet behind
            // it.
            message.setPacket_id(Packet.nextID());
            message.setConversation_id(conversation.getId() + "");
            message.setAddress(parserPullJSON.getString("phone"));
            message.setTime(new Date(systemMessage.getTime()));
            message.setStatus(5);
            message.setSend_recv(1);
            message.setRead(1);
            message.setTask(0);
            // notify_type 1 maps to content type 0 and 2 maps to 1. Anything else maps to 8,
            // including a missing key, which getIntValue reads as 0.
            int notify_type = parserPullJSON.getIntValue("notify_type");
            if (notify_type == 1) {
                message.setContent_type(0);
            } else if (notify_type == 2) {
                message.setContent_type(1);
            } else {
                message.setContent_type(8);
            }

            // Types 2 and 3 get a scale, defaulting to 1.7. When imgs_measure is present, its last
            // character is dropped, the rest is split on "_", and scale is part[2] / part[1]. For
            // example, "a_400_300;" becomes "a_400_300" and gives 300/400 = 0.75. Any parse or
            // index failure keeps 1.7.
            if (notify_type == 2 || notify_type == 3) {
                float scale = 1.7F;
                try {
                    if (parserPullJSON.getString("imgs_measure") != null) {
                        String imgs_measure = parserPullJSON.getString("imgs_measure");
                        if (!imgs_measure.equals("")) {
                            String[] arrays = imgs_measure.substring(0, imgs_measure.length() - 1).split("_");
                            scale = Float.parseFloat(arrays[2]) / Float.parseFloat(arrays[1]);
                        }
                    }
                } catch (Exception e) {
                }
                message.setScale(scale + "");
            }

            String notify_summary = parserPullJSON.getString("notify_summary");
            if (null == notify_summary) {
                notify_summary = "";
            }
            message.setContent(notify_summary);
            message.setTitle(parserPullJSON.getString("notify_title"));
            message.setMiddle_url(parserPullJSON.getString("notify_imgs"));
            message.setOrigin_url(parserPullJSON.getString("notify_imgs"));
            message.setThumb_url(parserPullJSON.getString("notify_imgs"));
            // After the row is saved, the conversation's preview text, content type, status and
            // both dates are refreshed and a team notification is shown.
            MessageDaoHelper.getInstance().addData(message);
            conversation.setUnread_count(conversation.getUnread_count());
            conversation.setMsg_content(message.getContent());
            conversation.setMsg_content_type(message.getContent_type() + "");
            conversation.setMsg_status("5");
            conversation.setDate(new Date());
            conversation.setEdit_date(new Date());
            ConversationDaoHelper.getInstance().updateData(conversation);
            NotificationManager.getInstance().showGroupTeamNotification(conversation);
        } else if (systemMessage.getType().equals("ECIRCLE_SC_NOTIFY_PUSH")) {  // 工作圈
            MyLogger.getLogger().e("ltt，来消息了！！！！！！！");
            if (!TextUtils.isEmpty(systemMessage.getContent())) {
                EventBus.getDefault().post(new CircleNotifyEvent());
            }
        } else if (systemMessage.getType().equals("TASKGROUP_NOTIFY_PUSH")) {
            // parserPullINfo accepts raw JSON or XML wrapping JSON in a text element, and returns
            // null for anything else, which skips all routing.
            JSONObject parserPullJSON = parserPullINfo(systemMessage.getContent());
            if (parserPullJSON != null) {
                if ("task".equals(parserPullJSON.getString("module"))
                        || "task_status".equals(parserPullJSON.getString("module"))) {
                    TaskMgr.getInstance().receivePullInfo(parserPullJSON);
                } else if ("im_jimao".equals(parserPullJSON.getString("module"))
                        || "task_jimao".equals(parserPullJSON.getString("module"))) {
                    JiMaoManager.getInstance().receivePullInfo(parserPullJSON);
                } else if ("contact".equals(parserPullJSON.getString("module"))) {
                    if ("UPDATE".equals(parserPullJSON.getString("action"))) {
                        ContactMgr.getInstance().update(true);
                    }
                } else if ("contact_user".equals(parserPullJSON.getString("module"))) {
                    // A user removal has three cases. If the local user removed someone else,
                    // corporation info and contacts are refreshed. If the local user was removed,
                    // the session is forced out. If a third party was removed, they are stripped
                    // from every stored group and then the same refresh runs.
                    if ("DELETE".equals(parserPullJSON.getString("action"))) {
                        MyLogger.getLogger().e("HttpEqClient module contact_user action delete");
                        String res_id = parserPullJSON.getString("res_id");
                        String from = parserPullJSON.getString("from");
                        if (from.equals(AccountManager.getInstance().getAccount().getUserId())) {
                            if (!from.equals(res_id)) {
                                // Corporation info is fetched on the main thread through the app
                                // handler, while the contact refresh runs on the calling thread.
                                RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoginManager.getInstance().getCorporationInfo((AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id()));
                                    }
                                });
                                ContactMgr.getInstance().update(false);
                            }
                        } else if (res_id.equals(AccountManager.getInstance().getAccount().getUserId())) {
                            // If the main tab screen is on the back stack, a KickedOutEvent lets
                            // the UI handle logout. Otherwise preferences, the whole database and
                            // the login session are torn down right here.
                            if (RCSApp.getInstance().isMainTabActivityInStack()) {
                                EventBus.getDefault().post(new KickedOutEvent(KickedOutEvent.KICKED_OUT));
                            } else {
                                Preferences.getIntance(RCSApp.getInstance().getApplicationContext()).onDestroy();
                                DbManager.getInstance().clearAllData();
                                LoginManager.getInstance().logOut(RCSApp.getInstance().getApplicationContext());
                            }
                        } else {

                            Contact contact = ContactDaoHelper.getInstance().getContactByUid(res_id);
                            if (contact != null) {
                                // Each stored group is refetched with the removed uid excluded
                                // from the member string. Smack timeouts or disconnects are only
                                // printed, and in that case the group is saved unchanged, with the
                                // event still posted.
                                List<GroupEQ> groups = GroupDaoHelper.getInstance().getAllData();
                                for (GroupEQ group : groups) {
                                    try {
                                        CMGroup cmGroup = CMIMHelper.getCmGroupManager().getGroupInfoFromServer(group.getGroup_id());
                                        group.setMembers(MsgUtils.getGroupMembersUid(cmGroup.getMembers(), contact.getUid()));
                                        group.setSubject(cmGroup.getGroupName());
                                        group.setType("qyfx".equals(cmGroup.getGroupType()) ? 1 : 0);
                                    } catch (SmackException.NoResponseException e) {
                                        e.printStackTrace();
                                    } catch (XMPPException.XMPPErrorException e) {
                                        e.printStackTrace();
                                    } catch (SmackException.NotConnectedException e) {
                                        e.printStackTrace();
                                    }
                                    GroupDaoHelper.getInstance().updateData(group);
                                    EventBus.getDefault().post(new GroupOperateEvent(group.getGroup_id(), GroupOperateEvent.GROUP_MEMBERS_CHANGE, group.getSubject()));
                                }
                            }
                            RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    LoginManager.getInstance().getCorporationInfo((AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id()));
                                }
                            });
                            ContactMgr.getInstance().update(false);
                        }
                    }
                } else if ("corporation".equals(parserPullJSON.getString("module"))) {
                    if ("DELETE".equals(parserPullJSON.getString("action"))) {
                        // Corporation deletion logs the user out unless the local user triggered
                        // it, using the same event-or-teardown choice as a user removal; the
                        // kicked-out event carries code 1.
                        if (!parserPullJSON.getString("from").equals(AccountManager.getInstance().getAccount().getUserId())) {
                            if (RCSApp.getInstance().isMainTabActivityInStack()) {
                                EventBus.getDefault().post(new KickedOutEvent(1));
                            } else {
                                Preferences.getIntance(RCSApp.getInstance().getApplicationContext()).onDestroy();
                                DbManager.getInstance().clearAllData();
                                LoginManager.getInstance().logOut(RCSApp.getInstance().getApplicationContext());
                            }
                        }
                    } else if ("UPDATE".equals(parserPullJSON.getString("action"))) {
                        // res_id is the updated corporation's id. It is parsed as a long inside
                        // the main-thread task, so a non-numeric value throws there rather than in
                        // this method.
                        final String res_id = parserPullJSON.getString("res_id");
                        MyLogger.getLogger().d("current corporation is " + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + ", and update id is " + res_id);
                        RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                LoginManager.getInstance().getCorporationInfo(Long.parseLong(res_id));
                                ContactMgr.getInstance().update(false);
                            }
                        });
                    }

                }else if("admin".equals(parserPullJSON.getString("module"))){
                    MyLogger.getLogger().e("adminshenhe"+parserPullJSON.toString());
                    // An admin approval request creates the type-4 "admin" conversation on first
                    // use. It then raises the unread count by one, sets the preview to "<name>
                    // applied to join <corporation name>", and shows a notification.
                    if(parserPullJSON.containsKey("name")){
                        String name = parserPullJSON.getString("name");
                        Conversation conversation = ConversationDaoHelper.getInstance().getConversationByType(4);
                        if (conversation == null) {
                            conversation = new Conversation();
                            conversation.setDate(new Date());
                            conversation.setEdit_date(new Date());
                            conversation.setRecipient_address("admin");
                            conversation.setTop(0);
                            conversation.setHide(0);
                            conversation.setTotal_count(0);
                            conversation.setType(4);
                            conversation.setUnread_count(0);
                            ConversationDaoHelper.getInstance().addData(conversation);
                        }
                        conversation.setUnread_count(conversation.getUnread_count()+1);
                        conversation.setDate(new Date());
                        conversation.setEdit_date(new Date());
                        conversation.setMsg_content(name + "申请加入" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_name());
                        ConversationDaoHelper.getInstance().updateData(conversation);
                        NotificationManager.getInstance().showAdminApproveNotification(conversation);
                    }

                }else if("admin_teleconf".equals(parserPullJSON.getString("module"))){
                    EventBus.getDefault().post(new TeleconfTimeInsufficientEvent());
                }else if("license_teleconf".equals(parserPullJSON.getString("module"))){

                }else if ("teleconf".equals(parserPullJSON.getString("module"))){
                    // Teleconference pushes carry the conference id in res_id. PICKUP starts the
                    // conference flow, while END and HANGUP both release it.
                    String conferenceId = parserPullJSON.getString("res_id");
                    if ("PICKUP".equals(parserPullJSON.getString("action"))){
                        startTeleconf(conferenceId);
                    }else if ("END".equals(parserPullJSON.getString("action"))){
                        endTeleconf(conferenceId);
                    }else if ("HANGUP".equals(parserPullJSON.getString("action"))){
                        endTeleconf(conferenceId);
                    }
                }else if ("log".equals(parserPullJSON.getString("module"))){

                }else if ("config".equals(parserPullJSON.getString("module"))){
                    // A config change refetches the current corporation's info on the main thread.
                    RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            LoginManager.getInstance().getCorporationInfo((AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id()));
                        }
                    });
                }
            }
        }
    }
    /**
     * Fetches the conference details on the main thread. Only if the members text contains the
     * local user's phone as a substring does it set status CALLING, store the id, host phone and
     * participants, and open the conference screen. Empty responses and HTTP failures do nothing.
     */
    private void startTeleconf(final String conferenceId){
        RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                HttpEqClient.get(HttpEqClient.TeleConference.getConferenceDetail(conferenceId), null, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        if(!TextUtils.isEmpty(responseString)){
                            JSONObject object = JSONObject.parseObject(responseString);
                            object.getString("crop_id");
                            object.getString("conf_id");
                            object.getString("phone");
                            object.getString("conf_phone");
                            String hostPhone = object.getString("creator");
                            String member = object.getString("members");
                            if (member.contains(AccountManager.getInstance().getAccount().getPhone())){
                                TeleConferenceManager.getInstance().setStatus(ConferenceStatus.CALLING);
                                TeleConferenceManager.getInstance().initConferenceId(conferenceId);
                                TeleConferenceManager.getInstance().updateConferenceHostPhone(hostPhone);
                                TeleConferenceManager.getInstance().updateConferenceParticpantInfo(member);
                                TeleConferenceManager.getInstance().startSdConferenceActivity();
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Marks the conference as released and clears the stored incoming number.
     */
    private void endTeleconf(String conferenceId){
        TeleConferenceManager.getInstance().setStatus(ConferenceStatus.RELEASE);
        TeleConferenceManager.getInstance().resetIncomingNumber();
    }

    /**
     * Parses a pull payload, and empty input gives null. JSON is tried first. If that throws or
     * yields null, the text is read as XML and the text of the first "text" element is parsed as
     * JSON; for example, <m><text>{"module":"task"}</text></m> yields an object with module
     * "task". No such element, or any parse error, gives null.
     */
    private JSONObject parserPullINfo(String pullContent) {
        if (TextUtils.isEmpty(pullContent)) {
            return null;
        }
        try {
            JSONObject object = JSONObject.parseObject(pullContent);
            if (object != null) {
                return object;
            }
        } catch (Exception e) {
            MyLogger.getLogger().e("MessageReceiver::parseObject ", e);
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName returns the local name, so a prefixed tag such
            // as ns:text also matches.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(pullContent.trim()));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("text")) {
                    return JSONObject.parseObject(xpp.nextText());
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            MyLogger.getLogger().e("MessageReceiver::parserPullINfo", e);
        }
        return null;
    }

    public void onReceivedAckMessage(AckMessage ackMessage) {

    }

    /**
     * Turns one pulled group packet into zero or more rows according to its GroupInfo subtype.
     * Add-members, exit and plain messages receive the pulled flag, so server refreshes,
     * conversation hiding and downloads are skipped for them. Create, rename, kick and
     * owner-change take no such flag and behave as live. A null result adds nothing, and exit rows
     * are added as a list.
     */
    public List<com.evrerel.ercs.app.db.bean.Message> parseGroupMessage(CMMessage cmMessage) {
        List<com.evrerel.ercs.app.db.bean.Message> messageList = new ArrayList<com.evrerel.ercs.app.db.bean.Message>();
        com.evrerel.ercs.app.db.bean.Message message = null;
        GroupInfo groupInfo = cmMessage.getGroupInfo();
        if (groupInfo instanceof CreateGroupMessage) {
            message = MessageReceiver.getInstance().onReceivedCreateGroupMessage(cmMessage, ((CreateGroupMessage) groupInfo).getGroup());
        } else if (groupInfo instanceof AddMembersMessage) {
            message = MessageReceiver.getInstance().onReceivedAddMembersMessage(cmMessage, groupInfo.getGroupId(), ((AddMembersMessage) groupInfo).getAddedCMMembers(),
                    true);
        } else if (groupInfo instanceof SetNameMessage) {
            message = MessageReceiver.getInstance().onReceivedSetGroupNameMessage(cmMessage, groupInfo.getGroupId(), ((SetNameMessage) groupInfo).getGroupName());
        } else if (groupInfo instanceof KickMemberMessage) {
            message = MessageReceiver.getInstance().onReceivedKickMemberMessage(cmMessage, groupInfo.getGroupId(), ((KickMemberMessage) groupInfo).getKickedMembers());
        } else if (groupInfo instanceof ExitGroupMessage) {
            List<com.evrerel.ercs.app.db.bean.Message> messages = MessageReceiver.getInstance().onReceivedExitGroupMessage(cmMessage, groupInfo.getGroupId(), true);
            if (messages != null && messages.size() > 0) {
                messageList.addAll(messages);
            }
        } else if (groupInfo instanceof OwnerChangedMessage) {
            message = MessageReceiver.getInstance().onReceivedOwnerChangedMessage(cmMessage, groupInfo.getGroupId(), ((OwnerChangedMessage) groupInfo).getOwner());
        } else if (groupInfo instanceof NickChangedMessage) {
            message = MessageReceiver.getInstance().onReceivedMemberNickChangedMessage(cmMessage, groupInfo.getGroupId(), ((NickChangedMessage) groupInfo).getNickName());
        } else if (groupInfo instanceof GroupDestroyedMessage) {
            message = MessageReceiver.getInstance().onReceivedGroupDestoryedMessage(cmMessage);
        } else {
            message = getInstance().onReceivedGroupMessage(cmMessage, true);
        }

        if (message != null && !messageList.contains(message)) {
            messageList.add(message);
        }
        return messageList;
    }

    /**
     * Queues the downloads that the pulled paths deferred. Voice rows (type 2) fetch their
     * original url into the voice folder, and image rows (type 1) fetch their middle url into the
     * picture cache. The callbacks store the local path and update the row, and other types are
     * ignored.
     */
    public void onAddDownloadTask(List<com.evrerel.ercs.app.db.bean.Message> messageList) {
        for (com.evrerel.ercs.app.db.bean.Message msg : messageList) {
            switch (msg.getContent_type()) {
                case 2:
                    DownloadManager.getInstance().addDownloadTask(new DownloadTask(msg.getOrigin_url(),
                            FileUtil.getVoiceOutPutPath(), new MyFileDownloadCallback(msg, null)));
                    break;
                case 1:
                    DownloadManager.getInstance().addDownloadTask(new DownloadTask(msg.getMiddle_url(),
                            FileUtil.getPicCacheOutPutPath(), new MyFileDownloadCallback(msg, null)));
                    break;
            }
        }
    }


    /**
     * Kick packet. When the local user did the kicking (sendOrRecv 0), only a notice "You removed
     * <names> from the group chat" is built, and only if the group and conversation exist; the
     * member list is left alone. When received, the kicked members are removed from the stored
     * list, and a notice "<kicker> removed you from the group chat" is returned only if the local
     * user was among them; otherwise the result is null.
     */
    public synchronized com.evrerel.ercs.app.db.bean.Message onReceivedKickMemberMessage(CMMessage cmMessage, String groupId, List<CMMember> kickedMembers) {
        com.evrerel.ercs.app.db.bean.Message message = null;
        MyLogger.getLogger().d("MessageReceiver onReceivedKickMemberMessage，groupId：" + groupId);
        if (cmMessage.getSendOrRecv() == 0) {
            GroupEQ group = GroupDaoHelper.getInstance().getGroupByGroupId(groupId);
            if (group == null) {
                return null;
            }
            Conversation conversation = ConversationDaoHelper.getInstance().getConversationByAddress(groupId, false);
            if (conversation == null) {
                return null;
            }
            // Builds the kicked members' display names from their uid string and the CMMember
            // data.
            String des = MsgUtils.getGroupMembersName(MsgUtils.getGroupMembersUid(kickedMembers, null), kickedMembers);
            message = new com.evrerel.ercs.app.db.bean.Message();
            message.setJimaoId(0L);
            message.setPacket_id(cmMessage.getPacketId());
            setMessageConversationId(message, cmMessage, 1);
            message.setAddress(AccountManager.getInstance().getAccount().getUserId()
                    + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
            message.setSend_recv(cmMessage.getSendOrRecv());
            message.setTime(new Date(cmMessage.getTime()));
            message.setStatus(2);
            message.setContent_type(4);
            message.setContent("你将" + des + "从群聊中移除");
            message.setRead(0);
            message.setGuid(cmMessage.getGuid());
            return message;
        } else {
            GroupEQ group = createGroupEQIfNotExist(cmMessage);
            if (group != null) {
                group.setMembers(MsgUtils.getGroupMembersExcept(group.getMembers(), kickedMembers));
                GroupDaoHelper.getInstance().updateData(group);
                EventBus.getDefault().post(new GroupOperateEvent(group.getGroup_id(), GroupOperateEvent.GROUP_MEMBERS_CHANGE, group.getSubject()));
            }

            boolean containsMe = false;
            for (CMMember kickMember : kickedMembers) {
                MyLogger.getLogger().d("MessageReceiver: onReceivedKickMemberMessage，kickMember：" + kickMember.getMemberId());
                // The part before the first underscore is compared because member ids are
                // "uid_corpId" and the account id is the bare uid.
                if (kickMember.getMemberId().split("_")[0].equals(AccountManager.getInstance().getAccount().getUserId())) {
                    containsMe = true;
                    break;
                }
            }

            // The kicker is shown as "you" when the contact is the local user, otherwise by
            // contact name, or by the packet nick when no contact is stored.
            Contact contact = ContactDaoHelper.getInstance().getContactByUid(cmMessage.getFrom().split("_")[0]);
            StringBuilder builder = new StringBuilder();
            if (containsMe) {
                builder.append(contact == null ? cmMessage.getFromNick() : (contact.getUid().equals(AccountManager.getInstance().getAccount().getUserId()) ? "你" : contact.getName()));
                builder.append("将你从群聊中移除");
                message = new com.evrerel.ercs.app.db.bean.Message();
                message.setJimaoId(0L);
                message.setPacket_id(cmMessage.getPacketId());
                setMessageConversationId(message, cmMessage, 1);
                message.setAddress(AccountManager.getInstance().getAccount().getUserId()
                        + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
                message.setSend_recv(cmMessage.getSendOrRecv());
                message.setTime(new Date(cmMessage.getTime()));
                message.setStatus(2);
                message.setContent_type(4);
                message.setContent(builder.toString());
                message.setRead(0);
                message.setGuid(cmMessage.getGuid());
            }
            return message;
        }
    }

    public synchronized com.evrerel.ercs.app.db.bean.Message onReceivedMemberNickChangedMessage(CMMessage cmMessage, String groupId, String nickName) {
        return null;
    }

    public synchronized com.evrerel.ercs.app.db.bean.Message onReceivedInvitationMessage(CMMessage cmMessage) {
        return null;
    }

    public synchronized com.evrerel.ercs.app.db.bean.Message onReceivedGroupDestoryedMessage(CMMessage cmMessage) {
        return null;
    }

    /**
     * Owner change. Stores the new chairman when the group row already existed and posts a
     * member-change event. A notice is built only if the group's conversation exists, and it uses
     * that conversation's id directly instead of creating one.
     */
    public synchronized com.evrerel.ercs.app.db.bean.Message onReceivedOwnerChangedMessage(CMMessage cmMessage, String groupId, CMMember cmMember) {
        MyLogger.getLogger().d("MessageReceiver onReceivedOwnerChangedMessage，owner：" + cmMember.getMemberId());
        GroupEQ group = createGroupEQIfNotExist(cmMessage);
        if (group != null) {
            group.setChairman(cmMember.getMemberId());
            GroupDaoHelper.getInstance().updateData(group);
            EventBus.getDefault().post(new GroupOperateEvent(group.getGroup_id(), GroupOperateEvent.GROUP_MEMBERS_CHANGE, group.getSubject()));
        }
        Conversation conversation = ConversationDaoHelper.getInstance().getConversationByAddress(groupId, false);
        com.evrerel.ercs.app.db.bean.Message message = null;
        if (conversation != null) {
            message = new com.evrerel.ercs.app.db.bean.Message();
            message.setJimaoId(0L);
            message.setPacket_id(cmMessage.getPacketId());
            message.setConversation_id(conversation.getId() + "");
            message.setAddress(AccountManager.getInstance().getAccount().getUserId()
                    + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
            message.setSend_recv(cmMessage.getSendOrRecv());
            message.setTime(new Date(cmMessage.getTime()));
            message.setStatus(2);
            message.setContent_type(4);
            message.setRead(0);
            message.setGuid(cmMessage.getGuid());
            // The chairman is read from the new owner member, so it is known even when
            // createGroupEQIfNotExist just inserted the group. The name is shown as "you" when the
            // new owner is the local user, or as the raw sender id when the contact is unknown.
            Contact chairman = ContactDaoHelper.getInstance().getContactByUid(cmMember.getMemberId().split("_")[0]);
            message.setContent((chairman == null ? cmMessage.getFrom() : (chairman.getUid().equals(AccountManager.getInstance().getAccount().getUserId()) ? "你" : chairman.getName())) + "成为新的群主");
        }
        return message;
    }


    /**
     * 根据消息来初始化通知
     *
     * @param cmMessage 消息体
     * @param type      0单聊 1群聊
     * @param msgType   消息类型
     */
    private void initChatNotify(CMMessage cmMessage, int type, int msgType) {
        // No notification is scheduled for messages whose sender is the local user's own
        // "uid_corpId".
        if (mCurrentRecipient == null || cmMessage.getFrom().equals(AccountManager.getInstance().
                getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id()))
            return;
        // Per-conversation debounce: the conversation id doubles as the Handler message's what, so
        // removeMessages drops any notification still pending for that chat. Only the newest one
        // fires, 2000 ms after the last message. For example, three messages 0.5 s apart produce
        // one notification about 2 s after the third.
        if (type == 0) {
            if (!mCurrentRecipient.equals(cmMessage.getFrom())) {
                // Conversation ids are Long; intValue narrows them to int so they can serve as
                // what.
                int id = (MsgUtils.getConvertionIdByAddressIfNoExits(cmMessage.getFrom(), 0)).intValue();
                singleHandler.removeMessages(id);
                Message message = singleHandler.obtainMessage();
                message.what = id;
                Bundle bundle = new Bundle();
                bundle.putString(NOTIFY_ADDRESS, cmMessage.getFrom());
                bundle.putString("content", cmMessage.getMessageBody().getContent());
                bundle.putInt("type", msgType);
                message.setData(bundle);
                singleHandler.sendMessageDelayed(message, 2000L);
            }
        } else {
            // Group messages use groupHandler, keyed by the group conversation id. They also carry
            // the group id, which the handler passes as the first argument of
            // showChatNotification.
            if (!mCurrentRecipient.equals(cmMessage.getGroupInfo().getGroupId()) && null != cmMessage.getGroupInfo()) {
                int id = (MsgUtils.getConvertionIdByAddressIfNoExits(cmMessage.getGroupInfo().getGroupId(), 1)).intValue();
                groupHandler.removeMessages(id);
                Message message = groupHandler.obtainMessage();
                message.what = id;
                Bundle bundle = new Bundle();
                bundle.putString("group_id", cmMessage.getGroupInfo().getGroupId());
                bundle.putString(NOTIFY_ADDRESS, cmMessage.getFrom());
                bundle.putString("content", cmMessage.getMessageBody().getContent());
                bundle.putInt("type", msgType);
                message.setData(bundle);
                groupHandler.sendMessageDelayed(message, 2000L);
            }
        }
    }

    /**
     * 用于拉取服务器的历史消息
     *
     * @param cmMessage
     */
    public synchronized com.evrerel.ercs.app.db.bean.Message onPullChatHistoryMessage(CMMessage cmMessage, String conversation_id) {
        // Unlike the live path, the conversation id is supplied by the caller and no notification
        // is scheduled. Image and voice downloads always start, but with needUpdateDateInDb false,
        // so only this in-memory Message receives the local path. Unlisted content types return
        // null.
        com.evrerel.ercs.app.db.bean.Message message = new com.evrerel.ercs.app.db.bean.Message();
        message.setJimaoId(0L);
        switch (cmMessage.getContentType()) {
            case 0:  // 普通文本消息
                MyLogger.getLogger().d("MessageReceiver:onReceived text Message");
                message.setTime(new Date(cmMessage.getTime()));
                message.setSend_recv(cmMessage.getSendOrRecv());
                message.setStatus(5);
                message.setContent_type(0);
                message.setAddress(cmMessage.getFrom());
                message.setConversation_id(conversation_id);
                message.setContent(cmMessage.getMessageBody().getContent());
                message.setPacket_id(cmMessage.getPacketId());
                message.setTask(0);
                message.setGuid(cmMessage.getGuid());
                if ("jimao".equals(cmMessage.getExtra())) {
                    message.setContent_type(-2);
                    message.setJimaoId(JSON.parseObject(message.getContent()).getLongValue("jid"));
                    message.setPlay(1);
                    message.setRead(1);
                } else if ("cloud_file".equals(cmMessage.getExtra())) {
                    message.setContent_type(5);
                    try {
                        JSONObject jContent = JSON.parseObject(message.getContent());
                        if (jContent != null) {
                            message.setTitle(jContent.getString("name"));
                            message.setOrigin_url(jContent.getString("path"));
                            message.setScale(jContent.getString("size_string"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("location".equals(cmMessage.getExtra())) { // 位置分享
                    message.setContent_type(10);
                    // Location rows keep the raw JSON as content and parse it separately. A parse
                    // failure keeps the row with type 10 and the fixed scale.
                    message.setContent(cmMessage.getMessageBody().getContent());
                    message.setScale("0.62");
                    try {
                        JSONObject locationObject = JSON.parseObject(cmMessage.getMessageBody().getContent());
                        message.setDuration(locationObject.getString("latitude")
                                + "_" + locationObject.getString("longitude"));
                        message.setTitle(locationObject.getString("title"));
                        message.setThumb_url(locationObject.getString("url"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("urlRichText".equals(cmMessage.getExtra())) {
                    message.setContent_type(12);
                    try {
                        JSONObject richTextObject = JSON.parseObject(message.getContent());
                        message.setTitle(richTextObject.getString("subject"));
                        message.setThumb_url(richTextObject.getString("picture"));
                        message.setOrigin_url(richTextObject.getString("contentUrl"));
                        message.setDuration(richTextObject.getString("preview"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    message.setRead(0);
                }
                break;
            case 1:
                MyLogger.getLogger().d("MessageReceiver:onReceived pic Message");
                ImageMessageBody imageMessageBody = (ImageMessageBody) cmMessage.getMessageBody();
                message.setTime(new Date(cmMessage.getTime()));
                message.setSend_recv(cmMessage.getSendOrRecv());
                message.setRead(0);
                message.setStatus(5);
                message.setContent_type(1);
                message.setAddress(cmMessage.getFrom());
                message.setConversation_id(conversation_id);
                message.setContent("");
                message.setOrigin_url(imageMessageBody.getOriginalUri());
                message.setThumb_url(imageMessageBody.getSmallUri());
                message.setMiddle_url(TextUtils.isEmpty(imageMessageBody.getLargeUri()) ? imageMessageBody.getMiddleUri() : imageMessageBody.getLargeUri());
                message.setScale("" + Float.intBitsToFloat(imageMessageBody.getHeight()) / Float.intBitsToFloat(imageMessageBody.getWidth()));
                message.setPacket_id(cmMessage.getPacketId());
                message.setTask(0);
                message.setGuid(cmMessage.getGuid());
                DownloadManager.getInstance().addDownloadTask(new DownloadTask(message.getMiddle_url(),
                        FileUtil.getPicCacheOutPutPath(), new MyFileDownloadCallback(message, cmMessage.getMessageBody(), false)));
                break;
            case 2:
                MyLogger.getLogger().d("MessageReceiver:onReceived voice Message");
                AudioMessageBody audioMessageBody = (AudioMessageBody) cmMessage.getMessageBody();
                message.setTime(new Date(cmMessage.getTime()));
                message.setSend_recv(cmMessage.getSendOrRecv());
                message.setRead(0);
                message.setStatus(5);
                message.setContent_type(2);
                message.setAddress(cmMessage.getFrom());
                message.setConversation_id(conversation_id);
                message.setContent("");
                message.setDuration("" + audioMessageBody.getDuration());
                message.setOrigin_url(audioMessageBody.getOriginalUri());
                // Pulled voice rows start with play 0, whereas live ones use 1.
                message.setPlay(0);
                message.setPacket_id(cmMessage.getPacketId());
                message.setTask(0);
                message.setGuid(cmMessage.getGuid());
                DownloadManager.getInstance().addDownloadTask(new DownloadTask(audioMessageBody.getOriginalUri(),
                        FileUtil.getVoiceOutPutPath(), new MyFileDownloadCallback(message, cmMessage.getMessageBody(), false)));
                break;
            // Types 16 and 17 keep their own number as the content type instead of being folded
            // into the text branch.
            case 16:
            case 17:
                MyLogger.getLogger().d("MessageReceiver:onReceived sms Message");
                message.setTime(new Date(cmMessage.getTime()));
                message.setSend_recv(cmMessage.getSendOrRecv());
                message.setStatus(5);
                message.setContent_type(cmMessage.getContentType());
                message.setAddress(cmMessage.getFrom());
                message.setConversation_id(conversation_id);
                message.setContent(cmMessage.getMessageBody().getContent());
                message.setPacket_id(cmMessage.getPacketId());
                message.setTask(0);
                message.setGuid(cmMessage.getGuid());
                message.setRead(0);
                break;
            // Any other content type returns null, so callers must skip it.
            default:
                message = null;
                break;
        }
        return message;
    }

    /**
     * 用于拉取服务器的历史消息
     *
     * @param cmMessage
     */
    public synchronized com.evrerel.ercs.app.db.bean.Message onPullGroupHistoryMessage(CMMessage cmMessage, String conversationId) {
        // Group history variant. It ensures the group row first, takes the conversation id from
        // the caller, and handles only content types 0, 11, 1 and 2, returning null for anything
        // else. Downloads start immediately without updating stored rows.
        com.evrerel.ercs.app.db.bean.Message message = new com.evrerel.ercs.app.db.bean.Message();
        message.setJimaoId(0L);
        createGroupEQIfNotExist(cmMessage);
        MyLogger.getLogger().e("dd comMessage.getContentType:" + cmMessage.getContentType());
        switch (cmMessage.getContentType()) {
            case 0:
            case 11:
                MyLogger.getLogger().d("MessageReceiver:onReceived group text Message");
                message.setTime(new Date(cmMessage.getTime()));
                message.setSend_recv(cmMessage.getSendOrRecv());
                message.setStatus(5);
                message.setContent_type(0);
                message.setAddress(cmMessage.getFrom());
                message.setConversation_id(conversationId);
                message.setPacket_id(cmMessage.getPacketId());
                message.setTask(0);
                message.setContent(cmMessage.getMessageBody().getContent());
                message.setGuid(cmMessage.getGuid());
                if ("jimao".equals(cmMessage.getExtra())) {
                    message.setContent_type(-2);
                    JSONObject jimaoJson = JSON.parseObject(message.getContent());
                    message.setPlay(1);
                    message.setJimaoId(jimaoJson.getLongValue("jid"));
                    message.setRead(1);
                } else if ("cloud_file".equals(cmMessage.getExtra())) {
                    message.setContent_type(5);
                    JSONObject jContent = JSON.parseObject(message.getContent());
                    if (jContent != null) {
                        message.setTitle(jContent.getString("name"));
                        message.setOrigin_url(jContent.getString("path"));
                        message.setScale(jContent.getString("size_string"));
                    }
                } else if ("location".equals(cmMessage.getExtra())) {
                    message.setContent_type(10);
                    JSONObject locationObject = JSON.parseObject(cmMessage.getMessageBody().getContent());
                    message.setContent(cmMessage.getMessageBody().getContent());
                    message.setDuration(locationObject.getString("latitude")
                            + "_" + locationObject.getString("longitude"));
                    message.setTitle(locationObject.getString("title"));
                    message.setThumb_url(locationObject.getString("url"));
                    message.setScale("0.62");
                } else if ("urlRichText".equals(cmMessage.getExtra())) {
                    message.setContent_type(12);
                    JSONObject richTextObject = JSON.parseObject(message.getContent());
                    message.setTitle(richTextObject.getString("subject"));
                    message.setThumb_url(richTextObject.getString("picture"));
                    message.setOrigin_url(richTextObject.getString("contentUrl"));
                    message.setDuration(richTextObject.getString("preview"));
                } else {
                    // At-mention lists are kept only for plain group text; tagged messages skip
                    // this check.
                    if (cmMessage.getMessageBody() instanceof AtTextMessageBody) {
                        AtTextMessageBody atTextMessageBody = (AtTextMessageBody) cmMessage.getMessageBody();
                        message.setAtContacts(JSON.toJSONString(atTextMessageBody.getAtUsernames()));
                    }
                    message.setRead(0);
                }
                break;
            case 1:
                MyLogger.getLogger().d("MessageReceiver:onReceived group pic Message");
                ImageMessageBody imageMessageBody = (ImageMessageBody) cmMessage.getMessageBody();
                message.setTime(new Date(cmMessage.getTime()));
                message.setSend_recv(cmMessage.getSendOrRecv());
                message.setRead(0);
                message.setStatus(5);
                message.setContent_type(1);
                message.setAddress(cmMessage.getFrom());
                message.setConversation_id(conversationId);
                message.setContent("");
                message.setOrigin_url(imageMessageBody.getOriginalUri());
                message.setThumb_url(imageMessageBody.getSmallUri());
                message.setMiddle_url(TextUtils.isEmpty(imageMessageBody.getLargeUri()) ? imageMessageBody.getMiddleUri() : imageMessageBody.getLargeUri());
                message.setScale("" + Float.intBitsToFloat(imageMessageBody.getHeight()) / Float.intBitsToFloat(imageMessageBody.getWidth()));
                message.setPacket_id(cmMessage.getPacketId());
                message.setTask(0);
                message.setGuid(cmMessage.getGuid());
                DownloadManager.getInstance().addDownloadTask(new DownloadTask(message.getMiddle_url(),
                        FileUtil.getPicCacheOutPutPath(), new MyFileDownloadCallback(message, cmMessage.getMessageBody(), false)));
                break;
            case 2:
                MyLogger.getLogger().d("MessageReceiver:onReceived group voice Message");
                AudioMessageBody audioMessageBody = (AudioMessageBody) cmMessage.getMessageBody();
                message.setTime(new Date(cmMessage.getTime()));
                message.setSend_recv(cmMessage.getSendOrRecv());
                message.setRead(0);
                message.setStatus(5);
                message.setContent_type(2);
                message.setAddress(cmMessage.getFrom());
                message.setConversation_id(conversationId);
                message.setContent("");
                message.setDuration("" + audioMessageBody.getDuration());
                message.setOrigin_url(audioMessageBody.getOriginalUri());
                message.setPlay(0);
                message.setPacket_id(cmMessage.getPacketId());
                message.setTask(0);
                message.setGuid(cmMessage.getGuid());
                DownloadManager.getInstance().addDownloadTask(new DownloadTask(audioMessageBody.getOriginalUri(),
                        FileUtil.getVoiceOutPutPath(), new MyFileDownloadCallback(message, cmMessage.getMessageBody(), false)));
                break;
            default:
                message = null;
        }
        return message;
    }

    /**
     * Turns a call end state into a call-record text and saves it through saveCallRecordMessage.
     * Talking gives "Call duration: " plus the formatted duration. Cancel, refuse, fail, remote
     * hang-up and miss map to fixed texts, some with a tap-to-redial or tap-to-call-back hint. Any
     * other state leaves the text empty, so saveCallRecordMessage stores nothing.
     */
    public void buildRecordTextAndSave(String currentRecipient, boolean isSender, int type, boolean readed, String address, MessageService.CallEndState endState, Integer duration) {
        if (endState == null) {
            MyLogger.getLogger().d("CallEndState is null");
            return;
        }
        MyLogger.getLogger().d("callType:" + type + ", address:" + address + ",endState:" + endState);
        String text = "";
        switch (endState) {
            case CALL_TALKING: // 通话
                text = "通话时长：" + VoIPUtil.converCountToTime(duration);
                break;
            case CALL_CANNELED: // 取消
                text = "已取消，" + "点击重拨";
                break;
            case CALL_REFUS: // 拒绝
                text = "已拒绝";
                break;
            case CALL_FAILED: // 未接通
                text = "未接通，" + "点击重拨";
                break;
            case CALL_REFUSED: // 对方挂断
                text = "对方已挂断";
                break;
            case CALL_MISS: // 未接
                text = "未接听，" + "点击回拨";
                break;
            default:
                break;
        }
        saveCallRecordMessage(currentRecipient, isSender, type, readed, address, text);
    }

    /**
     * Saves a one-to-one call record for the contact found by the number before the first
     * underscore of address. Nothing is stored when the address or text is empty, abstractType is
     * -1, the contact is unknown, or no conversation can be created. The row is addressed to
     * "<contact uid>_<corpId>". Its content type is 101 for one-to-one video and 100 otherwise.
     */
    private void saveCallRecordMessage(String currentRecipient, boolean isSender, int abstractType, boolean readed, String address, String text) {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(text) || abstractType == -1) {
            return;
        }
        com.evrerel.ercs.app.db.bean.Message message = new com.evrerel.ercs.app.db.bean.Message();
        Contact contact = ContactDaoHelper.getInstance().getContactByNum(address.split("_")[0]);
        if (contact == null) {
            return;
        }
        String conversationAddress = contact.getUid() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
        Conversation conversation = MsgUtils.createConvertionIfNoExits(conversationAddress, 0);
        if (conversation == null) {
            return;
        }
        message.setTime(new Date());
        message.setSend_recv(isSender ? 0 : 1);
        message.setAddress(conversationAddress);
        // Read is 0 when this conversation is open; otherwise it is 0 if readed and 1 if not. A
        // value of 1 triggers initVoipNotify before the row is saved.
        if (currentRecipient != null && currentRecipient.equals(message.getAddress())) {
            message.setRead(0);
        } else {
            message.setRead(readed ? 0 : 1);
        }
        message.setStatus(2);
        message.setJimaoId(0L);
        message.setContent_type(abstractType == VoIP.CallType.toInt(VoIP.CallType.CALLTYPE_1V1_VIDEO) ? 101 : 100);
        message.setConversation_id("" + conversation.getId());
        message.setContent(text);
        message.setPacket_id(Packet.nextID());
        message.setTask(0);
        if (message.getRead().intValue() != 0) {
            initVoipNotify(message, currentRecipient);
        }
        MessageDaoHelper.getInstance().addData(message);
    }

    /**
     * Same 2000 ms per-conversation debounce as initChatNotify, on singleHandler, with the fixed
     * text "You have a new message". It is skipped when no recipient is tracked, when the address
     * is the local user, or when the conversation is open.
     */
    private void initVoipNotify(com.evrerel.ercs.app.db.bean.Message voipMsg, String currentRecipient) {
        if (currentRecipient == null || voipMsg.getAddress().equals(AccountManager.getInstance().
                getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id())
                || currentRecipient.equals(voipMsg.getAddress())) {
            return;
        }
        // The stored conversation id string is parsed back to int for use as what.
        int id = Integer.parseInt(voipMsg.getConversation_id());
        singleHandler.removeMessages(id);
        Message message = singleHandler.obtainMessage();
        message.what = id;
        Bundle bundle = new Bundle();
        bundle.putString(NOTIFY_ADDRESS, voipMsg.getAddress());
        bundle.putString("content", "您有一条新消息");
        bundle.putInt("type", voipMsg.getContent_type());
        message.setData(bundle);
        singleHandler.sendMessageDelayed(message, 2000L);
    }

    /**
     * 邮件进来后保存到数据库
     */
    public com.evrerel.ercs.app.db.bean.Message saveReceiveMailMessage(final Address[] from, final Address[] to, final Address[] cc, final Address[] bcc, final String title, final String content, final Date mail, final String mailPackId, final boolean readed) {
        // The classification runs on the app executor, and the method returns null at once, so the
        // stored row is never handed back. Mail from the local user's own address is dropped. To,
        // cc and bcc are merged and deduplicated. No recipients, only the local address, or a
        // group mail that does not include the local user is filed one-to-one with the first
        // sender. Otherwise the participants are resolved to contacts, and a group thread is found
        // by member hash or created.
        RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
            @Override
            public void run() {
                if (from != null && from[0].getAddress().equals(AccountManager.getInstance().getAccount().getEmail())) {
                    //来自于自己，直接返回不再保存
                    MyLogger.getLogger().d("MessageReciver saveReceiveMailMessage, sender is myself ,return");
                    return;
                }
                List<Address> mTo = new ArrayList<>();
                mTo.addAll(Arrays.asList(to));
                mTo.addAll(Arrays.asList(cc));
                mTo.addAll(Arrays.asList(bcc));
                // Deduplication through HashSet relies on Address.equals and hashCode, and the
                // resulting list does not keep the input order.
                List<Address> removeDuplicate = new ArrayList(new HashSet(mTo));
                if (removeDuplicate.size() == 0) {//只有发件人
                    MyLogger.getLogger().d("MessageReciver saveReceiveMailMessage single");
                    saveReceiveMailMessage(from[0], title, content, mail, mailPackId, readed);
                } else if (removeDuplicate.size() == 1 && removeDuplicate.get(0).getAddress().equals(AccountManager.getInstance().getAccount().getEmail())) {//发给自己
                    MyLogger.getLogger().d("MessageReciver saveReceiveMailMessage single");
                    saveReceiveMailMessage(from[0], title, content, mail, mailPackId, readed);
                } else {
                    MyLogger.getLogger().d("MessageReciver saveReceiveMailMessage group");
                    boolean hide = true;
                    // The presence check scans the undeduplicated list, and a single match is
                    // enough.
                    for (Address address : mTo) {
                        if (address.getAddress().equals(AccountManager.getInstance().getAccount().getEmail())) {
                            hide = false;
                            break;
                        }
                    }
                    if (hide) {  //群发但收件人中没有自己
                        saveReceiveMailMessage(from[0], title, content, mail, mailPackId, readed);
                        return;
                    }
                    //保存群

                    removeDuplicate.addAll(Arrays.asList(from));        //去重所有联系人
                    List<Address> deduplicate = new ArrayList(new HashSet(removeDuplicate));
                    String fromUid = null;
                    boolean hasStranger = false;
                    List<CMMember> cmMembers = new ArrayList<>();
                    // Each address becomes one or more members. An unknown address creates an
                    // outside contact and counts as a stranger. A contact with a phone becomes a
                    // "<uid>_<corpId>" member and sets fromUid when the address is the sender's. A
                    // phone-less contact becomes a mail-address member with "@" appended to its
                    // name, counts as a stranger, and has its name updated from the mail display
                    // name. Once a contact with a phone is seen for an address, later phone-less
                    // contacts for it are skipped.
                    for (Address addr : deduplicate) {
                        boolean inGroup = false;
                        List<Contact> mContacts = ContactDaoHelper.getInstance().getAllContactsByMail(addr.getAddress());
                        if (mContacts == null || mContacts.size() == 0) {
                            //没有找到联系人，增加到联系人
                            hasStranger = true;
                            saveOutsideContact(addr, cmMembers);
                            continue;
                        }
                        for (Contact mContact : mContacts) {
                            if (mContact != null) {
                                if (!TextUtils.isEmpty(mContact.getPhone())) {
                                    inGroup = true;
                                    if (addr.getAddress().equals(from[0].getAddress())) {
                                        fromUid = mContact.getUid() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
                                    }
                                    cmMembers.add(new CMMember(mContact.getUid() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id(), mContact.getName()));
                                } else if (!inGroup) {      //手机号为空,说明是邮件账号，添加
                                    MyLogger.getLogger().d("MessageReciver saveReceiveMailMessage, contact uid:" + mContact.getUid() + ",phone:" + mContact.getPhone() + ",name:" + mContact.getName());
                                    cmMembers.add(new CMMember(mContact.getMail(), mContact.getName() + "@"));
                                    hasStranger = true;
                                    if (!TextUtils.isEmpty(addr.getPersonal()) && !addr.getPersonal().equals(mContact.getName())) {
                                        mContact.setName(addr.getPersonal());
                                        MyLogger.getLogger().d("MessageReciver saveReceiveMailMessage, update contact Data，" + addr.toString());
                                        ContactDaoHelper.getInstance().updateData(mContact);
                                    }
                                }
                            }
                        }
                    }
                    // When exactly two members remain after deduplication, the mail is filed
                    // one-to-one with the first sender instead of as a group.
                    cmMembers = new ArrayList<>(new HashSet(cmMembers));    //去重
                    if (cmMembers.size() == 2) {   //群只有两个成员
                        cmMembers.remove(new CMMember(AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id(), AccountManager.getInstance().getAccount().getName()));
                        //转换成单聊
                        saveReceiveMailMessage(from[0], title, content, mail, mailPackId, readed);
                        return;
                    }
                    // The member uid string and its MD5 identify the participant set; the group
                    // lookup matches that hash against the group's stored portrait.
                    String membersUid = MsgUtils.getGroupMembersUid(cmMembers, null);
                    String membersUidMD5 = MsgUtils.getMD5FromMebers(membersUid);
                    MyLogger.getLogger().d("MessageReciver saveReceiveMailMessage, hasStranger:" + hasStranger + ",hash:" + membersUidMD5);
                    GroupEQ group = GroupDaoHelper.getInstance().getGroupByPortrait(cmMembers, membersUidMD5);
                    int type = 1;
                    // If every participant is a company contact, an IM group is created when none
                    // matches, and type stays 1 unless the match is a local mail group (type 3),
                    // which uses -1. With any stranger, a local type-3 group is inserted when none
                    // matches, with id "mail" plus the current millis plus 5 random characters and
                    // the hash as its portrait, and type becomes -1.
                    if (!hasStranger) {//只有公司的号码,自动建群
                        if (group == null) {
                            group = GroupManager.getInstance().creatGroupChat(MsgUtils.getMailGroupName(cmMembers), "", AccountManager.getInstance().getAccount().getName(), AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id(), cmMembers);
                        } else if (group.getType() != null && group.getType() == 3) {//已有群聊
                            type = -1;
                        }
                    } else {//有非公司号码
                        if (group == null) {
                            type = -1;
                            group = new GroupEQ();
                            group.setChairman("");
                            group.setGroup_id("mail" + System.currentTimeMillis() + StringUtils.randomString(5));
                            group.setSubject(MsgUtils.getMailGroupName(cmMembers));
                            group.setMembers(membersUid);
                            group.setPortrait(membersUidMD5);
                            group.setSave(0);
                            group.setType(3);
                            GroupDaoHelper.getInstance().addData(group);
                        } else if (group.getType() != null && group.getType() == 3) {
                            type = -1;
                        }
                    }
                    // The sender is recorded by company uid when resolved, otherwise by raw mail
                    // address; type selects the conversation type.
                    saveReceiveGroupMailMessage(fromUid == null ? from[0].getAddress() : fromUid, group.getGroup_id(), type, title, content, mail, mailPackId, readed);
                }
            }

            // Creates a contact for an unknown mail address. Its uid and mail are the address, its
            // name is the display name or one derived from the address, its pinyin comes from the
            // name, and user_state is the fixed "256". The added member uses the address with "@"
            // appended to the name, matching phone-less contacts.
            private void saveOutsideContact(Address addr, List<CMMember> cmMembers) {
                String name;
                if (TextUtils.isEmpty(addr.getPersonal())) {
                    name = MsgUtils.getUsernameFromMail(addr.getAddress());
                } else {
                    name = addr.getPersonal();
                }
                String pinyin = PinYinUtility.converterToPinYin(name);
                Contact mContact = new Contact();
                mContact.setAvatarTime(0L);
                mContact.setUid(addr.getAddress());
                mContact.setPinyin(pinyin);
                mContact.setUser_state("256");
                mContact.setMail(addr.getAddress());
                mContact.setName(name);
                MyLogger.getLogger().d("MessageReciver saveReceiveMailMessage, add contact Data，getPersonal=" + addr.getPersonal() + " || getAddress=" + addr.getAddress());
                ContactDaoHelper.getInstance().addData(mContact);
                cmMembers.add(new CMMember(mContact.getMail(), mContact.getName() + "@"));
            }
        });
        return null;
    }

    /**
     * Stores a received group mail row (content type 7, status 5) in the conversation of groupId
     * with the given conversation type. Read is 0 for the open group; otherwise it is 0 if readed
     * and 1 if not. A null date falls back to now for the row time.
     */
    private com.evrerel.ercs.app.db.bean.Message saveReceiveGroupMailMessage(String mail, String groupId, int groupType, String title, String content, Date mailDate, String mailPackId, boolean readed) {
        com.evrerel.ercs.app.db.bean.Message mailMsg = new com.evrerel.ercs.app.db.bean.Message();
        int read = 1;
        if (mCurrentRecipient.equals(groupId)) {
            read = 0;
        } else {
            read = readed ? 0 : 1;
        }
        mailMsg.setRead(read);
        mailMsg.setConversation_id("" + MsgUtils.getConvertionIdByAddressIfNoExits(groupId, groupType, mailDate));
        mailMsg.setAddress(mail);
        mailMsg.setTime(mailDate == null ? new Date() : mailDate);
        mailMsg.setJimaoId(0L);
        mailMsg.setSend_recv(1);
        mailMsg.setStatus(5);
        mailMsg.setContent_type(7);
        mailMsg.setContent(content);
        mailMsg.setTitle(title);
        mailMsg.setPacket_id(mailPackId);
        mailMsg.setTask(0);
        mailMsg.setPlay(read);  //复用成read
        MessageDaoHelper.getInstance().addData(mailMsg);
        MyLogger.getLogger().d("MessageReciver saveReceiveGroupMailMessage，convId:" + mailMsg.getConversation_id() + ",title:" + title);
        CMMessage cmMessage = new CMMessage(mailPackId);
        cmMessage.setFrom(mailMsg.getAddress());
        cmMessage.setMessageBody(new RichTextMessageBody(title, null, content, null));
        cmMessage.setContentType(mailMsg.getContent_type());
        cmMessage.setGroupInfo(new GroupInfo(groupId));
        return mailMsg;
    }

    /**
     * One-to-one mail. createContactIfNotExist returns the conversation type and receives
     * senderUid, which starts as the mail address and is read back afterwards as the conversation
     * address. Whatever that call leaves in senderUid therefore decides the thread. Read, time and
     * the other fields follow the group variant.
     */
    private com.evrerel.ercs.app.db.bean.Message saveReceiveMailMessage(Address from, String title, String content, Date mail, String mailPackId, boolean readed) {
        StringBuilder senderUid = new StringBuilder(from.getAddress());
        int chatType = MessageManager.getInstance().createContactIfNotExist(from, senderUid);
        int read = 1;
        if (mCurrentRecipient.equals(senderUid.toString())) {
            read = 0;
        } else {
            read = readed ? 0 : 1;
        }
        com.evrerel.ercs.app.db.bean.Message message = new com.evrerel.ercs.app.db.bean.Message();
        message.setRead(read);
        message.setConversation_id("" + MsgUtils.getConvertionIdByAddressIfNoExits(senderUid.toString(), chatType, mail));
        message.setAddress(senderUid.toString());
        message.setTime(mail == null ? new Date() : mail);
        message.setJimaoId(0L);
        message.setSend_recv(1);
        message.setStatus(5);
        message.setContent_type(7);
        message.setContent(content);
        message.setTitle(title);
        message.setPacket_id(mailPackId);
        message.setTask(0);
        message.setPlay(read);   //复用成read
        MessageDaoHelper.getInstance().addData(message);
        MyLogger.getLogger().d("MessageReciver saveReceiveMailMessage，convId:" + message.getConversation_id()
                + ",addr:" + from.toString() + ",title:" + title);
        CMMessage cmMessage = new CMMessage(mailPackId);
        cmMessage.setFrom(message.getAddress());
        cmMessage.setMessageBody(new RichTextMessageBody(title, null, content, null));
        cmMessage.setContentType(message.getContent_type());
        return message;
    }


    /**
     * Download callback for media rows. On success, the Message's content becomes the local file's
     * absolute path. When needUpdateDateInDb is true, which is the default, the row update is
     * submitted to the app executor. Failures are only logged, leaving content as the empty string
     * set when the row was built.
     */
    private class MyFileDownloadCallback extends RequestCallBack<File> {
        private com.evrerel.ercs.app.db.bean.Message message;
        /**
         * False for history rows, whose local path is then held only in the in-memory Message.
         */
        private boolean needUpdateDateInDb = true;

        public MyFileDownloadCallback(com.evrerel.ercs.app.db.bean.Message message, MessageBody body) {
            super();
            this.message = message;
        }

        public MyFileDownloadCallback(com.evrerel.ercs.app.db.bean.Message message, MessageBody body, boolean needUpdateDateInDb) {
            super();
            this.message = message;
            this.needUpdateDateInDb = needUpdateDateInDb;
        }

        @Override
        public void onSuccess(ResponseInfo<File> responseInfo) {
            MyLogger.getLogger().d("MessageReceiver:download file success:" + responseInfo.result.getAbsolutePath()
                    + "," + Thread.currentThread().getName());
            message.setContent(responseInfo.result.getAbsolutePath());
            if (needUpdateDateInDb) {
                RCSApp.getInstance().getExecutorServices().submit(new Runnable() {
                    @Override
                    public void run() {
                        MessageDaoHelper.getInstance().updateData(message, false);
                    }
                });
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            MyLogger.getLogger().d("MessageReceiver:download file onFailure:" + msg);
        }
    }

    /**
     * Bundle key for the sender address, shared by the notify producers and both handlers.
     */
    private static final String NOTIFY_ADDRESS = "address";
    private static final String NOTIFY_CONTENT_TYPE = "content_type";
    private static final String NOTIFY_MESSAGE = "message";
    private static final String NOTIFY_CONTRIBUTIONID = "contributionId";
    private static final String NOTIFY_CONVERSATION_NUM = "conversationNum";
    private static final String NOTIFY_UNREAD = "unread";
    private static final int NOTIFY_SINGLE = 0;
    private static final int NOTIFY_GROUP = 1;
    private static final int NOTIFY_TIME_DELAY = 500;
    private static final int MSG_IM_NOTIFY_CHAT = 203;
    private static final int MSG_IM_NOTIFY_GROUPCHAT = 204;
    private static final int MSG_IM_RECV_FILE_MSG_DONE = 205;
    private static final int MSG_IM_RECV_USER_QUITGROUP = 206;
    private static final int TOKEN_NOTIFY = 207;
    private static final int IMAGE_DOWNLOAD = 208;
    private static final int FILE_DOWNLOAD = 209;

    /**
     * Main-looper handler for one-to-one and call notifications. It reads the bundle built in
     * initChatNotify or initVoipNotify and shows it with a null group id. Messages arrive delayed
     * by 2000 ms, and superseded ones are removed by their what value.
     */
    private Handler singleHandler = new Handler(RCSApp.getInstance().getMainLooper()) {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            com.evrerel.ercs.message.manager.NotificationManager.getInstance().showChatNotification(null, bundle.getString(NOTIFY_ADDRESS), bundle.getString("content"), bundle.getInt("type"));
        }

    };
    /**
     * Main-looper handler for group notifications. It passes the bundle's group id as the first
     * argument so the notification targets the group.
     */
    private Handler groupHandler = new Handler(RCSApp.getInstance().getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            com.evrerel.ercs.message.manager.NotificationManager.getInstance().showChatNotification(bundle.getString("group_id"), bundle.getString(NOTIFY_ADDRESS), bundle.getString("content"), bundle.getInt("type"));
        }
    };
}
