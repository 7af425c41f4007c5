/*
 * Models a delivery receipt request element in the urn:xmpp:receipts namespace that also carries a
 * receipt type. toXML writes an empty request element with an optional type attribute. The nested
 * Provider builds an instance from the type attribute of an incoming element, and getFrom looks
 * the extension up on a packet by the same element name and namespace.
 */
package com.selrilin.sdk.extentions;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * If a message contains a DeliveryReceiptRequest packet extension, then a
 * DeliveryReceipt can be returned to the sender to indicate that the message
 * was successfully delivered to the Destination entity.
 * 
 */
public class DeliveryReceiptRequestAndType implements PacketExtension {

    /**
     * Public and mutable; null means no type attribute is written.
     */
    public String receiptType;
    
    public DeliveryReceiptRequestAndType(String receiptType){
    	this.receiptType = receiptType;
    }
    
    public String getReceiptType() {
		return receiptType;
	}
    
    /**
     * Element name of the packet extension.
     */
    public static final String ELEMENT = "request";

    
    /**
     * Values meant for the type attribute; the second is both words joined by a vertical bar.
     */
    public static final String RECEIPT_TYPE_READ= "read";
    public static final String RECEIPT_TYPE_ARRIVE_READ = "arrive|read";

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:receipts";
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder buider = new XmlStringBuilder();
        buider.halfOpenElement(getElementName());
        buider.xmlnsAttribute(getNamespace());
        // Example: type read gives <request xmlns="urn:xmpp:receipts" type="read"/>; with null the
        // attribute is left out.
        if(receiptType != null){
        	buider.attribute("type",receiptType);
        }
        buider.closeEmptyElement();
        return buider;
    }

    /**
     * Returns the DeliveryReceiptRequest PacketExtension included in the
     * packet or null if it's not included.
     *
     * @param packet the packet.
     * @return a DeliveryReceiptRequest or null.
     */
    public static DeliveryReceiptRequestAndType getFrom(Packet packet) {
        // The cast requires the extension found under this element and namespace to be of this
        // class; otherwise a ClassCastException is thrown.
        return (DeliveryReceiptRequestAndType) packet.getExtension(ELEMENT, "urn:xmpp:receipts");
    }

    /**
     * A DeliveryReceiptRequest provider.
     *
     */
    public static class Provider extends EmbeddedExtensionProvider {

        @Override
        protected PacketExtension createReturnExtension(String currentElement,
                String currentNamespace, Map<String, String> attributeMap,
                List<? extends PacketExtension> content) {
            // A missing type attribute gives null, which toXML then omits, so a request without a
            // type round-trips unchanged.
            return new DeliveryReceiptRequestAndType(attributeMap.get("type"));
        }

    }
}
