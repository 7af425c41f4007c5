/*
 * Stand-in for org.jivesoftware.smack.RosterEntry of the modified Smack 4.0.x that the vendored
 * com.selrilin.sdk was written against. It keeps the members of the stock 4.0.7 class that Roster
 * and RosterGroup use and adds getPhone(): the IM server's roster items carry a phone attribute,
 * which the roster parser (PacketParserUtils) records through setPhone. Written from the SDK's
 * callers.
 */
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * One entry of the roster: a user, the name given to them, subscription type and status.
 */
public class RosterEntry {

    /** Phone numbers from the roster items, by bare JID in lower case. */
    private static final Map<String, String> PHONES = new ConcurrentHashMap<String, String>();

    private String user;
    private String name;
    private RosterPacket.ItemType type;
    private RosterPacket.ItemStatus status;
    private final Roster roster;
    private final XMPPConnection connection;

    RosterEntry(String user, String name, RosterPacket.ItemType type, RosterPacket.ItemStatus status,
            Roster roster, XMPPConnection connection) {
        this.user = user;
        this.name = name;
        this.type = type;
        this.status = status;
        this.roster = roster;
        this.connection = connection;
    }

    /**
     * Records the phone number of a roster item; a null phone forgets it. Called by the parser
     * of roster IQs.
     */
    public static void setPhone(String user, String phone) {
        if (user == null) {
            return;
        }
        String key = user.toLowerCase(Locale.US);
        if (phone == null) {
            PHONES.remove(key);
        } else {
            PHONES.put(key, phone);
        }
    }

    public String getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    /**
     * The phone number the server gave for this user, or null.
     */
    public String getPhone() {
        return user == null ? null : PHONES.get(user.toLowerCase(Locale.US));
    }

    /**
     * Renames the entry on the server.
     */
    public void setName(String name) throws SmackException.NotConnectedException {
        if (name != null && name.equals(this.name)) {
            return;
        }
        this.name = name;
        RosterPacket packet = new RosterPacket();
        packet.setType(IQ.Type.SET);
        packet.addRosterItem(toRosterItem(this));
        connection.sendPacket(packet);
    }

    void updateState(String name, RosterPacket.ItemType type, RosterPacket.ItemStatus status) {
        this.name = name;
        this.type = type;
        this.status = status;
    }

    /**
     * The roster groups holding this entry.
     */
    public Collection<RosterGroup> getGroups() {
        List<RosterGroup> results = new ArrayList<RosterGroup>();
        for (RosterGroup group : roster.getGroups()) {
            if (group.contains(this)) {
                results.add(group);
            }
        }
        return Collections.unmodifiableCollection(results);
    }

    public RosterPacket.ItemType getType() {
        return type;
    }

    public RosterPacket.ItemStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        if (name != null) {
            buf.append(name).append(": ");
        }
        buf.append(user);
        Collection<RosterGroup> groups = getGroups();
        if (!groups.isEmpty()) {
            buf.append(" [");
            boolean first = true;
            for (RosterGroup group : groups) {
                if (!first) {
                    buf.append(", ");
                }
                buf.append(group.getName());
                first = false;
            }
            buf.append("]");
        }
        return buf.toString();
    }

    @Override
    public int hashCode() {
        return user == null ? 0 : user.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof RosterEntry) {
            return user != null && user.equals(((RosterEntry) object).getUser());
        }
        return false;
    }

    /**
     * Equal in user, name, type and status.
     */
    public boolean equalsDeep(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RosterEntry other = (RosterEntry) obj;
        if (name == null ? other.name != null : !name.equals(other.name)) {
            return false;
        }
        if (status == null ? other.status != null : !status.equals(other.status)) {
            return false;
        }
        if (type == null ? other.type != null : !type.equals(other.type)) {
            return false;
        }
        return user == null ? other.user == null : user.equals(other.user);
    }

    static RosterPacket.Item toRosterItem(RosterEntry entry) {
        RosterPacket.Item item = new RosterPacket.Item(entry.getUser(), entry.getName());
        item.setItemType(entry.getType());
        item.setItemStatus(entry.getStatus());
        for (RosterGroup group : entry.getGroups()) {
            item.addGroupName(group.getName());
        }
        return item;
    }
}
