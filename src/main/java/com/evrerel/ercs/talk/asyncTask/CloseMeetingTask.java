/*
 * Asks the conference server to end a meeting with one HTTP GET and reports the outcome through a
 * VoIP.CallBack. The URL is built in doInBackground from the meeting number and the phone passed
 * through StringUtils.getStringWithAppkey, both Base64 encoded. The reply's code field then
 * decides between onSuccess and onFailed.
 */
package com.evrerel.ercs.talk.asyncTask;

import android.text.TextUtils;
import android.util.Base64;

import com.mobile.voip.sdk.api.utils.MyLogger;
import com.mobile.voip.sdk.api.utils.StringUtils;
import com.mobile.voip.sdk.api.utils.asyncTask.HttpGetTask;
import com.mobile.voip.sdk.callback.VoIP;
import com.mobile.voip.sdk.config.VoIPConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 结束会议
 */

public class CloseMeetingTask extends HttpGetTask {
    private static final MyLogger sLogger = MyLogger.getLogger("CloseMeetingTask");
    private String confNume;
    private String phone;
    private VoIP.CallBack callBack;

    public CloseMeetingTask( String confNume, String phone, VoIP.CallBack callBack) {
        this.confNume = confNume;
        this.phone = phone;
        this.callBack = callBack;

    }

    private String getUrl()
    {
        //生成encoded 字串
        String accessCodeEncode = Base64.encodeToString(confNume.getBytes(), Base64.NO_WRAP);
        //生成encoded 字串
        String creatorEncode = Base64.encodeToString(StringUtils.getStringWithAppkey(phone).getBytes(), Base64.NO_WRAP);
        //hhtp地址
        String url = VoIPConfig.getAddressConfer();
        //请求参数
        String param = "/conference/api/close_Meet.action?" + "accessCode=" + accessCodeEncode + "&" + "creator=" +creatorEncode;
        //返回url
        return "http://"+url+param;
    }



    protected String doInBackground(String... params) {
        // The first argument is overwritten with the built URL, so execute must be given at least
        // one argument; whatever it held is ignored.
        params[0] = getUrl();
        return super.doInBackground(params);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Failure codes are 100 when the reply is null or empty, the server's own code when it is
        // not 0, and -2 when the text is not JSON or has no integer code.
        if (TextUtils.isEmpty(s)) {
            callBack.onFailed(100,"会议结束失败，无返回值");
        } else {
            sLogger.d("返回数据:" + s);

            sLogger.e(">>>>>>>>>>>>>>>>>>>>>>>>>>>");
            try {
                JSONObject jsonResult = new JSONObject(s);

                int code = jsonResult.getInt("code");

                if (code == 0) {
                    callBack.onSuccess();
                } else {
                    callBack.onFailed(code, "error");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                callBack.onFailed(-2, "error");
            }
        }
    }

}
