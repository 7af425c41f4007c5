/*
 * Stand-in for org.jivesoftware.smackx.receipts.DeliveryReceipt of the modified Smack 4.0.x that
 * the vendored com.selrilin.sdk was written against. The IM server's receipts carry more than
 * the stock XEP-0184 id:
 *   <received xmlns="urn:xmpp:receipts" id="..." type="..." guid="..." conversation_id="..."/>
 * type is e.g. readed, conversation_readed, conversation_delete, sms2msg or msg2sms; guid is the
 * server id given to the receipted message (or the guid a read receipt refers to);
 * conversation_id names the conversation of a conversation_* receipt. As in the modified Smack,
 * the one-argument constructor takes the type. Keeps the stock getId/getFrom/Provider members.
 * Written from the SDK's callers.
 */
package org.jivesoftware.smackx.receipts;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A delivery receipt: the received element in the urn:xmpp:receipts namespace.
 */
public class DeliveryReceipt implements PacketExtension {

    public static final String NAMESPACE = "urn:xmpp:receipts";
    public static final String ELEMENT = "received";

    private String id;
    private String receiptType;
    private String guid;
    private String conversation_id;

    /**
     * A receipt of the given type, e.g. "conversation_readed".
     */
    public DeliveryReceipt(String receiptType) {
        this.receiptType = receiptType;
    }

    /**
     * A receipt of the given type about the message with that guid; id may be null.
     */
    public DeliveryReceipt(String receiptType, long guid, String id) {
        this.receiptType = receiptType;
        this.guid = String.valueOf(guid);
        this.id = id;
    }

    private DeliveryReceipt() {
    }

    /**
     * The id of the packet this receipt is for, or null.
     */
    public String getId() {
        return id;
    }

    /**
     * The type of the receipt; "" when it has none.
     */
    public String getReceiptType() {
        return receiptType == null ? "" : receiptType;
    }

    /**
     * The guid as the server wrote it, or null.
     */
    public String getGuid() {
        return guid;
    }

    public String getConversation_id() {
        return conversation_id;
    }

    public void setConversation_id(String conversation_id) {
        this.conversation_id = conversation_id;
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
    public String toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("id", id);
        xml.optAttribute("type", receiptType);
        xml.optAttribute("guid", guid);
        xml.optAttribute("conversation_id", conversation_id);
        xml.closeEmptyElement();
        return xml.toString();
    }

    /**
     * The receipt in the packet, or null.
     */
    public static DeliveryReceipt getFrom(Packet p) {
        return (DeliveryReceipt) p.getExtension(ELEMENT, NAMESPACE);
    }

    /**
     * Builds a DeliveryReceipt from the received element's attributes.
     */
    public static class Provider extends EmbeddedExtensionProvider {

        @Override
        protected PacketExtension createReturnExtension(String currentElement, String currentNamespace,
                Map<String, String> attributeMap, List<? extends PacketExtension> content) {
            DeliveryReceipt receipt = new DeliveryReceipt();
            receipt.id = attributeMap.get("id");
            receipt.receiptType = attributeMap.get("type");
            receipt.guid = attributeMap.get("guid");
            receipt.conversation_id = attributeMap.get("conversation_id");
            return receipt;
        }
    }
}
