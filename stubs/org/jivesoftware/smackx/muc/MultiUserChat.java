/*
 * Stand-in for org.jivesoftware.smackx.muc.MultiUserChat of the modified Smack 4.0.x that the
 * vendored com.selrilin.sdk was written against. The IM server's groups are not joined through
 * presence: members are kept by the server, which reflects group messages (with the same id and
 * a guid) and announces changes with muc#user notices. This class holds what the SDK calls:
 * the stock sendMessage and configuration form members, and the modified group operations below.
 * Written from the SDK's callers; no other Smack class uses MultiUserChat.
 *
 * Requests (IQ set to the group, or to the group service for createGroup/getRoomList) and the
 * answers the SDK reads:
 *  createGroup       query muc#owner + x jabber:x:data submit (roomName, appkey, owner, members,
 *                    invitees; member values "jid/userName nick")   -> result <uri>group jid</uri>
 *  getGroupInfo      query getroomproperties  -> query getroomproperties (see GroupQuery)
 *  getGroupName      query getroomname        -> query getroomname with roomName
 *  getOwner          query getroomowner       -> query getroomowner with item jid/nick
 *  getRoomList       disco#items to the service, plus query jabber:iq:silence to the service for
 *                    the groups the user silenced
 *  changeGroupName   query muc#owner + x set-natural-name (newNaturalName, actor)
 *  changeNick        query muc#admin, item jid nick
 *  slientGroup       query http://jabber.org/protocol/pushsilence, item silent="1|0" jid
 *  setMembership     query muc#admin, items affiliation="member" jid nick (reason "invite" when
 *                    the invitee must accept first)
 *  kickMember/exitGroup  query muc#admin, items affiliation="none" jid (exit: your own jid)
 *  setAdmin          query muc#admin, items affiliation="admin" (setadmin) or "member"
 *  transferGroup     query muc#admin, item affiliation="owner" jid
 *  joinGroup         query muc#admin, item affiliation="member" jid nick reason, role "visitor"
 *                    when the owner has to approve, else "participant"
 *  approveJoin/refuseJoin  query muc#admin, item affiliation "member" / "none" (reason)
 *  destroyGroup      query muc#owner, destroy
 *  dealGroupInvitation  message to the group with muc#user accept or decline to the inviter
 * Results carry the guid attribute (IQ.getGuid()); errors come back as XMPP errors.
 */
package org.jivesoftware.smackx.muc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.Form;
import org.xmlpull.v1.XmlPullParser;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.muc.packet.GetGroupID;
import com.selrilin.sdk.entity.muc.packet.GetGroupInfo;
import com.selrilin.sdk.entity.muc.packet.GetGroupName;
import com.selrilin.sdk.entity.muc.packet.GetGroupOwner;
import com.selrilin.sdk.entity.muc.provider.GetGroupIdProvider;
import com.selrilin.sdk.extentions.GroupChatSetName;
import com.selrilin.sdk.extentions.SilenceItems;
import com.selrilin.sdk.extentions.muc.CreateGroupForm;
import com.selrilin.sdk.utils.SdkUtils;

/**
 * One group of the IM server's group service, seen from a connection.
 */
public class MultiUserChat {

    public static final String NAMESPACE_MUC = "http://jabber.org/protocol/muc";
    public static final String NAMESPACE_ADMIN = "http://jabber.org/protocol/muc#admin";
    public static final String NAMESPACE_OWNER = "http://jabber.org/protocol/muc#owner";
    public static final String NAMESPACE_PUSH_SILENCE = "http://jabber.org/protocol/pushsilence";

