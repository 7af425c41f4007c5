/*
 * Turns incoming Smack XMPP messages into the SDK's CMMessage and SystemMessage objects. A caller
 * first builds a CMMessage with initCMMessage and then passes it to one of the protected handlers.
 * Each handler fills in the sender address and nick, and may also set the chat type, content type,
 * message body or a group-info object describing a group event. Chat and group-chat handlers take
 * the body from a file or at-mention extension when one is present, and otherwise use plain text.
 * File extensions go through handleExtentionFileMessage, which builds one body class per file
 * type. handleSystemMessage parses an XML body whose msg_content may itself hold a nested XML
 * document.
 */
package com.selrilin.sdk.utils;

import android.text.TextUtils;

import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;
import com.selrilin.sdk.entity.groupinfo.AddMembersMessage;
import com.selrilin.sdk.entity.groupinfo.AdminChangedMessage;
import com.selrilin.sdk.entity.groupinfo.CreateGroupMessage;
import com.selrilin.sdk.entity.groupinfo.ExitGroupMessage;
import com.selrilin.sdk.entity.groupinfo.GroupDestroyedMessage;
import com.selrilin.sdk.entity.groupinfo.GroupInfo;
import com.selrilin.sdk.entity.groupinfo.InvitationMessage;
import com.selrilin.sdk.entity.groupinfo.JoinRequestMessage;
import com.selrilin.sdk.entity.groupinfo.NickChangedMessage;
import com.selrilin.sdk.entity.groupinfo.OwnerChangedMessage;
import com.selrilin.sdk.entity.groupinfo.SetNameMessage;
import com.selrilin.sdk.entity.messagebody.AtTextMessageBody;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.LocationMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.RichTextMessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.entity.messagebody.VideoMessageBody;
import com.selrilin.sdk.extentions.AtMessageExtention;
import com.selrilin.sdk.extentions.ExtraMessageData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Only handleSystemMessage needs an instance, because it logs through the instance logger; every
 * other method is static.
 */
public class BaseMessageParserUtil {
    private MyLogger logger = MyLogger.getLogger("BaseMessageParserUtil");

    /**
     * Creates a CMMessage carrying the packet id, time stamp, guid and extra data of the given message.
     */
    public static CMMessage initCMMessage(Message message) {
        CMMessage cmMsg = new CMMessage(message.getPacketID());
        cmMsg.setTime(message.getTimeStamp());
        cmMsg.setGuid(message.getGuid());
        // The extra-data extension is optional, so extra is left unset when the packet lacks it.
        ExtraMessageData extentionData = (ExtraMessageData) message.getExtension("x", "jabber:x:message:extraData");
        if (extentionData != null) {
            cmMsg.setExtra(extentionData.getExtraData());
        }
        return cmMsg;
    }

    /**
     * Fills a one-to-one message with chat type 0, then either a file-based body or a text body
     * whose content type depends on the SMS type.
     */
    protected static void handleChatMessage(Message message, CMMessage cmMsg) {
        PacketExtension fileMessage = message.getExtension("x", "jabber:x:fileMessageExtention");
        cmMsg.setChatType(0);
        if (fileMessage != null) {
            handleExtentionFileMessage(fileMessage, cmMsg);
        } else {
            // SMS type 1 maps to content type 17, type 2 to 16, and any other value to 0. For
            // example, a message with SMS type 2 ends up with content type 16 and a text body.
            if (message.getSmsType() == 1) {
                cmMsg.setContentType(17);
            } else if (message.getSmsType() == 2) {
                cmMsg.setContentType(16);
            } else {
                cmMsg.setContentType(0);
            }
            // This branch needs a non-null body, because toString is called on it.
            TextMessageBody body = new TextMessageBody(message.getBody().toString());
            cmMsg.setMessageBody(body);
        }
    }

