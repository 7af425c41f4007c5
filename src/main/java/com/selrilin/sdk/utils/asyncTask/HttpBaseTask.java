/*
 * Base for the HTTP AsyncTasks. A subclass builds mHttpRequest in doInBackground and calls
 * execute, which checks connectivity, sets the client's proxy and runs the request; the string it
 * returns is the result AsyncTask passes to onPostExecute. mResponseCode holds either the HTTP
 * status or one of the local error codes listed on the field, so callers read getResponseCode
 * together with the result. A 200 goes to the subclass's onHandleResponse. A 401 triggers one
 * retry with an Authorization header built from the stored login credentials.
 */
package com.selrilin.sdk.utils.asyncTask;

import android.os.AsyncTask;

import com.selrilin.sdk.constants.CMChatGlobalStorage;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CommonUtils;
import com.selrilin.sdk.utils.HotPotHttpClient;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.NetworkUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public abstract class HttpBaseTask extends AsyncTask<String, Integer[], String> {

    protected static final String TAG = "HttpBaseTask";
    private static final MyLogger sLogger = MyLogger.getLogger("HttpBaseTask");

    //任务名称，用于日志
    protected String mTaskName;

    //HTTP相关对象
    protected HttpClient mHttpClient;
    protected HttpUriRequest mHttpRequest;
    protected HttpResponse mHttpResponse;

    //返回状态，请求完成时为HTTP状态码，否则:
    //-1 表示未初始化
    // 1 未知错误
    // 2 与服务器通信错误，IOException
    // 3 ParseException
    // 4 连接超时
    // 5 无数据返回，连接超时
    // 7 网络不可用
    protected int mResponseCode = -1;

    //HttpSession会话Cookie
    protected String mSessionCookie;

    /**
     * Only used to label the log line as GET or POST.
     */
    private String LOG_HTTP_METHOD = null;

    public void setTaskName(String name) {
        mTaskName = name;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Both branches set the default-proxy parameter, to a fixed proxy host on cmwap and to null
     * otherwise, so it never keeps a value from an earlier call. Expect-continue is turned off
     * either way.
     */
    protected void initHttpClient() {
        mHttpClient = HotPotHttpClient.getHttpClient();

        // 检测当前接入点是否是cmwap
        if (NetworkUtil.isCmwap(CMIMHelper.getCmAccountManager().getApplicationContext())) {
            HttpParams httpParams = mHttpClient.getParams();
            HttpHost proxy = new HttpHost("10.0.0.172", 80);
            httpParams.setParameter("http.route.default-proxy", proxy);
            httpParams.setParameter("http.protocol.expect-continue", false);
        } else {
            HttpParams httpParams = mHttpClient.getParams();
            httpParams.setParameter("http.route.default-proxy", null);
            httpParams.setParameter("http.protocol.expect-continue", false);
        }
    }

    /**
     * Returns null whenever no body was obtained: no network (code 7), a status other than 200 or
     * 401, a failed 401 retry, or any caught exception. Each of these sets mResponseCode as listed
     * on the field.
     */
    protected String execute(boolean isGetMethod) {
        String result = null;

        // 判断当前网络是否被禁用
        if (!NetworkUtil.isNetworkConnected(CMIMHelper.getCmAccountManager().getApplicationContext())) {
            mResponseCode = 7;
        } else {
            initHttpClient();
            LOG_HTTP_METHOD = isGetMethod ? "<GET>" : "<POST>";
            // The catch order matters. ClientProtocolException, ConnectTimeoutException and
            // SocketTimeoutException are all IOException subclasses, so they must come before the
            // IOException clause or they would be reported as code 2.
            try {
                mHttpResponse = mHttpClient.execute(mHttpRequest);
                mResponseCode = mHttpResponse.getStatusLine().getStatusCode();

                sLogger.d("HttpTask" + LOG_HTTP_METHOD + ": " + mTaskName + " get respond code: "+ mResponseCode);

                // Any other status, such as 404 or 500, leaves the result null with mResponseCode
                // holding that status.
                if (mResponseCode == 200) {
                    HttpEntity rspe = mHttpResponse.getEntity();
                    // 调用子类处理
                    result = onHandleResponse(rspe);

                } else if (mResponseCode == 401) {
                    // 处理 401的情况， 直接把此返回值放在result中供上层处理
                    result = handle401Unauthorized();
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                mResponseCode = 1;
            } catch (ParseException e) {
                e.printStackTrace();
                mResponseCode = 3;
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
                mResponseCode = 4;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                mResponseCode = 5;
            } catch (IOException e) {
                e.printStackTrace();
                mResponseCode = 2;
            } catch (NullPointerException e) {
                e.printStackTrace();

                mResponseCode = 2;

                sLogger.d("If you see this log, means your httpclient version is below than 4.1");
            } catch (Exception e) {
                // Anything else, including runtime errors thrown from onHandleResponse, becomes
                // code 1.
                mResponseCode = 1;

                e.printStackTrace();
            }
        }

        return result;

    }

    /**
     *  处理返回401的情况
     *
     *  WWW-Authenticate 头的值为 nonce，重试请求时加上:
     *    Authorization: user="xxxx",response="XXXXX"
     *
     * 计算结果规则:
     *  response=base64(md5(nonce+user+base64(md5(pass))))
     *
     * @return 重试成功时的响应内容，否则为null
     * @throws org.apache.http.client.ClientProtocolException
     * @throws java.io.IOException
     */
    protected String handle401Unauthorized() throws ClientProtocolException, IOException {
        String result = null;
        // Without a WWW-Authenticate header no retry is made, and the result stays null with
        // mResponseCode still 401.
        Header authHeader = mHttpResponse.getLastHeader("WWW-Authenticate");
        if (authHeader != null) {
            String nonce = authHeader.getValue();

            sLogger.d("Verify Task get 401, nonce is :"+nonce);

            //firstly, get the user/response to calc auth
            String userName = CMChatGlobalStorage.getInstance().getLoginUserName();
            String password = CMChatGlobalStorage.getInstance().getLoginPassWord();
            String toMd5 = nonce + userName + CommonUtils.base64Encode(CommonUtils.md5Digest32(password).getBytes());
            // Strips any newline the encoder output contains, since the value ends up on a single
            // header line.
            toMd5 = toMd5.replace("\n", "");
            String authString = CommonUtils.base64Encode(CommonUtils.md5Digest32(toMd5).getBytes());
            authString = authString.replace("\n", "");

            // The header is added to the same request object, which is then executed again on the
            // same client. Exceptions from this retry propagate to the catches in execute.
            mHttpRequest.addHeader("Authorization", "user=\""+ userName+ "\",response=\""+authString+"\"");

            //now, send retry again
            HttpResponse rspAgain = mHttpClient.execute(mHttpRequest);
            // mResponseCode now reflects the retry, so a second 401 or any other status leaves it
            // set with a null result.
            mResponseCode = rspAgain.getStatusLine().getStatusCode();
            if (mResponseCode == 200) {
                HttpEntity rspe = rspAgain.getEntity();
                // 获取 cookie
                Header cookieHeader = rspAgain.getLastHeader("Set-Cookie");
                // The session cookie is captured only on a successful retry; a plain 200 in
                // execute never sets mSessionCookie.
                if (cookieHeader != null) {
                    mSessionCookie = cookieHeader.getValue();
                }

                // 转换成 string
                result = EntityUtils.toString(rspe, "UTF-8");
            } else if (mResponseCode == 401) {
            }

        } else {
            sLogger.d("Recv 401, but without WWW-Anthenticate header");
        }
        return result;
    }

    /**
     * Called only for a 200 response; the string it returns becomes the task's result.
     */
    protected abstract String onHandleResponse(HttpEntity responseEntity);

}
