/*
 * Handles an incremental department response whose body is a JSON array of changed departments.
 * Each entry's action_type sorts it into an update list (1) or a delete list (2). Entries with any
 * other value are dropped. Both lists go to the onSuccess hook first, then updates are stored with
 * addList and deletions removed with deleteList. An empty body reports RESPONSE_NULL and an array
 * with no usable entries DATA_NULL.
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

/**
 * 接受部门增量更新响应.
 */
public class DeptsIncreResHandler extends TextHttpResponseHandler {
	public static final String TAG = "DeptsIncreResHandler";

	public DeptsIncreResHandler(String encoding) {
		super(encoding);
	}

	public DeptsIncreResHandler() {
		super();
	}

	// 成功
	public void onSuccess(RequsetResult result, List<Organization> updateList,
			List<Organization> deleteList) {
	}

	// 失败
	public void onFailure(RequsetResult result) {
	}

	/**
	 * Every failure status is reported as FAILED.
	 */
	@Override
	public final void onFailure(int statusCode, Header[] headers,
			String responseString, Throwable throwable) {
		onFailure(RequsetResult.FAILED);
		MyLogger.getLogger(TAG).i("Departments incremental requests failed.");
	}

	@Override
	public final void onSuccess(int statusCode, Header[] headers,
			final String responseString) {
		MyLogger.getLogger(TAG).i("Departments incremental requests success.");
		// An empty body is reported as RESPONSE_NULL without starting a pool task.
		if (TextUtils.isEmpty(responseString)) {
			MyLogger.getLogger(TAG).i(
					"Departments incremental response string is empty.");
			onFailure(RequsetResult.RESPONSE_NULL);
		} else {
			ThreadPool.runThread(new Runnable() {

				@Override
				public void run() {
					try {
						JSONArray jsonArray = JSON.parseArray(responseString);
						List<Organization> updateList = new ArrayList<Organization>();
						List<Organization> deleteList = new ArrayList<Organization>();
						int length = jsonArray.size();

						for (int i = 0; i < length; i++) {
							JSONObject temp = (JSONObject) jsonArray.get(i);
							Organization org = new Organization();
							org.setOrg_id(temp.getString("dept_id"));
							org.setName(temp.getString("dept_name"));
							org.setParent_id(temp.getString("parent_id"));
							org.setPriority_level(temp.getIntValue("priority"));
							// Values other than 1 and 2, including a missing field read as 0, put
							// the entry in neither list. An array holding only such entries
							// therefore ends in DATA_NULL.
							int actionType = temp.getIntValue("action_type");
							//添加
							if(actionType == 1)  {
								updateList.add(org);
							} else if(actionType == 2) {
								// 删除标识
								deleteList.add(org);
							}
						}

						// One non-empty list is enough to count as success; for example one
						// deletion and no updates calls the hook with an empty update list.
						if (updateList.size() > 0||deleteList.size()>0) {
							onSuccess(RequsetResult.SUCCESS, updateList, deleteList);
							// Storage happens only after the hook returns; deletions are passed as
							// full Organization objects rather than as ids.
							if(updateList.size()>0)
								OrgDaoHelper.getInstance().addList(updateList);
							if(deleteList.size()>0)
								OrgDaoHelper.getInstance().deleteList(deleteList);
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