    /**
     * Starts with an invitation holding only the room id and type. Only the received case replaces
     * it with one that also carries the room name from the invite. The sender comes from whichever
     * invite, decline or accept element matches the type, so the MUCUser must contain that
     * element.
     */
    protected static void handleInvitationMessage(CMMessage cmMsg, MUCUser mucUser, InvitationMessage.Type type,
                                                  String roomId) {
        InvitationMessage groupInfo = new InvitationMessage(roomId, type);
        switch (type) {
            case invitationReceived:
                groupInfo = new InvitationMessage(roomId, type, mucUser.getInvite().getRoomName());
                cmMsg.setFrom(SdkUtils.getAddressFromString(mucUser.getInvite().getFrom(), false));
                cmMsg.setFromNick(mucUser.getInvite().getNick());
                break;
            case invitationDeclined:
                cmMsg.setFrom(SdkUtils.getAddressFromString(mucUser.getDecline().getFrom(), false));
                cmMsg.setFromNick(mucUser.getDecline().getNick());
                break;
            case invitationAccpted:
                cmMsg.setFrom(SdkUtils.getAddressFromString(mucUser.getAccept().getFrom(), false));
                cmMsg.setFromNick(mucUser.getAccept().getNick());
                break;
        }
        cmMsg.setGroupInfo(groupInfo);
    }

    /**
     * The sender is the jid and nick in the destroy element, and the group info records only the
     * room id.
     */
    protected static void handleGroupDestroyedMessage(CMMessage cmMsg, MUCUser mucUser, String roomId) {
        cmMsg.setFrom(SdkUtils.getAddressFromString(mucUser.getDestroy().getJid(), false));
        cmMsg.setFromNick(mucUser.getDestroy().getNick());
        GroupDestroyedMessage groupInfo = new GroupDestroyedMessage(roomId);
        cmMsg.setGroupInfo(groupInfo);
    }

    /**
     * The item's actor made the change and becomes the sender. The item's own jid and nick
     * describe the new owner, who is both stored in the group info and returned.
     */
    protected static CMMember handleOwnerChangedMessage(CMMessage cmMsg, MUCUser.Item item, String roomId) {
        String address = SdkUtils.getAddressFromString(item.getActor(), false);
        cmMsg.setFrom(address);
        cmMsg.setFromNick(item.getActorNick());
        CMMember ownerMember = new CMMember(SdkUtils.getAddressFromString(item.getJid(), false),
                item.getNick());
        OwnerChangedMessage info = new OwnerChangedMessage(roomId, ownerMember);
        cmMsg.setGroupInfo(info);
        return ownerMember;
    }

    /**
     * For an exit, the member named by the item is itself the sender, whereas owner changes use
     * the actor as sender.
     */
    protected static void handleExitGroupMessage(CMMessage cmMsg, MUCUser.Item item, String roomId) {
        String memberId = SdkUtils.getAddressFromString(item.getJid(), false);
        cmMsg.setFrom(memberId);
        cmMsg.setFromNick(item.getNick());
        ExitGroupMessage info = new ExitGroupMessage(roomId);
        cmMsg.setGroupInfo(info);
    }

    /**
     * Returns the removed member built from the item's jid and nick, and sets the actor as sender.
     * No group info is set here.
     */
    protected static CMMember handleKickMemberMessage(CMMessage cmMsg, MUCUser.Item item, String roomId) {
        CMMember member = new CMMember(SdkUtils.getAddressFromString(item.getJid(), false), item.getNick());
        cmMsg.setFrom(SdkUtils.getAddressFromString(item.getActor(), false));
        cmMsg.setFromNick(item.getActorNick());
        return member;
    }

    /**
     * Only the actor of the item from getItem is read, for the sender. The added members come from
     * mList as passed in, not from the packet.
     */
    protected static void handleAddMembersMessage(CMMessage cmMsg, MUCUser mucUser, String roomId, ArrayList<CMMember> mList) {
        MUCUser.Item item = mucUser.getItem();
        cmMsg.setFrom(SdkUtils.getAddressFromString(item.getActor(), false));
        cmMsg.setFromNick(item.getActorNick());
        AddMembersMessage info = new AddMembersMessage(roomId, mList);
        cmMsg.setGroupInfo(info);
    }

    /**
     * The member whose nick changed is the sender, and the same nick goes both into fromNick and
     * into the group info.
     */
    protected static void handleNickChangedMessage(CMMessage cmMsg, String address, String nickName, String roomId) {
        cmMsg.setFrom(address);
        cmMsg.setFromNick(nickName);
        NickChangedMessage info = new NickChangedMessage(roomId, nickName);
        cmMsg.setGroupInfo(info);
    }

    /**
     * Compares the actor with the first member of the group list. If they match, that member's
     * nick becomes fromNick; otherwise fromNick is null. The group needs at least one member and a
     * non-null actor, since get(0) and equals are called on them.
     */
    protected static void handleCreateGroupMessage(CMMessage cmMsg, CMGroup group) {
        CMMember member = group.getMembers().get(0);
        cmMsg.setFrom(group.getActor());
        // For example, actor a@x with first member a@x gives that member's nick, while actor b@x
        // gives null.
        if (group.getActor().equals(member.getMemberId())) {
            cmMsg.setFromNick(member.getMemberNick());
        } else {
            cmMsg.setFromNick(null);
        }
        CreateGroupMessage info = new CreateGroupMessage(group.getGroupId(), group);
        cmMsg.setGroupInfo(info);
    }

