/*
 * Stand-in for org.jivesoftware.smack.XMPPConnection of the modified Smack 4.0.x that the
 * vendored com.selrilin.sdk was written against. It keeps the members of the stock 4.0.7 class
 * that smack-tcp's XMPPTCPConnection, the other Smack classes and the project use, and adds
 * setCustomPort(int): the IM adapter hands out the XMPP port at run time, and the next connect or
 * reconnect of an existing connection must use it. Written from the callers.
 */
package org.jivesoftware.smack;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.sasl.SaslException;

import org.jivesoftware.smack.compression.XMPPInputOutputStream;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.filter.IQReplyFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Session;
import org.jivesoftware.smack.util.dns.HostAddress;

/**
 * The transport-independent part of a connection to an XMPP server: configuration, listeners,
 * collectors and interceptors, resource binding and session set-up, the roster, connection
 * events. Incoming packets are handed to collectors on the reading thread and to packet
 * listeners, in arrival order, on a listener thread of this connection.
 */
public abstract class XMPPConnection {

    private static final Logger LOGGER = Logger.getLogger(XMPPConnection.class.getName());

    private static final AtomicInteger connectionCounter = new AtomicInteger(0);

    private static final Set<ConnectionCreationListener> connectionEstablishedListeners =
            new CopyOnWriteArraySet<ConnectionCreationListener>();

    static {
        // Loads smack-config.xml: startup classes and providers.
        SmackConfiguration.getVersion();
    }

    protected final Collection<ConnectionListener> connectionListeners =
            new CopyOnWriteArrayList<ConnectionListener>();

    protected final Collection<PacketCollector> collectors = new ConcurrentLinkedQueue<PacketCollector>();

    protected final Map<PacketListener, ListenerWrapper> recvListeners =
            new ConcurrentHashMap<PacketListener, ListenerWrapper>();

    protected final Map<PacketListener, ListenerWrapper> sendListeners =
            new ConcurrentHashMap<PacketListener, ListenerWrapper>();

    protected final Map<PacketInterceptor, InterceptorWrapper> interceptors =
            new ConcurrentHashMap<PacketInterceptor, InterceptorWrapper>();

    private long packetReplyTimeout = SmackConfiguration.getDefaultPacketReplyTimeout();

    protected SmackDebugger debugger = null;

    protected Reader reader;

    protected Writer writer;

    protected SASLAuthentication saslAuthentication = new SASLAuthentication(this);

    protected final int connectionCounterValue = connectionCounter.getAndIncrement();

    protected final ConnectionConfiguration config;

    private String serviceCapsNode;

    private FromMode fromMode = FromMode.OMITTED;

    private boolean rosterVersioningSupported = false;

    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(
            new SmackExecutorThreadFactory(connectionCounterValue, "Smack Scheduled Executor"));

    private final ExecutorService listenerExecutor = Executors.newSingleThreadExecutor(
            new SmackExecutorThreadFactory(connectionCounterValue, "Smack Listener Processor"));

    private Roster roster;

    protected XMPPInputOutputStream compressionHandler;

    private String host;

    private int port;

    private final AtomicBoolean bindingRequired = new AtomicBoolean(false);

    private boolean sessionSupported;

    private IOException connectionException;

    protected boolean authenticated = false;

    protected boolean wasAuthenticated = false;

    protected XMPPConnection(ConnectionConfiguration configuration) {
        config = configuration;
    }

    protected ConnectionConfiguration getConfiguration() {
        return config;
    }

    public String getServiceName() {
        return config.getServiceName();
    }

    /**
     * The host this connection reached, or null before it connected.
     */
    public String getHost() {
        return host;
    }

    /**
     * The port this connection reached, or 0 before it connected.
     */
    public int getPort() {
        return port;
    }

    /**
     * Sets the XMPP port used from the next connect (or reconnect) on, for every host address
     * of the configuration.
     */
    public void setCustomPort(int customPort) {
        List<HostAddress> addresses = new ArrayList<HostAddress>();
        List<HostAddress> current = config.hostAddresses;
        if (current == null || current.isEmpty()) {
            addresses.add(new HostAddress(config.getServiceName(), customPort));
        } else {
            for (HostAddress address : current) {
                addresses.add(new HostAddress(address.getFQDN(), customPort));
            }
        }
        config.hostAddresses = addresses;
    }

