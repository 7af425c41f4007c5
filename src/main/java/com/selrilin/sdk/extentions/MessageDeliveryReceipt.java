package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Tells the IM server that the client got the stanza with the given id; it goes in a message to
 * the service domain:
 * <pre>
 * &lt;received xmlns="urn:cmcc:xmpp:receipts" id="packet id"/&gt;
 * </pre>
 * MessageDelivery (the IQ request in the same namespace) asks the server to expect these.
 */
public class MessageDeliveryReceipt implements PacketExtension {

    public static final String ELEMENT = "received";
    public static final String NAMESPACE = "urn:cmcc:xmpp:receipts";

    private final String id;

    public MessageDeliveryReceipt(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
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
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("id", id);
        xml.closeEmptyElement();
        return xml;
    }
}
