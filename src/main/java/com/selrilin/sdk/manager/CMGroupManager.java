/*
 * Group chat operations for the SDK, run by one lazily created shared manager. Each method checks
 * ids, names and nicknames through SdkUtils, turns bare ids into service-qualified JIDs and then
 * calls into Smack's MultiUserChat. Calls about one room get their MultiUserChat from
 * CMMessageManager by group id. The list, info and name queries and group creation use the current
 * XMPPConnection directly and throw NotConnectedException when it is null. Results come back as
 * CMGroup or CMMember values built from server replies, or as the guid of the reply IQ; only
 * getGroupListFromServer reports through a listener instead of throwing.
 */
package com.selrilin.sdk.manager;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.muc.packet.GetGroupID;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

/**
 * <p>
 * 类说明：群操作相关接口类<br>
 * 功能详述：封装了群操作相关的接口。<br>
 */
public class CMGroupManager extends BaseGroupManager {

    /**
     * The shared instance built by getInstance; destroy clears it, so the next getInstance call
     * creates a new manager.
     */
    private static CMGroupManager instance = null;
    private MyLogger logger = MyLogger.getLogger("CMGroupManager");

    /**
     * Private, so instances come only from getInstance.
     */
    private CMGroupManager() {

    }

    /**
     * Double-checked creation: the outer null test skips the lock once the instance exists, and
     * the second test inside the lock stops two racing threads from each building a manager.
     */
    protected static CMGroupManager getInstance() {
        if (instance == null) {
            synchronized (CMGroupManager.class) {
                if (instance == null) {
                    instance = new CMGroupManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only drops the static reference; nothing else is reset here.
     */
    protected void destroy() {
        instance = null;
    }

    /**
     * Fetches the hosted rooms of the configured conference service and turns each one into a
     * CMGroup with its converted address as id, its name and its mute flag. Nothing is thrown to
     * the caller: each failure ends in listener.onFailed with a message chosen by exception type,
     * and the method returns. onSuccess is called only after the whole list was built, and that
     * list may be empty.
     */
    @Override
    public void getGroupListFromServer(CMChatListener.OnGroupListener listener) {
        logger.e("getGroupListFromServer");
        // Checked before any network work, because every outcome, including failures, is delivered
        // through this listener.
        if (listener == null) {
            throw new NullPointerException("listener should't be null");
        }
        XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
        List<CMGroup> groupList = new ArrayList<CMGroup>();
        try {
            // A missing connection is raised as NotConnectedException, so it reaches onFailed with
            // the same message as a dropped connection.
            if (conn == null) {
                throw new SmackException.NotConnectedException();
            }
            Collection<HostedRoom> hostedRooms = MultiUserChat.getRoomList(conn, CMChatConfig.ServerConfig.xmppConferenceServiceName);
            Iterator<HostedRoom> iter = hostedRooms.iterator();
            while (iter.hasNext()) {
                HostedRoom entry = iter.next();
                // Uses the true flag, the same flag passed to getJidWithServiceName when a group
                // id is expanded to a room JID in getGroupInfoFromServer.
                String groupId = SdkUtils.getAddressFromString(entry.getJid(), true);
                CMGroup cmGroup = new CMGroup(groupId, entry.getName());
                logger.i("群：" + cmGroup.getGroupName() + ",id:" + cmGroup.getGroupId());
                cmGroup.setMute(entry.isMute());
                groupList.add(cmGroup);
            }
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            listener.onFailed("获取群列表失败，未连接服务器");
            return;
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
            listener.onFailed("获取群列表失败，连接服务器超时");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailed("获取群列表失败");
            return;
        }
        // Reached only when no exception occurred while building the list.
        listener.onSuccess(groupList);
    }


    /**
     * Checks the id, expands it to a room JID and copies the name, member list, creation date,
     * maximum member count and room type from the RoomInfo into a new CMGroup. Unlike the list
     * query, failures reach the caller as exceptions.
     */
    @Override
    public CMGroup getGroupInfoFromServer(String groupId)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        logger.e("getGroupInfoFromServer");
        SdkUtils.checkGroupId(groupId);
        XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
        // A null connection is reported as NotConnectedException before any request is built; the
        // id check above has already run.
        if (conn == null) {
            throw new SmackException.NotConnectedException();
        }
        RoomInfo roomInfo = MultiUserChat.getGroupInfo(conn, SdkUtils.getJidWithServiceName(groupId, true));
        CMGroup cmGroup = new CMGroup(groupId, roomInfo.getRoomName());
        List<CMMember> members = roomInfo.getMemberList();
        cmGroup.setMembers(members);
        String createDate = roomInfo.getCreateDate();
        cmGroup.setCreationDate(createDate);
        int maxNum = roomInfo.getMaxNum();
        cmGroup.setMaxNumbers(maxNum);
        String groupType = roomInfo.getRoomType();
        cmGroup.setGroupType(groupType);
        return cmGroup;
    }

    /**
     * Asks the room's MultiUserChat for its owner items and builds a CMMember from the first item
     * only, using its address with the false flag and its name, then sets the membership to
     * "owner". An empty owner list makes get(0) throw IndexOutOfBoundsException; any further items
     * are ignored.
     */
    @Override
    public CMMember getGroupOwnerfromServer(String groupId) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        logger.e("getGroupOwnerfromServer");

        SdkUtils.checkGroupId(groupId);
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        DiscoverItems items = muc.getOwner();
        CMMember cmMember = new CMMember(SdkUtils.getAddressFromString(items.getItems().get(0).getEntityID(), false), items.getItems().get(0).getName());
        cmMember.setMemberShip("owner");
        return cmMember;
    }

    /**
     * The group id is validated and expanded to a room JID
     * like in getGroupInfoFromServer.
     */
    public String getGroupNamefromServer(String groupId)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        // Calls MultiUserChat.getGroupName and returns only the room name from the result, without
        // building a CMGroup.
        logger.e("getGroupNamefromServer");
        SdkUtils.checkGroupId(groupId);
        XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
        if (conn == null) {
            throw new SmackException.NotConnectedException();
        }
        RoomInfo info = MultiUserChat.getGroupName(conn, SdkUtils.getJidWithServiceName(groupId, true));
        return info.getRoomName();
    }

    /**
     * The name returned by checkGroupName, not the raw argument, is what gets sent. The return
     * value is the guid of the rename reply IQ, not a group id.
     */
    @Override
    public long changeGroupName(final String groupId, final String newGroupName)
            throws Exception {
        final String groupName = SdkUtils.checkGroupName(newGroupName);
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        return muc.changeGroupName(groupName).getGuid();
    }

    /**
     * The nickname is checked before the request is built; an invalid one is rejected with
     * IllegalArgumentException.
     */
    @Override
    public void changeNickname(final String groupId, final String newNickname) throws Exception {
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        if (SdkUtils.checkNickName(newNickname)) {
            // The member JID comes from the current user's JID with the text "/Smack" removed, so
            // for example "alice@host/Smack" becomes "alice@host" before getJidWithServiceName is
            // applied with the false flag.
            muc.changeNick(SdkUtils.getJidWithServiceName(SdkUtils.myJid.replace("/Smack", ""), false), newNickname);
        } else {
            throw new IllegalArgumentException("昵称不合法，请重新输入");
        }
    }

    @Override
    public void muteNotifications(String groupId, boolean muteGroup) throws Exception {
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        // Unlike changeNickname, the full myJid, with any resource text left in, is passed to
        // getJidWithServiceName here.
        muc.slientGroup(SdkUtils.getJidWithServiceName(SdkUtils.myJid, false), muteGroup);
    }

    /**
     * 创建群
     *
     * @param groupName    群名称
     * @param groupDes     群描述
     * @param userNickname 群创建者的昵称
     * @param memberList   群成员列表
     * @return 返回CMGroup对象
     * @throws NoResponseException
     * @throws NotConnectedException
     */
    @Override
    public CMGroup createGroup(String groupName, String groupDes, final String userNickname, final List<CMMember> memberList)
            throws SmackException.NoResponseException, SmackException.NotConnectedException, Exception {
        // The connection is checked before the arguments, so an offline call fails with
        // NotConnectedException even when the arguments are invalid.
        XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
        if (conn == null) {
            throw new SmackException.NotConnectedException();
        }

        // A null name or member list fails here, before checkGroupName or listUnique receive it.
        if (groupName == null || memberList == null)
            throw new NullPointerException();

        groupName = SdkUtils.checkGroupName(groupName);

        if (!SdkUtils.checkNickName(userNickname)) {
            throw new IllegalArgumentException("群主昵称不合法");
        }
        // Built on the conference service name rather than on a specific room; the new group's id
        // is read from the reply IQ below.
        MultiUserChat multiUserChat = new MultiUserChat(conn, CMChatConfig.ServerConfig.xmppConferenceServiceName);
        final String userName = SdkUtils.getAddressFromString(SdkUtils.myJid, false);
        // Duplicates are removed before validation and counting, so repeated members do not raise
        // the size checked below.
        final List<CMMember> memberListF = SdkUtils.listUnique(memberList);
        // Every member must be non-null and have a valid username and nickname; one bad entry
        // stops creation before any request is sent.
        for (CMMember cmMember : memberListF) {
            if (cmMember == null) {
                throw new IllegalArgumentException("CMMember is null ");
            }
            String name = cmMember.getMemberId();
            String nick = cmMember.getMemberNick();
            if (!SdkUtils.checkUserName(name) || !SdkUtils.checkNickName(nick)) {
                throw new IllegalArgumentException("用户名:" + name + "昵称:" + nick + ",成员用户名或昵称不合法");
            }
        }
        // The owner is made from the current user's address and the given nickname. If CMMember's
        // equals matches an entry in the list, that entry is removed, so the creator is not sent
        // as an ordinary member.
        CMMember owner = new CMMember(userName, userNickname);
        if (memberListF.contains(owner)) {
            memberListF.remove(owner);
        }
        // The count is taken after the owner was removed, so a list holding only the creator fails
        // here: [owner] becomes [] and size 0 throws.
        int size = memberListF.size();
        if (size <= 0) {
            throw new IllegalArgumentException("请至少选择1个群成员");
        }
        // The creator's room identity is their service-qualified JID, then "/", then the nickname.
        GetGroupID iq = multiUserChat.createGroup(groupName, SdkUtils.getJidWithServiceName(userName, false) + "/" + userNickname, memberListF);
        // The new group id is the address part of the reply's URI, converted with the false flag.
        String groupId = SdkUtils.getAddressFromString(iq.getUri(), false);
        CMGroup cmGroup = new CMGroup(groupId, groupName);
        // The owner is put back at index 0 only for the returned CMGroup, after the request has
        // gone out, so the returned member list starts with the creator.
        memberListF.add(0, owner);
        cmGroup.setMembers(memberListF);
        // The creation date field gets the reply IQ's guid as a string, not a date sent by the
        // server.
        cmGroup.setCreationDate(iq.getGuid() + "");
        return cmGroup;
    }


    /**
     * 退出群
     *
     * @param groupId
     * @return 返回IQ的guid
     * @throws Exception
     */
    @Override
    public long exitGroup(String groupId) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
        // Stricter than the other methods: a connection that exists but is disconnected or not
        // authenticated is rejected as well.
        if (conn == null || !conn.isConnected() || !conn.isAuthenticated()) {
            throw new SmackException.NotConnectedException();
        }
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);

