package com.evrerel.ercs.discover.attendance.bean;

import java.io.Serializable;

/**
 * One sign-in record of the attendance list. Type is the server's signin_type (11/12 automatic,
 * 11/13 by Wi-Fi, 1 by geofence); location is the configured place name, address the street
 * address the client sent; state "3" marks a record out of the rules.
 */
public class AttendanceRecordBean implements Serializable {

    private Integer id;
    private String location;
    private String state;
    private String time;
    private Integer type;
    private String address;

    public AttendanceRecordBean() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
