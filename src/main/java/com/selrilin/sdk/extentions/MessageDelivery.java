/*
 * An IQ of type SET, addressed to the configured XMPP service, whose only child is an empty
 * `request` element in the receipts namespace.
 */
package com.selrilin.sdk.extentions;

import com.selrilin.sdk.CMChatConfig;

import org.jivesoftware.smack.packet.IQ;

/**
 * 消息回执
 */
public class MessageDelivery extends IQ {
    public static final String ELEMENT = "request";
    public static final String NAMESPACE = "urn:cmcc:xmpp:receipts";

    public MessageDelivery() {
        // The target is read from `CMChatConfig` when the object is built, so a later change to
        // that config does not affect existing instances.
        this.setTo(CMChatConfig.ServerConfig.xmppServiceName);
        this.setType(IQ.Type.SET);
    }

    @Override
    public CharSequence getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT).append(" xmlns='").append(NAMESPACE).append("'/>");

        return buf.toString();
    }
}
