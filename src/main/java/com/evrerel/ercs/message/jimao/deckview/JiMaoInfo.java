package com.evrerel.ercs.message.jimao.deckview;

/**
 * A jimao (urgent letter) as the chat and the card deck show it: the server id (jid), what it
 * says (the text, or for type "audio" the URL of the voice, with its duration in seconds), the
 * uids that have not read it yet as a JSON array, the server's action value and the id of the
 * local message that carries it.
 */
public class JiMaoInfo {

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_AUDIO = "audio";

    public long jid;
    public String content;
    public int duration;
    public String type = TYPE_TEXT;
    public int action;
    public long messageId;
    public String unread_members = "[]";

    public JiMaoInfo() {
    }

    @Override
    public String toString() {
        return "JiMaoInfo{jid=" + jid + ", type=" + type + ", duration=" + duration + ", action=" + action
                + ", messageId=" + messageId + ", unread_members=" + unread_members + "}";
    }
}
