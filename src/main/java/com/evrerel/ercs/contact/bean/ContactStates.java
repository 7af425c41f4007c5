package com.evrerel.ercs.contact.bean;

import java.io.Serializable;

/**
 * Absence state of one member, as the attendance server reports it (GET leave list and the "out"
 * object of the sign-in records). State "7" is on leave, "8" is on a business trip. Start and end
 * are the server's date strings ("yyyy-MM-dd"). Kept inside the serialised Corporation, so it is
 * a plain bean.
 */
public class ContactStates implements Serializable {

    private long user_id;
    private String state;
    private String start_time;
    private String end_time;

    public ContactStates() {
    }

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }
}
