/*
 * Turns an XML string sent by the server into a CMMessage, or returns null when the text is empty,
 * cannot be parsed or is dropped. resovleMessageXML moves a namespace-aware pull parser forward to
 * the first message start tag. It then hands the parser to Smack's PacketParserUtils.parseMessage
 * and passes the resulting Message to parseCMMessage. parseCMMessage sets the direction (0 sent, 1
 * received) by comparing a sender id with the user name taken from SdkUtils.myJid, and it fills in
 * the sender. A stanza with a body goes to a chat or group-chat handler. A stanza without a body
 * becomes an Instruction message or a group notice whose Chinese display text is built from the
 * extension it carries.
 */
package com.selrilin.sdk.utils;

import android.text.TextUtils;

import com.selrilin.sdk.constants.CMChatGlobalStorage;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.groupinfo.InvitationMessage;
import com.selrilin.sdk.entity.groupinfo.JoinRequestMessage;
import com.selrilin.sdk.entity.groupinfo.KickMemberMessage;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.entity.muc.provider.GroupModifiedProvider;
import com.selrilin.sdk.extentions.GroupChatSetName;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only static methods. resovleMessageXML is the one public entry point; the other methods
 * are called from it in order.
 */
public class MessageParserUtils extends BaseMessageParserUtil {

