/*
 * Defines an XMPP packet extension that carries an instruction: an `Instruction` element holding a
 * `type` child and a `content` child, both belonging to each object.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 指令族
 */
public class InstructionMessage implements PacketExtension
{
    //指令族
    public static final String ELEMENT_NAME = "Instruction";
    public static final String NAMESPACE = "http://jabber.org/protocol/Instruction";

    /**
     * Stays `useless` until assigned.
     */
    public Type type = Type.useless;
    private String content;

    public enum Type{
        ContactnewPhone,
        contactNewNickName,
        useless;

        /**
         * Unknown names and null both make `valueOf` throw, and the catch turns that into
         * `useless`.
         */
        public static Type fromString(String str) {
            try {
                return valueOf(str);
            }
            catch (Exception ex) {
                return useless;
            }
        }
    }

    @Override
    public String getElementName()
    {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace()
    {
        return NAMESPACE;
    }

    public InstructionMessage( String content){
        this.content = content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public String getContent()
    {
        return this.content;
    }

    @Override
    public XmlStringBuilder toXML()
    {
        XmlStringBuilder buffer = new XmlStringBuilder();
        buffer.halfOpenElement(getElementName());
        buffer.xmlnsAttribute(NAMESPACE);
        buffer.rightAngelBracket();

        buffer.element("type",type.toString());
        buffer.element("content",content);
        buffer.closeElement(getElementName());
        return buffer;
    }
}
