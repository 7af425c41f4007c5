/*
 * Models the at-mention x extension of a chat message: the list of mentioned user names and an
 * at-all flag. toXML joins the names with semicolons inside one names element and adds atall only
 * when the flag is set. AtMessageProvider reads this format back.
 */
package com.selrilin.sdk.extentions;

import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * This class defines the <x/> element listing the @-mentioned user names.
 * 
 */
public class AtMessageExtention implements PacketExtension {
    public static final String ELEMENT_NAME = "x";
    public static final String NAMESPACE = "jabber:x:atMessageExtention";

    public static final String AT_ALL_FLAG = "at_all_flag_in_group";

    /**
     * Package-visible and false by default; while it is false, no atall element is written.
     */
    boolean atAll = false;

    private List<String> atUsernames;

    /**
     * Keeps the given list itself, so later changes to that list show up in toXML.
     */
    public AtMessageExtention(List<String> atUsernames) {
        this.atUsernames = atUsernames;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public boolean isAtAll() {
        return atAll;
    }

    public void setAtAll(boolean atAll) {
        this.atAll = atAll;
    }

    public void setAtUsernames(List<String> atUsernames) {
        this.atUsernames = atUsernames;
    }

    public List<String> getatUsernames() {
        return atUsernames;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName());
        buf.append(" xmlns=\"").append(NAMESPACE).append("\">");
        buf.append("<names>");
        // Example: names a, b and c produce <names>a;b;c</names>. An empty list gives an empty
        // names element.
        for (int i = 0; i < atUsernames.size(); i++) {
            if (i == atUsernames.size() - 1) {
                buf.append(StringUtils.escapeForXML(atUsernames.get(i)));
            } else {
                buf.append(StringUtils.escapeForXML(atUsernames.get(i))).append(";");
            }
        }
        buf.append("</names>");

        if (isAtAll()) {
            buf.append("<atall>true</atall>");
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }
}
