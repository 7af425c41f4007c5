package com.selrilin.sdk.entity.muc.provider;

import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.utils.SdkUtils;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the group notices the IM server sends as group-chat messages without a body.
 * <p>
 * Registered for x in "http://jabber.org/protocol/muc#user", it builds a MUCUser whose action
 * type says what happened:
 * <pre>
 * &lt;x xmlns="http://jabber.org/protocol/muc#user" type="newmember"&gt;
 *   &lt;item jid="..." nick="..." affiliation="..." role="..."&gt;
 *     &lt;actor jid="..." nick="..."/&gt;&lt;reason&gt;...&lt;/reason&gt;
 *   &lt;/item&gt; ...
 *   &lt;invite from="..." to="..." nick="..." roomName="..."&gt;&lt;reason/&gt;&lt;/invite&gt;
 *   &lt;decline from="..." to="..." nick="..."/&gt;  &lt;accept from="..." to="..." nick="..."/&gt;
 *   &lt;destroy jid="..." nick="..."&gt;&lt;reason/&gt;&lt;/destroy&gt;
 *   &lt;joinReason&gt;...&lt;/joinReason&gt;  &lt;refuseReason&gt;...&lt;/refuseReason&gt;
 *   &lt;status code="..."/&gt;  &lt;password&gt;...&lt;/password&gt;
 * &lt;/x&gt;
 * </pre>
 * The action is read from the type attribute (or an action attribute). Without one the result
 * is a plain MUCUser.
 * <p>
 * Registered for x in "roomcreated", it builds the CMGroup announced to the members of a new
 * group, creator first:
 * <pre>
 * &lt;x xmlns="roomcreated"&gt;
 *   &lt;roomName&gt;...&lt;/roomName&gt;&lt;actor jid="creator" nick="..."/&gt;
 *   &lt;item jid="member" nick="..."/&gt; ...
 * &lt;/x&gt;
 * </pre>
 * Member and actor JIDs become user names without appkey.
 */
public class GroupModifiedProvider implements PacketExtensionProvider {

    public static final String NAMESPACE_MUC_USER = "http://jabber.org/protocol/muc#user";
    public static final String NAMESPACE_ROOM_CREATED = CMGroup.NAMESPACE;

    /**
     * What happened in the group.
     */
    public enum ActionType {
        newmember, // members were added
        bekicked, // members were removed by the owner or an admin
        exited, // a member left
        ownerbehandover, // the owner handed the group over
        newowner, // a new owner was named
        roomdestroyed, // the group was dissolved
        inviting, // you are invited
        invitationdeclined, // an invitation was declined
        invitationaccepted, // an invitation was accepted
        beadmin, // members became admins
        admincanceled, // members stopped being admins
        joinrequest, // someone asks to join
        beapproved, // your request to join was approved
        berefused, // your request to join was refused
        nicknamechanged; // a member changed the nickname shown in the group

        /**
         * The constant of that name, or null for null or an unknown name.
         */
        public static ActionType fromString(String name) {
            if (name == null) {
                return null;
            }
            try {
                return valueOf(name.trim());
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        if (NAMESPACE_ROOM_CREATED.equals(parser.getNamespace())) {
            return parseRoomCreated(parser);
        }
        return parseMucUser(parser);
    }

    private static MUCUser parseMucUser(XmlPullParser parser) throws Exception {
        MUCUser mucUser = new MUCUser();
        String action = parser.getAttributeValue("", "type");
        if (action == null) {
            action = parser.getAttributeValue("", "action");
        }
        mucUser.setActionType(ActionType.fromString(action));
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("item".equals(name)) {
                    mucUser.addItem(parseItem(parser));
                } else if ("invite".equals(name)) {
                    MUCUser.Invite invite = new MUCUser.Invite();
                    invite.setFrom(parser.getAttributeValue("", "from"));
                    invite.setTo(parser.getAttributeValue("", "to"));
                    invite.setNick(parser.getAttributeValue("", "nick"));
                    invite.setRoomName(parser.getAttributeValue("", "roomName"));
                    invite.setReason(readReason(parser));
                    mucUser.setInvite(invite);
                } else if ("decline".equals(name)) {
                    MUCUser.Decline decline = new MUCUser.Decline();
                    decline.setFrom(parser.getAttributeValue("", "from"));
                    decline.setTo(parser.getAttributeValue("", "to"));
                    decline.setNick(parser.getAttributeValue("", "nick"));
                    decline.setReason(readReason(parser));
                    mucUser.setDecline(decline);
                } else if ("accept".equals(name)) {
                    MUCUser.Accept accept = new MUCUser.Accept();
                    accept.setFrom(parser.getAttributeValue("", "from"));
                    accept.setTo(parser.getAttributeValue("", "to"));
                    accept.setNick(parser.getAttributeValue("", "nick"));
                    accept.setReason(readReason(parser));
                    mucUser.setAccept(accept);
                } else if ("destroy".equals(name)) {
                    MUCUser.Destroy destroy = new MUCUser.Destroy();
                    destroy.setJid(parser.getAttributeValue("", "jid"));
                    destroy.setNick(parser.getAttributeValue("", "nick"));
                    destroy.setReason(readReason(parser));
                    mucUser.setDestroy(destroy);
                } else if ("status".equals(name)) {
                    mucUser.setStatus(new MUCUser.Status(parser.getAttributeValue("", "code")));
                } else if ("password".equals(name)) {
                    mucUser.setPassword(parser.nextText());
                } else if ("joinReason".equals(name)) {
                    mucUser.setJoinReason(parser.nextText());
                } else if ("refuseReason".equals(name)) {
                    mucUser.setRefuseReason(parser.nextText());
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return mucUser;
    }

    private static MUCUser.Item parseItem(XmlPullParser parser) throws Exception {
        MUCUser.Item item = new MUCUser.Item(parser.getAttributeValue("", "affiliation"),
                parser.getAttributeValue("", "role"));
        item.setJid(parser.getAttributeValue("", "jid"));
        item.setNick(parser.getAttributeValue("", "nick"));
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                if ("actor".equals(parser.getName())) {
                    item.setActor(parser.getAttributeValue("", "jid"));
                    item.setActorNick(parser.getAttributeValue("", "nick"));
                } else if ("reason".equals(parser.getName())) {
                    item.setReason(parser.nextText());
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return item;
    }

    /**
     * Reads to the end of the current element and returns the text of its reason child, if any.
     */
    private static String readReason(XmlPullParser parser) throws Exception {
        String reason = null;
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG && "reason".equals(parser.getName())) {
                reason = parser.nextText();
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return reason;
    }

    private static CMGroup parseRoomCreated(XmlPullParser parser) throws Exception {
        CMGroup group = new CMGroup();
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("roomName".equals(name)) {
                    group.setGroupName(parser.nextText());
                } else if ("actor".equals(name)) {
                    group.setActor(SdkUtils.getAddressFromString(parser.getAttributeValue("", "jid"), false));
                } else if ("item".equals(name)) {
                    group.addMember(new CMMember(
                            SdkUtils.getAddressFromString(parser.getAttributeValue("", "jid"), false),
                            parser.getAttributeValue("", "nick")));
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return group;
    }
}
