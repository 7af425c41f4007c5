/*
 * Locks or unlocks a meeting with one HTTP GET and reports the outcome through a VoIP.CallBack.
 * The meeting number and the phone passed through StringUtils.getStringWithAppkey are Base64
 * encoded into the query, and lock is sent as 1 or 0.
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
 * 会议锁定
 */

public class LockMeetingTask extends HttpGetTask {
    private static final MyLogger sLogger = MyLogger.getLogger("LockMeetingTask");
    private String confNume;
    private String phone;
    private VoIP.CallBack callBack;
    /**
     * Boxed, but always set from the primitive constructor argument, so it is never null when
     * getUrl unboxes it.
     */
    private Boolean lock;
    public LockMeetingTask( String confNume, String phone, boolean lock, VoIP.CallBack callBack) {
        this.confNume = confNume;
        this.phone = phone;
        this.callBack = callBack;
        this.lock = lock;
    }

    private String getUrl()
    {
        //生成encoded 字串
        String accessCodeEncode = Base64.encodeToString(confNume.getBytes(), Base64.NO_WRAP);
        //生成encoded 字串
        String creatorEncode = Base64.encodeToString(StringUtils.getStringWithAppkey(phone).getBytes(), Base64.NO_WRAP);
        //hhtp地址
        StringBuilder url = new StringBuilder("http://");
        //请求参数，0为不锁定，1为锁定
        url.append(VoIPConfig.getAddressConfer());
        String param = "/conference/api/operate_lock.action?" + "accessCode=" + accessCodeEncode + "&" + "creator=" +creatorEncode+ "&lock="+(lock?"1":"0");

        url.append(param);
        //返回url
        return url.toString();
    }



    protected String doInBackground(String... params) {
        // execute needs at least one argument, and its value is replaced by the URL.
        params[0] = getUrl();
        return super.doInBackground(params);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Failure codes are 100 for a null or empty reply, the server's code when it is not 0, and
        // -2 when the reply is not JSON or lacks an integer code.
        if (TextUtils.isEmpty(s)) {
            callBack.onFailed(100,"会议锁定失败，无返回值");
        } else {
            sLogger.d("返回数据:" + s);

            try {
                JSONObject jsonResult = new JSONObject(s);
                int code = jsonResult.getInt("code");
                if (code == 0){
                    callBack.onSuccess();
                } else{
                    callBack.onFailed(code, "error");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                callBack.onFailed(-2, "error");
            }
        }
    }
}
