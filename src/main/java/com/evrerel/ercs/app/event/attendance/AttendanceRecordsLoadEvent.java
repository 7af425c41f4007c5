/*
 * Event reporting one load of attendance history records. It is built with a result code, then
 * filled through setters with the record list, two paging flags, a time string and contact states.
 * The two success codes let a subscriber tell whether a pull-down or a pull-up load finished.
 */
package com.evrerel.ercs.app.event.attendance;

import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.contact.bean.ContactStates;
import com.evrerel.ercs.discover.attendance.bean.AttendanceRecordBean;

import java.util.List;

/**
 * Description: 考勤历史加载Event
 */
public class AttendanceRecordsLoadEvent implements IEventType {
    public static final int RESULT_ERROR = 0;
    public static final int PULL_DOWN_RESULT_SUCCESS = 1;
    public static final int PULL_UP_RESULT_SUCCESS = 2;

    /**
     * Both flags default to false when no setter is called.
     */
    private boolean isContinue;
    private boolean hasMoreRecords;
    private String time;
    private int result = RESULT_ERROR;
    /**
     * Stays null unless setList is called, so a subscriber must check it even when the result is a
     * success code.
     */
    private List<AttendanceRecordBean> list = null;
    private ContactStates contactStates;

    public AttendanceRecordsLoadEvent(int result) {
        this.result = result;
    }

    public boolean isContinue() {
        return isContinue;
    }

    public void setContinue(boolean aContinue) {
        isContinue = aContinue;
    }

    public boolean isHasMoreRecords() {
        return hasMoreRecords;
    }

    public void setHasMoreRecords(boolean hasMoreRecords) {
        this.hasMoreRecords = hasMoreRecords;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public List<AttendanceRecordBean> getList() {
        return list;
    }

    public void setList(List<AttendanceRecordBean> list) {
        this.list = list;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public ContactStates getContactStates() {
        return contactStates;
    }

    public void setContactStates(ContactStates contactStates) {
        this.contactStates = contactStates;
    }
}
