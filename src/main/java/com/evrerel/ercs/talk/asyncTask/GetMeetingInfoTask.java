/*
 * Fetches one meeting's details and its members by HTTP GET and turns them into a ConfernceData
 * for an OnConferenceInfoCallBack. The member and the meeting number go into the query Base64
 * encoded. In the reply, the meeting fields and each member's phone arrive Base64 encoded and are
 * decoded here, and CommonUtil.getStringWithOutAppkey strips the appkey before phones are
 * compared. Alongside the member list, a screen-order map from position to video SSRC is built so
 * that the creator's stream takes key 1 and the others follow in member order.
 */
package com.evrerel.ercs.talk.asyncTask;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.evrerel.ercs.talk.callback.OnConferenceInfoCallBack;
import com.evrerel.ercs.talk.data.ConferenceMember;
import com.evrerel.ercs.talk.data.ConfernceData;
import com.evrerel.ercs.talk.util.CommonUtil;
import com.mobile.voip.sdk.api.utils.MyLogger;
import com.mobile.voip.sdk.api.utils.StringUtils;
import com.mobile.voip.sdk.api.utils.asyncTask.HttpGetTask;
import com.mobile.voip.sdk.config.VoIPConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 获取会议详情
 */

public class GetMeetingInfoTask extends HttpGetTask {
    private static final MyLogger sLogger = MyLogger.getLogger("GetMeetingInfoTask");
    private String phone;
    private OnConferenceInfoCallBack callBack;
    private String conferNum;
    private Context mContext;

    public GetMeetingInfoTask(Context mContext, String phone, String conferNum, OnConferenceInfoCallBack callBack) {
        this.phone = phone;
        this.callBack = callBack;
        this.conferNum = conferNum;
        this.mContext = mContext;
    }
    private String getUrl()
    {
        String accessCodeEncode = Base64.encodeToString(conferNum.getBytes(), Base64.NO_WRAP);
        String memberEncode = Base64.encodeToString(StringUtils.getStringWithAppkey(phone).getBytes(), Base64.NO_WRAP);
        StringBuilder sb = new StringBuilder("http://").append(VoIPConfig.getAddressConfer());
        sb.append("/conference/api/getMeetInfo.action?member=" + memberEncode+"&accessCode="+accessCodeEncode);
        sLogger.w(sb.toString());
        return sb.toString();
    }

