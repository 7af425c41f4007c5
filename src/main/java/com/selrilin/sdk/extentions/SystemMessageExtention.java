/*
 * Writes a system message as an `x` element in its own namespace containing `title` and then
 * `content`, both escaped. Of the fields, only `title` and `content` are written.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class SystemMessageExtention implements PacketExtension {

    public static final String ELEMENT_NAME = "x";
    public static final String NAMESPACE = "jabber:x:SystemMessageExtention";

    private String from;

    private String title;

    private String content;

    private String packetId;

    private long time;

    public SystemMessageExtention(String title, String content) {
        this.title = title;
        this.content = content;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }


    @Override
    public CharSequence toXML() {
        XmlStringBuilder buf = new XmlStringBuilder();
        // Opens `<x xmlns="jabber:x:SystemMessageExtention">`, and the lines after it fill in the
        // children in a fixed order.
        buf.halfOpenElement(ELEMENT_NAME).xmlnsAttribute(getNamespace()).rightAngelBracket();

        // The text is escaped, so markup in the title appears as literal characters.
        buf.halfOpenElement("title").rightAngelBracket().escape(title);
        buf.closeElement("title");

        buf.halfOpenElement("content").rightAngelBracket().escape(content);
        buf.closeElement("content");

        buf.closeElement(ELEMENT_NAME);
        return buf;
    }

}
