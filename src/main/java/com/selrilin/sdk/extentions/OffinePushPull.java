/*
 * Carries a message count as the text of an `x` element in the offline push-pull namespace.
 * `toXML` writes the count, and the nested `Provider` reads it back into a new instance when the
 * element is parsed.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Push text message when receiving a pull request from moblie end to notify the number of message
 */
public class OffinePushPull implements PacketExtension {

    public static final String ELEMENT_NAME = "x";
    public static final String NAMESPACE = "cmcc:offline:pushpull:count";

    private int count;
    
    public OffinePushPull(int count){
        this.count = count;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        // For a count of 3 this produces `<x xmlns="cmcc:offline:pushpull:count">3</x>`.
        buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(NAMESPACE).append("\">").append(count).append("</").append(ELEMENT_NAME).append(">");
        return buf.toString();
    }
    
    public static class Provider implements PacketExtensionProvider {
    	 
        
        public Provider() {
            super();
        }

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            
            // `nextText` returns the element's text and leaves the parser on its end tag.
            String text = parser.nextText();
            // Text that is not an integer makes `Integer.valueOf` throw `NumberFormatException`,
            // which leaves this method through `throws Exception`.
            return new OffinePushPull(Integer.valueOf(text));
        }
    }


}
