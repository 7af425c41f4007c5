/*
 * Carries an SMS admin decision, approve (0) or deny (1), in response_type, plus a message that
 * getResponse_msg returns as an empty string when null.
 */
package com.evrerel.ercs.app.event.main;

import com.evrerel.ercs.app.event.base.IEventType;

public class SMSAdminEvent implements IEventType {

	public static final int SMS_APPROVE = 0;
	public static final int SMS_DENY = 1;

	private String response_msg;
	private int response_type;
	

	public SMSAdminEvent(int response_type, String response_msg) {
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
