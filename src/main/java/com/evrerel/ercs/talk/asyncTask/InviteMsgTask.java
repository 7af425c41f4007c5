/*
 * Sends an invitation notice by HTTP POST and reports the result through a VoIP.CallBack.
 * addEntityBody supplies the JSON body. The URL carries the app key, the Base64-encoded inviter
 * and renotify=true, and the reply's errcode is mapped to onSuccess or to onFailed with a message.
 */
package com.evrerel.ercs.talk.asyncTask;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.utils.Base64;
import com.selrilin.sdk.utils.asyncTask.HttpPostTask;
import com.mobile.voip.sdk.api.utils.MyLogger;
import com.mobile.voip.sdk.callback.VoIP;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 邀请人加入聊天短信通知
 */

public class InviteMsgTask extends HttpPostTask {
    private static final MyLogger sLogger = MyLogger.getLogger("InviteMsgTask");
    // 短信内容
    private String CONFTHEME = "conftheme";
    // 被邀人信息
    private String INVITEEINFOS = "inviteeinfos";
    // 被邀人注册账号
    private String INVITEE = "invitee";

    // 邀请人
    private String inviter;

    private VoIP.CallBack callBack;


    public InviteMsgTask( String inviter, VoIP.CallBack callBack) {
        this.inviter = inviter;
        this.callBack = callBack;
    }

    /**
     * Builds {conftheme: subject, inviteeinfos: [{invitee: Base64(invitees)}]}. Since invitees is
     * one string, the array always holds one item. If a put fails, the exception is only logged
     * and the partial object is still passed to addJsonEntity.
     */
    public void addEntityBody(String subject, String invitees) {
        JSONObject json = new JSONObject();

        JSONArray jsonArray = new JSONArray();
        try {
            json.put(CONFTHEME, subject);

            JSONObject item = new JSONObject();

            String inviteeencode = Base64.encodeToString(invitees.getBytes(), Base64.NO_WRAP);

            item.put(INVITEE, inviteeencode);

            jsonArray.put(item);

            json.put(INVITEEINFOS, jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        addJsonEntity(json.toString());
    }

    private String getUrl() {
        String param1 = "appkey="+ CMChatConfig.appKey;

        String inviterencode = Base64.encodeToString(inviter.getBytes(), Base64.NO_WRAP);
        String param2 = "&inviter="+inviterencode;
        String  param3 = "&renotify=true";
        // The IM server's push plugin has no SDK setting: the system property ercs.confnotify.host names it (tests, the local start).
        return "http://" + System.getProperty("ercs.confnotify.host", "im.service.example:9090") + "/plugins/pushnotification/confnotify?"+param1 + param2 + param3;
    }


    @Override
    protected String doInBackground(String... params) {
        // Builds a fresh one-element array instead of writing into params, so execute may be
        // called with no arguments.
        String[] urls = {getUrl()};
        return super.doInBackground(urls);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        parseResult(s);
    }

    /**
     * Parse the result of HTTP request
     *
     * @param result
     */
    private void parseResult(String result) {
        sLogger.w(result);
        try {
            // A null or non-JSON reply lands in the catch and reports -100.
            JSONObject jsonResult = new JSONObject(result);
            String msg = jsonResult.optString("msg");
            int errcode = jsonResult.optInt("errcode");

            // 10003, 10008 and 10023 get fixed messages. Any other non-zero errcode passes on the
            // server's msg, which is empty text when the reply has none.
            switch (errcode) {
                case 0://成功
                    callBack.onSuccess();
                    break;
                case 10003://appkey 不能为空
                    callBack.onFailed(errcode, "appkey can not be null");
                    break;
                case 10008://用户不存在
                    callBack.onFailed(errcode, "the user is not registered");
                    break;
                case 10023://你已邀请该用户一次，每人每天只能邀请一次
                    callBack.onFailed(errcode, "每人每天最多邀请同一用户一次");
                    break;
                default:
                    callBack.onFailed(errcode, msg);
                    break;
            }
        } catch (Exception e) {
            callBack.onFailed(-100, "发送邀请短信失败");
        }
    }
}
