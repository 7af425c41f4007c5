package com.evrerel.ercs.common.utils.app;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evrerel.ercs.BuildConfig;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.main.manager.AccountManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Client of the company HTTP API. Paths are relative to HTTP_APP_SERVER; every call carries
 * "Authorization: Bearer &lt;access token&gt;". A 401 reply parks the call in AccountManager,
 * refreshes the token and replays it. Callbacks arrive like plain loopj ones: on the Looper of the
 * thread that created the handler.
 */
public class HttpEqClient {

    /** System property that points the client at another server, e.g. "http://127.0.0.1:8080". */
    public static final String HOST_PROPERTY = "ercs.api.host";
    private static final String TOKEN_PATH = "/login/oauth/token";

    public static String HTTP_APP_SERVER = BuildConfig.API_HOST;
    private static AsyncHttpClient client;

    public enum HttpType {GET, POST, PUT, DELETE}

    public enum RequsetResult {SUCCESS, FAILED, DATA_NULL, DB_ERROR, PARSE_ERROR, UNKNOWN_ERROR, RESPONSE_NULL}

    static {
        reInit();
    }

    /** Rebuilds the client and reads the server address again (after login or a corp switch). */
    public static synchronized void reInit() {
        String host = System.getProperty(HOST_PROPERTY);
        if (TextUtils.isEmpty(host)) {
            host = BuildConfig.API_HOST;
        }
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        HTTP_APP_SERVER = host;
        // Each request gets a context of its own: httpclient keeps a request's connection in its
        // context, and with one shared context a request could read another's released connection.
        AsyncHttpClient c = new AsyncHttpClient() {
            @Override
            protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
                return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
            }
        };
        c.setTimeout(20 * 1000);
        c.setMaxRetriesAndTimeout(1, 1000);
        c.setUserAgent(getUserAgent());
        client = c;
        MyLogger.getLogger().d("HttpEqClient reInit, server=" + HTTP_APP_SERVER);
    }

    public static String getUserAgent() {
        return "ERCS/" + BuildConfig.VERSION_NAME + "_" + BuildConfig.VERSION_CODE + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static void get(String url, RequestParams params, TextHttpResponseHandler handler) {
        get(url, params, 0, handler);
    }

    public static void get(String url, RequestParams params, long ifModifiedSince, TextHttpResponseHandler handler) {
        Call call = new Call(HttpType.GET, url, params, null, ifModifiedSince, handler);
        getClient().get(null, getAbsoluteUrl(url), call.headers(), params, call);
    }

    public static void post(String url, RequestParams params, TextHttpResponseHandler handler) {
        Call call = new Call(HttpType.POST, url, params, null, 0, handler);
        getClient().post(null, getAbsoluteUrl(url), call.headers(), params, null, call);
    }

    public static void post(String url, StringEntity entity, JsonHttpResponseHandler handler) {
        Call call = new Call(HttpType.POST, url, null, entity, 0, handler);
        getClient().post(null, getAbsoluteUrl(url), call.headers(), entity, "application/json", call);
    }

    public static void put(String url, RequestParams params, TextHttpResponseHandler handler) {
        Call call = new Call(HttpType.PUT, url, params, null, 0, handler);
        HttpEntity entity = null;
        try {
            entity = params == null ? null : params.getEntity(call);
        } catch (IOException e) {
            call.sendFailureMessage(0, null, null, e);
            call.sendFinishMessage();
            return;
        }
        getClient().put(null, getAbsoluteUrl(url), call.headers(), entity, null, call);
    }

    public static void delete(String url, RequestParams params, TextHttpResponseHandler handler) {
        Call call = new Call(HttpType.DELETE, url, params, null, 0, handler);
        getClient().delete(null, getAbsoluteUrl(url), call.headers(), params, call);
    }

    private static synchronized AsyncHttpClient getClient() {
        return client;
    }

    private static String getAbsoluteUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return HTTP_APP_SERVER + (url.startsWith("/") ? "" : "/") + url;
    }

    private static long corpId() {
        try {
            return AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id();
        } catch (Exception e) {
            return -1;
        }
    }

    private static String corp() {
        return "/neas/v1/corps/" + corpId();
    }

    /** Signature-card service; callers append "?corpId=..." for GET and DELETE. */
    public static String getCardUrl() {
        return "/neas/v1/cards";
    }

    /** Web page that explains the card service (absolute, opened in RcsWebActivity). */
    public static String getAboutCardUrl() {
        return HTTP_APP_SERVER + "/neas/v1/cards/about";
    }

    public static String getUerHeadUrl(String uid, Long avatarTime) {
        return Account.getUerHeadUrl(uid, avatarTime, false);
    }

    public static class Account {
        public static String getUerHeadUrl(String uid, Long avatarTime, boolean big) {
            return HTTP_APP_SERVER + "/neas/v1/users/" + uid + "/avatar?size=" + (big ? "big" : "small")
                    + "&t=" + (avatarTime == null ? 0 : avatarTime);
        }

        public static String registerVerify(String tel) {
            return "/neas/v1/users/phone/" + tel;
        }

        public static String getUserInfoUrl(String ids) {
            return corp() + "/users/" + ids;
        }

        public static String getDeleteUserUrl(String uid) {
            return corp() + "/users/" + uid;
        }

        public static String getUserQuitCorpUrl() {
            return "/neas/v1/user/corps/" + corpId();
        }

        public static String getSmsSetUrl() {
            return corp() + "/user/sms_forward";
        }

        public static String getGroupList() {
            return corp() + "/user/groups";
        }

        public static String getSaveGroup(String groupId) {
            return corp() + "/user/groups/" + groupId;
        }

        public static String getConversationList() {
            return "/neas/v1/conversations/list";
        }

        public static String getUpdateConversation() {
            return "/neas/v1/conversations/status";
        }

        public static String getUpdateLastRead() {
            return "/neas/v1/conversations/last_read";
        }
    }

    public static class Corporation {
        public static String getDeleteCorpUrl() {
            return corp();
        }

        public static String getContacts() {
            return corp() + "/contacts";
        }

        public static String getApplyAInviteJoinIn() {
            return corp() + "/users";
        }

        public static String getApproveInfo() {
            return corp() + "/applies";
        }

        public static String authorize() {
            return corp() + "/authorize";
        }

        public static String getDiscover() {
            return corp() + "/discover";
        }

        public static String getGrentCorpUrl() {
            return corp() + "/grants";
        }

        public static String getResources() {
            return corp() + "/resources";
        }

        public static String getResConsum() {
            return corp() + "/resources/consume";
        }

        public static String getUrlInfo() {
            return "/neas/v1/url_info";
        }
    }

    public static class Message {
        public static String getApproveAction(String approveId, String type) {
            return "/neas/v1/approves/" + approveId + "/" + type;
        }

        public static String getCreateJImaoV1() {
            return "/neas/v1/jimaos";
        }

        public static String getJiMaoInfo(long jid) {
            return "/neas/v1/jimaos/" + jid;
        }

        public static String getSendMassTexting() {
            return corp() + "/mass_texting";
        }

        public static String getUrlInfo() {
            return "/neas/v1/url_info";
        }
    }

    public static class Task {
        public static String getUserTask() {
            return corp() + "/user/tasks";
        }

        public static String getSaveTask() {
            return corp() + "/tasks";
        }

        public static String getTaskUpdateUrl(long taskId) {
            return corp() + "/tasks/" + taskId;
        }

        public static String getDynamicUrl(long taskId) {
            return corp() + "/tasks/" + taskId + "/dynamics";
        }
    }

    public static class Sky {
        public static String getSkyFiles() {
            return corp() + "/disk/files";
        }

        public static String getDownLoadUrl(String id) {
            return corp() + "/disk/files/" + id + "/download";
        }

        public static String getPreviewUrl() {
            return corp() + "/disk/preview";
        }

        public static String getUploadUrl() {
            return getUploadUrl(corpId());
        }

        public static String getUploadUrl(long corpId) {
            return "/neas/v1/corps/" + corpId + "/disk/upload";
        }
    }

    public static class Workmoment {
        private static final String BASE = "/workmoment/";

        public static String get_workmoment_create_moment() { return BASE + "create_moment"; }
        public static String get_workmoment_delete_moment() { return BASE + "delete_moment"; }
        public static String get_workmoment_create_comment() { return BASE + "create_comment"; }
        public static String get_workmoment_delete_comment() { return BASE + "delete_comment"; }
        public static String get_workmoment_get_comment() { return BASE + "get_comment"; }
        public static String get_workmoment_like() { return BASE + "like"; }
        public static String get_workmoment_get_like() { return BASE + "get_like"; }
        public static String get_workmoment_get_notify() { return BASE + "get_notify"; }
        public static String get_workmoment_get_public_timeline() { return BASE + "get_public_timeline"; }
        public static String get_workmoment_get_unread_num() { return BASE + "get_unread_num"; }
    }

    /** Callers pass corp_id / user_id as parameters. */
    public static class Attendance {
        public static String getAttendanceRecords() { return "/attendance/record/list"; }
        public static String getAttendanceSignIn() { return "/attendance/signin"; }
        public static String getAttendanceRules() { return "/attendance/rule/get"; }
        public static String getAttendanceSetRule() { return "/attendance/rule/set"; }
        public static String getTeamStatistics() { return "/attendance/statistics/team"; }
        public static String getMyStatistics() { return "/attendance/statistics/my"; }
        public static String getStateList() { return "/attendance/state/list"; }
    }

    public static class TeleConference {
        public static String getConferenceDetail(String conferenceId) {
            return "/neas/v1/teleconfs/" + conferenceId;
        }

        /** The caller appends the member's number or uid. */
        public static String getAddConfMemberUri(String conferenceId) {
            return "/neas/v1/teleconfs/" + conferenceId + "/members/";
        }

        public static String getEndConferenceUrl(String conferenceId) {
            return "/neas/v1/teleconfs/" + conferenceId;
        }

        public static String getConferenceStatistics() {
            return corp() + "/teleconfs/statistics";
        }
    }

    /**
     * Sits between loopj and the caller's handler. It reads the reply on loopj's worker thread and
     * hands each message to the caller's handler through its send* methods, so the caller's
     * handler delivers it on its own Looper as loopj would. A 401 is not delivered: the call is
     * saved in AccountManager and replayed after the token refresh.
     */
    private static class Call implements ResponseHandlerInterface {
        private final HttpType type;
        private final String url;
        private final RequestParams params;
        private final StringEntity entity;
        private final long ifModifiedSince;
        private final TextHttpResponseHandler target;
        private volatile boolean parked = false;

        Call(HttpType type, String url, RequestParams params, StringEntity entity, long ifModifiedSince, TextHttpResponseHandler target) {
            this.type = type;
            this.url = url;
            this.params = params;
            this.entity = entity;
            this.ifModifiedSince = ifModifiedSince;
            this.target = target;
        }

        Header[] headers() {
            List<Header> list = new ArrayList<Header>();
            String token = AccountManager.getInstance().getAccess_token();
            if (!TextUtils.isEmpty(token)) {
                list.add(new BasicHeader("Authorization", "Bearer " + token));
            }
            if (ifModifiedSince > 0) {
                list.add(new BasicHeader("If-Modified-Since", String.valueOf(ifModifiedSince)));
            }
            return list.toArray(new Header[list.size()]);
        }

        @Override
        public void sendResponseMessage(HttpResponse response) throws IOException {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            StatusLine status = response.getStatusLine();
            HttpEntity body = response.getEntity();
            byte[] data = body == null ? null : EntityUtils.toByteArray(body);
            if (status.getStatusCode() >= 300) {
                sendFailureMessage(status.getStatusCode(), response.getAllHeaders(), data,
                        new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
            } else {
                sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(), data);
            }
        }

        @Override
        public void sendFailureMessage(int statusCode, Header[] headers, byte[] body, Throwable error) {
            if (statusCode == 401 && !url.startsWith(TOKEN_PATH)
                    && !TextUtils.isEmpty(AccountManager.getInstance().getRefresh_token())) {
                parked = true;
                MyLogger.getLogger().d("HttpEqClient 401 on " + url + ", refreshing token");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        park();
                    }
                });
                return;
            }
            if (target != null) target.sendFailureMessage(statusCode, headers, body, error);
        }

        private void park() {
            AccountManager am = AccountManager.getInstance();
            synchronized (am) {
                if (entity != null) {
                    am.saveHttp(type, url, entity, ifModifiedSince, (JsonHttpResponseHandler) target);
                } else {
                    am.saveHttp(type, url, params, ifModifiedSince, target != null ? target : new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                        }

                        @Override
                        public void onSuccess(int i, Header[] headers, String s) {
                        }
                    });
                }
                if (!am.isRefreshToken()) {
                    am.autoRefreshAccessToken();
                }
            }
        }

        @Override
        public void sendSuccessMessage(int statusCode, Header[] headers, byte[] body) {
            if (target != null) target.sendSuccessMessage(statusCode, headers, body);
        }

        @Override
        public void sendStartMessage() {
            if (target != null) target.sendStartMessage();
        }

        @Override
        public void sendFinishMessage() {
            if (target != null && !parked) target.sendFinishMessage();
        }

        @Override
        public void sendProgressMessage(long bytesWritten, long bytesTotal) {
            if (target != null) target.sendProgressMessage(bytesWritten, bytesTotal);
        }

        @Override
        public void sendCancelMessage() {
            if (target != null) target.sendCancelMessage();
        }

        @Override
        public void sendRetryMessage(int retryNo) {
            if (target != null) target.sendRetryMessage(retryNo);
        }

        private URI requestURI;
        private Header[] requestHeaders;
        private Object tag;

        @Override
        public URI getRequestURI() {
            return requestURI;
        }

        @Override
        public Header[] getRequestHeaders() {
            return requestHeaders;
        }

        @Override
        public void setRequestURI(URI requestURI) {
            this.requestURI = requestURI;
            if (target != null) target.setRequestURI(requestURI);
        }

        @Override
        public void setRequestHeaders(Header[] requestHeaders) {
            this.requestHeaders = requestHeaders;
            if (target != null) target.setRequestHeaders(requestHeaders);
        }

        @Override
        public void setUseSynchronousMode(boolean sync) {
        }

        @Override
        public boolean getUseSynchronousMode() {
            return false;
        }

        @Override
        public void setUsePoolThread(boolean usePoolThread) {
        }

        @Override
        public boolean getUsePoolThread() {
            return false;
        }

        @Override
        public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
            if (target != null) target.onPreProcessResponse(target, response);
        }

        @Override
        public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
            if (target != null) target.onPostProcessResponse(target, response);
        }

        @Override
        public void setTag(Object tag) {
            this.tag = tag;
        }

        @Override
        public Object getTag() {
            return tag;
        }
    }
}
