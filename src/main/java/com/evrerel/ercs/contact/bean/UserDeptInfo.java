/*
 * Plain mutable record of one user's place in a department: company id, department id and name,
 * duty, position and priority, defaulting to -1 or empty strings.
 */
package com.evrerel.ercs.contact.bean;

public class UserDeptInfo {

	public long corp_id = -1;
	public int deptId = -1;
	public String deptName = "";
	public String duty = "";
	public String position = "";
	public int priority = -1;
	
	public UserDeptInfo() {

	}

	public UserDeptInfo(long corp_id, int deptId, String deptName, String duty,
			String position, int priority) {
		super();
		this.corp_id = corp_id;
		this.deptId = deptId;
		this.deptName = deptName;
		this.duty = duty;
		this.position = position;
		this.priority = priority;
	}
	
}
