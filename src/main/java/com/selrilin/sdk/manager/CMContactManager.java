/*
 * Manages the signed-in user's XMPP contacts over a Smack connection. It loads roster entries,
 * looks up and searches users, and sends subscription requests and answers. It also removes roster
 * entries, and sets or reads per-contact mute state through custom IQ stanzas. One lazily built
 * instance keeps the connection it grabbed when built, plus a cached Roster. Most operations
 * report through callback listeners, lookups return a contact or null, and the mute methods throw
 * Smack exceptions to the caller.
 */
package com.selrilin.sdk.manager;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.business.DoPresenceMessage;
import com.selrilin.sdk.business.UpdateContactInfoMessage;
import com.selrilin.sdk.constants.CMChatGlobalStorage;
import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.extentions.DiscoverUserInfo;
import com.selrilin.sdk.extentions.SilenceItems;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.CMContactListener;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.xdata.Form;

/**
 * 联系人管理类
 */
public class CMContactManager
{
	/**
	 * Cached roster: filled on demand by checkRoster and re-read on every loadAllContacts call.
	 */
	private Roster roster;

	/**
	 * Captured once in the constructor; getLoginedUserInfo and getMuteContacts fetch it again if
	 * it is null, while the other methods use it as is.
	 */
	private XMPPConnection connection;

	/**
	 * Only stored and handed back here; nothing in this class calls it.
	 */
	private CMContactListener contactListener;

	/**
	 * Private so instances come only from getInstance; the static subscription mode is set before
	 * the roster is first fetched, so incoming subscribe requests wait for dealWithInvitation
	 * instead of being accepted automatically.
	 */
	private CMContactManager()
	{
		// 设置 禁止自动通过好友请求
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
		connection = XMPPConnectionManager.getInstance().getConnection();
	}

	/**
	 * Volatile so a thread passing the first null check without the lock sees a fully built
	 * instance.
	 */
	private static volatile CMContactManager cmContactManager;

	protected static CMContactManager getInstance()
	{
		if (cmContactManager == null)
		{
			synchronized (CMContactManager.class)
			{
				// Second check under the lock stops two threads that both saw null from each
				// building a manager.
				if (cmContactManager == null)
				{
					cmContactManager = new CMContactManager();
				}
			}
		}
		return cmContactManager;
	}
	
	protected void destory(){
		// Drops the static reference so the next getInstance builds a fresh manager bound to
		// whatever connection exists then.
		cmContactManager = null;
	}
	
	/**
	 * 设置联系人监听器，包括请求和收到的好友变更通知相关监听
	 * @param listener 联系人监听器
	 */
	public void setContactListener(CMContactListener listener)
	{
		this.contactListener = listener;
		// Each call hands the current connection to both message handlers again, not just the
		// first call.
		DoPresenceMessage.addPresenceListener(connection);
		UpdateContactInfoMessage.addPresenceListener(connection);
	}
	/**
	 * 获取上次设置的联系人监听器
	 * @return 联系人监听器
	 */
	public CMContactListener getCMContactListener()
	{
		return contactListener;
	}

	/**
	 * 检查好友列表
	 */
	private void checkRoster()
	{
		// Fetches only when nothing is cached; deleteContact depends on this before touching
		// roster.
		if (roster == null)
		{
			roster = XMPPConnectionManager.getInstance().getConnection().getRoster();
		}

	}

	public void loadAllContacts(CMChatListener.OnContactListener loadContactListener)
	{
		if (loadContactListener == null)
		{
			// A null callback leaves no way to report, so it fails fast instead of calling
			// onFailed.
			throw new NullPointerException();
		}
		
		// Re-read every time so the list reflects the manager's current connection rather than a
		// stale cache.
		roster = XMPPConnectionManager.getInstance().getConnection().getRoster();
		if (roster == null)
		{
			loadContactListener.onFailed("获取联系人列表失败");
			return;
		}
		List<CMContact> contactList = new ArrayList<CMContact>();
		Collection<RosterEntry> collection = roster.getEntries();
		Iterator<RosterEntry> iterator = collection.iterator();
		RosterEntry entry;
		while (iterator.hasNext())
		{
			entry = iterator.next();
			// Only entries with a subscription in at least one direction count as contacts; types
			// none and remove are skipped.
			if (entry.getType() == RosterPacket.ItemType.both || entry.getType() == RosterPacket.ItemType.from
					|| entry.getType() == RosterPacket.ItemType.to)
			{
				CMContact contact = new CMContact();
				contact.setName(entry.getName());
				contact.setPhoneNumber(entry.getPhone());
				// The roster holds full user IDs; callers get the bare user name.
				contact.setUserName(SdkUtils.getUserNameFromUserId(entry.getUser()));
				contactList.add(contact);
			}
		}
		loadContactListener.onSuccess(contactList);
	}

