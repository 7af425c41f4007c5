/*
 * Reports whether joining a corp succeeded (0) or failed (1), using the CREATE_REPONSE_ codes,
 * with a message that reads back as an empty string when built with null.
 */
package com.evrerel.ercs.app.event.main;

import com.evrerel.ercs.app.event.base.IEventType;

public class CorpJoinEvent implements IEventType {
    public static final int CREATE_REPONSE_SUCCESS = 0;
    public static final int CREATE_REPONSE_FAIL = 1;

    private String response_msg;
    private int response_type;

    public CorpJoinEvent(int response_type, String response_msg) {
        this.response_msg = response_msg;
        this.response_type = response_type;
    }

    public int getResponse_type() {
        return response_type;
    }

    public String getResponse_msg() {
        return response_msg == null ? "" : response_msg;
    }
}
