/*
 * A marker extension: an empty `message-biz` element whose namespace is chosen by the caller at
 * construction and returned unchanged by `getNamespace`.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;

public class MessageBizExtention implements PacketExtension {

    public static final String TYPE_SMS = "sms";
    public static final String TYPE_VOICEMAIL = "voicemail";

    private String nameSpace;

    public MessageBizExtention(String nameSpace){
        this.nameSpace = nameSpace;
    }

    @Override
    public String toXML()
    {
        // Self-closing with a single-quoted `xmlns`; for namespace "ns" the result is
        // `<message-biz xmlns='ns'/>`.
        return "<"+ getElementName() +" xmlns=\'"+ nameSpace + "\'/>";
    }

    @Override
    public String getElementName()
    {
        return "message-biz";
    }

    @Override
    public String getNamespace() {
        return nameSpace;
    }
}
