/*
 * Sends three registration requests to the server through HttpEqClient (creating the user,
 * creating a team, setting the password) and reports each outcome asynchronously as an EventBus
 * event rather than a return value. Every event pairs code 0 for success or 1 for failure with the
 * raw response, an extracted value or a message. Only registerAccount writes shared state: it
 * stores tokens and a new Account in AccountManager before it posts success.
 */
package com.evrerel.ercs.main.manager;

import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.app.event.main.CreateResponseEvent;
import com.evrerel.ercs.app.event.main.RegisterPswEvent;
import com.evrerel.ercs.app.event.main.RegisterResponseEvent;
import com.evrerel.ercs.common.utils.DESEncrypt_iv;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.bean.RegstierInfo;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;

public class RegisterManager {

    /**
     * Lazily created single instance, read without a lock and written only under the class lock in
     * getInstance.
     */
    private static RegisterManager mRegisterManager;

    private RegisterManager() {
    }

    /**
     * Double-checked locking: the outer null test skips locking once the instance exists, and the
     * inner test keeps two threads that both saw null from each building one.
     */
    public static RegisterManager getInstance() {
        if (mRegisterManager == null) {
            synchronized (RegisterManager.class) {
                if (mRegisterManager == null) {
                    mRegisterManager = new RegisterManager();
                }
            }
        }
        return mRegisterManager;
    }

    /**
     * Callers must subscribe to RegisterResponseEvent on EventBus, because the result arrives
     * later from the HTTP callback, not from this call.
     */
    public void registerAccount(RegstierInfo regstierInfo, String verify_code) {
        RequestParams requestParams = new RequestParams();
        requestParams.add("name",regstierInfo.getName());
        requestParams.add("phone",regstierInfo.getTel());
        // If encryption throws, the stack trace is printed and the request is still sent, just
        // without a verify_code field.
        try {
            requestParams.add("verify_code", DESEncrypt_iv.encrypt(verify_code));
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpEqClient.post("/neas/v1/users", requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().d("RegisterManager:registerAccount:failure [" + statusCode + "]" + responseString);
                // Unlike the other two requests, this failure event carries the server's raw
                // response body instead of a fixed message.
                EventBus.getDefault().post(new RegisterResponseEvent(1, responseString));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                JSONObject jsonObject;
                try {

                    jsonObject = JSONObject.parseObject(responseString);
                    // Success needs no "error" key and a "token_info" object; e.g.
                    // {"user_id":"7","token_info":{...}} stores tokens, while {"error":...}
                    // forwards its error_description.
                    if (!jsonObject.containsKey("error")) {
                        MyLogger.getLogger().d("RegisterManager:registerAccount:success [" + statusCode + "]");
                       if (jsonObject.containsKey("token_info")){
                           MyLogger.getLogger().d("RegisterManager:accesstoken received");
                           // Tokens and the saved account are set before the success event is
                           // posted, so a subscriber reacting to code 0 already finds them in
                           // AccountManager.
                           AccountManager.getInstance().setAccess_token(jsonObject.getJSONObject("token_info").getString("access_token"));
                           AccountManager.getInstance().setRefresh_token(jsonObject.getJSONObject("token_info").getString("refresh_token"));


                           // A fresh Account holding only the returned user_id replaces the
                           // current one in AccountManager and is persisted via save().
                           Account account = new Account();
                           account.setUserId(jsonObject.getString("user_id"));
                           AccountManager.getInstance().setAccount(account);
                           AccountManager.getInstance().getAccount().save();

                           EventBus.getDefault().post(new RegisterResponseEvent(0, responseString));
                       }else{
                           EventBus.getDefault().post(new RegisterResponseEvent(1, "token_info 不存在!"));
                       }

                    } else {
                        EventBus.getDefault().post(new RegisterResponseEvent(1, jsonObject.getString("error_description")));
                    }
                } catch (Exception e) {
                    // Any exception while parsing or storing, including a body that is not JSON,
                    // becomes a generic failure event.
                    EventBus.getDefault().post(new RegisterResponseEvent(1, "数据解析异常"));
                    MyLogger.getLogger().e("RegisterManager:registerAccount:JSON parsing failure" + e.toString());
                }
            }
        });
    }

    /**
     * Success is decided only by a corp_id key in the response, and its value becomes the event
     * payload.
     */
    public void createNewTeam(String corp_name, String invite_code) {
        RequestParams requestParams = new RequestParams();
        requestParams.add("corp_name", corp_name);
        requestParams.add("code", invite_code);

        HttpEqClient.post("/neas/v1/user/corps/", requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().d("RegisterManager:createNewTeam:failure [" + statusCode + "]" + responseString);
                EventBus.getDefault().post(new CreateResponseEvent(1, "请求失败，请重新操作"));
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObject.parseObject(s);
                    if (jsonObject.containsKey("corp_id")) {
                        MyLogger.getLogger().d("RegisterManager:createNewTeam:success [" + i + "]" + s);
                        EventBus.getDefault().post(new CreateResponseEvent(0, jsonObject.getString("corp_id")));
                    } else {
                        // Without corp_id the error_description value is forwarded; fastjson's
                        // getString gives null if the server sent none.
                        EventBus.getDefault().post(new CreateResponseEvent(1, jsonObject.getString("error_description")));
                    }
                } catch (Exception e) {
                    EventBus.getDefault().post(new CreateResponseEvent(1, "数据解析异常"));
                    MyLogger.getLogger().e("RegisterManager:createNewTeam:JSON parsing failure" + e.toString());
                }
            }
        });
    }


    /**
     * Sends the password by PUT; as in registerAccount, a failed encryption still sends the
     * request, here with no password field.
     */
    public void registerPsw(String password) {
        RequestParams requestParams = new RequestParams();
        try {
            requestParams.add("password", DESEncrypt_iv.encrypt(password));
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpEqClient.put("/neas/v1/user", requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().d("RegisterManager:registerPsw:failure [" + statusCode + "]" + responseString);
                EventBus.getDefault().post(new RegisterPswEvent(1, "请求失败，请重新操作"));
            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObject.parseObject(s);
                    // A user_id key marks success, and the whole response body is passed on in the
                    // RegisterPswEvent.
                    if (jsonObject.containsKey("user_id")) {
                        MyLogger.getLogger().d("RegisterManager:registerPsw:success [" + i + "]" + s);
                        EventBus.getDefault().post(new RegisterPswEvent(0, s));
                    } else {
                        EventBus.getDefault().post(new RegisterPswEvent(1, jsonObject.getString("error_description")));
                    }
                } catch (Exception e) {
                    EventBus.getDefault().post(new RegisterPswEvent(1, "数据解析异常"));
                    MyLogger.getLogger().e("RegisterManager:registerPsw:JSON parsing failure" + e.toString());
                }
            }
        });
    }
}