	/**
	 * 解析服务器端下发的XML，返回CMMessage实例。
	 * 
	 * @param messageBodyXML 消息XML
	 * @return CMMessage，解析失败时为null
	 */
	public static CMMessage resovleMessageXML(String messageBodyXML) {
		CMMessage message = null;
		// An empty string and the literal text "null" both give null before any parser is created.
		if (TextUtils.isEmpty(messageBodyXML) || "null".equals(messageBodyXML)) {
			return message;
		}
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			// XmlPullParser only accepts feature changes before parsing starts, so namespace
			// processing must be switched on before setInput.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new StringReader(messageBodyXML));
			int eventType = parser.getEventType();
			// Skips every event until the first start tag named message. Once that element is
			// parsed the method returns straight away, so any later message elements in the same
			// string are ignored.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("message")) {
						Message messageBody = PacketParserUtils
								.parseMessage(parser);
						message = parseCMMessage(messageBody);
						return message;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// Any failure, whether in the XML or inside parseCMMessage, ends here. message was
			// only assigned on the success path, so the caller gets null.
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * 根据用户Id判断消息是发出(0)还是接收(1).
	 * 
	 * @param cmMessage
	 *            待判断的CMMessage实例.
	 * @param id
	 *            用户id
	 */
	private static void setCMMessageSendOrRecv(CMMessage cmMessage, String id)
	{
		// Compares id with the user-name part of this client's own JID. A match marks the message
		// as sent (0) and anything else as received (1).
		if (id.equals(SdkUtils.getUserNameFromUserId(SdkUtils.myJid)))
		{
			cmMessage.setSendOrRecv(0);
		}
		else
		{
			cmMessage.setSendOrRecv(1);
		}
	}

    /**
     * 将服务器到客户端的消息转成CMMessage.
     *
     * @param message 消息
     * @return CMMessage
     */
    private static CMMessage parseCMMessage(Message message) {
        if (message == null) {
            return null;
        }
        CMMessage cmMessage = null;
        // initCMMessage sets up the instance first. The steps below then overwrite the sender, the
        // direction and the types according to the stanza type and its extensions.
        cmMessage = initCMMessage(message);

        String from = message.getFrom();
        if (message.getType() == Message.Type.chat) {
            // A one-to-one message whose sender user name equals our own is marked as sent. From
            // then holds the user name of the "to" address, so it always names the other party of
            // the chat.
            if (SdkUtils.getUserNameFromUserId(from).equals(SdkUtils.getUserNameFromUserId(SdkUtils.myJid))) {
                cmMessage.setSendOrRecv(0);
                cmMessage.setFrom(SdkUtils.getUserNameFromUserId(message.getTo()));
            } else {
                cmMessage.setSendOrRecv(1);
                cmMessage.setFrom(SdkUtils.getAddressFromString(message.getFrom(), false));
            }
        } else if (message.getType() == Message.Type.groupchat) {
            // For group chat the address is expected to be "id nick". The text "unknown" falls
            // back to the forward address, and null becomes "unknown". Only the part before the
            // first space is kept for the direction check, so "alice Alice" is checked as "alice".
            String address = SdkUtils.getAddressFromString(from, false);
            if ("unknown".equals(address)) {
                address = SdkUtils.getAddressFromString(message.getForward(), false);
            }
            if (address == null) {
                address = "unknown";
            }
            int posdotCharacteNick = address.indexOf(" ");
            if (posdotCharacteNick != -1) {
                address = address.substring(0, posdotCharacteNick);
            }
            setCMMessageSendOrRecv(cmMessage, address);
        }
        // 先处理带正文的消息
        if (message.getBody() != null) {
            switch (message.getType()) {
                case chat:
                    handleChatMessage(message, cmMessage);
                    break;
                case groupchat:
                    // Splits "id nick" at the first space. For "u1 Bob", from becomes "u1" with
                    // the appkey removed by getStringWithoutAppkey and fromNick becomes "Bob".
                    // Without a space, the whole address becomes from.
                    String id_nick = SdkUtils.getAddressFromString(from, false);
                    int posdotChracteNick = id_nick.indexOf(" ");
                    if (posdotChracteNick != -1) {
                        cmMessage.setFrom(SdkUtils.getStringWithoutAppkey(id_nick.substring(0, posdotChracteNick)));
                        cmMessage.setFromNick(id_nick.substring(posdotChracteNick + 1, id_nick.length()));
                    } else {
                        cmMessage.setFrom(id_nick);
                    }
                    handleGroupChatMessage(message, cmMessage);
                    break;
                case headline:
                    break;
                case error:
                    break;
            }
        } else if (message.getExtension("Instruction", "http://jabber.org/protocol/Instruction") != null) {
            // An Instruction stanza without a body is stored as chat type 0 with content type 5.
            // No message body is set.
            cmMessage.setFrom(SdkUtils.getAddressFromString(from, false));
            cmMessage.setChatType(0);
            cmMessage.setContentType(5);

        } else {
            // 处理通知消息
            if (message.getType() == Message.Type.chat) {
                // A body-less chat message that is not an Instruction is logged at warn level and
                // the method returns null, so the caller gets no message.
                MyLogger.getLogger("MessageParserUtils").w("abandon :" + message.toXML().toString());
                return null;
            } else {
                cmMessage.setChatType(1);//通知消息，设置回话类型为群聊
                cmMessage.setContentType(5);//通知消息，设置消息类型为Notice
                // The group id is read from the sender address with the flag set to true. The
                // sender lookups elsewhere pass false.
                String groupId = SdkUtils.getAddressFromString(message.getFrom(), true);
                // The notice extensions are checked in a fixed order: roomcreated, then
                // set-natural-name, then muc#user. Only the first one found is handled.
                CMGroup cmgroup = (CMGroup) message.getExtension("x", "roomcreated");
                if (cmgroup != null) {
                    cmgroup.setGroupId(groupId);
                    handleCreateGroupMessage(cmMessage, cmgroup);
                    // The display text uses the sender's nick when one is set and the raw from id
                    // otherwise. The members are joined with "、".
                    TextMessageBody body = new TextMessageBody((cmMessage.getFromNick() == null ? cmMessage
                            .getFrom() : cmMessage.getFromNick())
                            + "创建群（"
                            + cmgroup.getGroupName()
                            + "），"
                            + "成员包括 "
                            + cmgroup.getMembersString("、"));
                    cmMessage.setMessageBody(body);
                } else {
                    // 设置群名称
                    GroupChatSetName groupSetName = (GroupChatSetName) message
                            .getExtension("x", "set-natural-name");
                    if (groupSetName != null) {
                        handleGroupSetName(cmMessage, groupSetName.getOwner(), groupId, groupSetName.getGroupName());// 设置群名字
                        TextMessageBody body = new TextMessageBody((cmMessage
                                .getFromNick() == null ? cmMessage.getFrom()
                                : cmMessage.getFromNick())
                                + "修改群名字为\""
                                + groupSetName.getGroupName()
                                + "\"");
                        cmMessage.setMessageBody(body);
                    } else {
                        MUCUser mucuser = (MUCUser) message
                                .getExtension("x", "http://jabber.org/protocol/muc#user");
                        if (mucuser != null) {
                            // If the muc#user extension has no action type, the message is
                            // returned as a group notice with no body.
                            GroupModifiedProvider.ActionType operationType = mucuser
                                    .getActionType();
                            MUCUser.Item item = mucuser.getItem();
                            if (operationType != null) {
                                switch (operationType) {
                                    case newmember: //成员邀请
                                        // Each invited item becomes a CMMember built from its JID
                                        // address and nick. The direction is worked out again from
                                        // from after handleAddMembersMessage has run.
                                        ArrayList<CMMember> combMems = new ArrayList<>();
                                        for (MUCUser.Item mItem : mucuser.getItems()) {
                                            combMems.add(new CMMember(SdkUtils
                                                    .getAddressFromString(mItem.getJid(), false), mItem.getNick()));
                                        }
                                        handleAddMembersMessage(cmMessage, mucuser, groupId, combMems);
                                        setCMMessageSendOrRecv(cmMessage, cmMessage.getFrom());
                                        StringBuilder sb = new StringBuilder();
                                        // Two fixed default ids get fixed display names, the
                                        // logged-in user gets "你", and everyone else gets their
                                        // nick. Each name is followed by "、", and the last one is
                                        // deleted afterwards, so bob and me give "Bob、你".
                                        for (CMMember mem : combMems) {
                                            // 默认用户使用固定显示名
                                            if (mem.getMemberId().equals("default_user_1")){
                                                sb.append("小小");
                                            }else if (mem.getMemberId().equals("default_user_2")){
                                                sb.append("溪溪");
                                            }else {
                                                sb.append(mem.getMemberId().equalsIgnoreCase(SdkUtils.getAddressFromString(CMChatGlobalStorage.getInstance()
                                                        .getLoginUserName(), false)) ? "你" : mem.getMemberNick());
                                            }
                                            sb.append("、");
                                        }
                                        sb.deleteCharAt(sb.length() - 1);
                                        TextMessageBody combBody = null;
                                        // With an empty from the text has no inviter and just says
                                        // the members joined. Otherwise it reads
                                        // "inviter邀请names加入了群聊".
                                        if (TextUtils.isEmpty(cmMessage.getFrom())) {
                                            combBody = new TextMessageBody(sb.toString() + "加入了群聊 ");
                                            cmMessage.setMessageBody(combBody);
                                            break;
                                        }
                                        combBody = new TextMessageBody((cmMessage.getFromNick() == null ? cmMessage.getFrom() : cmMessage.getFromNick()) + "邀请" + sb.toString() + "加入了群聊 ");
                                        cmMessage.setMessageBody(combBody);
                                        break;
                                    case bekicked:
                                        ArrayList<CMMember> members = new ArrayList<>();
                                        for (MUCUser.Item mItem : mucuser.getItems()) {
                                            // handleKickMemberMessage builds one CMMember per
                                            // item. The group info is set only once, after the
                                            // loop, so it holds every removed member.
                                            CMMember member = handleKickMemberMessage(cmMessage, mItem,
                                                    groupId);
                                            members.add(member);
                                        }
                                        cmMessage.setGroupInfo(new KickMemberMessage(groupId, members));
                                        StringBuilder sb1 = new StringBuilder();
                                        for (CMMember mem1 : members) {
                                            // Removed members are named like invited ones, with
                                            // "你" for the logged-in user and the nick for everyone
                                            // else, but without the special case for the default
                                            // ids.
                                            sb1.append(mem1.getMemberId().equalsIgnoreCase(SdkUtils.
                                                    getAddressFromString(CMChatGlobalStorage.getInstance().
                                                            getLoginUserName(), false)) ? "你" : mem1.getMemberNick());
                                            sb1.append("、");
                                        }
                                        sb1.deleteCharAt(sb1.length() - 1);
                                        TextMessageBody body1 = new TextMessageBody(((cmMessage
                                                .getFromNick() == null ? cmMessage.getFrom()
                                                : cmMessage.getFromNick())) + "将"
                                                + sb1.toString()
                                                + "移出了该群");
                                        cmMessage.setMessageBody(body1);
                                        break;
                                    case exited:
                                        handleExitGroupMessage(cmMessage, item, groupId);
                                        TextMessageBody body2 = new TextMessageBody(((cmMessage
                                                .getFromNick() == null ? cmMessage.getFrom()
                                                : cmMessage.getFromNick())) + "退出了该群");
                                        cmMessage.setMessageBody(body2);
                                        break;
                                    // ownerbehandover falls through to newowner, so both actions
                                    // are handled and displayed the same way.
                                    case ownerbehandover:
                                        // 上个群主交出群主身份，新群主产生
                                    case newowner:
                                        CMMember newOwner = handleOwnerChangedMessage(cmMessage, item,
                                                groupId);
                                        // Both the new owner and the acting sender are shown as
                                        // "你" when they match the logged-in user (ignoring case).
                                        // If the new owner is bob and the sender is me, the text
                                        // is "bob's nick被你指定为本群群主".
                                        TextMessageBody body3 = new TextMessageBody((newOwner.getMemberId().equalsIgnoreCase(
                                                SdkUtils.
                                                        getAddressFromString(CMChatGlobalStorage.getInstance().
                                                                getLoginUserName(), false)) ? "你" : newOwner.getMemberNick())
                                                + "被" + (cmMessage.getFrom().equalsIgnoreCase(SdkUtils.getAddressFromString(CMChatGlobalStorage.
                                                getInstance().getLoginUserName(), false)) ? "你" :
                                                (cmMessage.getFromNick() == null ? cmMessage
                                                        .getFrom() : cmMessage.getFromNick())) + "指定为本群群主");
                                        cmMessage.setMessageBody(body3);
                                        break;
                                    case roomdestroyed://群主解散群通知所有群成员
                                        handleGroupDestroyedMessage(cmMessage, mucuser, groupId);
                                        TextMessageBody body4 = new TextMessageBody("该群已被" + (cmMessage
                                                .getFromNick() == null ? cmMessage.getFrom()
                                                : cmMessage.getFromNick()) + "解散");
                                        cmMessage.setMessageBody(body4);
                                        break;
                                    // The three invitation actions only record group info through
                                    // handleInvitationMessage with different types. No display
                                    // body is set for them.
                                    case inviting:
                                        handleInvitationMessage(cmMessage, mucuser,
                                                InvitationMessage.Type.invitationReceived, groupId);
                                        break;
                                    case invitationdeclined:
                                        handleInvitationMessage(cmMessage, mucuser,
                                                InvitationMessage.Type.invitationDeclined, groupId);
                                        break;
                                    case invitationaccepted:
                                        handleInvitationMessage(cmMessage, mucuser,
                                                InvitationMessage.Type.invitationAccpted, groupId);
                                        break;
                                    case beadmin://设置或取消管理员身份
                                    case admincanceled:
                                        // Setting and removing an admin share this member list.
                                        // The boolean passed to handleAdminChangedMessage and
                                        // getText chooses between the set and the remove wording.
                                        ArrayList<CMMember> messageMembers = new ArrayList<>();
                                        for (MUCUser.Item mItem : mucuser.getItems()) {
                                            messageMembers.add(new CMMember(SdkUtils
                                                    .getAddressFromString(mItem.getJid(), false), mItem.getNick()));
                                        }
                                        if (operationType == GroupModifiedProvider.ActionType.beadmin) {
                                            handleAdminChangedMessage(cmMessage, item, groupId,
                                                    messageMembers, true);
                                            TextMessageBody msgBody = new TextMessageBody(getText(messageMembers, item, true));
                                            cmMessage.setMessageBody(msgBody);
                                        } else if (operationType == GroupModifiedProvider.ActionType.admincanceled) {
                                            handleAdminChangedMessage(cmMessage, item, groupId,
                                                    messageMembers, false);
                                            TextMessageBody msgBody = new TextMessageBody(getText(messageMembers, item, false));
                                            cmMessage.setMessageBody(msgBody);
                                        }
                                        break;
                                    case joinrequest:
                                        StringBuilder sb3 = new StringBuilder();
                                        // The display text is built from
                                        // SdkUtils.getShowName(message) before the join-request
                                        // info is recorded. A request passes its join reason, an
                                        // approval passes null, and a refusal passes its refuse
                                        // reason.
                                        sb3.append(SdkUtils
                                                .getShowName(message) + "申请加入群聊");
                                        TextMessageBody ms3 = new TextMessageBody(sb3 + "");
                                        cmMessage.setMessageBody(ms3);
                                        handleJoinRequestMessage(cmMessage, item,
                                                JoinRequestMessage.Type.JoinRequestReceived, groupId, mucuser.getJoinReason());
                                        break;
                                    case beapproved:
                                        StringBuilder sb4 = new StringBuilder();
                                        sb4.append(SdkUtils
                                                .getShowName(message) + "同意你加入群聊");
                                        TextMessageBody ms4 = new TextMessageBody(sb4 + "");
                                        cmMessage.setMessageBody(ms4);
                                        handleJoinRequestMessage(cmMessage, item,
                                                JoinRequestMessage.Type.JoinRequestApproved, groupId, null);
                                        break;
                                    case berefused:
                                        StringBuilder refusesb = new StringBuilder();
                                        refusesb.append(SdkUtils
                                                .getShowName(message) + "拒绝你加入群聊");
                                        TextMessageBody refuseMs = new TextMessageBody(refusesb.toString());
                                        cmMessage.setMessageBody(refuseMs);
                                        handleJoinRequestMessage(cmMessage, item,
                                                JoinRequestMessage.Type.JoinRequestDeclined, groupId, mucuser.getRefuseReason());
                                        break;
                                    case nicknamechanged:
                                        // A nickname change records the member's new nick under
                                        // the group and sets no body.
                                        handleNickChangedMessage(cmMessage,
                                                SdkUtils.getAddressFromString(item.getJid(), false), item.getNick(), groupId);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Notices that match no handled action come back with their chat and content types set but
        // no body.
        return cmMessage;
    }

	/**
	 * Builds the admin-change sentence. Each member is followed by a space, the logged-in user is
	 * written as "你", then "被 " and the actor follow. The actor is written as "你" when it is the
	 * logged-in user, or else as the actor's nick, or the actor id if there is no nick. Example:
	 * members me and bob (shown as "Bob"), actor carol with no nick, isSetOrNot true gives "你 Bob
	 * 被 carol设置为管理员".
	 */
	private static String getText(List<CMMember> list, MUCUser.Item item, boolean isSetOrNot) {
		StringBuilder beString = new StringBuilder();
		for (CMMember member : list) {
			if (member.getMemberId().equalsIgnoreCase(SdkUtils.getAddressFromString(CMChatGlobalStorage.getInstance()
							.getLoginUserName(), false))) {
				beString.append("你 ");
			} else {
				beString.append(SdkUtils.getShowName(member) + " ");
			}
		}
		beString.append("被 ");
		if (item.getActor().equalsIgnoreCase(SdkUtils.getAddressFromString(CMChatGlobalStorage.getInstance()
						.getLoginUserName(), false))) {
			beString.append("你");
		} else {
			beString.append(item.getActorNick() == null ? item.getActor() : item.getActorNick());
		}

		if (isSetOrNot) { //是否是取消、指定管理身份
			beString.append("设置为管理员");
		} else {
			beString.append("取消群管理员身份");
		}

		return beString.toString();
	}

}
