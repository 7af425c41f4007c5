/*
 * Holds one corporation's details together with the signed-in user's state in it, as a plain
 * Serializable bean. Account stores a list of these, plus the current login corporation, as JSON
 * in preferences. Most members are plain accessors; the logic lies in the status default, the
 * admin-list default and the admin bit test on user_state.
 */
package com.evrerel.ercs.main.bean;

import android.text.TextUtils;

import com.evrerel.ercs.contact.bean.ContactStates;

import java.io.Serializable;
import java.util.List;

public class Corporation implements Serializable{

	/**
	 * Stays -1 until set; Account uses this id as the prefix of its per-corporation preference
	 * keys.
	 */
	private long corp_id = -1;
	private String corp_name;
	private String corp_logo;
	private String city;
	private String province;
	private int root_dept_id = -1;
	/**
	 * Bit field tested by isAdministrator; the default of 1 does not include the admin bit.
	 */
	private int user_state = 1;
	/**
	 * Mask for the administrator bit, with value 32 (0x20).
	 */
	private int ADMINISTARTOR_FLAG = 32;
	private boolean last_login = false;
	private String status;
	private String license;
	private String admins; // 管理员列表
	private int users_cnt; // 企业用户数
	private String configInfo;
	private int authed =0;
	public static final int USER_LIMIT = 30;
	private List<ContactStates> statesList;

	public Corporation() {
	}

	/**
	 * license and users_cnt are not parameters, so they keep null and 0.
	 */
	public Corporation(long corp_id, String corp_name, String corp_logo,
					   String city, String province, int root_dept_id, int user_state,
					   boolean last_login, String status, String admins, String configInfo, int authed, List<ContactStates> statesList) {
		this.corp_id = corp_id;
		this.corp_name = corp_name;
		this.corp_logo = corp_logo;
		this.city = city;
		this.province = province;
		this.root_dept_id = root_dept_id;
		this.user_state = user_state;
		this.last_login = last_login;
		this.status = status;
		this.admins = admins;
		this.configInfo = configInfo;
        this.authed = authed;
		this.statesList = statesList;
	}

	public long getCorp_id() {
		return corp_id;
	}

	public void setCorp_id(long corp_id) {
		this.corp_id = corp_id;
	}

	public String getCorp_name() {
		return corp_name;
	}

	public void setCorp_name(String corp_name) {
		this.corp_name = corp_name;
	}

	public String getCorp_logo() {
		return corp_logo;
	}

	public void setCorp_logo(String corp_logo) {
		this.corp_logo = corp_logo;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public int getRoot_dept_id() {
		return root_dept_id;
	}

	public void setRoot_dept_id(int root_dept_id) {
		this.root_dept_id = root_dept_id;
	}

	public int getUser_state() {
		return user_state;
	}

	public void setUser_state(int user_state) {
		this.user_state = user_state;
	}

	public boolean isLast_login() {
		return last_login;
	}

	public void setLast_login(boolean last_login) {
		this.last_login = last_login;
	}

	/**
	 * Null or empty reads as "FREE", and any other value is uppercased, so "paid" becomes "PAID".
	 * The raw field keeps the value as it was set.
	 */
	public String getStatus() {
		if(TextUtils.isEmpty(status))
			return "FREE";
		return status.toUpperCase();
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	/**
	 * An empty admin list reads as "".
	 */
	public String getAdmins(){
		// The same check also catches null, so callers never get null.
		if(TextUtils.isEmpty(admins))
			return "";
		return admins;
	}

	public void setAdmins(String admins){
		this.admins = admins;
	}

	/**
	 * True only when bit 32 is set: user_state 33 (32 | 1) gives 33 & 32 = 32, which is true,
	 * while the default of 1 gives 0, which is false.
	 */
	public boolean isAdministrator() {
		return (user_state & ADMINISTARTOR_FLAG) == ADMINISTARTOR_FLAG;
	}

	public int getUsers_cnt() {
		return users_cnt;
	}

	public void setUsers_cnt(int users_cnt) {
		this.users_cnt = users_cnt;
	}

	public String getConfigInfo() {
		return configInfo;
	}

	public void setConfigInfo(String configInfo) {
		this.configInfo = configInfo;
	}

	public int getAuthed() {
		return authed;
	}

	public void setAuthed(int authed) {
		this.authed = authed;
	}

	public List<ContactStates> getStatesList() {
		return statesList;
	}

	public void setStatesList(List<ContactStates> statesList) {
		this.statesList = statesList;
	}
}
