/*
 * Event whose only state is a flag, fixed at construction, telling handlers whether the discover
 * unread state should refresh immediately.
 */
package com.evrerel.ercs.app.event.discover;

import com.evrerel.ercs.app.event.base.IEventType;

public class DiscoverUnReadRefreshEvent implements IEventType {
    /**
     * Stays false when the no-argument constructor is used.
     */
    private boolean isRefreshImmediatley = false;

    public DiscoverUnReadRefreshEvent() {
    }

    public DiscoverUnReadRefreshEvent(boolean isRefreshImmediatley) {
        this.isRefreshImmediatley = isRefreshImmediatley;
    }

    public boolean isRefreshImmediatley() {
        return isRefreshImmediatley;
    }
}
