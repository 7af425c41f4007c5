/*
 * Stand-in for org.jivesoftware.smack.filter.DeliveryReceiptFilter, a class of the modified
 * Smack 4.0.x that the vendored com.selrilin.sdk was written against (stock 4.0.7 has none).
 * Written from the SDK's callers.
 */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

/**
 * Accepts packets carrying the delivery receipt for one sent packet: an extension of the given
 * element name and namespace that is a DeliveryReceipt whose id is the given packet id, e.g.
 * &lt;received xmlns="urn:xmpp:receipts" id="PID" guid="..."/&gt;.
 */
public class DeliveryReceiptFilter implements PacketFilter {

    private final String elementName;
    private final String namespace;
    private final String packetId;

    public DeliveryReceiptFilter(String elementName, String namespace, String packetId) {
        this.elementName = elementName;
        this.namespace = namespace;
        this.packetId = packetId;
    }

    @Override
    public boolean accept(Packet packet) {
        PacketExtension extension = packet.getExtension(elementName, namespace);
        if (!(extension instanceof DeliveryReceipt)) {
            return false;
        }
        String id = ((DeliveryReceipt) extension).getId();
        return id != null && id.equals(packetId);
    }

    @Override
    public String toString() {
        return "DeliveryReceiptFilter: " + elementName + " " + namespace + " id=" + packetId;
    }
}
