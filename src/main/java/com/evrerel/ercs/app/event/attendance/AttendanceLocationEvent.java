package com.evrerel.ercs.app.event.attendance;

import com.evrerel.ercs.app.event.base.IEventType;

/**
 * Description: 考勤地理围栏Event
 * Result 1: the device entered the attendance location locationId; 0: it left it; 2: the
 * location fix failed.
 */
public class AttendanceLocationEvent implements IEventType {

    private int result;
    private String locationId;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }
}
