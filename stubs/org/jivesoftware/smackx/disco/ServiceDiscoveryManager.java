/*
 * Stand-in for org.jivesoftware.smackx.disco.ServiceDiscoveryManager of the modified Smack 4.0.x
 * that the vendored com.selrilin.sdk was written against. It keeps the members of the stock 4.0.7
 * class that Smack (entity caps, MUC, ping, receipts, ...) uses: service discovery (XEP-0030) of
 * others and answers to their discovery of us. It adds discoverUserInfo(String): the IM server's
 * account data of a user (com.selrilin.sdk.extentions.DiscoverUserInfo). Written from the callers.
 */
package org.jivesoftware.smackx.disco;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.caps.EntityCapsManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.xdata.packet.DataForm;

import com.selrilin.sdk.extentions.DiscoverUserInfo;

/**
 * Service discovery for one connection: what this client is and supports (identities,
 * features, node providers), and asking other entities the same.
 */
public class ServiceDiscoveryManager extends Manager {

    private static final String DEFAULT_IDENTITY_NAME = "Smack";
    private static final String DEFAULT_IDENTITY_CATEGORY = "client";
    private static final String DEFAULT_IDENTITY_TYPE = "pc";

    private static DiscoverInfo.Identity defaultIdentity = new DiscoverInfo.Identity(DEFAULT_IDENTITY_CATEGORY,
            DEFAULT_IDENTITY_NAME, DEFAULT_IDENTITY_TYPE);

    private static final Map<XMPPConnection, ServiceDiscoveryManager> instances =
            Collections.synchronizedMap(new WeakHashMap<XMPPConnection, ServiceDiscoveryManager>());

