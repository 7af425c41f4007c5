/*
 * Event carrying a result code and a list of state detail strings, both assigned through setters
 * after construction.
 */
package com.evrerel.ercs.app.event.attendance;

import com.evrerel.ercs.app.event.base.IEventType;

import java.util.ArrayList;

public class StateDetailsListEvent implements IEventType {

    public static final int RESULT_ERROR = 0;
    public static final int RESULT_SUCCESS = 1;
    /**
     * Starts null and stays null until setStateDetailList is called.
     */
    private ArrayList<String> stateDetailList;


    private int result = RESULT_ERROR;

    public ArrayList<String> getStateDetailList() {
        return stateDetailList;
    }

    public void setStateDetailList(ArrayList<String> stateDetailList) {
        this.stateDetailList = stateDetailList;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
