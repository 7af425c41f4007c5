/*
 * Stand-in for org.jivesoftware.smack.filter.AndFilter of the modified Smack 4.0.x that the
 * vendored com.selrilin.sdk was written against. It keeps the stock 4.0.7 members and adds
 * setSendPingIfNoResponse(boolean): a PacketCollector waiting on such a filter pings the server
 * when nothing arrives in time, so a dead connection is noticed (see PacketCollector).
 * Written from the SDK's callers.
 */
package org.jivesoftware.smack.filter;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts a packet when every filter in it accepts it.
 */
public class AndFilter implements PacketFilter {

    private final List<PacketFilter> filters = new ArrayList<PacketFilter>();

    private volatile boolean sendPingIfNoResponse;

    public AndFilter() {
    }

    public AndFilter(PacketFilter... filters) {
        if (filters == null) {
            throw new IllegalArgumentException("Parameter must not be null.");
        }
        for (PacketFilter filter : filters) {
            addFilter(filter);
        }
    }

    public void addFilter(PacketFilter filter) {
        if (filter == null) {
            throw new IllegalArgumentException("Parameter must not be null.");
        }
        synchronized (filters) {
            filters.add(filter);
        }
    }

    /**
     * Whether a collector using this filter pings the server after waiting in vain.
     */
    public void setSendPingIfNoResponse(boolean sendPingIfNoResponse) {
        this.sendPingIfNoResponse = sendPingIfNoResponse;
    }

    public boolean isSendPingIfNoResponse() {
        return sendPingIfNoResponse;
    }

    @Override
    public boolean accept(Packet packet) {
        synchronized (filters) {
            for (PacketFilter filter : filters) {
                if (!filter.accept(packet)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String toString() {
        synchronized (filters) {
            return "AndFilter " + filters;
        }
    }
}