	/**
	 * 获取登录用户的相关信息
	 * 
	 * @return CMContact 登录用户信息，包括名字、userName和电话
	 */
	public CMContact getLoginedUserInfo()
	{
		CMContact Loginuser = null;
		if (connection == null)
		{
			connection = XMPPConnectionManager.getInstance().getConnection();
		}
		if (connection != null)
		{
			try
			{
				// Built before the query, so if discovery throws partway, a partly filled contact
				// is returned; null comes back only when no connection exists.
				Loginuser = new CMContact();
				// Retrieve the info of the logged-in user.
				DiscoverUserInfo infoUser = ServiceDiscoveryManager.getInstanceFor(connection)
						.discoverUserInfo(null);
				Loginuser.setUserName(SdkUtils.getStringWithoutAppkey(infoUser.getUsername()));
				Loginuser.setName(infoUser.getName());
				Loginuser.setPhoneNumber(infoUser.getPhone());

				// When the server's name, stripped of the appkey, is empty, the name used at login
				// fills the gap.
				if (Loginuser.getUserName().isEmpty())
				{
					// 获取不到用户名时，从登录信息中填写
					Loginuser.setUserName(CMChatGlobalStorage.getInstance().getLoginUserName());
				}
				// Shared static copy of the user's phone for other SDK code.
				SdkUtils.myPhone = infoUser.getPhone();

			}
			catch (Exception e0)
			{
				e0.printStackTrace();
			}
		}
		return Loginuser;
	}

