/*
 * Sends three authentication-related HTTP requests through HttpEqClient and reports each outcome
 * asynchronously as an EventBus event instead of returning a value. Callers invoke a method on the
 * singleton and subscribe to GetAuthStatesEvent, AuthorizeEvent or ResourcesStatesEvent to learn
 * the result. Every event carries result 1 for success or 0 for failure. A network failure always
 * yields 0. The two GET handlers also parse the body with fastjson and turn a parse exception into
 * 0, while the POST handler reports 1 for any successful response without reading the body.
 */
package com.evrerel.ercs.auth.manager;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.evrerel.ercs.app.event.authentication.AuthorizeEvent;
import com.evrerel.ercs.app.event.authentication.GetAuthStatesEvent;
import com.evrerel.ercs.app.event.authentication.ResourcesStatesEvent;
import com.evrerel.ercs.auth.bean.AuthResourcesStates;
import com.evrerel.ercs.auth.bean.AuthorizeStateBean;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;

/**
 *认证相关请求管理
 */
public class AuthMgr {

    private static final String TAG = "AttendanceMgr";

    /**
     * Created lazily by getInstance and then shared by all callers.
     */
    private static AuthMgr INSTANCE = null;

    /**
     * Both the static synchronized modifier and the inner block lock AuthMgr.class, so concurrent
     * first calls still create a single instance.
     */
    public static synchronized AuthMgr getInstance() {
        synchronized (AuthMgr.class) {
            if (INSTANCE == null) {
                INSTANCE = new AuthMgr();
            }
        }
        return INSTANCE;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private AuthMgr() {

    }

    /**
     * Issues a GET with no parameters to the same Corporation.authorize() URL that authorization
     * POSTs to, and answers through GetAuthStatesEvent.
     */
    public void getAuthStates() {

        RequestParams requestParams = new RequestParams();
        HttpEqClient.get(HttpEqClient.Corporation.authorize(), requestParams, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().i("AuthMgr:getAuthStates:failed responseString:" + responseString);
                GetAuthStatesEvent mEvent = new GetAuthStatesEvent();
                // A result-0 event carries no state, so subscribers must check the result before
                // reading the state.
                mEvent.setResult(0);
                EventBus.getDefault().post(mEvent);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                MyLogger.getLogger().i("AuthMgr:getAuthStates:success responseString:" + responseString);
                // As in getResourcesStates, a parse exception here is turned into a result-0 event,
                // so subscribers always hear back once.
                AuthorizeStateBean states;
                try {
                    // fastjson maps the body's fields onto AuthorizeStateBean, and malformed JSON
                    // throws into the catch below.
                    states = JSON.parseObject(responseString, AuthorizeStateBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    GetAuthStatesEvent mEvent = new GetAuthStatesEvent();
                    mEvent.setResult(0);
                    EventBus.getDefault().post(mEvent);
                    return;
                }
                GetAuthStatesEvent mEvent = new GetAuthStatesEvent();
                // Only this path attaches the parsed bean, paired with result 1.
                mEvent.setResult(1);
                mEvent.setstate(states);
                EventBus.getDefault().post(mEvent);
            }
        });
    }


    /**
     * Each argument is sent only when it is non-empty, so null or "" is left out of the form body
     * entirely; for example, authorization(null, "", "abc") posts only QRCode=abc.
     */
    public void authorization(String urlBig, String urlSmall, String QRCode) {
        RequestParams requestParams = new RequestParams();
        if (!TextUtils.isEmpty(urlBig))
            requestParams.add("license_pic_big", urlBig);
        if (!TextUtils.isEmpty(urlSmall))
            requestParams.add("license_pic_small", urlSmall);
        if (!TextUtils.isEmpty(QRCode))
            requestParams.add("QRCode", QRCode);
        HttpEqClient.post(HttpEqClient.Corporation.authorize(), requestParams, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().i("AuthMgr:authorization:failed responseString:" + responseString);
                AuthorizeEvent mEvent = new AuthorizeEvent();
                mEvent.setResult(0);
                EventBus.getDefault().post(mEvent);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                MyLogger.getLogger().i("AuthMgr:authorization:sucess responseString:" + responseString);
                // The body is logged but not parsed, so any response the client treats as success
                // becomes result 1 whatever its content.
                AuthorizeEvent mEvent = new AuthorizeEvent();
                mEvent.setResult(1);
                EventBus.getDefault().post(mEvent);
            }
        });
    }

    /**
     * Issues a GET to Corporation.getResources() and answers through ResourcesStatesEvent,
     * carrying an AuthResourcesStates bean on success.
     */
    public void getResourcesStates() {
        RequestParams requestParams = new RequestParams();
        HttpEqClient.get(HttpEqClient.Corporation.getResources(), requestParams, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyLogger.getLogger().i("AuthMgr:getResourcesStates:failed responseString:" + responseString);
                ResourcesStatesEvent mEvent = new ResourcesStatesEvent();
                mEvent.setResult(0);
                EventBus.getDefault().post(mEvent);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // This log line carries the "authorization" label, so search the logs for that
                // text to find this handler's responses.
                MyLogger.getLogger().i("AuthMgr:authorization:sucess responseString:" + responseString);
                // Unlike getAuthStates, the parse, event setup and post all sit in one try, so an
                // exception from any of them leads to the result-0 path.
                try {
                    AuthResourcesStates states = JSON.parseObject(responseString, AuthResourcesStates.class);
                    ResourcesStatesEvent mEvent = new ResourcesStatesEvent();
                    mEvent.setResult(1);
                    mEvent.setStates(states);
                    EventBus.getDefault().post(mEvent);
                }catch (Exception e){
                    e.printStackTrace();
                    ResourcesStatesEvent mEvent = new ResourcesStatesEvent();
                    mEvent.setResult(0);
                    EventBus.getDefault().post(mEvent);
                }
            }
        });
    }
}
