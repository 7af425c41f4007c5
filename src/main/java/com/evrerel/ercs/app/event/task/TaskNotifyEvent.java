/*
 * Event carrying an integer notification kind chosen by the sender at construction.
 */
package com.evrerel.ercs.app.event.task;

import com.evrerel.ercs.app.event.base.IEventType;

public class TaskNotifyEvent implements IEventType {
    public static final int NOTIFY_CATEGORY = 0;
    public static final int NOTIFY_NO = -1;
    /**
     * Always overwritten by the constructor. The constants give 0 and -1 as known values.
     */
    public int notifyType = -1;

    public TaskNotifyEvent(int type) {
        this.notifyType = type;
    }
}
