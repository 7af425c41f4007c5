/*
 * Event carrying a statistics result code and a list of integer statuses, both set after
 * construction.
 */
package com.evrerel.ercs.app.event.attendance;

import com.evrerel.ercs.app.event.base.IEventType;

import java.util.ArrayList;

public class MyStatisticsEvent implements IEventType {

    public static final int RESULT_ERROR = 0;
    public static final int RESULT_SUCCESS = 1;
    /**
     * Starts empty rather than null, so it can be iterated before setStatusList replaces the
     * reference.
     */
    private ArrayList<Integer> statusList = new ArrayList<>();
    private int result = RESULT_ERROR;

    public ArrayList<Integer> getStatusList() {
        return statusList;
    }

    public void setStatusList(ArrayList<Integer> statusList) {
        this.statusList = statusList;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
