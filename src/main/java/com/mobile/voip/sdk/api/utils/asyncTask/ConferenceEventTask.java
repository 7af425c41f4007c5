/*
 * Posts a conference event query through the inherited form-post task, then turns the JSON reply
 * into a subject, a list of Member objects and an integer margin. Form pairs must be added before
 * execute, because HttpPostTask encodes them when it builds the request. onPostExecute runs on the
 * main thread and calls the callback once, whatever the reply was. Only after that does it shut
 * the HTTP client down.
 */
package com.mobile.voip.sdk.api.utils.asyncTask;

import android.text.TextUtils;

import com.mobile.voip.sdk.api.utils.MyLogger;
import com.mobile.voip.sdk.callback.VoIPConferenceMemberStatusCallBack2;
import com.mobile.voip.sdk.config.VoIPConfig;
import com.mobile.voip.sdk.model.Member;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConferenceEventTask extends HttpPostTask {
	private static final MyLogger logger = MyLogger.getLogger("ConferenceEventTask");  
	private VoIPConferenceMemberStatusCallBack2 callBack = null;
	public ConferenceEventTask(VoIPConferenceMemberStatusCallBack2 callBack){
		this.callBack = callBack;
	}
	
	/**
	 * Appends to the inherited form list and ignores a null or empty list; call it before execute
	 * so the pairs are part of the encoded request.
	 */
	public void addNameValuePairs(ArrayList<BasicNameValuePair> pairs){
		if(pairs != null && pairs.size() > 0){
			mNameValueArray.addAll(pairs);
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		// These defaults are delivered when the reply is empty or is not JSON: margin 0, an empty
		// list and a null subject.
		int margin = 0;
		List<Member> _members = new ArrayList<Member>();
		String _subject = null;
		logger.d("返回数据："+result);
		if (!TextUtils.isEmpty(result)) {
       	 	try {
       	 		JSONObject _jsonObject = new JSONObject(result);
       	 		_subject = _jsonObject.optString("subject");
       	 		JSONArray _events_jsonArray = _jsonObject.getJSONArray("events");
       	 		// The margin is read here but converted only after the loop. Any exception inside
       	 		// the loop therefore leaves margin at 0, while the members parsed up to that point
       	 		// are still delivered.
       	 		String _margin = _jsonObject.getString("margin");
       	 		for (int i = 0; i < _events_jsonArray.length(); i++) {
       	 			JSONObject eventJsonObject = (JSONObject) _events_jsonArray.opt(i);
       	 			if (eventJsonObject != null) {
       	 				JSONObject content_Object = eventJsonObject.getJSONObject("content");
       	 				if (content_Object != null) {
       	 					String _userName = content_Object.getString("phone");
       	 					if(!TextUtils.isEmpty(_userName)){
       	 						//用户名以appkey结尾时，去除appkey
       	 						if(_userName.endsWith(VoIPConfig.appkey)){
       	 							_userName = _userName.replace(VoIPConfig.appkey, "");
       	 						}
       	 						String _status = content_Object.getString("status");
       	 						if (TextUtils.isEmpty(_status)) {
      	 		                    _status = "3";
      	 		                }
       	 						String _memberId = content_Object.getString("memberId");
       	 						String _type = eventJsonObject.getString("type");
       	 						if (!TextUtils.isEmpty(_type)) {
      	 		                	Member _member = new Member();
      	 		                	_member.setUserName(_userName);
      	 		                	_member.setMemberId(_memberId);
      	 		                    // A member counts as joined only when type is "1" and status
      	 		                    // is "2" after trimming; type "1" with the default status "3"
      	 		                    // gives joined false.
      	 		                    if (_type.trim().equals("1") && _status.trim().equals("2")) {
      	 		                        _member.setJoined(true);
      	 		                    } else {
      	 		                        _member.setJoined(false);
      	 		                    }
      	 		                    String _creator = content_Object.getString("creator");
      	 		                    if (!TextUtils.isEmpty(_creator) && _creator.trim().equals("1")) {
      	 		                        _member.setCreator(true);
      	 		                    }
      	 		                    _members.add(_member);
       	 						}
       	 					}
       	 				}
       	 			}
       	 		}
       	 		if(!TextUtils.isEmpty(_margin)){
       	 			margin = Integer.valueOf(_margin);
       	 		}
       	 	} catch (Exception e) {
       	 		e.printStackTrace();
       	 	}
		}
		// This runs on every path, so the callback must cope with a null subject and an empty
		// list.
		callBack.onResult(_subject, _members, margin);
		closeHttpConnection();
	}
}
