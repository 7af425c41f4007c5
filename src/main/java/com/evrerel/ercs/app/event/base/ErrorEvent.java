/*
 * Event carrying one error message string, given at construction and replaceable through
 * setErrorStr.
 */
package com.evrerel.ercs.app.event.base;

/**
 *
 * 错误事件类
 * 
 */
public class ErrorEvent implements IEventType {
	
	String errorStr;
	public String getErrorStr() {
		return errorStr;
	}
	public void setErrorStr(String errorStr) {
		this.errorStr = errorStr;
	}
	public ErrorEvent(String errorStr){
		this.errorStr = errorStr;
	}
}