    protected static void handleGroupSetName(CMMessage cmMsg, CMMember actor, String groupId, String groupName) {
        cmMsg.setFrom(actor.getMemberId());
        // The conditional yields the nick unchanged either way, so a null nick stays null.
        cmMsg.setFromNick(actor.getMemberNick() == null ? null : actor.getMemberNick());
        SetNameMessage info = new SetNameMessage(groupId, groupName);
        cmMsg.setGroupInfo(info);
    }


    /**
     * The members and the isAdd flag come straight from the caller; the packet item supplies only
     * the actor used as sender.
     */
    protected static void handleAdminChangedMessage(CMMessage cmMsg, MUCUser.Item item, String roomId, List<CMMember> members, boolean isAdd) {
        cmMsg.setFrom(SdkUtils.getAddressFromString(item.getActor(), false));
        cmMsg.setFromNick(item.getActorNick());
        AdminChangedMessage info = new AdminChangedMessage(roomId, members, isAdd);
        cmMsg.setGroupInfo(info);
    }

    /**
     * The requester named by the item's jid and nick is the sender, and the type and reason go
     * into the group info.
     */
    protected static void handleJoinRequestMessage(CMMessage cmMsg, MUCUser.Item item, JoinRequestMessage.Type type, String roomId, String reason) {
        JoinRequestMessage info = new JoinRequestMessage(roomId, type, reason);
        cmMsg.setFrom(SdkUtils.getAddressFromString(item.getJid(), false));
        cmMsg.setFromNick(item.getNick());
        cmMsg.setGroupInfo(info);
    }

    /**
     * Group chat uses chat type 1 and sets a plain GroupInfo with the room address first. The file
     * branch keeps that GroupInfo, because handleExtentionFileMessage does not touch group info.
     */
    protected static void handleGroupChatMessage(Message message, CMMessage cmMsg) {
        cmMsg.setChatType(1);
        cmMsg.setGroupInfo(new GroupInfo(SdkUtils.getAddressFromString(message.getFrom(), true)));
        PacketExtension fileMessage = message.getExtension("x", "jabber:x:fileMessageExtention");
        PacketExtension atMessage = message.getExtension("x", "jabber:x:atMessageExtention");
        // A file extension takes precedence over an at-mention extension, which in turn takes
        // precedence over plain text.
        if (fileMessage != null) {
            handleExtentionFileMessage(fileMessage, cmMsg);
        } else if (atMessage != null) {
            List<String> atUsernames;
            // An at-all mention always gets content type 11 and a single marker entry in place of
            // user names.
            if (((AtMessageExtention) atMessage).isAtAll()) {
                cmMsg.setContentType(11);
                atUsernames = Arrays.asList(new String[]{"at_all_flag_in_group"});
            } else {
                // Only the first entry of getatUsernames is read; it holds names joined by
                // semicolons, so "alice;bob" splits into alice and bob. Content type 11 is set
                // only when the current user's name, taken from SdkUtils.myJid, is among them;
                // otherwise the content type is not set here.
                String usernamelist = ((AtMessageExtention) atMessage).getatUsernames().get(0);
                String[] usernames = usernamelist.split(";");
                String thisname = SdkUtils.getUserNameFromUserId(SdkUtils.myJid);
                atUsernames = Arrays.asList(usernames);
                if (atUsernames.contains(thisname)) {
                    cmMsg.setContentType(11);
                }
            }
            AtTextMessageBody body = new AtTextMessageBody(message.getBody().toString(), atUsernames);
            cmMsg.setMessageBody(body);
        } else {
            // Same SMS-type mapping as one-to-one chat: 1 gives 17, 2 gives 16, anything else
            // gives 0.
            if (message.getSmsType() == 1) {
                cmMsg.setContentType(17);
            } else if (message.getSmsType() == 2) {
                cmMsg.setContentType(16);
            } else {
                cmMsg.setContentType(0);
            }
            TextMessageBody body = new TextMessageBody(message.getBody().toString());
            cmMsg.setMessageBody(body);
        }
    }

