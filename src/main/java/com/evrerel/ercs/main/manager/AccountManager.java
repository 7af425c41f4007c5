package com.evrerel.ercs.main.manager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.event.main.AccountUpdateEvent;
import com.evrerel.ercs.app.event.main.AdminApproveEvent;
import com.evrerel.ercs.app.event.main.AdminApproveOperateEvent;
import com.evrerel.ercs.app.event.main.BusinessCardEvent;
import com.evrerel.ercs.app.event.main.CorpJoinEvent;
import com.evrerel.ercs.app.event.main.CreateResponseEvent;
import com.evrerel.ercs.app.event.main.FullScreenEvent;
import com.evrerel.ercs.app.event.main.GetCorpEvent;
import com.evrerel.ercs.auth.bean.BusinessCardBean;
import com.evrerel.ercs.common.utils.DESEncrypt_iv;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.utils.xutils.HttpUtils;
import com.evrerel.ercs.common.utils.xutils.exception.HttpException;
import com.evrerel.ercs.common.utils.xutils.http.ResponseInfo;
import com.evrerel.ercs.common.utils.xutils.http.callback.RequestCallBack;
import com.evrerel.ercs.common.utils.xutils.http.client.HttpRequest;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.bean.Corporation;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;

public class AccountManager {

	private static final String SP_ACCESS_TOKEN="yiqi1";
	private static final String SP_REFRESH_TOKEN="yiqi2";
	private static AccountManager INSTANCE = null;
	private Account account = null;



	private AccountManager() {

	}

	public Account getAccount() {
		if (account == null)
			account = Account.getAccountFromSp();
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;

	}

	public static AccountManager getInstance() {
		if (INSTANCE == null) {
			synchronized (AccountManager.class) {
				if (INSTANCE == null) {
					INSTANCE = new AccountManager();
				}
			}
		}
		return INSTANCE;
	}

	public void removeDefaultAccout() {

		getAccount().delete();
		setAccount(null);
	}

