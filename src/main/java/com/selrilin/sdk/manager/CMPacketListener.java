/*
 * Receives each incoming Smack packet. For every Message it first sends a delivery receipt back to
 * the service, then sorts the message and hands the parsed result to the one callback given at
 * construction. Messages from the pubacct address become system messages. Offline pull-count
 * messages become pull requests. Everything else becomes a CMMessage whose direction and sender
 * come from the forward and from fields. Messages with a body go to the chat, system or group-chat
 * handlers, and bodyless ones are either receipts or group-info events. checkShouldReturn drops
 * echoes of the logged-in user's own actions, and equality depends only on the callback.
 */
package com.selrilin.sdk.manager;

import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.constants.CMChatGlobalStorage;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;
import com.selrilin.sdk.entity.groupinfo.InvitationMessage;
import com.selrilin.sdk.entity.groupinfo.JoinRequestMessage;
import com.selrilin.sdk.entity.groupinfo.KickMemberMessage;
import com.selrilin.sdk.entity.muc.provider.GroupModifiedProvider;
import com.selrilin.sdk.extentions.GroupChatSetName;
import com.selrilin.sdk.extentions.MessageDeliveryReceipt;
import com.selrilin.sdk.extentions.OffinePushPull;
import com.selrilin.sdk.utils.BaseMessageParserUtil;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MessageParserUtils;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.ArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

public class CMPacketListener extends BaseMessageParserUtil implements PacketListener {
	private static final MyLogger logger = MyLogger.getLogger("CMPacketListener");

	/**
	 * Receives every parsed result. It is set once in the constructor and never reassigned, and no
	 * method null-checks it before use.
	 */
	private CMChatListener.CMMessageReceivedCallBack messageCallBack;

	public CMPacketListener(CMChatListener.CMMessageReceivedCallBack messageCallBack) {
		this.messageCallBack = messageCallBack;
	}

	/**
	 * Returns true only when id and the logged-in user name give the same address (ignoring case)
	 * and forward is null or ends with "Smack". Example: same address with forward "x/Smack" gives
	 * true, but with forward "x/mobile" it gives false. A different address always gives false.
	 */
	public static boolean checkShouldReturn(String id, Message message) {
		// Never reassigned, so reaching the final return always yields false.
		boolean shouldReturn = false;
		String usernameFromMessage = SdkUtils.getAddressFromString(id, false);
		String usernameFromMemory = SdkUtils.getAddressFromString(CMChatGlobalStorage.getInstance().getLoginUserName(),
				false);
		if (usernameFromMessage.equalsIgnoreCase(usernameFromMemory)) {
			logger.w("equalsIgnoreCase ,usernameFromMessage:" + usernameFromMessage + "，usernameFromMemory:" + usernameFromMemory);
			/*
			 * 当forward不为空，且最后结尾不为smack时才进行处理
			 * forward为空：自己发给自己
			 * forward非Smack : 别人的终端发的
			 * forward以Smack结尾：Smack的会话重建会发消息给自己
			 */
			String forward = message.getForward();
			logger.w("forward:" + forward);
			if (forward == null || forward.endsWith("Smack")) {
				logger.w("return true");
				return true;
			}
		}
		logger.w("not equalsIgnoreCase ,usernameFromMessage:"+usernameFromMessage+ "usernameFromMemory:"+usernameFromMemory);
		return shouldReturn;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.jivesoftware.smack.PacketListener#processPacket(org.jivesoftware.smack
	 * .packet.Packet)
	 */