    static {
        XMPPConnection.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(XMPPConnection connection) {
                ServiceDiscoveryManager.getInstanceFor(connection).addFeature(NAMESPACE_MUC);
            }
        });
        GroupQueryProvider groupQueryProvider = new GroupQueryProvider();
        ProviderManager.addIQProvider("query", GetGroupInfo.NAMESPACE, groupQueryProvider);
        ProviderManager.addIQProvider("query", GetGroupName.NAMESPACE, groupQueryProvider);
        ProviderManager.addIQProvider("query", GetGroupOwner.NAMESPACE, groupQueryProvider);
        GetGroupIdProvider groupIdProvider = new GetGroupIdProvider();
        ProviderManager.addIQProvider("uri", "jabber:client", groupIdProvider);
        ProviderManager.addIQProvider("uri", "", groupIdProvider);
    }

    private final XMPPConnection connection;
    private final String room;

    /**
     * @param room the group's JID, or the group service for createGroup
     */
    public MultiUserChat(XMPPConnection connection, String room) {
        this.connection = connection;
        this.room = room.toLowerCase(Locale.US);
    }

    public String getRoom() {
        return room;
    }

    /**
     * Sends a group-chat message to the group.
     */
    public void sendMessage(Message message) throws SmackException.NotConnectedException {
        message.setTo(room);
        message.setType(Message.Type.groupchat);
        connection.sendPacket(message);
    }

    /**
     * The group's configuration form (muc#owner).
     */
    public Form getConfigurationForm() throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        GroupRequest request = new GroupRequest(room, IQ.Type.GET, NAMESPACE_OWNER);
        Packet answer = connection.createPacketCollectorAndSend(request).nextResultOrThrow();
        return Form.getFormFrom(answer);
    }

    public void sendConfigurationForm(Form form) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        GroupRequest request = new GroupRequest(room, IQ.Type.SET, NAMESPACE_OWNER);
        request.addChild(form.getDataFormToSend().toXML());
        send(request);
    }

    /**
     * The groups the service lists for the user, each marked when the user silenced it. The
     * silence list is optional: when the service does not answer it, no group is marked.
     */
    public static Collection<HostedRoom> getRoomList(XMPPConnection connection, String serviceName)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        DiscoverItems items = ServiceDiscoveryManager.getInstanceFor(connection).discoverItems(serviceName);
        Set<String> silenced = silencedJids(connection, serviceName);
        List<HostedRoom> answer = new ArrayList<HostedRoom>();
        for (DiscoverItems.Item item : items.getItems()) {
            String jid = item.getEntityID();
            boolean mute = jid != null && silenced.contains(StringUtils.parseBareAddress(jid).toLowerCase(Locale.US));
            answer.add(new HostedRoom(item, mute));
        }
        return answer;
    }

    private static Set<String> silencedJids(XMPPConnection connection, String serviceName) {
        Set<String> jids = new HashSet<String>();
        GroupRequest request = new GroupRequest(serviceName, IQ.Type.GET, SilenceItems.NAMESPACE);
        try {
            Packet answer = connection.createPacketCollectorAndSend(request).nextResultOrThrow();
            if (answer instanceof SilenceItems) {
                for (SilenceItems.Item item : ((SilenceItems) answer).getItems()) {
                    if (item.getEntityID() != null) {
                        jids.add(StringUtils.parseBareAddress(item.getEntityID()).toLowerCase(Locale.US));
                    }
                }
            }
        } catch (SmackException e) {
            // no silence list: nothing is marked
        } catch (XMPPException e) {
            // no silence list: nothing is marked
        }
        return jids;
    }

    /**
     * The group's properties: name, type, member limit, creation date and members.
     */
    public static RoomInfo getGroupInfo(XMPPConnection connection, String room)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        GetGroupInfo request = new GetGroupInfo();
        request.setType(IQ.Type.GET);
        request.setTo(room);
        GroupQuery answer = queryAnswer(connection, request);
        return new RoomInfo(room, answer.getRoomName(), answer.getRoomType(), answer.getMaxNum(),
                answer.getCreateDate(), answer.getMembers());
    }

    /**
     * The group's name (only the name is filled in).
     */
    public static RoomInfo getGroupName(XMPPConnection connection, String room)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        GetGroupName request = new GetGroupName();
        request.setType(IQ.Type.GET);
        request.setTo(room);
        GroupQuery answer = queryAnswer(connection, request);
        return new RoomInfo(room, answer.getRoomName(), null, -1, null, null);
    }

    /**
     * The group's owner as a disco item: jid and, as name, the owner's nick.
     */
    public DiscoverItems getOwner() throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        GetGroupOwner request = new GetGroupOwner();
        request.setType(IQ.Type.GET);
        request.setTo(room);
        GroupQuery answer = queryAnswer(connection, request);
        DiscoverItems items = new DiscoverItems();
        items.setFrom(answer.getFrom());
        for (GroupQuery.Entry entry : answer.getEntries()) {
            DiscoverItems.Item item = new DiscoverItems.Item(entry.jid);
            item.setName(entry.nick);
            items.addItem(item);
        }
        return items;
    }

    private static GroupQuery queryAnswer(XMPPConnection connection, IQ request)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        Packet answer = connection.createPacketCollectorAndSend(request).nextResultOrThrow();
        if (answer instanceof GroupQuery) {
            return (GroupQuery) answer;
        }
        return new GroupQuery(null);
    }

    /**
     * Creates a group on the group service this object was made for.
     *
     * @param groupName the group's name
     * @param owner     the creator as "jid/nick"
     * @param members   the other members; those needing approval are invited instead of added
     * @return the answer with the new group's JID (getUri) and guid
     */
    public GetGroupID createGroup(String groupName, String owner, List<CMMember> members) throws Exception {
        CreateGroupForm form = new CreateGroupForm();
        form.setGroupNmae(groupName);
        form.setAppkey(CMChatConfig.appKey);
        form.setOwner(owner);
        List<String> added = new ArrayList<String>();
        List<String> invited = new ArrayList<String>();
        for (CMMember member : members) {
            String value = memberJid(member.getMemberId()) + "/" + member.getMemberId() + " " + member.getMemberNick();
            if (member.isNeedApprovalRequired()) {
                invited.add(value);
            } else {
                added.add(value);
            }
        }
        form.addMember(added);
        if (!invited.isEmpty()) {
            form.addMemberApprovalRequired(invited);
        }
        GroupRequest request = new GroupRequest(room, IQ.Type.SET, NAMESPACE_OWNER);
        request.addChild(form.toXML());
        IQ answer = send(request);
        if (!(answer instanceof GetGroupID) || ((GetGroupID) answer).getUri() == null) {
            throw new SmackException.NoResponseException();
        }
        return (GetGroupID) answer;
    }

    /**
     * Renames the group; the members get a set-natural-name notice.
     */
    public IQ changeGroupName(String groupName) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        GroupRequest request = new GroupRequest(room, IQ.Type.SET, NAMESPACE_OWNER);
        request.addChild(new GroupChatSetName(groupName,
                new CMMember(StringUtils.parseBareAddress(connection.getUser()))).toXML());
        return send(request);
    }

    /**
     * Changes the nick shown for the member in this group.
     */
    public void changeNick(String jid, String nickName) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        GroupRequest request = new GroupRequest(room, IQ.Type.SET, NAMESPACE_ADMIN);
        request.addChild(adminItem(null, jid, nickName, null, null));
        send(request);
    }

    /**
     * Silences (or un-silences) the pushes of this group for the member.
     */
    public void slientGroup(String jid, boolean silent) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        GroupRequest request = new GroupRequest(room, IQ.Type.SET, NAMESPACE_PUSH_SILENCE);
        XmlStringBuilder item = new XmlStringBuilder();
        item.halfOpenElement("item");
        item.attribute("silent", silent ? "1" : "0");
        item.attribute("jid", jid);
        item.closeEmptyElement();
        request.addChild(item);
        send(request);
    }

    /**
     * Leaves the group.
     */
    public IQ exitGroup(String jid) throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        GroupRequest request = new GroupRequest(room, IQ.Type.SET, NAMESPACE_ADMIN);
        request.addChild(adminItem("none", StringUtils.parseBareAddress(jid), null, null, null));
        return send(request);
    }

    /**
     * Removes members (full service JIDs) from the group.
     */
    public IQ kickMember(String[] jids) throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        GroupRequest request = new GroupRequest(room, IQ.Type.SET, NAMESPACE_ADMIN);
        for (String jid : jids) {
            request.addChild(adminItem("none", jid, null, null, null));
        }
        return send(request);
    }

    /**
     * Adds members; those needing approval get an invitation instead.
     */
    public IQ setMembership(List<CMMember> members) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        GroupRequest request = new GroupRequest(room, IQ.Type.SET, NAMESPACE_ADMIN);
        for (CMMember member : members) {
            request.addChild(adminItem("member", memberJid(member.getMemberId()), member.getMemberNick(),
                    member.isNeedApprovalRequired() ? "invite" : null, null));
        }
        return send(request);
    }

    /**
     * Adds members given as "jid/userName nick"; with approve they are invited instead.
     */
    public IQ setMembership(ArrayList<String> members, boolean approve) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        GroupRequest request = new GroupRequest(room, IQ.Type.SET, NAMESPACE_ADMIN);
        for (String member : members) {
            String jid = StringUtils.parseBareAddress(member);
            String resource = StringUtils.parseResource(member);
            int space = resource.indexOf(' ');
            String nick = space == -1 ? resource : resource.substring(space + 1);
            request.addChild(adminItem("member", jid, nick.length() == 0 ? null : nick,
                    approve ? "invite" : null, null));
        }
        return send(request);
    }

    /**
     * Accepts or declines the invitation of inviter (a full service JID).
     */
    public void dealGroupInvitation(String inviter, boolean agree) throws SmackException.NotConnectedException {
        Message message = new Message(room);
        MUCUser mucUser = new MUCUser();
        if (agree) {
            MUCUser.Accept accept = new MUCUser.Accept();
            accept.setTo(inviter);
            mucUser.setAccept(accept);
        } else {
            MUCUser.Decline decline = new MUCUser.Decline();
            decline.setTo(inviter);
            mucUser.setDecline(decline);
        }
        message.addExtension(mucUser);
        connection.sendPacket(message);
    }

    /**
     * Dissolves the group (owner only).
     */
    public void destroyGroup() throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        GroupRequest request = new GroupRequest(room, IQ.Type.SET, NAMESPACE_OWNER);
        request.addChild("<destroy/>");
        send(request);
    }

    /**
     * Hands the group over to another member (owner only).
     */
    public void transferGroup(String newOwner) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        GroupRequest request = new GroupRequest(room, IQ.Type.SET, NAMESPACE_ADMIN);
        request.addChild(adminItem("owner", memberJid(newOwner), null, null, null));
        send(request);
    }

    /**
     * Asks to join the group under the nick, with a reason; needApproval says whether the owner
     * has to approve.
     */
    public void joinGroup(String nick, String reason, boolean needApproval) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        GroupRequest request = new GroupRequest(room, IQ.Type.SET, NAMESPACE_ADMIN);
        request.addChild(adminItem("member", StringUtils.parseBareAddress(connection.getUser()), nick, reason,
                needApproval ? "visitor" : "participant"));
        send(request);
    }

    /**
     * Makes the members admins ("setadmin") or plain members again ("canceladmin").
     */
    public void setAdmin(Collection<String> memberIds, String action) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        String affiliation = "setadmin".equals(action) ? "admin" : "member";
        GroupRequest request = new GroupRequest(room, IQ.Type.SET, NAMESPACE_ADMIN);
        for (String memberId : memberIds) {
            request.addChild(adminItem(affiliation, memberJid(memberId), null, null, null));
        }
        send(request);
    }

    /**
     * Lets the user who asked to join in.
     */
    public void approveJoin(String memberId) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        GroupRequest request = new GroupRequest(room, IQ.Type.SET, NAMESPACE_ADMIN);
        request.addChild(adminItem("member", memberJid(memberId), null, null, null));
        send(request);
    }

    /**
     * Turns down the user who asked to join, with a reason.
     */
    public void refuseJoin(String memberId, String reason) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        GroupRequest request = new GroupRequest(room, IQ.Type.SET, NAMESPACE_ADMIN);
        request.addChild(adminItem("none", memberJid(memberId), null, reason, null));
        send(request);
    }

    private IQ send(IQ request) throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        return (IQ) connection.createPacketCollectorAndSend(request).nextResultOrThrow();
    }

    private static String memberJid(String memberId) {
        return SdkUtils.getJidWithServiceName(memberId, false);
    }

    private static CharSequence adminItem(String affiliation, String jid, String nick, String reason, String role) {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement("item");
        xml.optAttribute("affiliation", affiliation);
        xml.optAttribute("jid", jid);
        xml.optAttribute("nick", nick);
        xml.optAttribute("role", role);
        if (reason == null) {
            xml.closeEmptyElement();
        } else {
            xml.rightAngelBracket();
            xml.element("reason", reason);
            xml.closeElement("item");
        }
        return xml;
    }

    /**
     * A request to the group: a query element in one namespace holding the given children.
     */
    private static class GroupRequest extends IQ {

        private final String namespace;
        private final List<CharSequence> children = new ArrayList<CharSequence>();

        GroupRequest(String to, IQ.Type type, String namespace) {
            this.namespace = namespace;
            setTo(to);
            setType(type);
        }

        void addChild(CharSequence child) {
            children.add(child);
        }

        @Override
        public CharSequence getChildElementXML() {
            XmlStringBuilder xml = new XmlStringBuilder();
            xml.halfOpenElement("query").xmlnsAttribute(namespace).rightAngelBracket();
            for (CharSequence child : children) {
                xml.append(child);
            }
            xml.append(getExtensionsXML());
            xml.closeElement("query");
            return xml;
        }
    }

    /**
     * The answer to getroomproperties, getroomname and getroomowner:
     * <pre>
     * &lt;query xmlns="getroomproperties"&gt;
     *   &lt;roomName&gt;..&lt;/roomName&gt;&lt;roomType&gt;..&lt;/roomType&gt;&lt;maxNum&gt;200&lt;/maxNum&gt;
     *   &lt;createDate&gt;..&lt;/createDate&gt;
     *   &lt;item jid="user#appkey@service" nick=".." affiliation="owner|admin|member"/&gt; ...
     * &lt;/query&gt;
     * </pre>
     * Each answer holds what was asked: the name, the owner's item, or everything.
     */
    public static class GroupQuery extends IQ {

        /** One item: a member's JID, nick and affiliation. */
        public static class Entry {
            public final String jid;
            public final String nick;
            public final String affiliation;

            Entry(String jid, String nick, String affiliation) {
                this.jid = jid;
                this.nick = nick;
                this.affiliation = affiliation;
            }
        }

        private final String namespace;
        private String roomName;
        private String roomType;
        private int maxNum = -1;
        private String createDate;
        private final List<Entry> entries = new ArrayList<Entry>();

        public GroupQuery(String namespace) {
            this.namespace = namespace;
        }

        public String getRoomName() {
            return roomName;
        }

        public String getRoomType() {
            return roomType;
        }

        public int getMaxNum() {
            return maxNum;
        }

        public String getCreateDate() {
            return createDate;
        }

        public List<Entry> getEntries() {
            return new ArrayList<Entry>(entries);
        }

        /**
         * The items as members: user name without appkey, nick, affiliation as membership.
         */
        public List<CMMember> getMembers() {
            List<CMMember> members = new ArrayList<CMMember>();
            for (Entry entry : entries) {
                CMMember member = new CMMember(SdkUtils.getAddressFromString(entry.jid, false), entry.nick);
                member.setMemberShip(entry.affiliation);
                members.add(member);
            }
            return members;
        }

        @Override
        public CharSequence getChildElementXML() {
            XmlStringBuilder xml = new XmlStringBuilder();
            xml.halfOpenElement("query").xmlnsAttribute(namespace).rightAngelBracket();
            xml.optElement("roomName", roomName);
            xml.optElement("roomType", roomType);
            if (maxNum >= 0) {
                xml.element("maxNum", String.valueOf(maxNum));
            }
            xml.optElement("createDate", createDate);
            for (Entry entry : entries) {
                xml.halfOpenElement("item");
                xml.optAttribute("jid", entry.jid);
                xml.optAttribute("nick", entry.nick);
                xml.optAttribute("affiliation", entry.affiliation);
                xml.closeEmptyElement();
            }
            xml.closeElement("query");
            return xml;
        }
    }

    /**
     * Reads a GroupQuery.
     */
    public static class GroupQueryProvider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            GroupQuery query = new GroupQuery(parser.getNamespace());
            int depth = parser.getDepth();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        query.entries.add(new GroupQuery.Entry(parser.getAttributeValue("", "jid"),
                                parser.getAttributeValue("", "nick"), parser.getAttributeValue("", "affiliation")));
                    } else if ("roomName".equals(name)) {
                        query.roomName = parser.nextText();
                    } else if ("roomType".equals(name)) {
                        query.roomType = parser.nextText();
                    } else if ("maxNum".equals(name)) {
                        try {
                            query.maxNum = Integer.parseInt(parser.nextText().trim());
                        } catch (NumberFormatException e) {
                            query.maxNum = -1;
                        }
                    } else if ("createDate".equals(name)) {
                        query.createDate = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                    break;
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            return query;
        }
    }
}