    /**
     * Reads fileType as the content type and builds the matching body. An unlisted type leaves
     * messageBody null, so the message body is not changed. fileType must parse as an integer, or
     * Integer.valueOf throws out of this method.
     */
    private static void handleExtentionFileMessage(PacketExtension fileMessage, CMMessage message) {
        DefaultPacketExtension fileExtension = (DefaultPacketExtension) fileMessage;
        int type = Integer.valueOf(fileExtension.getValue("fileType"));
        message.setContentType(type);
        MessageBody messageBody = null;
        switch (message.getContentType()) {
            // Types -1 and 1 both build an image body. A missing or unparsable length falls back
            // to 0, and a missing or unparsable height or width falls back to 100. Each field has
            // its own try, so one bad field does not lose the others.
            case -1:
            case 1:
                messageBody = new ImageMessageBody(
                        fileExtension.getValue("fileName"),
                        fileExtension.getValue("original_link"),
                        fileExtension.getValue("large_link"),
                        fileExtension.getValue("middle_link"),
                        fileExtension.getValue("small_link"));
                try {
                    ((ImageMessageBody) messageBody).setFileLength(Long.valueOf(fileExtension.getValue("fileLength")).longValue());
                } catch (Exception e) {
                    ((ImageMessageBody) messageBody).setFileLength(0L);
                }
                try {
                    ((ImageMessageBody) messageBody).setHeight(Integer.valueOf(fileExtension.getValue("height")).intValue());
                } catch (Exception e) {
                    ((ImageMessageBody) messageBody).setHeight(Integer.valueOf(100).intValue());
                }
                try {
                    ((ImageMessageBody) messageBody).setWidth(Integer.valueOf(fileExtension.getValue("width")).intValue());
                } catch (Exception e) {
                    ((ImageMessageBody) messageBody).setWidth(Integer.valueOf(100).intValue());
                }
                break;
            case 10:
                // Latitude and longitude have no fallback, so a missing or non-numeric value
                // throws out of the method. Length, height and width use the same defaults as
                // images.
                messageBody = new LocationMessageBody(
                        Double.parseDouble(fileExtension.getValue("latitude")),
                        Double.parseDouble(fileExtension.getValue("longitude")),
                        fileExtension.getValue("location_desc"),
                        null);
                try {
                    ((LocationMessageBody) messageBody).setFileLength(Long.valueOf(fileExtension.getValue("fileLength")).longValue());
                } catch (Exception e) {
                    ((LocationMessageBody) messageBody).setFileLength(0L);
                }
                try {
                    ((LocationMessageBody) messageBody).setHeight(Integer.valueOf(fileExtension.getValue("height")).intValue());
                } catch (Exception e) {
                    ((LocationMessageBody) messageBody).setHeight(Integer.valueOf(100).intValue());
                }
                try {
                    ((LocationMessageBody) messageBody).setWidth(Integer.valueOf(fileExtension.getValue("width")).intValue());
                } catch (Exception e) {
                    ((LocationMessageBody) messageBody).setWidth(Integer.valueOf(100).intValue());
                }
                // Exceptions while setting the file name and original link are ignored.
                try {
                    ((LocationMessageBody) messageBody).setFileName(fileExtension.getValue("fileName"));
                } catch (Exception e) {
                }
                try {
                    ((LocationMessageBody) messageBody).setOriginalUri(fileExtension.getValue("original_link"));
                } catch (Exception e) {
                }
                break;
            case 4:
                String videoSizeStr = fileExtension.getValue("fileLength");
                String videoDurationStr = fileExtension.getValue("duration");
                // Empty or missing size and duration become "0" before parsing, so a video with no
                // duration gets 0. Non-numeric text still throws.
                if (TextUtils.isEmpty(videoSizeStr)) {
                    videoSizeStr = "0";
                }
                if (TextUtils.isEmpty(videoDurationStr)) {
                    videoDurationStr = "0";
                }
                messageBody = new VideoMessageBody(
                        fileExtension.getValue("fileName"),
                        fileExtension.getValue("original_link"),
                        fileExtension.getValue("middle_link"),
                        videoSizeStr != null ? Integer.valueOf(videoSizeStr).intValue() : 0,
                        videoDurationStr != null ? Integer.valueOf(videoDurationStr).intValue() : 0);
                break;
            case 2:
                // Audio has no try: a null duration or length becomes 0, but non-numeric text
                // throws NumberFormatException.
                String duration = fileExtension.getValue("duration");
                String fileLength = fileExtension.getValue("fileLength");
                messageBody = new AudioMessageBody(
                        fileExtension.getValue("fileName"),
                        fileExtension.getValue("original_link"),
                        duration != null ? Integer.valueOf(duration).intValue() : 0);
                ((AudioMessageBody) messageBody).setFileLength(fileLength != null ? Integer.valueOf(fileLength).intValue() : 0);
                break;
            case 6:
                // A missing or unparsable file length leaves 0, because the exception is
                // swallowed.
                long fileLength2 = 0;
                try {
                    fileLength2 = Long.valueOf(fileExtension.getValue("fileLength"));
                } catch (Exception e) {
                }
                messageBody = new FileMessageBody(
                        fileExtension.getValue("fileName"),
                        fileLength2,
                        fileExtension.getValue("original_link"));
                break;
            case 13:
                // Rich text reads only string fields, so nothing here is parsed as a number.
                messageBody = new RichTextMessageBody(fileExtension.getValue("title"),
                        fileExtension.getValue("webSite"),
                        fileExtension.getValue("summary"),
                        fileExtension.getValue("iconUrl"));
                break;
        }
        if (messageBody != null) {
            message.setMessageBody(messageBody);
        }
    }

