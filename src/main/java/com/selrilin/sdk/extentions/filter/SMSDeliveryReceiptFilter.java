/*
 * Accepts packets whose extension at the configured element name and namespace is a delivery
 * receipt of type `sms2msg` or `msg2sms`. Everything else is rejected.
 */
package com.selrilin.sdk.extentions.filter;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

/**
 * 短信回执过滤器
 */
public class SMSDeliveryReceiptFilter implements PacketFilter {

    private String elementName;
    private String namespace;

    public SMSDeliveryReceiptFilter(String elementName, String namespace) {
        this.elementName = elementName;
        this.namespace = namespace;
    }

    @Override
    public boolean accept(Packet packet) {
        // The extension found under this name and namespace must be a `DeliveryReceipt`, or the
        // cast throws.
        DeliveryReceipt ex = (DeliveryReceipt)packet.getExtension(elementName, namespace);
        // A packet without the extension is rejected before its receipt type is read.
        return ex != null && (ex.getReceiptType().equals("sms2msg") || ex.getReceiptType().equals("msg2sms"));
    }
}
