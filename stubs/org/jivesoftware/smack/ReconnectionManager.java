/*
 * Stand-in for org.jivesoftware.smack.ReconnectionManager of the modified Smack 4.0.x that the
 * vendored com.selrilin.sdk was written against. Like the stock class it reconnects a connection
 * that closed on an error (with growing pauses, announcing reconnectingIn/reconnectionFailed to
 * the connection listeners); the modified one adds two static controls the SDK uses:
 * stopReconection() ends every running reconnection (before a logout), resetAttempts() starts the
 * pauses over and makes a waiting reconnection try at once (on a network change).
 * Written from the SDK's callers.
 */
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.packet.StreamError;

/**
 * Reconnects one connection after it closed on an error, unless the stream error says the
 * account is used elsewhere (conflict), not authorized or disabled; those are for the app to
 * handle. Every connection gets one when it first connects.
 */
public class ReconnectionManager extends AbstractConnectionListener {

    private static final Logger LOGGER = Logger.getLogger(ReconnectionManager.class.getName());

    private static final Map<XMPPConnection, ReconnectionManager> INSTANCES =
            new WeakHashMap<XMPPConnection, ReconnectionManager>();

    static {
        XMPPConnection.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(XMPPConnection connection) {
                connection.addConnectionListener(new ReconnectionManager(connection));
            }
        });
    }

    private final XMPPConnection connection;
    private Thread reconnectionThread;
    private final int randomBase = new Random().nextInt(11) + 5; // between 5 and 15 seconds
    volatile boolean done = false;
    private int attempts = 0;
    private boolean retryNow = false;
    private final Object waitLock = new Object();

    private ReconnectionManager(XMPPConnection connection) {
        this.connection = connection;
        synchronized (INSTANCES) {
            INSTANCES.put(connection, this);
        }
    }

    private static List<ReconnectionManager> instances() {
        synchronized (INSTANCES) {
            return new ArrayList<ReconnectionManager>(INSTANCES.values());
        }
    }

    /**
     * Stops the reconnections running now; a later error close starts them again.
     */
    public static void stopReconection() {
        for (ReconnectionManager manager : instances()) {
            manager.done = true;
            synchronized (manager.waitLock) {
                manager.waitLock.notifyAll();
            }
        }
    }

    /**
     * Starts the pauses between attempts over; a reconnection waiting for its next attempt tries
     * at once.
     */
    public static void resetAttempts() {
        for (ReconnectionManager manager : instances()) {
            synchronized (manager.waitLock) {
                manager.attempts = 0;
                manager.retryNow = true;
                manager.waitLock.notifyAll();
            }
        }
    }

    private boolean isReconnectionAllowed() {
        return !done && !connection.isConnected() && connection.getConfiguration().isReconnectionAllowed();
    }

    /**
     * Seconds to wait before the next attempt: the random base for the first 7 attempts, six
     * times that up to the 13th, thirty times that afterwards.
     */
    private int nextDelay() {
        synchronized (waitLock) {
            attempts++;
            if (attempts > 13) {
                return randomBase * 6 * 5;
            }
            if (attempts > 7) {
                return randomBase * 6;
            }
            return randomBase;
        }
    }

    /**
     * Starts the reconnection thread unless one is running.
     */
    protected synchronized void reconnect() {
        if (!isReconnectionAllowed()) {
            return;
        }
        if (reconnectionThread != null && reconnectionThread.isAlive()) {
            return;
        }
        synchronized (waitLock) {
            retryNow = false;
        }
        reconnectionThread = new Thread() {
            @Override
            public void run() {
                while (isReconnectionAllowed()) {
                    int remainingSeconds = nextDelay();
                    while (isReconnectionAllowed() && remainingSeconds > 0) {
                        notifyAttemptToReconnectIn(remainingSeconds);
                        synchronized (waitLock) {
                            if (retryNow) {
                                retryNow = false;
                                break;
                            }
                            try {
                                waitLock.wait(1000);
                            } catch (InterruptedException e) {
                                LOGGER.log(Level.FINE, "Reconnection wait interrupted", e);
                                return;
                            }
                            if (retryNow) {
                                retryNow = false;
                                break;
                            }
                        }
                        remainingSeconds--;
                    }
                    if (!isReconnectionAllowed()) {
                        break;
                    }
                    try {
                        connection.connect();
                    } catch (Exception e) {
                        notifyReconnectionFailed(e);
                    }
                }
                if (connection.isConnected()) {
                    synchronized (waitLock) {
                        attempts = 0;
                    }
                }
            }
        };
        reconnectionThread.setName("Smack Reconnection Manager (" + connection.getConnectionCounter() + ")");
        reconnectionThread.setDaemon(true);
        reconnectionThread.start();
    }

    protected void notifyReconnectionFailed(Exception exception) {
        if (isReconnectionAllowed()) {
            for (ConnectionListener listener : connection.getConnectionListeners()) {
                listener.reconnectionFailed(exception);
            }
        }
    }

    protected void notifyAttemptToReconnectIn(int seconds) {
        if (isReconnectionAllowed()) {
            for (ConnectionListener listener : connection.getConnectionListeners()) {
                listener.reconnectingIn(seconds);
            }
        }
    }

    @Override
    public void connectionClosed() {
        done = true;
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        done = false;
        if (e instanceof XMPPException.StreamErrorException) {
            StreamError error = ((XMPPException.StreamErrorException) e).getStreamError();
            String code = error == null ? null : error.getCode();
            if (code != null && (code.equals("conflict") || code.contains("not-authorized")
                    || code.contains("account-disabled"))) {
                return;
            }
        }
        reconnect();
    }
}
