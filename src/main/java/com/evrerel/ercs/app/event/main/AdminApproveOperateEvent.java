/*
 * Reports the result of an admin approve (0) or deny (1) operation: request_type says which
 * operation ran, and response_type says whether it succeeded (0) or failed (1). The position value
 * is stored and returned as given.
 */
package com.evrerel.ercs.app.event.main;

import com.evrerel.ercs.app.event.base.IEventType;

public class AdminApproveOperateEvent implements IEventType {
	
	public static final int ADMIN_OPERATE_REPONSE_SUCCESS = 0;
	public static final int ADMIN_OPERATE_REPONSE_FAIL = 1;
	
	public static final int ADMIN_OPERATE_APPROVE = 0;
	public static final int ADMIN_OPERATE_DENY = 1;
	
	private String response_msg;
	private int request_type;
	private int response_type;
	private int position;
	
	public AdminApproveOperateEvent(int request_type, int response_type, String response_msg,int position) {
		this.request_type = request_type;
		this.response_type = response_type;
		this.response_msg = response_msg;
		this.position = position;
	}
	public int getRequest_type() {
		return request_type;
	}
	public int getResponse_type() {
		return response_type;
	}
	
	/**
	 * Unlike the message getters of the sibling events, this returns the message as given, so it
	 * can be null.
	 */
	public String getResponse_msg() {
		return response_msg;
	}
	
	public int getPosition() {
		return position;
	}
}