    public abstract String getUser();

    public abstract String getConnectionID();

    public abstract boolean isConnected();

    public abstract boolean isAuthenticated();

    public abstract boolean isAnonymous();

    public abstract boolean isSecureConnection();

    protected abstract void sendPacketInternal(Packet packet) throws SmackException.NotConnectedException;

    public abstract boolean isUsingCompression();

    /**
     * Connects to the server. A connection that was logged in before logs in again by itself.
     */
    public void connect() throws SmackException, IOException, XMPPException {
        saslAuthentication.init();
        synchronized (bindingRequired) {
            bindingRequired.set(false);
        }
        sessionSupported = false;
        connectionException = null;
        connectInternal();
        rememberHostAndPort();
    }

    private void rememberHostAndPort() {
        List<HostAddress> addresses = config.getHostAddresses();
        if (addresses == null) {
            return;
        }
        for (HostAddress address : addresses) {
            if (address.getException() == null) {
                host = address.getFQDN();
                port = address.getPort();
                return;
            }
        }
    }

    protected abstract void connectInternal() throws SmackException, IOException, XMPPException;

    /**
     * Logs in with the resource "Smack".
     */
    public void login(String username, String password) throws XMPPException, SmackException,
            SaslException, IOException {
        login(username, password, "Smack");
    }

    public abstract void login(String username, String password, String resource) throws XMPPException,
            SmackException, SaslException, IOException;

    public abstract void loginAnonymously() throws XMPPException, SmackException, SaslException, IOException;

    /**
     * Called when the stream features ask for resource binding.
     */
    protected void serverRequiresBinding() {
        synchronized (bindingRequired) {
            bindingRequired.set(true);
            bindingRequired.notifyAll();
        }
    }

    /**
     * Called when the stream features offer a session.
     */
    protected void serverSupportsSession() {
        sessionSupported = true;
    }

    /**
     * Binds the resource (waiting up to the reply timeout for the server to offer binding) and
     * opens a session when the server offers one.
     *
     * @return the full JID the server bound
     */
    protected String bindResourceAndEstablishSession(String resource) throws XMPPException.XMPPErrorException,
            SmackException.ResourceBindingNotOfferedException, SmackException.NoResponseException,
            SmackException.NotConnectedException {
        synchronized (bindingRequired) {
            long deadline = System.currentTimeMillis() + getPacketReplyTimeout();
            while (!bindingRequired.get()) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    break;
                }
                try {
                    bindingRequired.wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (!bindingRequired.get()) {
                throw new SmackException.ResourceBindingNotOfferedException();
            }
        }
        Bind bindResource = new Bind();
        bindResource.setType(IQ.Type.SET);
        bindResource.setResource(resource);
        Bind response = (Bind) createPacketCollectorAndSend(bindResource).nextResultOrThrow();
        String userJID = response.getJid();

        if (sessionSupported && !getConfiguration().isLegacySessionDisabled()) {
            Session session = new Session();
            session.setType(IQ.Type.SET);
            createPacketCollectorAndSend(session).nextResultOrThrow();
        }
        return userJID;
    }

    protected void setConnectionException(IOException e) {
        connectionException = e;
    }

    /**
     * Throws the exception the connection attempt stored, or NoResponseException if there is
     * none.
     */
    protected void throwConnectionExceptionOrNoResponse() throws IOException, SmackException.NoResponseException {
        if (connectionException != null) {
            throw connectionException;
        } else {
            throw new SmackException.NoResponseException();
        }
    }

    protected Reader getReader() {
        return reader;
    }

    protected Writer getWriter() {
        return writer;
    }

    protected void setServiceName(String serviceName) {
        config.setServiceName(serviceName);
    }

    protected void setLoginInfo(String username, String password, String resource) {
        config.setLoginInfo(username, password, resource);
    }

    protected void serverSupportsAccountCreation() {
        AccountManager.getInstance(this).setSupportsAccountCreation(true);
    }

    protected void maybeResolveDns() throws Exception {
        config.maybeResolveDns();
    }

