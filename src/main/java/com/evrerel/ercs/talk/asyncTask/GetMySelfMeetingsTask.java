/*
 * Lists the meetings tied to a member by HTTP GET and hands them to an OnConferencesCallBack as
 * ConfernceData objects. The phone, passed through StringUtils.getStringWithAppkey and Base64
 * encoded, is sent as the members parameter. Each entry of the reply's content array is decoded
 * and converted, with the appkey removed from its creator.
 */
package com.evrerel.ercs.talk.asyncTask;

import android.text.TextUtils;
import android.util.Base64;

import com.evrerel.ercs.talk.callback.OnConferencesCallBack;
import com.evrerel.ercs.talk.data.ConfernceData;
import com.mobile.voip.sdk.api.utils.MyLogger;
import com.mobile.voip.sdk.api.utils.StringUtils;
import com.mobile.voip.sdk.api.utils.asyncTask.HttpGetTask;
import com.mobile.voip.sdk.config.VoIPConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  获取自己创建的会议
 */

public class GetMySelfMeetingsTask extends HttpGetTask {
    private static final MyLogger sLogger = MyLogger.getLogger("GetMySelfMeetingsTask");
    private String phone;
    private OnConferencesCallBack callBack;
    public GetMySelfMeetingsTask(String phone, OnConferencesCallBack callBack) {
        this.phone = phone;
        this.callBack = callBack;
    }

    private String getUrl()
    {
        //生成encoded 字串
        String memberEncode = Base64.encodeToString(StringUtils.getStringWithAppkey(phone).getBytes(), Base64.NO_WRAP);
        //hhtp地址
        String url = VoIPConfig.getAddressConfer();

        //请求参数
        String param = "/conference/api/getMyMeetInfo.action?" + "members=" + memberEncode;
        //返回url
        return "http://"+url+param;
    }
    protected String doInBackground(String... params) {
        // execute needs at least one argument, and its value is replaced by the URL.
        params[0] = getUrl();
        return super.doInBackground(params);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // A null or empty reply reports 100 and a non-zero code other than -1002 is passed
        // through. A JSON failure, including a missing content array, reports -2.
        if (TextUtils.isEmpty(s)) {
            callBack.onError(100,"会议创建失败，无返回值");
        } else {
            ArrayList<ConfernceData> mList = new ArrayList<ConfernceData>();
            sLogger.d("返回数据:" + s);
            try {
                JSONObject jsonResult = new JSONObject(s);
                int code = jsonResult.getInt("code");
                if (code == 0){
                    JSONArray jsonArray = jsonResult.getJSONArray("content");
                    for(int i = 0; i <jsonArray.length(); i++)
                    {
                        JSONObject conference = (JSONObject) jsonArray.get(i);
                        String accessCode = new String(Base64.decode(conference.optString("accessCode"), Base64.DEFAULT));
                        // Entries whose accessCode is missing or decodes to empty text are
                        // skipped, so the list can be shorter than the array.
                        if(!TextUtils.isEmpty(accessCode)){
                            // This local phone shadows the field. If the decoded creator ends with
                            // VoIPConfig.appkey, replace deletes that text: with appkey K, "123K"
                            // becomes "123".
                            String phone = new String(Base64.decode(conference.optString("creator"), Base64.DEFAULT));
                            if(!TextUtils.isEmpty(phone)&&phone.endsWith(VoIPConfig.appkey)){
                                phone = phone.replace(VoIPConfig.appkey,"");
                            }
                            ConfernceData  mConfer = new ConfernceData(conference.optString("subject"),
                                    accessCode,phone,
                                    conference.optString("startTime"),
                                    conference.optInt("lock"),
                                    conference.optInt("video"));
                            mList.add(mConfer);
                        }
                    }
                    callBack.onSuccess(mList);
                } else if(code == -1002){
                    //-1002 按空列表处理
                    callBack.onSuccess(mList);
                }else{
                    callBack.onError(code, "error");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                callBack.onError(-2, "error");
            }
        }
    }
}
