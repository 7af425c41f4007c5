/*
 * Stand-in for org.jivesoftware.smackx.muc.packet.MUCUser of the modified Smack 4.0.x that the
 * vendored com.selrilin.sdk was written against. It keeps the members of the stock 4.0.7 class
 * (used by the stock MUCUserProvider) and adds what the IM server's group notices carry: an action
 * type (com.selrilin.sdk.entity.muc.provider.GroupModifiedProvider.ActionType, read by that
 * provider), several items, the actor's nick on items, the inviter's nick and the group name on
 * invitations, nicks on declines and destroys, an accept element, and join/refuse reasons.
 * Written from the SDK's callers.
 */
package org.jivesoftware.smackx.muc.packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

import com.selrilin.sdk.entity.muc.provider.GroupModifiedProvider;

/**
 * The x element in the http://jabber.org/protocol/muc#user namespace.
 */
public class MUCUser implements PacketExtension {

    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "http://jabber.org/protocol/muc#user";

    private Invite invite;
    private Decline decline;
    private Accept accept;
    private final List<Item> items = new ArrayList<Item>();
    private String password;
    private Status status;
    private Destroy destroy;
    private GroupModifiedProvider.ActionType actionType;
    private String joinReason;
    private String refuseReason;

    public MUCUser() {
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        if (actionType != null) {
            xml.attribute("type", actionType.name());
        }
        xml.rightAngelBracket();
        if (invite != null) {
            xml.append(invite.toXML());
        }
        if (decline != null) {
            xml.append(decline.toXML());
        }
        if (accept != null) {
            xml.append(accept.toXML());
        }
        for (Item item : getItems()) {
            xml.append(item.toXML());
        }
        xml.optElement("password", password);
        if (status != null) {
            xml.append(status.toXML());
        }
        if (destroy != null) {
            xml.append(destroy.toXML());
        }
        xml.optElement("joinReason", joinReason);
        xml.optElement("refuseReason", refuseReason);
        xml.closeElement(this);
        return xml.toString();
    }

    public Invite getInvite() {
        return invite;
    }

    public Decline getDecline() {
        return decline;
    }

    public Accept getAccept() {
        return accept;
    }

    /**
     * The first item, or null.
     */
    public Item getItem() {
        synchronized (items) {
            return items.isEmpty() ? null : items.get(0);
        }
    }

    /**
     * All items in document order.
     */
    public List<Item> getItems() {
        synchronized (items) {
            return Collections.unmodifiableList(new ArrayList<Item>(items));
        }
    }

    public String getPassword() {
        return password;
    }

    public Status getStatus() {
        return status;
    }

    public Destroy getDestroy() {
        return destroy;
    }

    /**
     * What happened in the group, or null for a plain MUC notice.
     */
    public GroupModifiedProvider.ActionType getActionType() {
        return actionType;
    }

    public String getJoinReason() {
        return joinReason;
    }

    public String getRefuseReason() {
        return refuseReason;
    }

    public void setInvite(Invite invite) {
        this.invite = invite;
    }

    public void setDecline(Decline decline) {
        this.decline = decline;
    }

    public void setAccept(Accept accept) {
        this.accept = accept;
    }

    /**
     * Makes the item the only one.
     */
    public void setItem(Item item) {
        synchronized (items) {
            items.clear();
            if (item != null) {
                items.add(item);
            }
        }
    }

    public void addItem(Item item) {
        if (item != null) {
            synchronized (items) {
                items.add(item);
            }
        }
    }