    /**
     * Sends a packet: interceptors first, then the wire, then the sending listeners.
     *
     * @throws SmackException.NotConnectedException when not connected
     */
    public void sendPacket(Packet packet) throws SmackException.NotConnectedException {
        if (!isConnected()) {
            throw new SmackException.NotConnectedException();
        }
        if (packet == null) {
            throw new NullPointerException("Packet is null.");
        }
        switch (fromMode) {
            case OMITTED:
                packet.setFrom(null);
                break;
            case USER:
                packet.setFrom(getUser());
                break;
            case UNCHANGED:
            default:
                break;
        }
        firePacketInterceptors(packet);
        sendPacketInternal(packet);
        firePacketSendingListeners(packet);
    }

    /**
     * The roster; once logged in, waits up to the reply timeout for it to be loaded.
     */
    public Roster getRoster() {
        if (isAnonymous()) {
            throw new IllegalStateException("Anonymous users can't have a roster");
        }
        Roster current;
        synchronized (this) {
            if (roster == null) {
                roster = new Roster(this);
            }
            current = roster;
            if (!isAuthenticated()) {
                return current;
            }
        }
        if (!current.rosterInitialized) {
            synchronized (current) {
                long deadline = System.currentTimeMillis() + getPacketReplyTimeout();
                while (!current.rosterInitialized) {
                    long wait = deadline - System.currentTimeMillis();
                    if (wait <= 0) {
                        break;
                    }
                    try {
                        current.wait(wait);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        return current;
    }

    protected SASLAuthentication getSASLAuthentication() {
        return saslAuthentication;
    }

    /**
     * Says goodbye with an unavailable presence and closes the connection.
     */
    public void disconnect() throws SmackException.NotConnectedException {
        disconnect(new Presence(Presence.Type.unavailable));
    }

    public synchronized void disconnect(Presence unavailablePresence) throws SmackException.NotConnectedException {
        if (!isConnected()) {
            return;
        }
        try {
            sendPacket(unavailablePresence);
        } finally {
            shutdown();
            callConnectionClosedListener();
        }
    }

    protected abstract void shutdown();

    public static void addConnectionCreationListener(ConnectionCreationListener connectionCreationListener) {
        connectionEstablishedListeners.add(connectionCreationListener);
    }

    public static void removeConnectionCreationListener(ConnectionCreationListener connectionCreationListener) {
        connectionEstablishedListeners.remove(connectionCreationListener);
    }

    protected static Collection<ConnectionCreationListener> getConnectionCreationListeners() {
        return Collections.unmodifiableCollection(connectionEstablishedListeners);
    }

    public void addConnectionListener(ConnectionListener connectionListener) {
        if (connectionListener == null) {
            return;
        }
        if (!connectionListeners.contains(connectionListener)) {
            connectionListeners.add(connectionListener);
        }
    }

    public void removeConnectionListener(ConnectionListener connectionListener) {
        connectionListeners.remove(connectionListener);
    }

    protected Collection<ConnectionListener> getConnectionListeners() {
        return connectionListeners;
    }

    /**
     * Sends the IQ and returns a collector for its result or error.
     */
    public PacketCollector createPacketCollectorAndSend(IQ packet) throws SmackException.NotConnectedException {
        PacketCollector packetCollector = createPacketCollector(new IQReplyFilter(packet, this));
        try {
            sendPacket(packet);
        } catch (SmackException.NotConnectedException e) {
            packetCollector.cancel();
            throw e;
        }
        return packetCollector;
    }

    public PacketCollector createPacketCollector(PacketFilter packetFilter) {
        PacketCollector collector = new PacketCollector(this, packetFilter);
        collectors.add(collector);
        return collector;
    }

    protected void removePacketCollector(PacketCollector collector) {
        collectors.remove(collector);
    }

    protected Collection<PacketCollector> getPacketCollectors() {
        return collectors;
    }

    /**
     * Adds a listener for incoming packets the filter accepts (all packets for a null filter).
     * Adding the same listener again replaces its filter.
     */
    public void addPacketListener(PacketListener packetListener, PacketFilter packetFilter) {
        if (packetListener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        recvListeners.put(packetListener, new ListenerWrapper(packetListener, packetFilter));
    }

    public void removePacketListener(PacketListener packetListener) {
        recvListeners.remove(packetListener);
    }

    protected Map<PacketListener, ListenerWrapper> getPacketListeners() {
        return recvListeners;
    }

    public void addPacketSendingListener(PacketListener packetListener, PacketFilter packetFilter) {
        if (packetListener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        sendListeners.put(packetListener, new ListenerWrapper(packetListener, packetFilter));
    }

    public void removePacketSendingListener(PacketListener packetListener) {
        sendListeners.remove(packetListener);
    }

    protected Map<PacketListener, ListenerWrapper> getPacketSendingListeners() {
        return sendListeners;
    }

    private void firePacketSendingListeners(Packet packet) {
        for (ListenerWrapper listenerWrapper : sendListeners.values()) {
            try {
                listenerWrapper.notifyListener(packet);
            } catch (SmackException.NotConnectedException e) {
                LOGGER.log(Level.WARNING, "Got not connected exception, aborting", e);
                break;
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Packet sending listener failed", e);
            }
        }
    }

    /**
     * Adds an interceptor that may change outgoing packets the filter accepts before they are
     * sent.
     */
    public void addPacketInterceptor(PacketInterceptor packetInterceptor, PacketFilter packetFilter) {
        if (packetInterceptor == null) {
            throw new NullPointerException("Packet interceptor is null.");
        }
        interceptors.put(packetInterceptor, new InterceptorWrapper(packetInterceptor, packetFilter));
    }

    public void removePacketInterceptor(PacketInterceptor packetInterceptor) {
        interceptors.remove(packetInterceptor);
    }

    protected Map<PacketInterceptor, InterceptorWrapper> getPacketInterceptors() {
        return interceptors;
    }

    private void firePacketInterceptors(Packet packet) {
        if (packet == null) {
            return;
        }
        for (InterceptorWrapper interceptorWrapper : interceptors.values()) {
            interceptorWrapper.notifyListener(packet);
        }
    }

    /**
     * Puts the debugger between the connection and its reader and writer when the configuration
     * enables debugging. The debugger class is taken from the system property
     * smack.debuggerClass, else ConsoleDebugger.
     */
    protected void initDebugger() {
        if (reader == null || writer == null) {
            throw new NullPointerException("Reader or writer isn't initialized.");
        }
        if (!config.isDebuggerEnabled()) {
            return;
        }
        if (debugger == null) {
            String className = null;
            try {
                className = System.getProperty("smack.debuggerClass");
            } catch (SecurityException e) {
                // the default is used
            }
            if (className == null) {
                className = "org.jivesoftware.smack.debugger.ConsoleDebugger";
            }
            try {
                Class<?> debuggerClass = Class.forName(className);
                debugger = (SmackDebugger) debuggerClass
                        .getConstructor(XMPPConnection.class, Writer.class, Reader.class)
                        .newInstance(this, writer, reader);
                reader = debugger.getReader();
                writer = debugger.getWriter();
            } catch (Exception e) {
                throw new IllegalArgumentException("Can't initialize the configured debugger " + className, e);
            }
        } else {
            reader = debugger.newConnectionReader(reader);
            writer = debugger.newConnectionWriter(writer);
        }
    }

    protected void setServiceCapsNode(String node) {
        serviceCapsNode = node;
    }

    public String getServiceCapsNode() {
        return serviceCapsNode;
    }

    public boolean isRosterVersioningSupported() {
        return rosterVersioningSupported;
    }

    protected void setRosterVersioningSupported() {
        rosterVersioningSupported = true;
    }

    /**
     * How long, in ms, to wait for the answer to a request.
     */
    public long getPacketReplyTimeout() {
        return packetReplyTimeout;
    }

    public void setPacketReplyTimeout(long timeout) {
        packetReplyTimeout = timeout;
    }

    /**
     * Hands an incoming packet to the collectors at once and to the packet listeners on the
     * listener thread.
     */
    protected void processPacket(Packet packet) {
        if (packet == null) {
            return;
        }
        for (PacketCollector collector : getPacketCollectors()) {
            collector.processPacket(packet);
        }
        try {
            listenerExecutor.submit(new ListenerNotification(packet));
        } catch (java.util.concurrent.RejectedExecutionException e) {
            LOGGER.log(Level.FINE, "Listener executor shut down, packet not delivered to listeners", e);
        }
    }

    /**
     * Once true, stays true: the connection logs in again by itself after a reconnect.
     */
    protected void setWasAuthenticated(boolean wasAuthenticated) {
        if (!this.wasAuthenticated) {
            this.wasAuthenticated = wasAuthenticated;
        }
    }

    protected void callConnectionConnectedListener() {
        for (ConnectionListener listener : getConnectionListeners()) {
            try {
                listener.connected(this);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Connection listener failed", e);
            }
        }
    }

    protected void callConnectionAuthenticatedListener() {
        for (ConnectionListener listener : getConnectionListeners()) {
            try {
                listener.authenticated(this);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Connection listener failed", e);
            }
        }
    }

    void callConnectionClosedListener() {
        for (ConnectionListener listener : getConnectionListeners()) {
            try {
                listener.connectionClosed();
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Error in listener while closing connection", e);
            }
        }
    }

    protected void callConnectionClosedOnErrorListener(Exception e) {
        LOGGER.log(Level.WARNING, "Connection closed with error", e);
        for (ConnectionListener listener : getConnectionListeners()) {
            try {
                listener.connectionClosedOnError(e);
            } catch (RuntimeException e2) {
                LOGGER.log(Level.SEVERE, "Error in listener while closing connection", e2);
            }
        }
    }

    protected ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit unit) {
        return executorService.schedule(runnable, delay, unit);
    }

    public int getConnectionCounter() {
        return connectionCounterValue;
    }

    /**
     * What sendPacket does with the from attribute: leave it (UNCHANGED), remove it (OMITTED, the
     * default; the server fills it in) or set it to this user (USER).
     */
    public void setFromMode(FromMode fromMode) {
        this.fromMode = fromMode;
    }

    public FromMode getFromMode() {
        return fromMode;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            executorService.shutdownNow();
            listenerExecutor.shutdownNow();
        } finally {
            super.finalize();
        }
    }

    /**
     * How the from attribute of outgoing packets is set.
     */
    public enum FromMode {
        UNCHANGED,
        OMITTED,
        USER
    }

    /**
     * Hands one incoming packet to every packet listener whose filter accepts it.
     */
    private class ListenerNotification implements Runnable {

        private final Packet packet;

        ListenerNotification(Packet packet) {
            this.packet = packet;
        }

        @Override
        public void run() {
            for (ListenerWrapper listenerWrapper : recvListeners.values()) {
                try {
                    listenerWrapper.notifyListener(packet);
                } catch (SmackException.NotConnectedException e) {
                    LOGGER.log(Level.WARNING, "Got not connected exception, aborting", e);
                    break;
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in packet listener", e);
                }
            }
        }
    }

    /**
     * A packet listener with its filter.
     */
    protected static class ListenerWrapper {

        private final PacketListener packetListener;
        private final PacketFilter packetFilter;

        public ListenerWrapper(PacketListener packetListener, PacketFilter packetFilter) {
            this.packetListener = packetListener;
            this.packetFilter = packetFilter;
        }

        public void notifyListener(Packet packet) throws SmackException.NotConnectedException {
            if (packetFilter == null || packetFilter.accept(packet)) {
                packetListener.processPacket(packet);
            }
        }
    }

    /**
     * A packet interceptor with its filter.
     */
    protected static class InterceptorWrapper {

        private final PacketInterceptor packetInterceptor;
        private final PacketFilter packetFilter;

        public InterceptorWrapper(PacketInterceptor packetInterceptor, PacketFilter packetFilter) {
            this.packetInterceptor = packetInterceptor;
            this.packetFilter = packetFilter;
        }

        @Override
        public boolean equals(Object object) {
            if (object == null) {
                return false;
            }
            if (object instanceof InterceptorWrapper) {
                return ((InterceptorWrapper) object).packetInterceptor.equals(this.packetInterceptor);
            } else if (object instanceof PacketInterceptor) {
                return object.equals(this.packetInterceptor);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return packetInterceptor.hashCode();
        }

        public void notifyListener(Packet packet) {
            if (packetFilter == null || packetFilter.accept(packet)) {
                packetInterceptor.interceptPacket(packet);
            }
        }
    }

    /**
     * Daemon threads named after the connection.
     */
    private static final class SmackExecutorThreadFactory implements ThreadFactory {

        private final int connectionCounterValue;
        private final String name;
        private int count = 0;

        private SmackExecutorThreadFactory(int connectionCounterValue, String name) {
            this.connectionCounterValue = connectionCounterValue;
            this.name = name;
        }

        @Override
        public synchronized Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, name + " " + count++ + " (" + connectionCounterValue + ")");
            thread.setDaemon(true);
            return thread;
        }
    }
}
