package com.evrerel.ercs.app.event.attendance;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * Description: 考勤设置Event
 */
public class AttendanceSetEvent implements IEventType {
}
