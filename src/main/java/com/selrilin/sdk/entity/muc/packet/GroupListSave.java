/*
 * Builds an IQ that sets whether a room is kept in the contact list. The setting is written as a
 * jabber:x:data form of type set, with one inContacts field inside a query element.
 */
package com.selrilin.sdk.entity.muc.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class GroupListSave extends IQ {
    public static final String NAMESPACE = "updateroomcontacts";

    /**
     * Defaults to false, so without a setSave call the form sends false.
     */
    private boolean save;

    public void setSave(boolean save) {
        this.save = save;
    }

    @Override
    public CharSequence getChildElementXML() {
        final XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement("query");
        xml.xmlnsAttribute(NAMESPACE);
        xml.rightAngelBracket();
        // The form is built as raw text and appended without escaping; only the boolean goes into
        // it, so its value is always true or false.
        final StringBuilder buf = new StringBuilder();
        buf.append("<").append("x");
        buf.append(" xmlns=\"").append("jabber:x:data\"").append(" type=\"set")
                .append("\">");
        buf.append("<field var=\"inContacts\"").append(" type=\"text-single\">");
        buf.append("<value>" + String.valueOf(save) + "</value>");
        buf.append("</").append("field").append(">");
        buf.append("</").append("x").append(">");
        xml.append(buf.toString());
        xml.closeElement("query");
        return xml;
    }
}
