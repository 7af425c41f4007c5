/*
 * Stand-in for org.jivesoftware.smackx.muc.HostedRoom of the modified Smack 4.0.x that the
 * vendored com.selrilin.sdk was written against. It keeps the stock 4.0.7 members and adds
 * isMute(): whether the user silenced pushes from the group (see MultiUserChat.getRoomList).
 * Written from the SDK's callers.
 */
package org.jivesoftware.smackx.muc;

import org.jivesoftware.smackx.disco.packet.DiscoverItems;

/**
 * A group the group service lists for the user: its JID and name.
 */
public class HostedRoom {

    private final String jid;
    private final String name;
    private final boolean mute;

    public HostedRoom(DiscoverItems.Item item) {
        this(item, false);
    }

    public HostedRoom(DiscoverItems.Item item, boolean mute) {
        this.jid = item.getEntityID();
        this.name = item.getName();
        this.mute = mute;
    }

    public String getJid() {
        return jid;
    }

    public String getName() {
        return name;
    }

    /**
     * True when the user silenced pushes from this group.
     */
    public boolean isMute() {
        return mute;
    }
}
