package com.selrilin.sdk.entity;

/**
 * A notice from a public account or the system: who sent it (the local part of the sender), when
 * (ms since 1970), its business type (msgbiztype, e.g. EEC_DEVTEAM_NOTIFY_PUSH), id, title and
 * content.
 */
public class SystemMessage {

    private final String from;
    private final long time;
    private String packetId;
    private String type;
    private String title;
    private String content;

    public SystemMessage(String from, long time) {
        this.from = from;
        this.time = time;
    }

    public String getFrom() {
        return from;
    }

    public long getTime() {
        return time;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    /**
     * The business type; "" when the notice did not name one.
     */
    public String getType() {
        return type == null ? "" : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
