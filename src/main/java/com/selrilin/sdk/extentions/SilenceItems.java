package com.selrilin.sdk.extentions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * The list of entities whose pushes the user has silenced (jabber:iq:silence). The answer reads:
 * <pre>
 * &lt;query xmlns="jabber:iq:silence"&gt;&lt;item jid="..." name="..."/&gt;...&lt;/query&gt;
 * </pre>
 * SilenceItemsProvider builds it from that.
 */
public class SilenceItems extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "jabber:iq:silence";

    private final List<Item> items = new ArrayList<Item>();

    public void addItem(Item item) {
        synchronized (items) {
            items.add(item);
        }
    }

    /**
     * A snapshot of the items in the order they were added.
     */
    public List<Item> getItems() {
        synchronized (items) {
            return Collections.unmodifiableList(new ArrayList<Item>(items));
        }
    }

    @Override
    public CharSequence getChildElementXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(ELEMENT).xmlnsAttribute(NAMESPACE).rightAngelBracket();
        for (Item item : getItems()) {
            xml.append(item.toXML());
        }
        xml.append(getExtensionsXML());
        xml.closeElement(ELEMENT);
        return xml;
    }

    /**
     * One silenced entity: its JID and, optionally, a name.
     */
    public static class Item {

        private final String entityID;
        private String name;

        public Item(String entityID) {
            this.entityID = entityID;
        }

        public String getEntityID() {
            return entityID;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public XmlStringBuilder toXML() {
            XmlStringBuilder xml = new XmlStringBuilder();
            xml.halfOpenElement("item");
            xml.optAttribute("jid", entityID);
            xml.optAttribute("name", name);
            xml.closeEmptyElement();
            return xml;
        }
    }
}