    /**
     * Returns null for an empty body. Otherwise the sender id is the part of the from address
     * before @, so system@host gives system. Parse errors are printed, and the partly filled
     * entity is still returned.
     */
    public SystemMessage handleSystemMessage(Message msg) {
        String xmlStr = msg.getBody();
        if (TextUtils.isEmpty(xmlStr)) {
            logger.w("xmlStr is empty");
            return null;
        }
        SystemMessage enitity = new SystemMessage(msg.getFrom().split("@")[0], msg.getTimeStamp());
        if (xmlStr != null) {
            try {
                String text = null;
                boolean justReturnMsgContent = false;
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xmlParse = factory.newPullParser();
                xmlParse.setInput(new ByteArrayInputStream(xmlStr.getBytes()), "utf-8");
                int evnType = xmlParse.getEventType();
                boolean done = false;
                // The first pass walks the outer XML up to msg_content. Event type 2 is
                // XmlPullParser.START_TAG, so only opening tags are examined.
                while (!done && evnType != XmlPullParser.END_DOCUMENT) {
                    String tag = xmlParse.getName();
                    switch (evnType) {
                        case 2:
                            // Any msgbiztype other than DEVELOPER_CENTER_PUSH makes msg_content
                            // plain text that is returned at once. If msgbiztype comes after
                            // msg_content, that flag is not yet set when msg_content is read.
                            if (tag.equalsIgnoreCase("msgbiztype")) {
                                String type = xmlParse.nextText();
                                enitity.setType(type);
                                if (!type.equals("DEVELOPER_CENTER_PUSH")) {
                                    justReturnMsgContent = true;
                                }
                            } else if (tag.equalsIgnoreCase("msgid")) {
                                enitity.setPacketId(xmlParse.nextText());
                            } else if (tag.equalsIgnoreCase("msg_digest")) {
                                enitity.setTitle(xmlParse.nextText());
                            } else if (tag.equalsIgnoreCase("msg_content")) {
                                if (justReturnMsgContent) {
                                    enitity.setContent(xmlParse.nextText());
                                    return enitity;
                                }
                                // The outer loop ends at msg_content, or at the end of the
                                // document when that tag is missing.
                                done = true;
                                text = xmlParse.nextText();
                            }
                            break;
                    }
                    evnType = xmlParse.next();
                }
                // When no msg_content was found, the entity holds only the outer fields.
                if (text == null) {
                    return enitity;
                }
                // msg_content holds a nested XML document with the title and content
                xmlParse.setInput(new ByteArrayInputStream(text.toString().trim().getBytes()), "utf-8");
                evnType = xmlParse.getEventType();
                done = false;
                // The second pass reads title and content from the nested document. A nested title
                // replaces the msg_digest value, and parsing stops at content.
                while (!done && evnType != XmlPullParser.END_DOCUMENT) {
                    String tag = xmlParse.getName();
                    switch (evnType) {
                        case 2:
                            if ("title".equals(tag)) {
                                enitity.setTitle(xmlParse.nextText());
                            } else if ("content".equals(tag)) {
                                enitity.setContent(xmlParse.nextText());
                                done = true;
                            }
                    }
                    evnType = xmlParse.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return enitity;
    }

}
