/*
 * Delivers mail search results with a RESULT_ERROR or RESULT_SUCCESS code. The constructor copies
 * the given list into its own ArrayList, so a null input yields an empty list.
 */
package com.evrerel.ercs.app.event.search;

import com.evrerel.ercs.app.db.bean.MailMessages;
import com.evrerel.ercs.app.event.base.IEventType;

import java.util.ArrayList;
import java.util.List;

public class SearchMailEvent implements IEventType {
	/**
	 * 操作结果：结果出错
	 */
	public static final int RESULT_ERROR = 0;

	/**
	 * 操作结果：结果正常
	 */
	public static final int RESULT_SUCCESS = 1;

	private int result = 0;

	private List<MailMessages> searchList = null;

	public SearchMailEvent(List<MailMessages> searchList, int result) {
		// The field is always null at this point, so a fresh list is always created.
		if (this.searchList == null) {
			this.searchList = new ArrayList<MailMessages>();
		}
		if (searchList != null) {
			this.searchList.addAll(searchList);
		}

		this.result = result;
	}

	public int getResult() {
		return result;
	}

	public List<MailMessages> getSearchList() {
		// After construction this is never true, so the getter never returns null.
		if (searchList == null) {
			searchList = new ArrayList<MailMessages>();
		}
		return searchList;
	}
}