	@Override
	public void processPacket(Packet packet) throws SmackException.NotConnectedException {
		// Null packets are ignored, and packets that are not Messages are neither acknowledged nor
		// parsed.
		if (packet == null) {
			return;
		}
		if (packet instanceof Message) {

			// The receipt is sent before parsing, so the acknowledgement goes out even when
			// parsing throws. Any exception from onProcessPacket is printed here and not passed
			// back to the caller.
			responseDeliverReceipt(packet);
			try {
				onProcessPacket((Message) packet);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 所有处理工作
	 *
	 * @param rawMsg
	 * @throws SmackException.NotConnectedException
	 */
	private void onProcessPacket(Message rawMsg) throws SmackException.NotConnectedException {
		String from = rawMsg.getFrom();
		/**
		 *	pubacct.+服务名 ：为系统消息，返回系统消息体
		 */
		if (from.endsWith("pubacct." + CMChatConfig.ServerConfig.xmppServiceName)) {
			SystemMessage sysMessage = handleSystemMessage(rawMsg);
			if (null != sysMessage) {
				messageCallBack.onReceivedSystemMessage(sysMessage);
			}

		} else {
			/**
			 *	 1v1或群聊离线拉取指令消息
			 */
			OffinePushPull offinePushPull = (OffinePushPull) rawMsg.getExtension("x", "cmcc:offline:pushpull:count");
			// A pull count of at least 1 re-parses the whole raw XML and stops processing after
			// onReceivedToPullMessages, which also runs when the parse yields null. A count of 0
			// or less falls through to normal handling.
			if (offinePushPull != null) {
				int count = offinePushPull.getCount();
				if (count >= 1) {
					CMMessage msg = MessageParserUtils.resovleMessageXML(rawMsg.toString());
					if (msg == null) {
						logger.e("return msg = null , message:" + rawMsg.toString());
					}
					messageCallBack.onReceivedToPullMessages(msg, count);
					return;
				}
			}
			// Built by the base class; the branches below only adjust direction, sender and nick.
			// Message types other than chat and groupchat keep the values initCMMessage set.
			CMMessage cmMessage = initCMMessage(rawMsg);

			/*
			 *	forward有值时sendOrRecv设置为0，否则设置为1; from根据是否forward设置不同值
			 */
			if (rawMsg.getType() == Message.Type.chat) {
				if (rawMsg.getForward() != null) {
					// A chat forwarded from the pubacct address is still treated as a system
					// message, even though the outer from check did not match.
					if (rawMsg.getForward().endsWith("pubacct." + CMChatConfig.ServerConfig.xmppServiceName)) {
						SystemMessage sysMessage = handleSystemMessage(rawMsg);
						if (null != sysMessage) {
							messageCallBack.onReceivedSystemMessage(sysMessage);
						}
						return;
					}
					cmMessage.setSendOrRecv(0);
					cmMessage.setFrom(SdkUtils.getAddressFromString(rawMsg.getForward(), false));
				} else {
					cmMessage.setSendOrRecv(1);
					cmMessage.setFrom(SdkUtils.getAddressFromString(rawMsg.getFrom(), false));
				}
			} else if (rawMsg.getType() == Message.Type.groupchat) {
				// In a group chat the direction is 0 only when the forward address matches the
				// logged-in user's address; a null or different forward gives 1.
				if (rawMsg.getForward() != null && SdkUtils.getAddressFromString(rawMsg.getForward(), false)
						.equalsIgnoreCase(SdkUtils.getAddressFromString(CMChatGlobalStorage.getInstance()
								.getLoginUserName(), false))) {
					cmMessage.setSendOrRecv(0);
				} else {
					cmMessage.setSendOrRecv(1);
				}

			}

			/*
			 * 有内容的消息，属于chat消息，内容不可能存在于群提示信息中
			 */
			if (rawMsg.getBody() != null) {
				switch (rawMsg.getType()) {
					case chat:
						PacketExtension exSystemMessage = rawMsg.getExtension("x",
								"jabber:x:SystemMessageExtention");
						// A chat carrying the system-message extension becomes a SystemMessage
						// built from the CMMessage's sender, time and packet id plus the
						// extension's title and content. The chat callback is then skipped.
						if (exSystemMessage != null) {//system message
							DefaultPacketExtension ex = (DefaultPacketExtension) exSystemMessage;
							SystemMessage entity = new SystemMessage(cmMessage.getFrom(), cmMessage.getTime());
							entity.setPacketId(cmMessage.getPacketId());
							entity.setTitle(ex.getValue("title"));
							entity.setContent(ex.getValue("content"));
							messageCallBack.onReceivedSystemMessage(entity);

						} else {
							// cm chat message
							handleChatMessage(rawMsg, cmMessage);
							messageCallBack.onReceivedChatMessage(cmMessage);
						}
						break;
					case groupchat:
						// The group-chat sender address may hold the id and the nick separated by
						// a space, and only the first space splits them. Example: "bob Big Bob"
						// gives from "bob" (passed through the address helper again) and fromNick
						// "Big Bob". With no space the whole value is the sender.
						String id_nick = SdkUtils.getAddressFromString(from, false);
						int index = id_nick.indexOf(" ");
						if (index != -1) {
							cmMessage.setFrom(SdkUtils.getAddressFromString(id_nick.substring(0, index), false));
							cmMessage.setFromNick(id_nick.substring(index + 1, id_nick.length()));
						} else {
							cmMessage.setFrom(id_nick);
						}
						// Drops the user's own group messages echoed back before any handler or
						// callback runs.
						if (checkShouldReturn(cmMessage.getFrom(), rawMsg)) {
							break;
						}
						logger.d("onReceivedGroupChatMessage");
						handleGroupChatMessage(rawMsg, cmMessage);
						messageCallBack.onReceivedGroupChatMessage(cmMessage);
						break;
					default:
						break;
				}
			} else {
				/*
				 * 对应的deliver回执会在body为空中的消息中
				 */
				DeliveryReceipt receiptExtension = (DeliveryReceipt) rawMsg.getExtension("received",
						"urn:xmpp:receipts");
				// A bodyless message with a receipt extension is an acknowledgement; any other
				// bodyless message is treated as group information.
				if (receiptExtension != null) {
					handleAckMessage(receiptExtension, from);
				} else {
					handleGroupInfoMessage(rawMsg, cmMessage);
				}
			}
		}

	}

	/**
	 * 处理groupInfoMessage
	 *
	 * @param rawMsg
	 * @param cmMessage
	 */
	private void handleGroupInfoMessage(Message rawMsg, CMMessage cmMessage) {
		// Set before any branch, so every group-info callback gets chat type 1 and content type 5.
		// The group id is the from address helper called with true.
		cmMessage.setChatType(1);
		cmMessage.setContentType(5);
		String groupId = SdkUtils.getAddressFromString(rawMsg.getFrom(), true);
		// The extensions are tried in a fixed order: room created, then name change, then
		// muc#user. Only the first one present is handled.
		CMGroup group = (CMGroup) rawMsg.getExtension("x", "roomcreated");
		if (group != null) {
			// A creation event whose actor is the logged-in user is dropped.
			if (checkShouldReturn(group.getActor(), rawMsg)) {
				return;
			}

			group.setGroupId(groupId);
			handleCreateGroupMessage(cmMessage, group);
			messageCallBack.onReceivedCreateGroupMessage(cmMessage,group);

		} else {
			/**
			 * 群组改名：	 GroupChatSetName
			 */
			GroupChatSetName groupNameExtention = (GroupChatSetName) rawMsg.getExtension("x",
					"set-natural-name");
			if (groupNameExtention != null) {
				CMMember actor = groupNameExtention.getOwner();
				if (checkShouldReturn(actor.getMemberId(), rawMsg)) {
					return;
				}
				handleGroupSetName(cmMessage, actor, groupId, groupNameExtention.getGroupName());
				messageCallBack.onReceivedSetGroupNameMessage(cmMessage,groupId,groupNameExtention.getGroupName());

			} else {
				/*
				 * 其他群组信息相关
				 */
				MUCUser mucUser = (MUCUser) rawMsg.getExtension("x",
						"http://jabber.org/protocol/muc#user");
				if (mucUser != null) {
					// A null action type delivers nothing. The single item read here serves the
					// cases that check one actor or jid.
					GroupModifiedProvider.ActionType type = mucUser.getActionType();
					MUCUser.Item item = mucUser.getItem();
					if (type != null) {
						logger.e("type:" + type);
						switch (type) {
							/**
							 * 新成员加入，可包含多个成员
							 */
							case newmember:
								ArrayList<CMMember> mList = new ArrayList<CMMember>();

								for (MUCUser.Item mItem : mucUser.getItems()) {
									// If any listed member's actor is the user, the whole event is
									// dropped, including members already collected.
									if (checkShouldReturn(mItem.getActor(), rawMsg)) {
										return;
									}
									mList.add(new CMMember(SdkUtils.getAddressFromString(mItem.getJid(),
											false), mItem.getNick()));
								}
								handleAddMembersMessage(cmMessage, mucUser, groupId, mList);
								messageCallBack.onReceivedAddMembersMessage(cmMessage,groupId,mList);
								break;

							/**
							 * 该群主踢人动作可以包含多个成员
							 */
							case bekicked:
								// Only the single item's actor is checked. Each listed member then
								// goes through handleKickMemberMessage, and the results are
								// collected for the group info and the callback.
								if (checkShouldReturn(item.getActor(), rawMsg)) {
									return;
								}
								ArrayList<CMMember> kickedMembers = new ArrayList<CMMember>();
								for (MUCUser.Item mItem : mucUser.getItems()) {
									CMMember kickedMember = handleKickMemberMessage(cmMessage, mItem, groupId);
									kickedMembers.add(kickedMember);
								}
								cmMessage.setGroupInfo(new KickMemberMessage(groupId, kickedMembers));
								messageCallBack.onReceivedKickMemberMessage(cmMessage,groupId, kickedMembers);
								break;

							/**
							 * 群成员主动退群
							 */
							case exited:
								// Here the check uses the leaving member's jid rather than an
								// actor.
								String exitedId = SdkUtils.getAddressFromString(item.getJid(),false);
								if (checkShouldReturn(exitedId, rawMsg)) {
									return;
								}
								handleExitGroupMessage(cmMessage, item, groupId);
								messageCallBack.onReceivedExitGroupMessage(cmMessage,groupId);
								break;
							/**
							 * 群主变更
							 */
							case ownerbehandover:
							// A handover and a new owner share one path, keyed on the item's
							// actor.
							case newowner:
								String actorId = SdkUtils.getAddressFromString(item.getActor(),false);
								if (checkShouldReturn(actorId,rawMsg)) {
									return;
								}
								CMMember newOwner =handleOwnerChangedMessage(cmMessage, item, groupId);
								messageCallBack.onReceivedOwnerChangedMessage(cmMessage,groupId,newOwner);
								break;
							/**
							 * 群解散
							 */
							case roomdestroyed:
								// A group's end takes its actor from the destroy element's jid.
								String actorId2 = SdkUtils.getAddressFromString(mucUser.getDestroy().getJid(),false);
								if (checkShouldReturn(actorId2,rawMsg)) {
									return;
								}
								handleGroupDestroyedMessage(cmMessage,mucUser, groupId);
								messageCallBack.onReceivedGroupDestoryedMessage(cmMessage);
								break;
							/**
							 * 群邀请消息，
							 */
							case inviting:
								// The three invitation cases have no self check and differ only in
								// the InvitationMessage type passed.
								handleInvitationMessage(cmMessage ,mucUser,InvitationMessage.Type.invitationReceived,groupId);
								messageCallBack.onReceivedInvitationMessage(cmMessage);
								break;
							/**
							 * 邀请被拒绝
							 */
							case invitationdeclined:
								handleInvitationMessage(cmMessage ,mucUser,InvitationMessage.Type.invitationDeclined,groupId);
								messageCallBack.onReceivedInvitationMessage(cmMessage);
								break;
							/**
							 * 邀请被接受
							 */
							case invitationaccepted:
								handleInvitationMessage(cmMessage ,mucUser,InvitationMessage.Type.invitationAccpted,groupId);
								messageCallBack.onReceivedInvitationMessage(cmMessage);
								break;
							case beadmin:
							case admincanceled:
								ArrayList<CMMember> memberList = new ArrayList<CMMember>();

								// Same self check per member as for new members. The admin flag
								// passed below is true for beadmin and false for admincanceled.
								for (MUCUser.Item mItem : mucUser.getItems()) {
									if (checkShouldReturn(mItem.getActor(), rawMsg)) {
										return;
									}
									memberList.add(new CMMember(SdkUtils.getAddressFromString(mItem.getJid(),
											false), mItem.getNick()));
								}
								if (type == GroupModifiedProvider.ActionType.beadmin) {
									handleAdminChangedMessage(cmMessage, item, groupId, memberList,true);
								} else if (type == GroupModifiedProvider.ActionType.admincanceled) {
									handleAdminChangedMessage(cmMessage, item, groupId, memberList,false);
								}
								messageCallBack.onReceivedAdminChangedMessage(cmMessage);
								// Nothing follows the switch, so this return acts like the break
								// in the other cases.
								return;
							/**
							 * 　申请加群的请求消息
							 */
							case joinrequest:
								// Only the incoming join request is checked against the user.
								// Approval passes a null reason, and refusal passes the refuse
								// reason.
								String cJoinId = SdkUtils.getAddressFromString(item.getActor(), false);
								if (checkShouldReturn(cJoinId, rawMsg)) {
									return;
								}
								handleJoinRequestMessage(cmMessage,item,JoinRequestMessage.Type.JoinRequestReceived,groupId, mucUser.getJoinReason());
								messageCallBack.onReceivedJoinRequestMessage(cmMessage);
								break;
							/**
							 * 申请加群被批准
							 */
							case beapproved:
								handleJoinRequestMessage(cmMessage,item,JoinRequestMessage.Type.JoinRequestApproved,groupId,null);
								messageCallBack.onReceivedJoinRequestMessage(cmMessage);
								break;
							case berefused:
								handleJoinRequestMessage(cmMessage,item,JoinRequestMessage.Type.JoinRequestDeclined,groupId, mucUser.getRefuseReason());
								messageCallBack.onReceivedJoinRequestMessage(cmMessage);
								break;
							/**
							 * 群成员修改群成员名片广播
							 */
							case nicknamechanged:
								// The member's jid is used both for the self check and as the
								// actor. The callback reads the nick back from cmMessage after the
								// handler has run.
								String actorId3 = SdkUtils.getAddressFromString(item.getJid(),false);
								if (checkShouldReturn(actorId3, rawMsg)) {
									return;
								}
								handleNickChangedMessage(cmMessage,actorId3,item.getNick(),groupId);
								messageCallBack.onReceivedMemberNickChangedMessage(cmMessage,groupId,cmMessage.getFromNick());
							default:
								break;
						}
					}

				}
			}
		}
	}

	/**
	 * 处理ack Message
	 *
	 * @param receiptExtension
	 */
	private void handleAckMessage(DeliveryReceipt receiptExtension, String from) {
		// Receipt types are matched by substring in this order. The order matters because
		// "conversation_readed" also contains "readed": testing it first sends it to the
		// conversation callback instead of an ack. Types matching none of the checks are dropped.
		String guid = receiptExtension.getGuid();
		String type = receiptExtension.getReceiptType();
		// The conversation address is the receipt's conversation id with the appkey removed by
		// SdkUtils.
		String address = SdkUtils.getStringWithoutAppkey(receiptExtension.getConversation_id());
		if (type.contains("conversation_delete")) {
			messageCallBack.onReceivedConversationDeleted(address);
		} else if (type.contains("conversation_readed")) {
			messageCallBack.onReceivedConversationReaded(address);
		} else if (type.contains("readed")) {
			if (!TextUtils.isEmpty(guid)) {
				// A read ack needs a non-empty guid, which is parsed as a long; a non-numeric guid
				// throws, and processPacket catches it. The receiver is the user's own address and
				// the sender is the packet's from.
				AckMessage ackMessage = new AckMessage(SdkUtils.getAddressFromString(SdkUtils.myJid, false), Long.valueOf(guid));
				ackMessage.setFrom(SdkUtils.getAddressFromString(from, false));
				messageCallBack.onReceivedAckMessage(ackMessage);
			}
		} else if (type.contains("sms2msg")) {
			// Both SMS conversion directions use the same callback with the receipt's id.
			messageCallBack.onReceivedSMS2Message(receiptExtension.getId());
		} else if (type.contains("msg2sms")) {
			messageCallBack.onReceivedSMS2Message(receiptExtension.getId());
		}
	}

	/**
	 * Acknowledges a packet by sending a message addressed to the service name that carries the
	 * packet's id. Packets without an id get no acknowledgement, and a send failure while
	 * disconnected is printed, not rethrown.
	 */
	private void responseDeliverReceipt(Packet packet) {
		if (packet.getPacketID() != null) {
			Message ack = new Message(CMChatConfig.ServerConfig.xmppServiceName);
			ack.addExtension(new MessageDeliveryReceipt(packet.getPacketID()));
			try {
				XMPPConnectionManager.getInstance().getConnection().sendPacket(ack);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses only the callback, consistent with equals. Two listeners wrapping the same callback
	 * hash alike, so one can stand in for the other in hash-based collections.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With one field the result is 31 plus the callback's hash, or exactly 31 when the
		// callback is null.
		result = prime * result
				+ ((messageCallBack == null) ? 0 : messageCallBack.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof CMPacketListener))
			return false;
		CMPacketListener other = (CMPacketListener) obj;
		// Two listeners with null callbacks are equal; otherwise equality defers to the callback's
		// equals.
		if (messageCallBack == null) {
			if (other.messageCallBack != null)
				return false;
		} else if (!messageCallBack.equals(other.messageCallBack))
			return false;
		return true;
	}

}
