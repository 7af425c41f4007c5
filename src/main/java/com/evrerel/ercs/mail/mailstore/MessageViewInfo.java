package com.evrerel.ercs.mail.mailstore;

import com.evrerel.ercs.k9mail_library.Part;

import java.util.List;

/**
 * A message decoded for display. A message yields one container: its HTML text, its
 * attachments and the part tree that inline (cid:) pictures are served from.
 */
public class MessageViewInfo {
    public final LocalMessage message;
    public final List<MessageViewContainer> containers;

    public MessageViewInfo(LocalMessage message, List<MessageViewContainer> containers) {
        this.message = message;
        this.containers = containers;
    }

    public static class MessageViewContainer {
        public final String text;
        public final Part rootPart;
        public final List<AttachmentViewInfo> attachments;

        public MessageViewContainer(String text, Part rootPart, List<AttachmentViewInfo> attachments) {
            this.text = text;
            this.rootPart = rootPart;
            this.attachments = attachments;
        }
    }
}