    static {
        XMPPConnection.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(XMPPConnection connection) {
                getInstanceFor(connection);
            }
        });
    }

    private final Set<DiscoverInfo.Identity> identities = new CopyOnWriteArraySet<DiscoverInfo.Identity>();
    private DiscoverInfo.Identity identity = defaultIdentity;
    private EntityCapsManager capsManager;
    private final Set<String> features = new CopyOnWriteArraySet<String>();
    private DataForm extendedInfo = null;
    private final Map<String, NodeInformationProvider> nodeInformationProviders =
            new ConcurrentHashMap<String, NodeInformationProvider>();

    public static void setDefaultIdentity(DiscoverInfo.Identity identity) {
        defaultIdentity = identity;
    }

    private ServiceDiscoveryManager(XMPPConnection connection) {
        super(connection);
        instances.put(connection, this);
        addFeature(DiscoverInfo.NAMESPACE);
        addFeature(DiscoverItems.NAMESPACE);

        PacketFilter itemsFilter = new AndFilter(new PacketTypeFilter(DiscoverItems.class),
                new IQTypeFilter(IQ.Type.GET));
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) throws SmackException.NotConnectedException {
                answerItems((DiscoverItems) packet);
            }
        }, itemsFilter);

        PacketFilter infoFilter = new AndFilter(new PacketTypeFilter(DiscoverInfo.class),
                new IQTypeFilter(IQ.Type.GET));
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) throws SmackException.NotConnectedException {
                answerInfo((DiscoverInfo) packet);
            }
        }, infoFilter);
    }

    private void answerItems(DiscoverItems discoverItems) throws SmackException.NotConnectedException {
        XMPPConnection connection = connection();
        if (connection == null) {
            return;
        }
        DiscoverItems response = new DiscoverItems();
        response.setType(IQ.Type.RESULT);
        response.setTo(discoverItems.getFrom());
        response.setPacketID(discoverItems.getPacketID());
        response.setNode(discoverItems.getNode());
        NodeInformationProvider nodeInformationProvider = getNodeInformationProvider(discoverItems.getNode());
        if (nodeInformationProvider != null) {
            if (nodeInformationProvider.getNodeItems() != null) {
                response.addItems(nodeInformationProvider.getNodeItems());
            }
            addExtensions(response, nodeInformationProvider.getNodePacketExtensions());
        } else if (discoverItems.getNode() != null) {
            response.setType(IQ.Type.ERROR);
            response.setError(new XMPPError(XMPPError.Condition.item_not_found));
        }
        connection.sendPacket(response);
    }

    private void answerInfo(DiscoverInfo discoverInfo) throws SmackException.NotConnectedException {
        XMPPConnection connection = connection();
        if (connection == null) {
            return;
        }
        DiscoverInfo response = new DiscoverInfo();
        response.setType(IQ.Type.RESULT);
        response.setTo(discoverInfo.getFrom());
        response.setPacketID(discoverInfo.getPacketID());
        response.setNode(discoverInfo.getNode());
        if (discoverInfo.getNode() == null) {
            addDiscoverInfoTo(response);
        } else {
            NodeInformationProvider nodeInformationProvider = getNodeInformationProvider(discoverInfo.getNode());
            if (nodeInformationProvider != null) {
                if (nodeInformationProvider.getNodeFeatures() != null) {
                    response.addFeatures(nodeInformationProvider.getNodeFeatures());
                }
                if (nodeInformationProvider.getNodeIdentities() != null) {
                    response.addIdentities(nodeInformationProvider.getNodeIdentities());
                }
                addExtensions(response, nodeInformationProvider.getNodePacketExtensions());
            } else {
                response.setType(IQ.Type.ERROR);
                response.setError(new XMPPError(XMPPError.Condition.item_not_found));
            }
        }
        connection.sendPacket(response);
    }

    public String getIdentityName() {
        return identity.getName();
    }

    public void setIdentityName(String name) {
        identity.setName(name);
        renewEntityCapsVersion();
    }

    public void setIdentity(DiscoverInfo.Identity identity) {
        if (identity == null) {
            throw new IllegalArgumentException("Identity can not be null");
        }
        this.identity = identity;
        renewEntityCapsVersion();
    }

    public DiscoverInfo.Identity getIdentity() {
        return identity;
    }

    public String getIdentityType() {
        return identity.getType();
    }

    public void addIdentity(DiscoverInfo.Identity identity) {
        identities.add(identity);
        renewEntityCapsVersion();
    }

    /**
     * Removes an extra identity; the main identity cannot be removed.
     */
    public boolean removeIdentity(DiscoverInfo.Identity identity) {
        if (identity.equals(this.identity)) {
            return false;
        }
        boolean removed = identities.remove(identity);
        renewEntityCapsVersion();
        return removed;
    }

    /**
     * The main identity and the extra ones.
     */
    public Set<DiscoverInfo.Identity> getIdentities() {
        Set<DiscoverInfo.Identity> res = new HashSet<DiscoverInfo.Identity>(identities);
        res.add(identity);
        return Collections.unmodifiableSet(res);
    }

    public static synchronized ServiceDiscoveryManager getInstanceFor(XMPPConnection connection) {
        ServiceDiscoveryManager sdm = instances.get(connection);
        if (sdm == null) {
            sdm = new ServiceDiscoveryManager(connection);
        }
        return sdm;
    }

    /**
     * Puts our identities, features and extended information into a disco#info answer.
     */
    public void addDiscoverInfoTo(DiscoverInfo response) {
        response.addIdentities(getIdentities());
        for (String feature : getFeatures()) {
            response.addFeature(feature);
        }
        addExtensions(response, getExtendedInfoAsList());
    }

    private static void addExtensions(Packet packet, List<PacketExtension> extensions) {
        if (extensions != null) {
            for (PacketExtension extension : extensions) {
                packet.addExtension(extension);
            }
        }
    }

    private NodeInformationProvider getNodeInformationProvider(String node) {
        if (node == null) {
            return null;
        }
        return nodeInformationProviders.get(node);
    }

    public void setNodeInformationProvider(String node, NodeInformationProvider listener) {
        nodeInformationProviders.put(node, listener);
    }

    public void removeNodeInformationProvider(String node) {
        nodeInformationProviders.remove(node);
    }

    public List<String> getFeatures() {
        return Collections.unmodifiableList(new ArrayList<String>(features));
    }

    public List<String> getFeaturesList() {
        return new ArrayList<String>(features);
    }

    public void addFeature(String feature) {
        features.add(feature);
        renewEntityCapsVersion();
    }

    public void removeFeature(String feature) {
        features.remove(feature);
        renewEntityCapsVersion();
    }

    public boolean includesFeature(String feature) {
        return features.contains(feature);
    }

    public void setExtendedInfo(DataForm info) {
        extendedInfo = info;
        renewEntityCapsVersion();
    }

    public DataForm getExtendedInfo() {
        return extendedInfo;
    }

    public List<PacketExtension> getExtendedInfoAsList() {
        List<PacketExtension> res = null;
        if (extendedInfo != null) {
            res = new ArrayList<PacketExtension>(1);
            res.add(extendedInfo);
        }
        return res;
    }

    public void removeExtendedInfo() {
        extendedInfo = null;
        renewEntityCapsVersion();
    }

    /**
     * The disco#info of an entity, taken from the entity caps cache when it is there.
     */
    public DiscoverInfo discoverInfo(String entityID) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        if (entityID == null) {
            return discoverInfo(null, null);
        }
        DiscoverInfo info = EntityCapsManager.getDiscoverInfoByUser(entityID);
        if (info != null) {
            return info;
        }
        EntityCapsManager.NodeVerHash nvh = EntityCapsManager.getNodeVerHashByJid(entityID);
        info = discoverInfo(entityID, nvh == null ? null : nvh.getNodeVer());
        if (nvh != null && EntityCapsManager.verifyDiscoverInfoVersion(nvh.getVer(), nvh.getHash(), info)) {
            EntityCapsManager.addDiscoverInfoByNode(nvh.getNodeVer(), info);
        }
        return info;
    }

    public DiscoverInfo discoverInfo(String entityID, String node) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        DiscoverInfo disco = new DiscoverInfo();
        disco.setType(IQ.Type.GET);
        disco.setTo(entityID);
        disco.setNode(node);
        return (DiscoverInfo) connection().createPacketCollectorAndSend(disco).nextResultOrThrow();
    }

    public DiscoverItems discoverItems(String entityID) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        return discoverItems(entityID, null);
    }

    public DiscoverItems discoverItems(String entityID, String node) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        DiscoverItems disco = new DiscoverItems();
        disco.setType(IQ.Type.GET);
        disco.setTo(entityID);
        disco.setNode(node);
        return (DiscoverItems) connection().createPacketCollectorAndSend(disco).nextResultOrThrow();
    }

    /**
     * The IM server's account data of a user. A user name without a domain is looked up on this
     * connection's service; null asks for the logged-in user.
     */
    public DiscoverUserInfo discoverUserInfo(String user) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        DiscoverUserInfo request = new DiscoverUserInfo();
        request.setType(IQ.Type.GET);
        if (user != null) {
            request.setTo(user.contains("@") ? user : user + "@" + connection().getServiceName());
        }
        Packet answer = connection().createPacketCollectorAndSend(request).nextResultOrThrow();
        if (answer instanceof DiscoverUserInfo) {
            return (DiscoverUserInfo) answer;
        }
        throw new SmackException.NoResponseException();
    }

    public boolean canPublishItems(String entityID) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        DiscoverInfo info = discoverInfo(entityID);
        return canPublishItems(info);
    }

    public static boolean canPublishItems(DiscoverInfo info) {
        return info.containsFeature("http://jabber.org/protocol/disco#publish");
    }

    public void publishItems(String entityID, DiscoverItems discoverItems) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        publishItems(entityID, null, discoverItems);
    }

    public void publishItems(String entityID, String node, DiscoverItems discoverItems)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        discoverItems.setType(IQ.Type.SET);
        discoverItems.setTo(entityID);
        discoverItems.setNode(node);
        connection().createPacketCollectorAndSend(discoverItems).nextResultOrThrow();
    }

    public boolean supportsFeature(String jid, String feature) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        DiscoverInfo result = discoverInfo(jid);
        return result.containsFeature(feature);
    }

    public void setEntityCapsManager(EntityCapsManager manager) {
        capsManager = manager;
    }

    private void renewEntityCapsVersion() {
        if (capsManager != null && capsManager.entityCapsEnabled()) {
            capsManager.updateLocalEntityCaps();
        }
    }
}