        IQ iq = muc.exitGroup(SdkUtils.myJid);
        // The local MUC entry is removed only after exitGroup returned an IQ; if the request
        // throws, the entry stays.
        CMMessageManager.getInstance().removeMUC(groupId);
        return iq.getGuid();
    }

    /**
     * 批量删除群成员
     *
     * @param groupId  群组ID
     * @param kickedId 群成员用户名ID
     * @return 返回IQ的guid
     * @throws SmackException.NoResponseException
     * @throws XMPPException.XMPPErrorException
     * @throws SmackException.NotConnectedException
     */
    @Override
    public long kickMemberFromGroup(String groupId, String... kickedId) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        // Reading kickedId.length dereferences the array. With zero ids the loop is skipped and
        // kickMember is called with an empty array.
        int len = kickedId.length;
        for (int i = 0; i < len; i++) {
            String id = kickedId[i];
            if (!SdkUtils.checkUserName(id)) {
                throw new IllegalArgumentException("成员id不合法");
            }
            // Each id is replaced in place in the caller's array by its service-qualified JID.
            // Because each element is checked and converted before the next, an invalid id in the
            // middle leaves the earlier elements already converted.
            id = SdkUtils.getJidWithServiceName(id, false);
            kickedId[i] = id;
        }
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        return muc.kickMember(kickedId).getGuid();
    }

    /**
     * 群成员批量邀请
     *
     * @param groupId    群组ID
     * @param memberList 待邀请群成员
     * @return 返回IQ的guid
     * @throws SmackException.NoResponseException
     * @throws XMPPException.XMPPErrorException
     * @throws SmackException.NotConnectedException
     */
    @Override
    public long inviteMembersToGroup(final String groupId, final List<CMMember> memberList) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {

        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        // The null test below is applied to the result of listUnique, not to memberList itself.
        List<CMMember> cmMembers = SdkUtils.listUnique(memberList);
        if (cmMembers == null) {
            throw new IllegalArgumentException("memberList is null");
        }
        // Same member rules as createGroup: one invalid entry aborts before setMembership is
        // called.
        for (CMMember cmMember : cmMembers) {
            if (cmMember == null) {
                throw new IllegalArgumentException("CMMember is null");
            }
            String name = cmMember.getMemberId();
            String nick = cmMember.getMemberNick();
            if (!SdkUtils.checkUserName(name) || !SdkUtils.checkNickName(nick)) {
                throw new IllegalArgumentException("用户名:" + name + "昵称:" + nick + ",成员用户名或昵称不合法");
            }
        }
        // Unlike createGroup, the current user is not removed from the list here, and the count is
        // not checked.
        IQ iq = muc.setMembership(cmMembers);
        return iq.getGuid();

    }

    /**
     * Map variant keyed by username with nickname values. Each entry is checked and turned into
     * the service-qualified JID, "/", the username, a space and the XML-escaped nickname; for
     * example "bob" with nickname "a&b" ends in "/bob a&amp;b". All entries go out in one
     * setMembership call with the approve flag. An invalid entry raises XMPPErrorException with
     * not_allowed instead of IllegalArgumentException, and HashMap order decides the order of
     * entries.
     */
    private List<CMMember> inviteMembersToGroup(String groupId, HashMap<String, String> memberNickMap, boolean approve) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        List<CMMember> memberList = new ArrayList<CMMember>();
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        ArrayList<String> mList = new ArrayList<String>();
        Iterator<Map.Entry<String, String>> iter = memberNickMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String name = entry.getKey();
            String nick = entry.getValue();
            if (!SdkUtils.checkUserName(name) || !SdkUtils.checkNickName(nick)) {
                throw new XMPPException.XMPPErrorException(new XMPPError(XMPPError.Condition.not_allowed, "用户名或昵称不合法"));
            }
            String jid = SdkUtils.getJidWithServiceName(name, false) + "/" + name + " " + StringUtils.escapeForXML(nick);
            mList.add(jid);
            memberList.add(new CMMember(name, nick));
        }
        muc.setMembership(mList, approve);
        return memberList;
    }

    /**
     * 处理群邀请，被邀请人回应邀请人
     *
     * @param groupId 群组id
     * @param inviter 邀请人用户名
     * @param agree   是否同意加入
     * @throws SmackException
     */
    @Override
    public void dealGroupInvitation(final String groupId, final String inviter, boolean agree) throws SmackException.NotConnectedException, SmackException.NoResponseException, XMPPException {
        // Only the inviter is checked and expanded to a JID; groupId is passed straight to
        // getMUCByGroupId.
        if (!SdkUtils.checkUserName(inviter)) {
            throw new IllegalArgumentException("inviter 成员id不合法");
        }
        logger.e("处理群邀请请求，agree:" + agree);
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        muc.dealGroupInvitation(SdkUtils.getJidWithServiceName(inviter, false), agree);
    }


    /**
     * 解散群
     *
     * @param groupId 群组ID
     * @throws SmackException
     */
    @Override
    public void destroyGroup(String groupId) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        // Sends the destroy request through the room's MultiUserChat with no argument check or
        // connection check in this method.
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        muc.destroyGroup();
    }

    /**
     * 授权新群主
     *
     * @param groupId    群组ID
     * @param newOwnerId 新群主用户名ID
     * @throws SmackException.NoResponseException
     * @throws XMPPException.XMPPErrorException
     * @throws SmackException.NotConnectedException
     */
    @Override
    public void transferGroup(String groupId, String newOwnerId) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        // The MUC is looked up before the id check. The new owner id is passed as given, not
        // expanded to a JID as in kickMemberFromGroup.
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        if (!SdkUtils.checkUserName(newOwnerId)) {
            throw new IllegalArgumentException("新群主id不合法");
        }
        muc.transferGroup(newOwnerId);
    }

    /**
     * 加入群聊
     *
     * @param groupId             群组ID
     * @param nick                用户昵称
     * @param joinReason          入群理由
     * @param needApprovalRequired 是否需要群主同意
     * @throws SmackException
     */
    @Override
    public void joinGroup(String groupId, String nick, String joinReason, final boolean needApprovalRequired) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        SdkUtils.checkGroupId(groupId);
        if (!SdkUtils.checkNickName(nick)) {
            throw new IllegalArgumentException("昵称不合法");
        }
        // A null reason becomes an empty string. A non-null reason is measured without trimming,
        // unlike in declineJoinGroup: 50 char units pass and 51 throw.
        if (joinReason == null) {
            joinReason = "";
        } else {
            if (joinReason.length() > 50) {
                throw new IllegalArgumentException("入群理由不能超过50个字");
            }
        }

        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        muc.joinGroup(nick, joinReason, needApprovalRequired);
    }


    /**
     * 设置或取消管理员，要有权限
     *
     * @param groupId    群id
     * @param memberIds     成员用户名
     * @param setadmin true为设置为管理员，false为取消为管理员
     * @throws SmackException.NotConnectedException
     * @throws SmackException.NoResponseException
     * @throws XMPPException.XMPPErrorException
     */
    @Override
    public void setGroupAdmin(String groupId, Collection<String> memberIds,boolean setadmin) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {

        SdkUtils.checkGroupId(groupId);
        // Null or empty collections are rejected before any member is checked; after that, each id
        // must be non-null and valid.
        if (memberIds == null || memberIds.isEmpty()){
            throw new IllegalArgumentException("成员用户名或昵称不合法");
        }
        for(String id : memberIds){
            if (id == null || !SdkUtils.checkUserName(id)) {
                throw new IllegalArgumentException("成员用户名或昵称不合法");
            }
        }
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        // The flag only chooses the action string passed to the same setAdmin call.
        if (setadmin) {
            muc.setAdmin(memberIds, "setadmin");
        } else {
            muc.setAdmin(memberIds, "canceladmin");
        }
    }

    /**
     * 设置或取消管理员，要有权限
     *
     * @param groupId    群id
     * @param memberId  成员用户名
     * @param setadmin true为设置为管理员，false为取消为管理员
     * @throws SmackException.NotConnectedException
     * @throws SmackException.NoResponseException
     * @throws XMPPException.XMPPErrorException
     */
    @Override
    public void setGroupAdmin(String groupId , String memberId,boolean setadmin) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        SdkUtils.checkGroupId(groupId);
        if (!SdkUtils.checkUserName(memberId)) {
            throw new IllegalArgumentException("成员id不合法");
        }
        // Wraps the single id in a one-element list and delegates, so groupId is checked twice and
        // the id is checked again in the loop.
        ArrayList<String> list = new ArrayList<String>();
        list.add(memberId);
        setGroupAdmin(groupId,list,setadmin);
    }

    /**
     * 群主同意成员加入群聊，当needapproval为true时，群主通过这个接口同意入群请求
     *
     * @param groupId    群id
     * @param memberId 入群请求成员用户名
     * @throws SmackException.NotConnectedException
     * @throws SmackException.NoResponseException
     * @throws XMPPException.XMPPErrorException
     */
    @Override
    public void approveJoinGroup(String groupId, String memberId) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        SdkUtils.checkGroupId(groupId);
        if (!SdkUtils.checkUserName(memberId)) {
            throw new IllegalArgumentException("成员id不合法");
        }
        // Checks run before the MUC lookup; the member id goes to approveJoin as given, not
        // expanded to a JID.
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        muc.approveJoin(memberId);
    }

    /**
     * 群主拒绝成员加入群聊，当needapproval为true时，群主通过这个接口拒绝入群请求
     *
     * @param groupId     群id
     * @param memberId  入群请求成员用户名
     * @param refuseReason 拒绝理由
     * @throws SmackException.NotConnectedException
     * @throws SmackException.NoResponseException
     * @throws XMPPException.XMPPErrorException
     */
    @Override
    public void declineJoinGroup(String groupId, String memberId, String refuseReason) throws XMPPException.XMPPErrorException, SmackException.NoResponseException, SmackException.NotConnectedException {
        SdkUtils.checkGroupId(groupId);
        if (!SdkUtils.checkUserName(memberId)) {
            throw new IllegalArgumentException("成员id不合法");
        }
        // A null reason becomes empty. Trimming happens before the length test, so "  reason  " is
        // measured as 6 chars and only the trimmed text is sent.
        if (refuseReason == null) {
            refuseReason = "";
        } else {
            refuseReason = refuseReason.trim();
        }
        if (refuseReason.length() > 50) {
            throw new IllegalArgumentException("拒绝理由限制为50个字");
        }
        MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
        muc.refuseJoin(memberId, refuseReason);
    }

    /**
     * Builds and submits a room configuration form. Each field that is not hidden and has a
     * variable first gets its default answer. Fixed answers then set the member list, the name and
     * the room flags: persistent, members-only, not public, not moderated, invites allowed. The
     * form also sets whois to "anyone" and the member limit. Members whose username equals the
     * current user's address are left out of both the JID list and the returned list, and the
     * returned list is null when no other member remains.
     */
    private List<CMMember> setFrom(MultiUserChat muc, final String groupName,
                                   String groupDes, HashMap<String, String> memberNickMap, int maxPeople) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        Form form = muc.getConfigurationForm();
        Form submitForm = form.createAnswerForm();
        for (Iterator<FormField> fields = form.getFields().iterator(); fields.hasNext(); ) {
            FormField field = fields.next();
            // Hidden fields and fields without a variable get no default answer in submitForm.
            if ("hidden".equals(field.getType()) || field.getVariable() == null) continue;
            submitForm.setDefaultAnswer(field.getVariable());
        }
        List<String> mJidList = new ArrayList<String>();
        List<CMMember> cmMemberList = null;
        String myId = SdkUtils.getAddressFromString(SdkUtils.myJid, false);
        Iterator<Map.Entry<String, String>> iter = memberNickMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String name = entry.getKey();
            String nick = entry.getValue();
            if (!SdkUtils.checkUserName(name) || !SdkUtils.checkNickName(nick)) {
                throw new IllegalArgumentException("用户名:" + name + "昵称:" + nick + ",成员用户名或昵称不合法");
            }

            if (!name.equals(myId)) {
                // Same member entry format as the map-based invite, except that the nickname is
                // not XML-escaped here.
                String jid = SdkUtils.getJidWithServiceName(name, false) + "/" + name + " " + nick;
                mJidList.add(jid);
                if (cmMemberList == null) {
                    cmMemberList = new ArrayList<CMMember>();
                }
                cmMemberList.add(new CMMember(name, nick));

            }
        }
        submitForm.setAnswer("muc#roomconfig_roommembers", mJidList);
        submitForm.setAnswer("muc#roomconfig_roomname", groupName);
        submitForm.setAnswer("muc#roomconfig_moderatedroom", false);
        submitForm.setAnswer("muc#roomconfig_persistentroom", true);
        submitForm.setAnswer("muc#roomconfig_membersonly", true);
        submitForm.setAnswer("muc#roomconfig_allowinvites", true);
        submitForm.setAnswer("muc#roomconfig_publicroom", false);
        submitForm.setAnswer("muc#roomconfig_isdiscussionroom", true);
        submitForm.setAnswer("muc#roomconfig_changesubject", true);
        submitForm.setAnswer("muc#roomconfig_enablelogging", true);
        submitForm.setAnswer("x-muc#roomconfig_canchangenick", false);
        submitForm.setAnswer("x-muc#roomconfig_registration", false);

        // These two fields are answered with one-element string lists; for example maxPeople 200
        // becomes ["200"].
        List<String> list = new ArrayList<String>();
        list.add("anyone");
        submitForm.setAnswer("muc#roomconfig_whois", list);
        List<String> maxUsersList = new ArrayList<String>();
        maxUsersList.add(maxPeople + "");
        submitForm.setAnswer("muc#roomconfig_maxusers", maxUsersList);
        muc.sendConfigurationForm(submitForm);
        return cmMemberList;
    }
    /**
     * 枚举类型for response of Group operations
     */
    public static enum Type {
        TYPE_CREATEGROUP, TYPE_KICKMEMBER, TYPE_ADDMEMBER, TYPE_EXITGROUP, TYPE_OTHER;

        /**
         * Maps a name to a constant with valueOf. Any failure, such as a null name, an unknown
         * name or a name in different letter case, gives TYPE_OTHER.
         */
        public static Type fromString(String name) {
            Type type;
            try {
                type = valueOf(name);
            } catch (Exception ex) {
                type = TYPE_OTHER;
            }
            return type;
        }
    }

}
