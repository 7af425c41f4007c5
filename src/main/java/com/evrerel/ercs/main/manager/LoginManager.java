/*
 * Runs the account login flow against the HTTP API through a lazily created singleton, with every
 * network call asynchronous and each outcome reported as an EventBus event rather than a return
 * value. The token request creates a fresh account holding the user id, and the corporation list
 * and corporation login calls then write into that same account, so they must come after it.
 * Corporation login or refresh stores the chosen corporation, which initConfig,
 * startMessageService, getDiscoverInfo and getContactsStates read back from the account.
 * Leave-state requests share a throttle made of RCSApp.lastUpdateContactsStatesTime and the last
 * requested corporation id, while logOut and release tear the session down.
 */
package com.evrerel.ercs.main.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.event.main.AuthoGrantEvent;
import com.evrerel.ercs.app.event.main.LoginResponseEvent;
import com.evrerel.ercs.app.event.main.MainSuicideEvent;
import com.evrerel.ercs.common.utils.DESEncrypt_iv;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.contact.ContactMgr;
import com.evrerel.ercs.contact.bean.ContactStates;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.main.activity.LoginActivity;
import com.evrerel.ercs.main.activity.MainTabActivity;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.message.service.MessageService;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.DESEncrypt;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tencent.bugly.crashreport.CrashReport;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class LoginManager {

    /**
     * Created on first use by getInstance and never reset in this class.
     */
    private static LoginManager mLoginManager = null;

    /**
     * Corporation id of the last leave-state request that was actually sent; starts at 0, so the
     * first call for any nonzero id counts as a change of corporation.
     */
    private long mLastContactsStatesCorpId = 0;

    /**
     * Values for the grantType argument of getLoginAccessTokenAsync, sent unchanged as the
     * grant_type form field.
     */
    public static final String LOGIN_GRANTTYPE_PASSWORD = "password";
    public static final String LOGIN_GRANTTYPE_VERIFYCODE = "verify_code";

    private LoginManager() {
    }

    /**
     * The second null check inside the class lock stops two threads that both saw null from each
     * building an instance.
     */
    public static LoginManager getInstance() {
        if (mLoginManager == null) {
            synchronized (LoginManager.class) {
                if (mLoginManager == null) {
                    mLoginManager = new LoginManager();
                }
            }
        }
        return mLoginManager;
    }
    /**
     * 获取登录的accesstoken
     *
     * @param username  登录信息
     * @param password
     * @param grantType
     */
    public void getLoginAccessTokenAsync(String username, String password, String grantType){
        // grant_type is sent as given, while username and password are DES-encrypted with the iv
        // helper before they go into the form.
        RequestParams requestParams = new RequestParams();
        requestParams.add("grant_type", grantType);
        // If encryption throws, only the stack trace is printed and the request is still posted
        // without whichever field had not been added yet.
        try {
            requestParams.add("username", DESEncrypt_iv.encrypt(username));
            requestParams.add("password", DESEncrypt_iv.encrypt(password));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The first argument of LoginResponseEvent tags this step as 0; across this class the
        // second argument is 0 on success paths and 1 on failure paths, and a failure carries the
        // server's response body.
        HttpEqClient.post("/login/oauth/token", requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                MyLogger.getLogger().d("LoginManager:getLoginAccessTokenAsync:failure [" + i + "]" + s);
                EventBus.getDefault().post(new LoginResponseEvent(0,1,s));
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                try{
                    MyLogger.getLogger().d("LoginManager:getLoginAccessTokenAsync:success [" + i + "]");
                    // The tokens go to AccountManager, and any exception while reading the body is
                    // turned into the same failure event with the text "JSON parsing failure".
                    JSONObject jsonObject = JSONObject.parseObject(s);
                    AccountManager.getInstance().setAccess_token(jsonObject.getString("access_token"));
                    AccountManager.getInstance().setRefresh_token(jsonObject.getString("refresh_token"));
                    // A new Account holding only the user id replaces the current one, so
                    // corporation data from an earlier login is not kept.
                    Account account = new Account();
                    account.setUserId(jsonObject.getString("user_id"));
                    AccountManager.getInstance().setAccount(account);
                    EventBus.getDefault().post(new LoginResponseEvent(0,0,s));
                }catch (Exception e){
                    EventBus.getDefault().post(new LoginResponseEvent(0,1,"JSON parsing failure"));
                    MyLogger.getLogger().e("LoginManager:getLoginAccessTokenAsync:JSON parsing failure" + e.toString());
                }
            }
        });
    }

    /**
     * 获取企业列表
     */
    public void getCorporationListAsync(){
        // GET with no parameters; the body must be a JSON array of corporation objects, and the
        // result is reported with step tag 2.
        HttpEqClient.get("/neas/v1/user/corps",null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                MyLogger.getLogger().d("LoginManager:getCorporationListAsync:failure [" + i + "]" + s);
                EventBus.getDefault().post(new LoginResponseEvent(2,1,s));
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // Each element is mapped field by field: getIntValue and getBooleanValue give 0
                // and false for missing keys, while config stays null when absent.
                try {
                    List<Corporation> corporations = new ArrayList<Corporation>();
                    JSONArray corpJsonArrary = JSONArray.parseArray(s);
                    int len = corpJsonArrary.size();
                    for (int m = 0; m < len; m++) {
                        JSONObject corpJsonObj = corpJsonArrary.getJSONObject(m);
                        Corporation corp = new Corporation();
                        corp.setCorp_id(corpJsonObj.getLong("corp_id"));
                        corp.setCorp_name(corpJsonObj.getString("corp_name"));
                        corp.setCorp_logo(corpJsonObj.getString("corp_logo"));
                        corp.setCity(corpJsonObj.getString("city"));
                        corp.setProvince(corpJsonObj.getString("province"));
                        corp.setRoot_dept_id(corpJsonObj.getIntValue("root_dept_id"));
                        corp.setUser_state(corpJsonObj.getIntValue("user_state"));
                        corp.setLast_login(corpJsonObj.getBooleanValue("last_login"));
                        corp.setStatus(corpJsonObj.getString("status"));
                        corp.setLicense(corpJsonObj.getString("license"));
                        corp.setAdmins(corpJsonObj.getString("admins"));
                        corp.setUsers_cnt(corpJsonObj.getIntValue("users_cnt"));
                        corp.setStatus(corpJsonObj.getString("status"));
                        corp.setConfigInfo(corpJsonObj.containsKey("config")?corpJsonObj.getString("config"):null);
                        corp.setAuthed(corpJsonObj.getInteger("authed"));
                        corporations.add(corp);
                    }
                    // The parsed list replaces the account's list as a whole; this needs the
                    // account created by the token step, and any exception here is reported as the
                    // parsing failure event.
                    AccountManager.getInstance().getAccount().setCorporationList(corporations);
                    MyLogger.getLogger().d("LoginManager:getCorporationListAsync:success [" + i + "]" + s);
                    EventBus.getDefault().post(new LoginResponseEvent(2, 0, s));
                }catch (Exception e){
                    MyLogger.getLogger().e("LoginManager:getCorporationListAsync:JSON parsing failure" + e.toString());
                    EventBus.getDefault().post(new LoginResponseEvent(2,1,"JSON parsing failure"));
                }
            }
        });
    }
    /**
     * 登录corporation
     *
     * @param corp_id 企业id
     */
    public void setLogingetCorporation(long corp_id) {
        MyLogger.getLogger().d("LoginManager :set Login Corporation "+",corp id is " + corp_id);
        RequestParams requestParams = new RequestParams();
        requestParams.add("corp_id",String.valueOf(corp_id));
        // POST selects the corporation on the server, and the response describes it; results carry
        // step tag 3.
        HttpEqClient.post("/neas/v1/user/login_corp", requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                MyLogger.getLogger().d("LoginManager:setLogingetCorporation:failure [" + i + "]" + s);
                EventBus.getDefault().post(new LoginResponseEvent(3,1,s));
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                MyLogger.getLogger().d("LoginManager:setLogingetCorporation:success [" + i + "]" + s);
                try {
                    // Mapped like a list entry, except last_login is forced to true because this
                    // is the corporation just logged into.
                    JSONObject jsonObject = JSONObject.parseObject(s);
                    Corporation corp = new Corporation();
                    corp.setCorp_id(jsonObject.getLong("corp_id"));
                    corp.setCorp_name(jsonObject.getString("corp_name"));
                    corp.setCorp_logo(jsonObject.getString("corp_logo"));
                    corp.setCity(jsonObject.getString("city"));
                    corp.setProvince(jsonObject.getString("province"));
                    corp.setRoot_dept_id(jsonObject.getIntValue("root_dept_id"));
                    corp.setUser_state(jsonObject.getIntValue("user_state"));
                    corp.setLast_login(true);
                    corp.setStatus(jsonObject.getString("status"));
                    corp.setLicense(jsonObject.getString("license"));
                    corp.setAdmins(jsonObject.getString("admins"));
                    corp.setUsers_cnt(jsonObject.getIntValue("users_cnt"));
                    corp.setStatus(jsonObject.getString("status"));
                    corp.setAuthed(jsonObject.getIntValue("authed"));
                    corp.setConfigInfo(jsonObject.containsKey("config")?jsonObject.getString("config"):null);
                    // Only an ACTIVE corporation is checked: its license field is itself a JSON
                    // string whose "end" is compared with currentTimeMillis, so it is in
                    // milliseconds. With end 1000 and any later clock, status becomes EXPIRED, and
                    // a missing "end" reads as 0 with the same result.
                    if("ACTIVE".equals(corp.getStatus())){
                        JSONObject licenseJSONObj = JSONObject.parseObject(corp.getLicense());
                        long endTime = licenseJSONObj.getLongValue("end");
                        if(System.currentTimeMillis() > endTime){
                            corp.setStatus("EXPIRED");
                        }
                    }
                    // The corporation is stored and saved first, because updateSystemConfTel and
                    // getContactsStates read the login corporation back from the account.
                    AccountManager.getInstance().getAccount().setLoginCorporation(corp);
                    AccountManager.getInstance().getAccount().save();
                    ContactMgr.getInstance().updateSystemConfTel();
                    // The app cache is cleared once the new corporation is saved.
                    RCSApp.getInstance().clearCache();
                    // May send nothing if the same corporation was queried within the last minute.
                    getContactsStates(corp.getCorp_id());
                    // Success is posted before the HTTP client is reinitialised and the discover
                    // data is fetched; that later fetch posts its own AuthoGrantEvent.
                    EventBus.getDefault().post(new LoginResponseEvent(3, 0, s));
                    HttpEqClient.reInit();
                    getDiscoverInfo(corp.getCorp_id());
                } catch (Exception e) {
                    MyLogger.getLogger().e("LoginManager:setCorporationAndLoginAsync:JSON parsing failure" + e.toString());
                    EventBus.getDefault().post(new LoginResponseEvent(3,1,"JSON parsing failure"));
                }
            }
        });
    }

    /**
     * 获取企业信息
     *
     * @param corp_id
     */
    public void getCorporationInfo(long corp_id) {
        // Refreshes the current login corporation through a GET on the same path, reporting
        // through AuthoGrantEvent(true or false) instead of LoginResponseEvent.
        RequestParams requestParams = new RequestParams();
        requestParams.add("corp_id",String.valueOf(corp_id));
        HttpEqClient.get("/neas/v1/user/login_corp",requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                MyLogger.getLogger().d("LoginManager:getCorporationInfo:failure [" + i + "]" + s);
                EventBus.getDefault().post(new AuthoGrantEvent(false));
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // Same mapping and license expiry check as the corporation login, with last_login
                // forced to true.
                try {
                    MyLogger.getLogger().d("LoginManager:getCorporationInfo:success [" + i + "]" + s);
                    JSONObject corpJsonObj = JSONObject.parseObject(s);
                    Corporation corporation = new Corporation();
                    corporation.setCorp_id(corpJsonObj.getLong("corp_id"));
                    corporation.setCorp_name(corpJsonObj.getString("corp_name"));
                    corporation.setCorp_logo(corpJsonObj.getString("corp_logo"));
                    corporation.setCity(corpJsonObj.getString("city"));
                    corporation.setProvince(corpJsonObj.getString("province"));
                    corporation.setRoot_dept_id(corpJsonObj.getIntValue("root_dept_id"));
                    corporation.setUser_state(corpJsonObj.getIntValue("user_state"));
                    corporation.setLast_login(true);
                    corporation.setStatus(corpJsonObj.getString("status"));
                    corporation.setLicense(corpJsonObj.getString("license"));
                    corporation.setAdmins(corpJsonObj.getString("admins"));
                    corporation.setUsers_cnt(corpJsonObj.getIntValue("users_cnt"));
                    corporation.setAuthed(corpJsonObj.getIntValue("authed"));
                    corporation.setConfigInfo(corpJsonObj.containsKey("config")?corpJsonObj.getString("config"):null);
                    if("ACTIVE".equals(corporation.getStatus())){
                        JSONObject licenseJSONObj = JSONObject.parseObject(corporation.getLicense());
                        long endTime = licenseJSONObj.getLongValue("end");
                        if(System.currentTimeMillis() > endTime){
                            corporation.setStatus("EXPIRED");
                        }
                    }
                    AccountManager.getInstance().getAccount().setLoginCorporation(corporation);
                    AccountManager.getInstance().getAccount().save();
                    getContactsStates(corporation.getCorp_id());
                    ContactMgr.getInstance().updateSystemConfTel();
                    EventBus.getDefault().post(new AuthoGrantEvent(true));
                    // The corporation update time is recorded only after the refresh succeeds and
                    // the success event is posted.
                    AccountManager.getInstance().setUpdateCorporationTime();
                    HttpEqClient.reInit();
                    getDiscoverInfo(corporation.getCorp_id());
                } catch (Exception e) {
                    // Any exception in the success path, including from the calls after parsing,
                    // posts AuthoGrantEvent(false).
                    MyLogger.getLogger().e("LoginManager:getCorporationInfo:JSON parsing failure" + e.toString());
                    EventBus.getDefault().post(new AuthoGrantEvent(false));
                }
            }
        });
    }

    /**
     * Merges the discover response into the login corporation's config JSON; a failed request and
     * an empty body both leave the config as it was, and no event is posted in those cases.
     */
    public void getDiscoverInfo(long corp_id) {
        RequestParams requestParams = new RequestParams();
        requestParams.add("corp_id",String.valueOf(corp_id));
        HttpEqClient.get(HttpEqClient.Corporation.getDiscover(),requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                if(s == null || s.equals("")){
                    return;
                }
                // Writes into whichever corporation is the login corporation when the response
                // arrives, not one looked up by corp_id.
                Corporation corp = AccountManager.getInstance().getAccount().getLoginCorporation();
                String configInfo = corp.getConfigInfo() ;
                JSONObject configInfoJson;
                // When there is no config yet, an object with an empty "more" is built so the puts
                // below have a target.
                if(!TextUtils.isEmpty(configInfo)){
                     configInfoJson = JSON.parseObject(corp.getConfigInfo());
                }else{
                    configInfoJson = new JSONObject();
                    configInfoJson.put("more",new JSONObject());
                }

                // For example, with no config, a body holding "banners" and "apps" arrays gives a
                // config of more.ads set to the banners and more.apps set to the apps.
                JSONObject jsonObject = JSON.parseObject(s);
                configInfoJson.getJSONObject("more").put("ads",jsonObject.getJSONArray("banners"));
                configInfoJson.getJSONObject("more").put("apps",jsonObject.getJSONArray("apps"));
                corp.setConfigInfo(configInfoJson.toJSONString());
                AccountManager.getInstance().getAccount().setLoginCorporation(corp);
                AccountManager.getInstance().getAccount().save();
                // AuthoGrantEvent(true) is posted here too, so a successful getCorporationInfo can
                // be followed by a second true event.
                EventBus.getDefault().post(new AuthoGrantEvent(true));
            }
        });
    }

    /**
     * 发送验证码
     *
     * @param tel     电话号码
     * @param time
     */
    public void sendVerifyCodeAsync(String tel, int time){
        // expires_in is the time argument as a decimal string; results carry step tag 4.
        RequestParams requestParams = new RequestParams();
        requestParams.add("to", tel);
        requestParams.add("expires_in", time+"");
        HttpEqClient.post("/neas/v1/msgs/verify_code", requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                MyLogger.getLogger().d("LoginManager:sendVerifyCodeAsync:failure [" + i + "]" + s);
                EventBus.getDefault().post(new LoginResponseEvent(4,1,s));
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // The body is not parsed; success only forwards it in the event.
                try{
                    MyLogger.getLogger().d("LoginManager:sendVerifyCodeAsync:success [" + i + "]" + s);
                    EventBus.getDefault().post(new LoginResponseEvent(4,0,s));
                }catch (Exception e){
                    MyLogger.getLogger().e("LoginManager:sendVerifyCodeAsync:JSON parsing failure" + e.toString());
                    EventBus.getDefault().post(new LoginResponseEvent(4,1,"JSON parsing failure"));
                }
            }
        });
    }

    /**
     * 退出登录
     * @param context
     */
    public void logOut(Context context) {
        // The calling activity is finished before other teardown, and MainSuicideEvent is then
        // posted to its subscribers.
        if(context instanceof Activity){
            ((Activity) context).finish();
        }
        EventBus.getDefault().post(new MainSuicideEvent());
        MessageService.stopMessageService(context);
        // The phone is read before the stored accounts are removed and passed on to the login
        // screen; the saved phone is used when it is null or empty.
        String loginNumber = AccountManager.getInstance().getAccount().getPhone();
        if(TextUtils.isEmpty(loginNumber)){
            loginNumber = AccountManager.getInstance().getAccount().getSavePhone();
        }
        // Stored accounts are removed, the IM session is logged out and conversation ids are
        // cleared before the login screen starts.
        Preferences.getIntance(context).removeAllAccount();
        CMIMHelper.getCmAccountManager().doLogOut();
        MsgUtils.clearConvertionId();
        LoginActivity.startByLogout(context,loginNumber);
    }

    /**
     * 退出程序
     * @param context
     */
    public void release(Context context){
        // Unlike logOut, stops only the message service and IM session: stored accounts stay and
        // no screen is opened.
        MyLogger.getLogger().d("LoginManager release");
        MessageService.stopMessageService(context);
        CMIMHelper.getCmAccountManager().doLogOut();
    }

    /**
     * 登录成功后的一些初始化调用
     * @param context
     */
    public void initAccountDataAfterLogin(Context context) {
        // initConfig runs first, so the database named for this user and corporation is set before
        // the DAO cleanups and the first contact load.
        MyLogger.getLogger().d("LoginManager:initAccountDataAfterLogin");
        initConfig();
        updateDbInfo();
        ContactMgr.getInstance().firstLoad();
    }

    /**
     * Two database cleanups run on every login: the mail entrance conversation is deleted and
     * contacts with empty names are updated.
     */
    private void updateDbInfo() {
        MyLogger.getLogger().d("LoginManager:updateDbInfo");
        ConversationDaoHelper.getInstance().deleteMailEntrance();
        ContactDaoHelper.getInstance().updateEmptyName();
    }

    /**
     * 初始化地址、数据库设置
     */
    public void initConfig() {
        // Returns without doing anything when there is no account or login corporation;
        // initAccountDataAfterLogin still goes on with the other steps.
        if(AccountManager.getInstance().getAccount()==null || AccountManager.getInstance().getAccount().getLoginCorporation()==null){
            MyLogger.getLogger().d("LoginManager:initConfig, but account is null");
            return;
        }
        MyLogger.getLogger().d("LoginManager:initConfig");
        MsgUtils.clearConvertionId();
        long corp_id = AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
        // For user "42" in corporation 7 the database is "42_7.db", and the same "42_7" key is
        // used for the account files below.
        DbManager.setDataBaseNameAndInit(AccountManager.getInstance().getAccount().getUserId() + "_" + corp_id + ".db");
        // Subject to the one-minute throttle in getContactsStates.
        getContactsStates(corp_id);
        // Crash reports are tagged with the DES-encrypted phone.
        CrashReport.setUserId(DESEncrypt.encrypt(AccountManager.getInstance().getAccount().getPhone()));
        FileUtil.initAccountFile(AccountManager.getInstance().getAccount().getUserId()+"_"+AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
    }

    /**
     * 启动服务
     */
    public void startMessageService(Context context) {
        // The service gets the application context, the userId_corpId key and the refresh token;
        // any exception is only printed, and MainTabActivity starts either way.
        try {
            MyLogger.getLogger().d("LoginManager:startMessageService");
            MessageService.startMessageService(RCSApp.getInstance(), AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id(),AccountManager.getInstance().getRefresh_token());
        } catch (Exception e) {
            e.printStackTrace();
        }
        MainTabActivity.startActivity(context, getClass().getSimpleName());
    }

    /**
     * 获取联系人的请假状态
     * @param corpId
     */
    public void getContactsStates(final long corpId) {

        //在1分钟之内不重复请求此接口
        long currentTime = System.currentTimeMillis();
        // Request at t=100s for corporation 7 is sent; for 7 at t=130s it returns because 30000 ms
        // is under 60000; for 7 at t=165s it is sent; for 8 at any time it is sent. The stored
        // time is set before the request, so a failed request still counts.
        if (RCSApp.lastUpdateContactsStatesTime == 0 || corpId != mLastContactsStatesCorpId) {
            RCSApp.lastUpdateContactsStatesTime = currentTime;
        } else if (currentTime - RCSApp.lastUpdateContactsStatesTime < 60 * 1000L) {
            return;
        } else {
            RCSApp.lastUpdateContactsStatesTime = currentTime;
        }
        mLastContactsStatesCorpId = corpId;
        MyLogger.getLogger().d("LoginManager :get ContactsStates "+",corp id is " + corpId);
        MyLogger.getLogger().d("LoginManager :get ContactsStates "+",time is " + RCSApp.lastUpdateContactsStatesTime);
        RequestParams requestParams = new RequestParams();
        requestParams.add("corp_id", String.valueOf(corpId));
        requestParams.add("user_id", AccountManager.getInstance().getAccount().getUserId());
        HttpEqClient.get("/attendance/leave/list", requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                MyLogger.getLogger().e("LoginManager:getContactsStates:failure [" + i + "]" + s);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                MyLogger.getLogger().e("LoginManager:getContactsStates:Success [" + i + "]" + s);
                try {
                    boolean  selfOnLeave=false;
                    // The body is an object whose "list" array holds one leave entry per user.
                    JSONArray jsonArray = JSONObject.parseObject(s).getJSONArray("list");
                    List<ContactStates> list = new ArrayList<>();
                    for(int j=0;j<jsonArray.size();j++)
                    {
                        JSONObject js = jsonArray.getJSONObject(j);
                        ContactStates states = new ContactStates();
                        // The entry's user id is turned into a string to compare with the
                        // account's id; on a match the flag "is_leave" + corpId + "_" + userId,
                        // such as "is_leave7_42", is committed as true.
                        String id=""+js.getLong("user_id");
                        states.setEnd_time(js.getString("end_time"));
                        states.setStart_time(js.getString("start_time"));
                        states.setState(js.getString("state"));
                        states.setUser_id(js.getLong("user_id"));
                        if(!TextUtils.isEmpty(id) && id.equals(AccountManager.getInstance().getAccount().getUserId()))
                        {
                            RCSApp.getInstance().getPreferences().edit().putBoolean("is_leave"+AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_" + AccountManager.getInstance().getAccount().getUserId(), true).commit();
                            selfOnLeave=true;
                        }
                        list.add(states);
                    }
                    // When no entry matches the current user, the flag is committed as false, so
                    // it always follows the latest list.
                    if(!selfOnLeave)
                        RCSApp.getInstance().getPreferences().edit().putBoolean("is_leave"+AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id() + "_" + AccountManager.getInstance().getAccount().getUserId(), false).commit();
                    // The parsed list replaces the corporation's states and is saved; a parse
                    // failure is only logged, with no event.
                    AccountManager.getInstance().getAccount().getLoginCorporation().setStatesList(list);
                    AccountManager.getInstance().getAccount().save();
                } catch (Exception e) {
                    MyLogger.getLogger().e("LoginManager:getContactsStates:failure  "+e.toString());
                }
            }
        });
    }

}
