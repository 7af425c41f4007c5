/*
 * Serializable data for one search row: avatar info, title, content, target id and mail folder id.
 */
package com.evrerel.ercs.search.bean;

import java.io.Serializable;

public class SearchChildInfo implements Serializable {

	/*GROUP,id,title*/
	/*id,mobile,name*/
	public String[] resultHeadInfo;
	public String resultTitle;
	public String resultContent;
	public String resultId;
	public long mailExtraFolderId;
}