	public String getAccess_token(){
		String token= RCSApp.getInstance().getPreferences().getString(SP_ACCESS_TOKEN,"");
		if (!TextUtils.isEmpty(token)) {
			try {
				token = DESEncrypt_iv.decrypt(token);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return token;
	};

	public void setAccess_token(String access_token){
		String tmpToken = access_token;
		try {
			tmpToken = DESEncrypt_iv.encrypt(access_token);
		} catch (Exception e) {
			e.printStackTrace();
		}
		RCSApp.getInstance().getPreferences().edit().putString(SP_ACCESS_TOKEN,tmpToken).commit();
	};

	public String getRefresh_token(){
		String token= RCSApp.getInstance().getPreferences().getString(SP_REFRESH_TOKEN,"");
		if (!TextUtils.isEmpty(token)) {
			try {
				token = DESEncrypt_iv.decrypt(token);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return token;
	};

	public void setRefresh_token(String refresh_token){
		String tmpToken = refresh_token;
		try {
			tmpToken = DESEncrypt_iv.encrypt(refresh_token);
		} catch (Exception e) {
			e.printStackTrace();
		}
		RCSApp.getInstance().getPreferences().edit().putString(SP_REFRESH_TOKEN,tmpToken).commit();
	};


	public String getHelpAndFeedBackUrl(){
		String feedBack="https://portal.example/webapp/QA/index.html#/";
		try{
			String configInfo = getAccount().getLoginCorporation().getConfigInfo();
			if (!TextUtils.isEmpty(configInfo)) {
				JSONObject configInfoJson = JSON.parseObject(configInfo);
				if (!TextUtils.isEmpty(configInfoJson.getString("feedback"))) {
					feedBack=configInfoJson.getString("feedback");
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return feedBack;
	}

	public String [] getConfTels(){
		try{
			String configInfo = getAccount().getLoginCorporation().getConfigInfo();
			if (!TextUtils.isEmpty(configInfo)) {
				JSONObject configInfoJson = JSON.parseObject(configInfo);
				if (!TextUtils.isEmpty(configInfoJson.getString("conf_phones"))) {
					return configInfoJson.getString("conf_phones").split(",");
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public String getPafsUrl(){
		String pafs="https://portal.example/pafs/";
		try{
			String configInfo = getAccount().getLoginCorporation().getConfigInfo();
			if (!TextUtils.isEmpty(configInfo)) {
				JSONObject configInfoJson = JSON.parseObject(configInfo);
				if (!TextUtils.isEmpty(configInfoJson.getString("pafs"))) {
					pafs=configInfoJson.getString("pafs");
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return pafs;
	}


	public String getBuyProtocol(){
		String pafs=null;
		try{
			String configInfo = getAccount().getLoginCorporation().getConfigInfo();
			if (!TextUtils.isEmpty(configInfo)) {
				JSONObject configInfoJson = JSON.parseObject(configInfo);
				if (!TextUtils.isEmpty(configInfoJson.getString("buy_protocol"))) {
					pafs=configInfoJson.getString("buy_protocol");
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return pafs;
	}

	// index is 1-based position in the "switches" string; defaults to on
	private int getSwitches(int index){
		int toggle=1;
		try{
			String configInfo = getAccount().getLoginCorporation().getConfigInfo();
			if (!TextUtils.isEmpty(configInfo)) {
				JSONObject configInfoJson = JSON.parseObject(configInfo);
				String switches=configInfoJson.getString("switches");
				toggle=Integer.parseInt(switches.substring(index-1,index));
			}
		}catch (Exception e){

		}
		return toggle;
	}

	public boolean isShowTeleConf() {
		return getSwitches(11)==1?true:false;
	}

	public  boolean isPCshowManagerEntrance() {
		return getSwitches(10)==1?true:false;
	}

	public  boolean isUploadLog() {
		return getSwitches(9)==1?true:false;
	}

	public  boolean isModifyPassword(){
		return getSwitches(8)==1?true:false;
	}


	public  boolean isEditAccountTel(){
		return getSwitches(7)==1?true:false;
	}

	public  boolean isEditTeamName(){
		return getSwitches(6)==1?true:false;
	}

	public  boolean isEditTeamMember(){
		return getSwitches(5)==1?true:false;
	}

	public  boolean isShowAccountBuy(){
		return getSwitches(4)==1?true:false;
	}

	public  boolean isShowTelBuy(){
		return getSwitches(3)==1?true:false;
	}

	public  boolean isEditTeamDelete(){
		return getSwitches(2)==1?true:false;
	}

	public  boolean isAddTeamMember(){
		return getSwitches(1)==1?true:false;
	}

	public  boolean isTeamCanCreate(){
		return getSwitches(12)==1?true:false;
	}

	public  boolean isTeamCanQuit(){
		return getSwitches(13)==1?true:false;
	}

	public boolean isShareVisible() {
		return getSwitches(14)==1?true:false;
	}

	public boolean isTeamCantEdit(){
		return !isEditTeamName()&&!isEditTeamMember()&&!isShowAccountBuy()&&!isShowTelBuy()&&!isEditTeamDelete()&&!isTeamCanQuit();
	}

	//false 不更新，true 更新
	public boolean wantUpdateApp(String build){
		boolean flag=true;
		String oldBuild= RCSApp.getInstance().getPreferences().getString("UPDATE_APPVERSON_TIME_V","");
		if (!TextUtils.isEmpty(oldBuild)){
			if (oldBuild.equals(build)){
				long oldUpdateTime=RCSApp.getInstance().getPreferences().getLong("UPDATE_APPVERSON_TIME_L",0);
				if (oldUpdateTime!=0){

					Calendar calendar=Calendar.getInstance();
					calendar.set(Calendar.HOUR_OF_DAY,6);
					calendar.set(Calendar.MINUTE,00);
					calendar.set(Calendar.SECOND,00);
					calendar.set(Calendar.MILLISECOND,00);
					long nowTime=calendar.getTimeInMillis();

					if (nowTime-oldUpdateTime<3*24*60*60*1000)
						flag=false;
				}
			}
		}
		return  flag;
	}

	public void setUpdateTime(String build){
		Calendar calendar=Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY,6);
		calendar.set(Calendar.MINUTE,00);
		calendar.set(Calendar.SECOND,00);
		calendar.set(Calendar.MILLISECOND,00);
		RCSApp.getInstance().getPreferences().edit()
				.putString("UPDATE_APPVERSON_TIME_V",build)
				.putLong("UPDATE_APPVERSON_TIME_L",calendar.getTimeInMillis())
				.commit();
	}


	//false 不更新，true 更新
	public boolean updateCorporation(boolean isCreate) {
		long oldUpdateTime= RCSApp.getInstance().getPreferences().getLong(getAccount().getLoginCorporation().getCorp_id()+"_UPDATE_CORPORATION_TIME",0);
		long deday=System.currentTimeMillis() - oldUpdateTime;
		if (deday>60*60*1000||isCreate){
			LoginManager.getInstance().getCorporationInfo(getAccount().getLoginCorporation().getCorp_id());
		}

		return deday > 60 * 60 * 1000 || isCreate;
	}

	public void setUpdateCorporationTime(){
		RCSApp.getInstance().getPreferences().edit()
				.putLong(getAccount().getLoginCorporation().getCorp_id() + "_UPDATE_CORPORATION_TIME", System.currentTimeMillis())
				.commit();

		//授权过期提醒
		Corporation corporation=getInstance().getAccount().getLoginCorporation();
		if ("ACTIVE".equals(corporation.getStatus())&&corporation.isAdministrator()) {
			String license=corporation.getLicense();
			long endTime=JSONObject.parseObject(license).getLongValue("end");
			long deday=endTime-System.currentTimeMillis();
			if (deday<=7*24*3600000&&deday>0&&!RCSApp.getInstance().getPreferences().
					getBoolean(getAccount().getLoginCorporation().getCorp_id()+"_SHOW_GRANT_LASTACTIVE",false)) {
				EventBus.getDefault().post(new FullScreenEvent(1));
				RCSApp.getInstance().getPreferences().edit()
						.putBoolean(getAccount().getLoginCorporation().getCorp_id() + "_SHOW_GRANT_LASTACTIVE", true)
						.commit();
			}
		}
	}


	private boolean refreshToken = false;
	private List<SaveHttpInfo> saveList = new ArrayList<SaveHttpInfo>();

	public boolean isRefreshToken() {
		return refreshToken;
	}

	public synchronized void saveHttp(HttpEqClient.HttpType originalHT, String originalUrl, StringEntity originalParams,
									  long IfModifiedSince, JsonHttpResponseHandler originalRH) {
		MyLogger.getLogger().d("HttpEqClient saveHttp, originalUrl=" + originalUrl);
		SaveHttpInfo saveHttpInfo = new SaveHttpInfo();
		saveHttpInfo.httpType = originalHT;
		saveHttpInfo.url = originalUrl;
		saveHttpInfo.IfModifiedSince = IfModifiedSince;
		saveHttpInfo.stringEntity = originalParams;
		saveHttpInfo.responseHandler = originalRH;

		saveList.add(saveHttpInfo);
	}

	public synchronized void saveHttp(HttpEqClient.HttpType originalHT, String originalUrl, RequestParams originalParams,
									  long IfModifiedSince, TextHttpResponseHandler originalRH) {
		MyLogger.getLogger().d("HttpEqClient saveHttp, originalUrl=" + originalUrl);
		SaveHttpInfo saveHttpInfo = new SaveHttpInfo();
		saveHttpInfo.httpType = originalHT;
		saveHttpInfo.url = originalUrl;
		saveHttpInfo.IfModifiedSince = IfModifiedSince;
		saveHttpInfo.params = originalParams;
		saveHttpInfo.responseHandler = originalRH;

		saveList.add(saveHttpInfo);
	}

	private synchronized void doSaveHttp() {
		MyLogger.getLogger().d("HttpEqClient doSaveHttp");
		List<SaveHttpInfo> tempList = new ArrayList<SaveHttpInfo>(saveList);
		saveList.clear();
		for (SaveHttpInfo saveHttpInfo : tempList) {
			if (saveHttpInfo.httpType == HttpEqClient.HttpType.GET) {
				HttpEqClient.get(saveHttpInfo.url, saveHttpInfo.params, saveHttpInfo.IfModifiedSince, saveHttpInfo.responseHandler);
			} else if (saveHttpInfo.httpType == HttpEqClient.HttpType.POST) {
				if (saveHttpInfo.stringEntity != null)
					HttpEqClient.post(saveHttpInfo.url, saveHttpInfo.stringEntity, (JsonHttpResponseHandler)saveHttpInfo.responseHandler);
				else
					HttpEqClient.post(saveHttpInfo.url, saveHttpInfo.params, saveHttpInfo.responseHandler);
			} else if (saveHttpInfo.httpType == HttpEqClient.HttpType.DELETE) {
				HttpEqClient.delete(saveHttpInfo.url, saveHttpInfo.params, saveHttpInfo.responseHandler);
			} else if (saveHttpInfo.httpType == HttpEqClient.HttpType.PUT) {
				HttpEqClient.put(saveHttpInfo.url, saveHttpInfo.params, saveHttpInfo.responseHandler);
			}
		}
		tempList.clear();
	}

	private synchronized void failSaveHttp(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		MyLogger.getLogger().d("HttpEqClient failSaveHttp");
		List<SaveHttpInfo> tempList = new ArrayList<SaveHttpInfo>(saveList);
		saveList.clear();
		for (SaveHttpInfo saveHttpInfo : tempList) {
			saveHttpInfo.responseHandler.onFailure(statusCode, headers, responseString, throwable);
		}
		tempList.clear();
	}

	public synchronized void autoRefreshAccessToken() {
		refreshToken = true;
		RequestParams params = new RequestParams();
		params.add("grant_type", "refresh_token");
		params.add("refresh_token", AccountManager.getInstance().getRefresh_token());
		params.add("client_id", "YOUR_CLIENT_ID");
		HttpEqClient.post("/login/oauth/token", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int i, Header[] headers, String s) {
				refreshToken = false;

				JSONObject backJSON = JSONObject.parseObject(s);
				setRefresh_token(backJSON.getString("refresh_token"));
				setAccess_token(backJSON.getString("access_token"));

				doSaveHttp();
			}

			@Override
			public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
				refreshToken = false;
				failSaveHttp(i,headers,s,throwable);
			}
		});
	}

	public void uploadAccountPortrait(final File file) {
		try {
			com.evrerel.ercs.common.utils.xutils.http.RequestParams params = new com.evrerel.ercs.common.utils.xutils.http.RequestParams();
			params.addHeader("Authorization", "Bearer " + AccountManager.getInstance().getAccess_token());
			params.addBodyParameter("file", file);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.PUT,
					HttpEqClient.HTTP_APP_SERVER + "/neas/v1/user/avatar",
					params,
					new RequestCallBack<String>() {

						@Override
						public void onStart() {
						}

						@Override
						public void onLoading(long total, long current, boolean isUploading) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {

							try {
								file.delete();
								org.json.JSONObject jsonObject = new org.json.JSONObject(responseInfo.result);
								long avatarTime = jsonObject.has("avatar_update_time") ? jsonObject.getLong("avatar_update_time") : 0;
								AccountManager.getInstance().getAccount().setAvatarTime(avatarTime);
								EventBus.getDefault().post(new CreateResponseEvent(CreateResponseEvent.CREATE_REPONSE_SUCCESS,""));
								MyLogger.getLogger().e("AccountManager:uploadAccountPortrait:Success");
							} catch (Exception e) {
								MyLogger.getLogger().e("AccountManager:uploadAccountPortrait:JSON parsing failure" + e.toString());
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							MyLogger.getLogger().d("AccountManager:uploadAccountPortrait:failure [" + error.getExceptionCode() + "]" + msg);
							if (error.getExceptionCode() == 401) {
								AccountManager.getInstance().autoRefreshAccessToken();
							}
							EventBus.getDefault().post(new CreateResponseEvent(CreateResponseEvent.CREATE_REPONSE_FAIL, msg));
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void updateAccountName(final String name) {
		RequestParams params = new RequestParams();
		params.add("name", name);
		HttpEqClient.put("/neas/v1/user", params, new TextHttpResponseHandler() {
			public void onSuccess(int i, Header[] headers, String json) {
				try {
					org.json.JSONObject jsonObject = new org.json.JSONObject(json);
					String newName = jsonObject.has("name") ? jsonObject.getString("name") : "";
					if (!newName.equals("")) AccountManager.getInstance().getAccount().setName(newName);
					EventBus.getDefault().post(new AccountUpdateEvent(1, 0));
					MyLogger.getLogger().d("AccountManager:updateAccountName:Success");
				} catch (Exception e) {
					MyLogger.getLogger().e("AccountManager:updateAccountName:JSON parsing failure" + e.toString());
				}
			}

			public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

				AccountUpdateEvent mEvent = new AccountUpdateEvent(1, 1);

				try {
					JSONObject jResponse = JSONObject.parseObject(s);
					MyLogger.getLogger().d("AccountManager:updateAccountName:failure [" + i + "]" + s);
					mEvent.setError_msg(jResponse.getString("error_description"));
				} catch (Exception e) {
					MyLogger.getLogger().d("parseObject error [" + i + "]" + s);
				}
				EventBus.getDefault().post(mEvent);

			}
		});

	}

	public void updateAccountTel(final String tel,String verifyCode) {
		RequestParams requestParams = new RequestParams();
		try {
			requestParams.add("phone", tel);
			requestParams.add("verify_code", DESEncrypt_iv.encrypt(verifyCode));
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpEqClient.put("/neas/v1/user", requestParams, new TextHttpResponseHandler() {
			public void onSuccess(int i, Header[] headers, String json) {
				MyLogger.getLogger().e("AccountManager:updateAccountTel:Success + responseString:" + json);
				try {
					org.json.JSONObject jsonObject = new org.json.JSONObject(json);
					String newTel = jsonObject.has("phone") ? jsonObject.getString("phone") : "";
					if (!newTel.equals("")) AccountManager.getInstance().getAccount().setPhone(newTel);
					EventBus.getDefault().post(new CreateResponseEvent(CreateResponseEvent.CREATE_REPONSE_SUCCESS,""));
					MyLogger.getLogger().e("AccountManager:updateAccountTel:Success");
				} catch (Exception e) {
					MyLogger.getLogger().e("AccountManager:updateAccountTel:JSON parsing failure，response：" + json+",Exception:"+e.toString());
					EventBus.getDefault().post(new CreateResponseEvent(CreateResponseEvent.CREATE_REPONSE_FAIL, json));
				}
			}

			public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
				MyLogger.getLogger().d("AccountManager:updateAccountTel:failure [" + i + "]" + s);
				EventBus.getDefault().post(new CreateResponseEvent(CreateResponseEvent.CREATE_REPONSE_FAIL, s));
			}
		});

	}

	public void updateAccountPsw(final String psw) {
		RequestParams requestParams = new RequestParams();
		try {
			requestParams.add("password", DESEncrypt_iv.encrypt(psw));
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpEqClient.put("/neas/v1/user", requestParams, new TextHttpResponseHandler() {
			public void onSuccess(int i, Header[] headers, String json) {

				EventBus.getDefault().post(new CreateResponseEvent(CreateResponseEvent.CREATE_REPONSE_SUCCESS,""));
				MyLogger.getLogger().e("AccountManager:updateAccountPsw:Success");

			}

			public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
				MyLogger.getLogger().d("AccountManager:updateAccountPsw:failure [" + i + "]" + s);
				EventBus.getDefault().post(new CreateResponseEvent(CreateResponseEvent.CREATE_REPONSE_FAIL, s));
			}
		});

	}

	public void verifyCodeCheck(String tel,String verify_code) {

		RequestParams requestParams = new RequestParams();
		try {
			requestParams.add("to",DESEncrypt_iv.encrypt(tel));
			requestParams.add("code", DESEncrypt_iv.encrypt(verify_code));
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpEqClient.get("/neas/v1/msgs/verify_code", requestParams, new TextHttpResponseHandler() {
			public void onSuccess(int i, Header[] headers, String json) {
				EventBus.getDefault().post(new CreateResponseEvent(CreateResponseEvent.CREATE_REPONSE_SUCCESS,""));
			}

			public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
				EventBus.getDefault().post(new CreateResponseEvent(CreateResponseEvent.CREATE_REPONSE_FAIL,""));
			}
		});
	}

	public void getCorplistByContacts(String json,String tel){

		RequestParams requestParams = new RequestParams();
		requestParams.add("phones", json);
		requestParams.add("my_phone", tel);
		HttpEqClient.post("/neas/v1/users/grouping",requestParams,new TextHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				EventBus.getDefault().post(new GetCorpEvent(GetCorpEvent.CREATE_REPONSE_FAIL,response));
				MyLogger.getLogger().d("AccountManager:getCorlistByContacts:failure ["+statusCode+"]"+response);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				MyLogger.getLogger().e("AccountManager:getCorlistByContacts:Success："+response);
				EventBus.getDefault().post(new GetCorpEvent(GetCorpEvent.CREATE_REPONSE_SUCCESS,response));
			}
		});
	}

	public void approveJoinCorp(final String user_id, final int position) {
		try {
			RequestParams requestParams = new RequestParams();
			JSONArray jsonArray = new JSONArray();
			org.json.JSONObject jsonObject = new org.json.JSONObject();
			jsonObject.put("user_id", user_id);
			jsonArray.put(jsonObject);
			requestParams.put("action", "approve");
			requestParams.put("users", jsonArray.toString());
			HttpEqClient.post("/neas/v1/corps/" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "/users", requestParams, new TextHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
					EventBus.getDefault().post(new AdminApproveOperateEvent(0, 1, response, position));
					MyLogger.getLogger().d("AccountManager:approveJoinCorp:failure [" + statusCode + "]" + response);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String response) {
					MyLogger.getLogger().e("AccountManager:approveJoinCorp:Success：" + response);
					EventBus.getDefault().post(new AdminApproveOperateEvent(0, 0, response, position));
				}
			});
		} catch (Exception e) {

		}
	}

	public void denyJoinCorp(final String user_id,final int position) {
		try {

			RequestParams requestParams = new RequestParams();
			JSONArray jsonArray = new JSONArray();
			org.json.JSONObject jsonObject = new org.json.JSONObject();
			jsonObject.put("user_id", user_id);
			jsonArray.put(jsonObject);
			requestParams.put("action", "deny");
			requestParams.put("users", jsonArray.toString());
			HttpEqClient.post("/neas/v1/corps/" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "/users", requestParams, new TextHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
					EventBus.getDefault().post(new AdminApproveOperateEvent(1, 1,response,position));
					MyLogger.getLogger().d("AccountManager:denyJoinCorp:failure [" + statusCode + "]" + response);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String response) {
					MyLogger.getLogger().e("AccountManager:denyJoinCorp:Success：" + response);
					EventBus.getDefault().post(new AdminApproveOperateEvent(1, 0,response,position));
				}
			});
		} catch (Exception e) {

		}
	}

	public void applyJoinCorp(final String corp_id){
		RequestParams requestParams = new RequestParams();
		HttpEqClient.post("/neas/v1/user/corps/" + corp_id,requestParams,new TextHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				EventBus.getDefault().post(new CorpJoinEvent(CorpJoinEvent.CREATE_REPONSE_FAIL,corp_id));
				MyLogger.getLogger().d("AccountManager:applyJoinCorp:failure [" + statusCode + "]" + response);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				MyLogger.getLogger().e("AccountManager:applyJoinCorp:Success：" + response);
				EventBus.getDefault().post(new CorpJoinEvent(CorpJoinEvent.CREATE_REPONSE_SUCCESS,corp_id));
			}
		});
	}

	public void getAdminCheck(){
		RequestParams requestParams = new RequestParams();
		HttpEqClient.get(HttpEqClient.Corporation.getApproveInfo(),requestParams,new TextHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				EventBus.getDefault().post(new AdminApproveEvent(AdminApproveEvent.ADMIN_APPROVE_REPONSE_FAIL,response));
				MyLogger.getLogger().d("AccountManager:getAdminCheck:failure [" + statusCode + "]" + response);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				MyLogger.getLogger().e("AccountManager:getAdminCheck:Success：" + response);
				EventBus.getDefault().post(new AdminApproveEvent(AdminApproveEvent.ADMIN_APPROVE_REPONSE_SUCCESS,response));
			}
		});
	}

	public String getPhoneContacts() {
		JSONArray jsonArray=new JSONArray();
		ContentResolver resolver=RCSApp.getInstance().getContentResolver();
		Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);

		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {

				//得到手机号码
				String phoneNumber = phoneCursor.getString(0);//PHONES_NUMBER_INDEX
				//当手机号码为空的或者为空字段 跳过当前循环
				phoneNumber=formatPhonenum(phoneNumber);
				if(TextUtils.isEmpty(phoneNumber))
					continue;
				jsonArray.put(phoneNumber);

			}
			phoneCursor.close();
			return jsonArray.toString();
		}else{
			return "[]";
		}
	}


	private String formatPhonenum(String fromString) {
		if (fromString.startsWith("+86")) {
			fromString = fromString.substring(3);
		}
		Pattern p = Pattern.compile("-|\\(|\\)|\\s*|\t|\r|\n");
		Matcher m = p.matcher(fromString);
		fromString = m.replaceAll("");
		return fromString;
	}

	public void queryCard(){
		RequestParams requestParams=new RequestParams();
		HttpEqClient.get(HttpEqClient.getCardUrl()+"?corpId="+AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id(), requestParams, new TextHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				MyLogger.getLogger().i("queryCard:failure ["+statusCode+"]"+response);
				EventBus.getDefault().post(new BusinessCardEvent(BusinessCardEvent.CARD_REQUEST_FAIL,null));

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				MyLogger.getLogger().i("queryCard:Success: "+response);
				parserJsonCardData(response, BusinessCardEvent.CARD_QUERY_SUCCESS);
			}
		});
	}

	public void addCard(String cyContent){
		RequestParams requestParams=new RequestParams();
		requestParams.add("corpId",String.valueOf(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id()));
		requestParams.add("cyContent",cyContent);
		HttpEqClient.post(HttpEqClient.getCardUrl(), requestParams, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				MyLogger.getLogger().i("addCard:failure ["+statusCode+"]"+response);
				EventBus.getDefault().post(new BusinessCardEvent(BusinessCardEvent.CARD_REQUEST_FAIL,null));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				MyLogger.getLogger().i("addCard:Success: "+response);
				parserJsonCardData(response, BusinessCardEvent.CARD_ADD_SUCCESS);
			}
		});
	}

	public void updateCard(String ruleId,String cyContent){

		RequestParams requestParams=new RequestParams();
		requestParams.add("corpId",String.valueOf(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id()));
		requestParams.add("ruleId",ruleId);
		requestParams.add("cyContent", cyContent);
		HttpEqClient.put(HttpEqClient.getCardUrl(), requestParams, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				MyLogger.getLogger().i("updateCard:failure ["+statusCode+"]"+response);
				EventBus.getDefault().post(new BusinessCardEvent(BusinessCardEvent.CARD_REQUEST_FAIL,null));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				MyLogger.getLogger().i("updateCard Success :"+response);
				parserJsonCardData(response, BusinessCardEvent.CARD_UPDATE_SUCCESS);
			}
		});
	}

	public void deleteCard(String ruleId){

		RequestParams requestParams=new RequestParams();
		HttpEqClient.delete(HttpEqClient.getCardUrl()+"?corpId="+AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id()+"&ruleId="+ruleId,requestParams, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				MyLogger.getLogger().i("deleteCard:failure ["+statusCode+"]"+response);
				EventBus.getDefault().post(new BusinessCardEvent(BusinessCardEvent.CARD_REQUEST_FAIL,null));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				MyLogger.getLogger().i("deleteCard:Success: "+response);
				parserJsonCardData(response, BusinessCardEvent.CARD_DELETE_SUCCESS);
			}
		});
	}

	private void parserJsonCardData(String responseString, int cardEventCode) {
		if(TextUtils.isEmpty(responseString)){
			EventBus.getDefault().post(new BusinessCardEvent(BusinessCardEvent.CARD_REQUEST_FAIL,null));
		}else{
			BusinessCardBean cardBean=new BusinessCardBean();
			try {
				org.json.JSONObject jsonObject=new org.json.JSONObject(responseString);
				cardBean.setResultCode(jsonObject.optString("resultCode"));//响应码
				cardBean.setResultDesc(jsonObject.optString("resultDesc"));//响应说明
				if(jsonObject.has("ruleId"))
					cardBean.setRuleID(jsonObject.optString("ruleId"));//名片编号
				if(jsonObject.has("setRules")){
					JSONArray jsonArray=jsonObject.getJSONArray("setRules");
					for (int i = 0; i < jsonArray.length(); i++) {
						cardBean.setRuleID(jsonArray.getJSONObject(i).optString("ruleID"));
						cardBean.setSign(jsonArray.getJSONObject(i).optString("sign"));
					}
				}
				//添加名片特殊参数结果
				if(jsonObject.has("corpUserList")){
					JSONArray jsonArray=jsonObject.getJSONArray("corpUserList");
					for (int i = 0; i < jsonArray.length(); i++) {
						cardBean.setPhoneNumber(jsonArray.getJSONObject(i).optString("phoneNumber"));
						cardBean.setOprResult(jsonArray.getJSONObject(i).optString("oprResult"));
						cardBean.setOprDescription(jsonArray.getJSONObject(i).optString("oprDescription"));
					}
				}
				if(cardBean.getResultCode().equals("HY0001")){
					EventBus.getDefault().post(new BusinessCardEvent(BusinessCardEvent.CARD_ERROR_REASON,cardBean));
				}else if(cardBean.getResultCode().equals("000000")||cardEventCode==BusinessCardEvent.CARD_QUERY_SUCCESS){
					EventBus.getDefault().post(new BusinessCardEvent(cardEventCode,cardBean));
				}else{
					EventBus.getDefault().post(new BusinessCardEvent(BusinessCardEvent.CARD_ERROR_REASON,cardBean));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				EventBus.getDefault().post(new BusinessCardEvent(BusinessCardEvent.CARD_REQUEST_FAIL,null));
			}
		}
	}
	private class SaveHttpInfo {
		public HttpEqClient.HttpType httpType;
		public String url;
		public long IfModifiedSince;
		public RequestParams params;
		public StringEntity stringEntity;
		public TextHttpResponseHandler responseHandler;
	}
}