    @Override
    protected String doInBackground(String... params) {
        params[0] = getUrl();
        return super.doInBackground(params);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // A null or empty reply reports 100, while every non-zero code and every JSON failure
        // report -100, so the server's own code is not passed on.
        if (TextUtils.isEmpty(s)) {
            callBack.onError(100,"会议详情获取失败，无返回值");
        } else {
            sLogger.d("返回数据:" + s);
            try {
                JSONObject jsonResult = new JSONObject(s);
                int code = jsonResult.getInt("code");
                if (code == 0){
                    String accessCode = new String(Base64.decode(jsonResult.optString("accessCode"), Base64.DEFAULT));
                    // The creator is decoded and stripped of the appkey so it can be compared with
                    // the stripped member phones below. The phone field is compared the same way,
                    // so a member is recognised as the current user only if the constructor
                    // received the phone in this stripped form.
                    String createphone = CommonUtil.getStringWithOutAppkey(new String(Base64.decode(jsonResult.optString("creator"), Base64.DEFAULT)));
                    ConfernceData  mConfer = new ConfernceData(jsonResult.optString("subject"),
                            accessCode,createphone,
                            jsonResult.optString("startTime"),
                            jsonResult.optInt("lock"),
                            jsonResult.optInt("video"));
                    JSONArray jsonArray = jsonResult.getJSONArray("members");
                    List<ConferenceMember> conferMemberList = new ArrayList<ConferenceMember>();
                    // pfMap maps each member's 1-based list position to the SSRC chosen for it.
                    // Every loop pass puts exactly one key, so the keys run "1" to "n" with no
                    // gaps, which the reordering loop below relies on. pffMap holds the final
                    // screen order.
                    LinkedHashMap<String,String> pfMap = new LinkedHashMap<String,String>();
                    LinkedHashMap<String,String> pffMap = new LinkedHashMap<String,String>();
                    // Starts at a fixed default and is replaced only when the current user is the
                    // creator or the creator's entry carries a videossrc.
                    String creator_video_ssrc = "4567";
                    for(int i = 0; i <jsonArray.length(); i++)
                    {
                        JSONObject result = (JSONObject) jsonArray.get(i);
                        String status = result.optString("status");
                        int mute = result.optInt("mute");
                        int cscall = result.optInt("cs_call");
                        String audio_ssrc = "2345";
                        String memberPhone = new String(Base64.decode(result.optString("phone"), Base64.DEFAULT));
                        String video_ssrc ="1234";
                        sLogger.d("memberPhone:"+memberPhone+",status:"+status);
                        //此人是自己
                        if(CommonUtil.getStringWithOutAppkey(memberPhone).equals(phone)){
                            //此人是自己，且为创建者
                            if(CommonUtil.getStringWithOutAppkey(memberPhone).equals(createphone)){
                                //创建者本人视频ssrc
                                creator_video_ssrc = "34567";
                                pfMap.put(String.valueOf(i+1),"34567");
                            }else{
                                // The current user, when not the creator, always gets the fixed
                                // value 3456 in pfMap, while its member object keeps the default
                                // video_ssrc.
                                pfMap.put(String.valueOf(i+1),"3456");
                            }
                        }else {
                            //此人不是自己，但是为创建者
                            if(CommonUtil.getStringWithOutAppkey(memberPhone).equals(createphone)
                                    &&!CommonUtil.getStringWithOutAppkey(memberPhone).equals(phone)){
                                // A videossrc is hex text with an optional 0x prefix. For example
                                // "0x1A" becomes "1A", parses to 26, and "26" is stored.
                                if(!TextUtils.isEmpty(result.optString("videossrc"))){
                                    String videoSsrcHex_old = result.optString("videossrc");
                                    String videoSsrcHex_new = videoSsrcHex_old.replace("0x", "");
                                    creator_video_ssrc = String.valueOf(Long.parseLong(videoSsrcHex_new, 16));
                                    video_ssrc = creator_video_ssrc;
                                    pfMap.put(String.valueOf(i+1),creator_video_ssrc);
                                }else{
                                    // Without a videossrc, the creator's slot takes whatever
                                    // creator_video_ssrc holds at this point.
                                    pfMap.put(String.valueOf(i+1),creator_video_ssrc);
                                }
                            }else {
                                //既不是自己，也不是创建者
                                if(!TextUtils.isEmpty(result.optString("videossrc"))){
                                    String videoSsrcHex_old = result.optString("videossrc");
                                    String videoSsrcHex_new = videoSsrcHex_old.replace("0x", "");
                                    video_ssrc = String.valueOf(Long.parseLong(videoSsrcHex_new, 16));
                                    pfMap.put(String.valueOf(i+1),video_ssrc);
                                }else{
                                    pfMap.put(String.valueOf(i+1),video_ssrc);
                                }
                            }
                        }

                        // audio_ssrc is always the fixed default, and the member keeps both the
                        // stripped phone and the raw decoded phone.
                        ConferenceMember member = new ConferenceMember(CommonUtil.getStringWithOutAppkey(memberPhone),
                                status,mute,cscall,audio_ssrc,video_ssrc,memberPhone);
                        conferMemberList.add(member);
                    }
                    int nextScreen = 2;
                    // Screen 1 always gets creator_video_ssrc. pfMap is then walked in position
                    // order, and each value different from it gets the next key from 2. Example:
                    // members [self, creator with 0x10, other without videossrc] give pfMap
                    // {1:3456, 2:16, 3:1234} and pffMap {1:16, 2:3456, 3:1234}. Any other member
                    // whose value equals the creator's is left out.
                    pffMap.put("1", creator_video_ssrc);
                    for(int j = 0; j < pfMap.size(); j++){
                        if(!pfMap.get(String.valueOf(j+1)).equals(creator_video_ssrc)){
                            pffMap.put(String.valueOf(nextScreen),pfMap.get(String.valueOf(j+1)));
                            nextScreen++;
                        }
                    }
                    mConfer.setConferMemberList(conferMemberList);
                    mConfer.setConferMemberSsrc(pffMap);
                    callBack.onSuccess(mConfer);
                } else{
                    callBack.onError(-100, "error");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                callBack.onError(-100, "error");
            }
        }
    }
}
