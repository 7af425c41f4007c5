/*
 * Event carrying a sign-in result code that is fixed at construction, as the class offers no
 * setter.
 */
package com.evrerel.ercs.app.event.attendance;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * Description: 签到Event
 */
public class AttendanceSignInEvent implements IEventType {
    public static final int RESULT_ERROR = 0;
    public static final int RESULT_SUCCESS = 1;

    private int result = RESULT_ERROR;

    public AttendanceSignInEvent(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
