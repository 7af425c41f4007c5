/*
 * Sets the mute state of meeting members with one HTTP GET and reports the outcome through a
 * VoIP.CallBack. The meeting id, members and creator are Base64 encoded exactly as given, with no
 * appkey step, so callers supply them in their final form. mute is appended unencoded.
 */
package com.evrerel.ercs.talk.asyncTask;

import android.text.TextUtils;
import android.util.Base64;

import com.selrilin.sdk.utils.asyncTask.HttpGetTask;
import com.mobile.voip.sdk.api.utils.MyLogger;
import com.mobile.voip.sdk.callback.VoIP;
import com.mobile.voip.sdk.config.VoIPConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 操作与会人任务
 *
 */

public class SetMemberactionTask extends HttpGetTask {
    public static final String ERROR_OPERATION_FAILED = "操作失败";
    public static final String ERROR_MUTE_FAILED = "禁言失败";
    private static final MyLogger sLogger = MyLogger.getLogger("SetMemberactionTask");
    private String accessCode; //会议唯一标识
    private String members;
    private String creator;
    /**
     * Sent as given with no check, so any text passed in reaches the server.
     */
    private String mute;
    private VoIP.CallBack callBack;

    /**
     * 操作与会人
     *
     * @param straccessCode 会议ID
     * @param strmembers 操作的与会人
     * @param strcreator 创建人
     * @param strToken 未使用
     * @param mute  是否禁言（1：禁言；0：取消禁言）
     * @param callBack 操作结果
     */
    public SetMemberactionTask(String straccessCode, String strmembers, String strcreator,
                               String strToken, String mute, VoIP.CallBack callBack) {
        this.accessCode = straccessCode;
        this.members = strmembers;
        this.creator = strcreator;
        this.mute = mute;
        this.callBack = callBack;
    }

    private String getUrl() {
        String accessCodeEncode = Base64.encodeToString(accessCode.getBytes(), Base64.NO_WRAP);
        String creatorEncode = Base64.encodeToString(creator.getBytes(), Base64.NO_WRAP);
        String memberEncode = Base64.encodeToString(members.getBytes(), Base64.NO_WRAP);
        //hhtp地址
        String url = VoIPConfig.getAddressConfer();
        //请求参数
        String param = "/conference/api/operate_SetMember.action?" + "accessCode=" + accessCodeEncode + "&members=" + memberEncode + "&creator=" + creatorEncode + "&mute=" +
                mute;
        //返回url
        return "http://" + url + param;
    }

    @Override
    protected String doInBackground(String... params) {
        // execute needs at least one argument, and its value is replaced by the URL.
        params[0] = getUrl();
        return super.doInBackground(params);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // Every failure uses ERROR_MUTE_FAILED: 100 for a null or empty reply, the server's code
        // when it is not 0, and -2 when the reply is not JSON or lacks an integer code.
        if (TextUtils.isEmpty(s)) {
            this.callBack.onFailed(100, ERROR_MUTE_FAILED);
        } else {
            sLogger.d("返回数据:" + s);
            try {
                JSONObject jsonResult = new JSONObject(s);
                int code = jsonResult.getInt("code");
                if (code == 0) {
                    this.callBack.onSuccess();
                } else {
                    this.callBack.onFailed(code, ERROR_MUTE_FAILED);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                this.callBack.onFailed(-2, ERROR_MUTE_FAILED);
            }
        }
    }
}
