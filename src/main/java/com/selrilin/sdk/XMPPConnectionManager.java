package com.selrilin.sdk;

import android.os.Handler;
import android.os.Looper;

import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.muc.provider.AtMessageProvider;
import com.selrilin.sdk.entity.muc.provider.GroupModifiedProvider;
import com.selrilin.sdk.extentions.AtMessageExtention;
import com.selrilin.sdk.extentions.DiscoverUserInfo;
import com.selrilin.sdk.extentions.DiscoverUserInfoProvider;
import com.selrilin.sdk.extentions.ExtraMessageData;
import com.selrilin.sdk.extentions.GroupChatSetName;
import com.selrilin.sdk.extentions.OffinePushPull;
import com.selrilin.sdk.extentions.SilenceItems;
import com.selrilin.sdk.extentions.SilenceItemsProvider;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MyLogger;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

/**
 * Owns the one XMPP connection of the SDK.
 * <ul>
 * <li>init(host, port) makes the connection (not yet connected); business.Login connects and logs
 * in, disconnect() drops it.</li>
 * <li>The available presence is sent once per session by sendOnlinePacket(), and only after the
 * message listener is in place (setListenerAdded), since the server starts delivering the
 * messages kept while offline when it gets that presence.</li>
 * <li>When a server ping goes unanswered (see AndFilter.setSendPingIfNoResponse) the connection
 * is closed and opened again; it logs in by itself and the connection listeners hear
 * reconnectionSuccessful.</li>
 * </ul>
 * Loading this class registers the SDK's packet providers with Smack.
 */
public class XMPPConnectionManager {

    private static final MyLogger sLogger = MyLogger.getLogger("XMPPConnectionManager");

    /** The resource the SDK logs in with. */
    public static final String RESOURCE = "Smack";

    private static XMPPConnectionManager sInstance;

    static {
        registerProviders();
    }

    private volatile XMPPTCPConnection connection;
    private String host;
    private int port;
    private boolean onlineAvailable = false;
    private boolean listenerAdded = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private XMPPConnectionManager() {
    }

    public static synchronized XMPPConnectionManager getInstance() {
        if (sInstance == null) {
            sInstance = new XMPPConnectionManager();
        }
        return sInstance;
    }

    /**
     * Registers the readers of the IM server's extensions. Smack loads its own providers first,
     * so these replace them where both read the same element (muc#user notices).
     */
    private static void registerProviders() {
        SmackConfiguration.getVersion();
        GroupModifiedProvider groupModifiedProvider = new GroupModifiedProvider();
        ProviderManager.addExtensionProvider("x", GroupModifiedProvider.NAMESPACE_MUC_USER, groupModifiedProvider);
        ProviderManager.addExtensionProvider(CMGroup.ELEMENT, CMGroup.NAMESPACE, groupModifiedProvider);
        ProviderManager.addExtensionProvider(GroupChatSetName.ELEMENT_NAME, GroupChatSetName.NAMESPACE,
                new GroupChatSetName.Provider());
        ProviderManager.addExtensionProvider(OffinePushPull.ELEMENT_NAME, OffinePushPull.NAMESPACE,
                new OffinePushPull.Provider());
        ProviderManager.addExtensionProvider(AtMessageExtention.ELEMENT_NAME, AtMessageExtention.NAMESPACE,
                new AtMessageProvider());
        ProviderManager.addExtensionProvider(ExtraMessageData.ELEMENT, ExtraMessageData.NAMESPACE,
                new ExtraMessageData.Provider());
        ProviderManager.addExtensionProvider(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE,
                new DeliveryReceipt.Provider());
        ProviderManager.addIQProvider(SilenceItems.ELEMENT, SilenceItems.NAMESPACE, new SilenceItemsProvider());
        ProviderManager.addIQProvider(DiscoverUserInfo.ELEMENT, DiscoverUserInfo.NAMESPACE,
                new DiscoverUserInfoProvider());
    }

