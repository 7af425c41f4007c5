package com.evrerel.ercs.app.event.message;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * Asks the chat screen of this conversation to show the one-time guide mask.
 */
public class ShowMaskEvent implements IEventType {

    private final String conversationId;

    public ShowMaskEvent(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }
}
