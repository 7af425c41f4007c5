/*
 * Handles a full department-list response whose body is a JSON array. It parses the array on a
 * pool thread into Organization objects built from dept_id, dept_name, parent_id and priority.
 * Subclasses receive the list through the two-argument onSuccess hook, and then the list is
 * written with OrgDaoHelper.addList. An empty body reports RESPONSE_NULL, an empty array
 * DATA_NULL, and a JSON error PARSE_ERROR.
 */
package com.evrerel.ercs.contact.response;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.app.db.bean.Organization;
import com.evrerel.ercs.app.db.daohelper.OrgDaoHelper;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient.RequsetResult;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class DepartmentResHandler extends TextHttpResponseHandler {
	public static final String TAG = "DepartmentResHandler";

	public DepartmentResHandler(String encoding) {
		super(encoding);
	}

	public DepartmentResHandler() {
		super();
	}

	// 成功
	public void onSuccess(RequsetResult result, List<Organization> orgList) {
	}

	// 失败
	public void onFailure(RequsetResult result) {
	}

	/**
	 * Every HTTP failure, including 304, is reported as FAILED.
	 */
	@Override
	public final void onFailure(int statusCode, Header[] headers,
			String responseString, Throwable throwable) {
		onFailure(RequsetResult.FAILED);
		MyLogger.getLogger(TAG).i("Departments requests failed.");
	}

	@Override
	public final void onSuccess(int statusCode, Header[] headers,
			final String responseString) {
		MyLogger.getLogger(TAG).i("Departments requests success.");
		// An empty body is rejected before any thread is started.
		if (TextUtils.isEmpty(responseString)) {
			MyLogger.getLogger(TAG).i("Departments response string is empty.");
			onFailure(RequsetResult.RESPONSE_NULL);
		} else {
			// Parsing and database writes run on the shared pool, not on the HTTP callback thread.
			ThreadPool.runThread(new Runnable() {

				@Override
				public void run() {
					try {
						JSONArray jsonArray = JSON.parseArray(responseString);
						List<Organization> orgList = new ArrayList<Organization>();
						int length = jsonArray.size();

						for (int i = 0; i < length; i++) {
							JSONObject temp = (JSONObject) jsonArray.get(i);
							Organization org = new Organization();
							org.setOrg_id(temp.getString("dept_id"));
							org.setName(temp.getString("dept_name"));
							org.setParent_id(temp.getString("parent_id"));
							org.setPriority_level(temp.getIntValue("priority"));
							orgList.add(org);
						}
						// The hook sees the list before it is stored; if addList throws
						// afterwards, onFailure(UNKNOWN_ERROR) also fires after that success.
						if (orgList.size() > 0) {
							onSuccess(RequsetResult.SUCCESS, orgList);
							OrgDaoHelper.getInstance().addList(orgList);
						} else {
							onFailure(RequsetResult.DATA_NULL);
						}
					} catch (JSONException e) {
						MyLogger.getLogger(TAG).e(e.getMessage());
						onFailure(RequsetResult.PARSE_ERROR);
					} catch (Exception e) {
						MyLogger.getLogger(TAG).e(e.getMessage());
						onFailure(RequsetResult.UNKNOWN_ERROR);
					}

				}
			});
		}
	}
}
