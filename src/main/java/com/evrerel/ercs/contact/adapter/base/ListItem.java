/*
 * Holds one row of a contact list as a type code plus either a Contact or a string, and getData
 * returns whichever one matches the code.
 */
package com.evrerel.ercs.contact.adapter.base;

import com.evrerel.ercs.app.db.bean.Contact;

/**
 * 联系人列表里item
 */
public class ListItem {

	// 1.用来区分数据，标示类型
	int type = -1;

	public static final int CONTACT = 0;
	public static final int CHARACTER = 1;
	public static final int COMPANY = 2;
	public static final int GROUP = 3;
	public static final int CUSTOM_COPY = 4;
	//2.如果类型是组织结构，显示该字符串
	String character = "";
	
	//3.如果类型为联系人，显示该数据
	Contact contact = null;
	
	public ListItem(int _type) {
		type = _type;
	}
	
	/**
	 * 构造函数，将联系人信息传入
	 * @param _contact
	 */
	public ListItem(Contact _contact) {
		type = CONTACT;
		contact = _contact;
	}
	/**
	 * 构造函数，将组织结构信息传入
	 * @param _character
	 */
	public ListItem(String _character) {
		type = CHARACTER;
		character = _character;
	}
	
	/**
	 * 根据类型返回联系人或者对应组织结构信息
	 */
	public Object getData() {
		// Only CONTACT and CHARACTER carry data; COMPANY, GROUP, CUSTOM_COPY or the default -1 all
		// yield null.
		return type==CONTACT ? contact: (type==CHARACTER ? character : null);
	}
	
	public int getType(){
		return type;
	}
}