	/**
	 * 获取服务端的联系人
	 * 
	 * @param userName 查询的目标联系人
	 * @return CMContact
	 */
	public CMContact getContactByUserName(String userName)
	{
		CMContact user = null;
		try
		{
			// Thrown inside the try, so the catch below swallows it and the caller gets null
			// rather than an exception.
			if (!SdkUtils.checkUserName(userName))
			{
				throw new IllegalArgumentException(userName + "，输入用户名不合法");
			}
			// The server stores names with the appkey prefix; it is added here and stripped again
			// from the reply.
			DiscoverUserInfo infoUser = ServiceDiscoveryManager.getInstanceFor(connection)
					.discoverUserInfo(SdkUtils.getStringWithAppkey(userName));

			user = new CMContact();
			user.setUserName(SdkUtils.getStringWithoutAppkey(infoUser.getUsername()));
			user.setName(infoUser.getName());
			user.setPhoneNumber(infoUser.getPhone());

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * 搜索联系人
	 * 
	 * @param key 搜索关键词
	 * @param onSearchContactListener 搜索联系人监听器
	 */
	public void searchContactsFromServer(String key, CMChatListener.OnContactListener onSearchContactListener)
	{
		if (onSearchContactListener == null)
		{
			throw new NullPointerException();
		}
		if (!SdkUtils.checkUserName(key))
		{
			onSearchContactListener.onFailed("搜索关键字不合法,请输入合法关键字");
			return;
		}
		// Stays null when the server returns no rows, in which case onSuccess receives null
		// instead of an empty list.
		List<CMContact> resultContacts = null;
		UserSearchManager search = new UserSearchManager(connection);
		try
		{
			// The search service lives on the "search." subdomain, e.g. service "example.org"
			// gives "search.example.org".
			Form searchForm = search.getSearchForm("search." + CMChatConfig.ServerConfig.xmppServiceName);
			Form answerForm = searchForm.createAnswerForm();
			answerForm.setAnswer("Username", true);
			answerForm.setAnswer("Name", true);

			// "%" is appended before the appkey is added, e.g. key "tom" is sent as the appkey
			// form of "tom%", so the server can match names that start with the key.
			answerForm.setAnswer("search", SdkUtils.getStringWithAppkey(key + "%"));

			ReportedData data = search.getSearchResults(answerForm, "search." + CMChatConfig.ServerConfig.xmppServiceName);
			List<ReportedData.Row> rows = data.getRows();
			if (rows != null)
			{
				resultContacts = new ArrayList<CMContact>();
				for (ReportedData.Row row : rows)
				{
					// Drops the signed-in user's own row from the results by comparing the JID
					// with SdkUtils.myJid.
					if (!row.getValues("JID").get(0).equals((SdkUtils.myJid)))
					{
						CMContact contact = new CMContact();
						contact.setUserName(SdkUtils.getStringWithoutAppkey((row.getValues("Username").get(0))));
						contact.setName((row.getValues("Name").get(0)));
						resultContacts.add(contact);
					}
				}
			}
		}
		catch (SmackException.NoResponseException e)
		{
			// Each caught failure reports once and returns, so onSuccess is never called after
			// onFailed.
			onSearchContactListener.onFailed(e.getMessage());
			e.printStackTrace();
			return;
		}
		catch (XMPPException.XMPPErrorException e)
		{
			onSearchContactListener.onFailed(e.getMessage());
			e.printStackTrace();
			return;
		}
		catch (SmackException.NotConnectedException e)
		{
			onSearchContactListener.onFailed(e.getMessage());
			e.printStackTrace();
			return;
		}

		onSearchContactListener.onSuccess(resultContacts);
	}

	/**
	 * 添加联系人
	 * 
	 * @param userName 加入对方的用户名
	 * @param reason 填写申请信息
	 * @param addContactListener addContactListener
	 */
	public void addContact(final String userName, final String reason, CMChatListener.OnCMListener addContactListener)
	{
		if (addContactListener == null)
		{
			throw new NullPointerException();
		}
		if (userName == null || userName.isEmpty())
		{
			addContactListener.onFailed("用户名不能为空");
			return;
		}
		if (!SdkUtils.checkUserName(userName))
		{
			addContactListener.onFailed("用户名不合法，请重新输入");
			return;
		}
		CMContact currentContact = CMIMHelper.getCmAccountManager().getCurrentAccount();
		// Compared case-insensitively, so "Alice" and "alice" both count as self.
		if (currentContact != null && userName.equalsIgnoreCase(currentContact.getUserName()))
		{
			addContactListener.onFailed("不能添加自己为好友");
			return;
		}
		else
		{
			try
			{
				Presence subscription = new Presence(Presence.Type.subscribe);
				subscription.setTo(SdkUtils.getJidFromUserName(userName));
				// The request reason travels as the presence status and is left out when blank.
				if (reason != null && !reason.isEmpty())
				{
					subscription.setStatus(reason);
				}
				XMPPConnectionManager.getInstance().getConnection().sendPacket(subscription);
				// Success means the subscribe packet was handed to the connection, not that the
				// other user agreed.
				addContactListener.onSuccess();
			}
			catch (Exception e)
			{
				addContactListener.onFailed(e.getMessage());
			}
		}
	}

	/**
	 * 删除联系人
	 * 
	 * @param userName
	 * @param reason
	 * @param deleteContactListener
	 */
	public void deleteContact(String userName, final String reason, CMChatListener.OnCMListener deleteContactListener)
	{
		if (deleteContactListener == null)
		{
			throw new NullPointerException();
		}
		if (userName == null || userName.isEmpty())
		{
			deleteContactListener.onFailed("用户名不能为空");
			return;
		}
		String userId = SdkUtils.getJidFromUserName(userName);
		try
		{
			checkRoster();
			// Roster entries are keyed by full JID, hence the conversion from user name.
			RosterEntry entry = roster.getEntry(userId);
			// Entries with no subscription or marked for removal are treated as not being
			// contacts.
			if (entry == null || entry.getType() == RosterPacket.ItemType.none
					|| entry.getType() == RosterPacket.ItemType.remove)
			{
				deleteContactListener.onFailed("无法删除该好友，因为不在你的联系人列表中");
				return;
			}

			if (entry != null)
			{
				roster.removeEntry(entry);
			}
			deleteContactListener.onSuccess();
		}
		catch (Exception e)
		{
			// Any failure, including a missing roster, is reported with one generic message.
			e.printStackTrace();
			deleteContactListener.onFailed("删除好友失败");
		}
	}

	/**
	 * 处理联系人邀请
	 * 
	 * @param userName
	 * @param acceptOrReject
	 * @param dealInvitationListener
	 */
	public void dealWithInvitation(final String userName, boolean acceptOrReject,
			CMChatListener.OnCMListener dealInvitationListener)
	{
		if (dealInvitationListener == null)
		{
			throw new NullPointerException();
		}

		if (userName == null || userName.isEmpty())
		{
			dealInvitationListener.onFailed("用户名不能为空");
			return;
		}

		try
		{
			// Send a response presence stanza to the requesting user.
			Presence response = new Presence(acceptOrReject ? Presence.Type.subscribed
					: Presence.Type.unsubscribed);
			response.setTo(SdkUtils.getJidFromUserName(userName));
			// The status text lets the requester tell an acceptance from a refusal marked
			// "[REFUSE]".
			response.setStatus(acceptOrReject ? "接受好友请求" : "[REFUSE]");
			connection.sendPacket(response);
			dealInvitationListener.onSuccess();
		}
		catch (Exception e)
		{
			dealInvitationListener.onFailed(e.getMessage());
		}

	}
	
	
	/**
	 * 设置联系人消息免打扰
	 * @param username 联系人的用户名
	 * @param mute true启用，false关闭
	 * @throws SmackException.NotConnectedException
	 * @throws SmackException.NoResponseException
	 * @throws XMPPException.XMPPErrorException
	 */
	public void muteNotifications(final String username, final boolean mute) throws SmackException.NotConnectedException, SmackException.NoResponseException, XMPPException.XMPPErrorException {
		// Not caught here, so callers must handle the IllegalArgumentException alongside the Smack
		// exceptions.
		if (!SdkUtils.checkUserName(username)){
			throw new IllegalArgumentException("用户名不合法");
		}
		IQ iq = new IQ() {
			@Override
			public CharSequence getChildElementXML() {
				StringBuilder buf = new StringBuilder();
				buf.append("<query xmlns=\"http://jabber.org/protocol/pushsilence\">");
				buf.append("<item");
				// Mute is encoded as silent="1" and unmute as silent="0".
				buf.append(" silent=\""+( mute? "1" :"0")+"\"");
				buf.append(" jid=\""+SdkUtils.getJidWithServiceName(username,false)+"\"");
				buf.append(">");
				buf.append("</item>");
				buf.append(getExtensionsXML());
				buf.append("</query>");
				return buf.toString();
			}
		};
		// The request goes to a fixed address on the pushsilence subdomain of the configured
		// service.
		iq.setTo("silentpush1@pushsilence."+CMChatConfig.ServerConfig.xmppServiceName);
		iq.setType(IQ.Type.SET);
		// Blocks until the server answers; an error reply surfaces as XMPPErrorException and no
		// reply as NoResponseException.
		connection.createPacketCollectorAndSend(iq).nextResultOrThrow();
	}

	/**
	 * 获取服务器端开启消息免打扰的联系人列表
	 * @return 开启免打扰的联系人用户名列表
	 * @throws SmackException.NotConnectedException
	 * @throws SmackException.NoResponseException
	 * @throws XMPPException.XMPPErrorException
	 */
	public List<String> getMuteContacts() throws SmackException.NotConnectedException, SmackException.NoResponseException, XMPPException.XMPPErrorException {
		// An empty query asks the server for all muted entries.
		IQ iq = new IQ() {
			@Override
			public CharSequence getChildElementXML() {
				StringBuilder buf = new StringBuilder();
				buf.append("<query xmlns=\"jabber:iq:silence\">");
				buf.append(getExtensionsXML());
				buf.append("</query>");
				return buf.toString();
			}
		};
		if (connection == null) {
			connection = XMPPConnectionManager.getInstance().getConnection();
		}
		Packet result = connection.createPacketCollectorAndSend(iq).nextResultOrThrow();
		// The cast holds only if the reply was parsed into SilenceItems; any other packet type
		// throws ClassCastException.
		SilenceItems silenceItems = (SilenceItems) result;
		List<String> mList = new ArrayList<String>();
		for (SilenceItems.Item item : silenceItems.getItems()){
			// Items without an entity ID are skipped; the rest are returned without the appkey
			// prefix.
			if (item.getEntityID() != null){
				mList.add(SdkUtils.getStringWithoutAppkey(item.getEntityID()));
			}
		}
		return mList;
	}
}
