package com.evrerel.ercs.app.event.discover;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * Tells the main tabs whether the discover tab should show its red point.
 */
public class DiscoverChangeEvent implements IEventType {

    private final boolean showRedPoint;

    public DiscoverChangeEvent(boolean showRedPoint) {
        this.showRedPoint = showRedPoint;
    }

    public boolean isShowRedPoint() {
        return showRedPoint;
    }
}
