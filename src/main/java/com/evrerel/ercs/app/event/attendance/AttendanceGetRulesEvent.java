/*
 * Event carrying the outcome of fetching attendance rules: a result code from the three constants
 * plus the rules bean, read by subscribers through getters.
 */
package com.evrerel.ercs.app.event.attendance;

import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.discover.attendance.bean.AttendanceRulesBean;

public class AttendanceGetRulesEvent implements IEventType {
	public static final int RESULT_ERROR = 0;
	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_NET_ERROR = 2;

	/**
	 * Defaults to RESULT_ERROR, so an event built with the no-argument constructor reports failure
	 * until setResult is called.
	 */
	private int result = RESULT_ERROR;
	private AttendanceRulesBean rules;

	public AttendanceGetRulesEvent() {
	}

	public AttendanceGetRulesEvent(int result, AttendanceRulesBean rules) {
		this.rules = rules;
		this.result = result;
	}

	public AttendanceRulesBean getRules() {
		return rules;
	}

	public void setRules(AttendanceRulesBean rules) {
		this.rules = rules;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

}
