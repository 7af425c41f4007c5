package com.evrerel.ercs.app.event.contact;

/**
 *
 * 联系人请求的类型
 * FIRST_LOAD：第一次请求;
 * NORMAL：正常请求;
 * UPDATE：更新请求
 * 
 */
public enum ContactRequestType {
	/**
	 * Constant order matters if ordinal values are stored or compared.
	 */
	FIRST_LOAD, NORMAL, UPDATE
}
