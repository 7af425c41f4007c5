/*
 * Stand-in for org.jivesoftware.smack.PacketCollector of the modified Smack 4.0.x that the
 * vendored com.selrilin.sdk was written against. It keeps the stock 4.0.7 members; what the
 * modified one adds is that nextResultOrThrow, when nothing came in time and the filter is an
 * AndFilter with setSendPingIfNoResponse(true), pings the server (XEP-0199) so that a dead
 * connection is reported to the ping-failed listeners. Written from the SDK's callers.
 */
package org.jivesoftware.smack;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * Collects the incoming packets a filter accepts, oldest first, so a thread can wait for them.
 * When the queue is full the oldest packet is dropped.
 */
public class PacketCollector {

    private static final Logger LOGGER = Logger.getLogger(PacketCollector.class.getName());

    private final PacketFilter packetFilter;
    private final ArrayBlockingQueue<Packet> resultQueue;
    private final XMPPConnection connection;
    private volatile boolean cancelled = false;

    protected PacketCollector(XMPPConnection connection, PacketFilter packetFilter) {
        this(connection, packetFilter, SmackConfiguration.getPacketCollectorSize());
    }

    protected PacketCollector(XMPPConnection connection, PacketFilter packetFilter, int maxSize) {
        this.connection = connection;
        this.packetFilter = packetFilter;
        this.resultQueue = new ArrayBlockingQueue<Packet>(maxSize);
    }

    /**
     * Stops collecting; the connection forgets this collector.
     */
    public void cancel() {
        if (!cancelled) {
            cancelled = true;
            connection.removePacketCollector(this);
        }
    }

    public PacketFilter getPacketFilter() {
        return packetFilter;
    }

    /**
     * The next packet, or null at once when none is there.
     */
    public Packet pollResult() {
        return resultQueue.poll();
    }

    /**
     * Waits as long as it takes; null if the thread is interrupted.
     */
    public Packet nextResultBlockForever() {
        try {
            return resultQueue.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Waits up to the connection's reply timeout.
     */
    public Packet nextResult() {
        return nextResult(connection.getPacketReplyTimeout());
    }

    /**
     * Waits up to timeout ms; null when nothing came.
     */
    public Packet nextResult(long timeout) {
        try {
            return resultQueue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public Packet nextResultOrThrow() throws SmackException.NoResponseException, XMPPException.XMPPErrorException {
        return nextResultOrThrow(connection.getPacketReplyTimeout());
    }

    /**
     * Waits up to timeout ms for one packet and then cancels this collector.
     *
     * @throws SmackException.NoResponseException when nothing came in time
     * @throws XMPPException.XMPPErrorException when the packet that came is an error
     */
    public Packet nextResultOrThrow(long timeout) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException {
        Packet result = nextResult(timeout);
        cancel();
        if (result == null) {
            pingIfAsked();
            throw new SmackException.NoResponseException();
        }
        XMPPError xmppError = result.getError();
        if (xmppError != null) {
            throw new XMPPException.XMPPErrorException(xmppError);
        }
        return result;
    }

    private void pingIfAsked() {
        if (!(packetFilter instanceof AndFilter) || !((AndFilter) packetFilter).isSendPingIfNoResponse()) {
            return;
        }
        if (!connection.isConnected() || !connection.isAuthenticated()) {
            return;
        }
        try {
            boolean alive = PingManager.getInstanceFor(connection).pingMyServer(true);
            LOGGER.fine("No response in time; server ping " + (alive ? "answered" : "failed"));
        } catch (SmackException.NotConnectedException e) {
            LOGGER.log(Level.FINE, "No response in time and not connected", e);
        }
    }

    /**
     * Called by the connection for each incoming packet.
     */
    protected void processPacket(Packet packet) {
        if (packet == null) {
            return;
        }
        if (packetFilter == null || packetFilter.accept(packet)) {
            while (!resultQueue.offer(packet)) {
                resultQueue.poll();
            }
        }
    }
}
