/*
 * Pairs a status code with a BusinessCardBean: 2 to 5 mark a successful query, add, update or
 * delete, 1 marks a failed request and 6 an error reason.
 */
package com.evrerel.ercs.app.event.main;

import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.auth.bean.BusinessCardBean;

public class BusinessCardEvent implements IEventType{
	public static final int CARD_REQUEST_FAIL = 1;
	public static final int CARD_QUERY_SUCCESS = 2;
	public static final int CARD_ADD_SUCCESS = 3;
	public static final int CARD_UPDATE_SUCCESS = 4;
	public static final int CARD_DELETE_SUCCESS = 5;
	public static final int CARD_ERROR_REASON = 6;

    private int status;
	/**
	 * Stored and returned as given, and nothing here checks it against the status.
	 */
	private BusinessCardBean msg;
	
	public BusinessCardEvent(int status, BusinessCardBean msg) {
	    this.status = status;
	    this.msg = msg;
	}
    public int getStatus() {
        return status;
    }
	public BusinessCardBean getMsg() {
		return msg;
	}
}