    /**
     * Makes the connection to the IM server at host:port, without connecting yet. A connection to
     * the same host and port is kept; one to another server is dropped first.
     */
    public synchronized void init(String host, int port) {
        if (host == null) {
            throw new NullPointerException("IM host is not set");
        }
        if (connection != null) {
            if (host.equals(this.host) && port == this.port) {
                return;
            }
            sLogger.w("init: server changed from " + this.host + ":" + this.port + " to " + host + ":" + port);
            disconnect(null);
        }
        sLogger.d("init " + host + ":" + port);
        ConnectionConfiguration config = new ConnectionConfiguration(host, port);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        // The SDK sends the available presence itself, see sendOnlinePacket().
        config.setSendPresence(false);
        config.setReconnectionAllowed(true);
        final XMPPTCPConnection conn = new XMPPTCPConnection(config);
        conn.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosed() {
                setOnlineAvailable(false);
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                setOnlineAvailable(false);
            }
        });
        PingManager.getInstanceFor(conn).registerPingFailedListener(new PingFailedListener() {
            @Override
            public void pingFailed() {
                reopen(conn);
            }
        });
        this.connection = conn;
        this.host = host;
        this.port = port;
        this.onlineAvailable = false;
    }

    /**
     * The connection, or null before init() and after disconnect().
     */
    public XMPPConnection getConnection() {
        return connection;
    }

    /**
     * Drops the connection: it is closed on a background thread, and the listener (which may be
     * null) hears onSuccess on the main thread afterwards.
     */
    public void disconnect(final CMChatListener.OnCMListener listener) {
        final XMPPTCPConnection old;
        synchronized (this) {
            old = connection;
            connection = null;
            host = null;
            port = 0;
            onlineAvailable = false;
            listenerAdded = false;
        }
        new Thread("XMPPConnectionManager-disconnect") {
            @Override
            public void run() {
                if (old != null && old.isConnected()) {
                    try {
                        old.disconnect();
                    } catch (SmackException.NotConnectedException e) {
                        sLogger.w("disconnect: already closed");
                    } catch (RuntimeException e) {
                        sLogger.e("disconnect failed", e);
                    }
                }
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    });
                }
            }
        }.start();
    }

    public synchronized void setOnlineAvailable(boolean onlineAvailable) {
        this.onlineAvailable = onlineAvailable;
    }

    public synchronized void setListenerAdded(boolean listenerAdded) {
        this.listenerAdded = listenerAdded;
    }

    /**
     * Sends the available presence unless it was sent in this session already; only once logged
     * in and once the message listener is in place.
     */
    public void sendOnlinePacket() {
        XMPPConnection conn = connection;
        if (conn == null || !conn.isConnected() || !conn.isAuthenticated()) {
            return;
        }
        synchronized (this) {
            if (onlineAvailable || !listenerAdded) {
                return;
            }
            try {
                conn.sendPacket(new Presence(Presence.Type.available));
                onlineAvailable = true;
                sLogger.d("online presence sent");
            } catch (SmackException.NotConnectedException e) {
                sLogger.w("sendOnlinePacket: not connected");
            }
        }
    }

    /**
     * After a reconnection the server has forgotten the presence, so it is sent again.
     */
    public void sendOnlinePacketAfterReconected() {
        setOnlineAvailable(false);
        sendOnlinePacket();
    }

    /**
     * Closes the connection that did not answer a ping and opens it again; it logs in again by
     * itself. Three attempts, 5 and 10 s apart.
     */
    private void reopen(final XMPPTCPConnection conn) {
        if (conn != connection) {
            return;
        }
        sLogger.w("server ping failed, reopening the connection");
        new Thread("XMPPConnectionManager-reopen") {
            @Override
            public void run() {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    sLogger.w("reopen: disconnect failed: " + e);
                }
                for (int attempt = 1; attempt <= 3 && conn == connection; attempt++) {
                    try {
                        conn.connect();
                        sLogger.d("reopen: connected again");
                        return;
                    } catch (Exception e) {
                        sLogger.w("reopen attempt " + attempt + " failed: " + e);
                        try {
                            Thread.sleep(5000L * attempt);
                        } catch (InterruptedException ie) {
                            return;
                        }
                    }
                }
            }
        }.start();
    }
}