    public void setPassword(String string) {
        this.password = string;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setDestroy(Destroy destroy) {
        this.destroy = destroy;
    }

    public void setActionType(GroupModifiedProvider.ActionType actionType) {
        this.actionType = actionType;
    }

    public void setJoinReason(String joinReason) {
        this.joinReason = joinReason;
    }

    public void setRefuseReason(String refuseReason) {
        this.refuseReason = refuseReason;
    }

    /**
     * An invitation: who invites (from, with nick), whom (to), to which group (roomName), why.
     */
    public static class Invite {
        private String reason;
        private String from;
        private String to;
        private String nick;
        private String roomName;

        public Invite() {
        }

        public String getFrom() {
            return from;
        }

        public String getReason() {
            return reason;
        }

        public String getTo() {
            return to;
        }

        public String getNick() {
            return nick;
        }

        public String getRoomName() {
            return roomName;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }

        public void setRoomName(String roomName) {
            this.roomName = roomName;
        }

        public String toXML() {
            return personXml("invite", from, to, nick, roomName, reason);
        }
    }

    /**
     * An invitation declined: who declines (from, with nick), to whom (to), why.
     */
    public static class Decline {
        private String reason;
        private String from;
        private String to;
        private String nick;

        public Decline() {
        }

        public String getFrom() {
            return from;
        }

        public String getReason() {
            return reason;
        }

        public String getTo() {
            return to;
        }

        public String getNick() {
            return nick;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }

        public String toXML() {
            return personXml("decline", from, to, nick, null, reason);
        }
    }

    /**
     * An invitation accepted: who accepts (from, with nick), whose invitation (to), a note.
     */
    public static class Accept {
        private String reason;
        private String from;
        private String to;
        private String nick;

        public Accept() {
        }

        public String getFrom() {
            return from;
        }

        public String getReason() {
            return reason;
        }

        public String getTo() {
            return to;
        }

        public String getNick() {
            return nick;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }

        public String toXML() {
            return personXml("accept", from, to, nick, null, reason);
        }
    }

    private static String personXml(String element, String from, String to, String nick, String roomName,
            String reason) {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(element);
        xml.optAttribute("from", from);
        xml.optAttribute("to", to);
        xml.optAttribute("nick", nick);
        xml.optAttribute("roomName", roomName);
        if (reason == null) {
            xml.closeEmptyElement();
        } else {
            xml.rightAngelBracket();
            xml.element("reason", reason);
            xml.closeElement(element);
        }
        return xml.toString();
    }

    /**
     * A member the notice is about: jid and nick, affiliation and role, and who did it (actor jid
     * and nick) and why.
     */
    public static class Item {
        private String actor;
        private String actorNick;
        private String reason;
        private String affiliation;
        private String jid;
        private String nick;
        private String role;

        public Item(String affiliation, String role) {
            this.affiliation = affiliation;
            this.role = role;
        }

        public String getActor() {
            return actor;
        }

        public String getActorNick() {
            return actorNick;
        }

        public String getReason() {
            return reason;
        }

        public String getAffiliation() {
            return affiliation;
        }

        public String getJid() {
            return jid;
        }

        public String getNick() {
            return nick;
        }

        public String getRole() {
            return role;
        }

        public void setActor(String actor) {
            this.actor = actor;
        }

        public void setActorNick(String actorNick) {
            this.actorNick = actorNick;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public void setJid(String jid) {
            this.jid = jid;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }

        public String toXML() {
            XmlStringBuilder xml = new XmlStringBuilder();
            xml.halfOpenElement("item");
            xml.optAttribute("affiliation", affiliation);
            xml.optAttribute("jid", jid);
            xml.optAttribute("nick", nick);
            xml.optAttribute("role", role);
            if (reason == null && actor == null && actorNick == null) {
                xml.closeEmptyElement();
                return xml.toString();
            }
            xml.rightAngelBracket();
            xml.optElement("reason", reason);
            if (actor != null || actorNick != null) {
                xml.halfOpenElement("actor");
                xml.optAttribute("jid", actor);
                xml.optAttribute("nick", actorNick);
                xml.closeEmptyElement();
            }
            xml.closeElement("item");
            return xml.toString();
        }
    }

    /**
     * A status code.
     */
    public static class Status {
        private final String code;

        public Status(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public String toXML() {
            XmlStringBuilder xml = new XmlStringBuilder();
            xml.halfOpenElement("status");
            xml.optAttribute("code", code);
            xml.closeEmptyElement();
            return xml.toString();
        }
    }

    /**
     * The group was destroyed: by whom (jid and nick) and why.
     */
    public static class Destroy {
        private String reason;
        private String jid;
        private String nick;

        public Destroy() {
        }

        public String getJid() {
            return jid;
        }

        public String getReason() {
            return reason;
        }

        public String getNick() {
            return nick;
        }

        public void setJid(String jid) {
            this.jid = jid;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }

        public String toXML() {
            XmlStringBuilder xml = new XmlStringBuilder();
            xml.halfOpenElement("destroy");
            xml.optAttribute("jid", jid);
            xml.optAttribute("nick", nick);
            if (reason == null) {
                xml.closeEmptyElement();
            } else {
                xml.rightAngelBracket();
                xml.element("reason", reason);
                xml.closeElement("destroy");
            }
            return xml.toString();
        }
    }
}
