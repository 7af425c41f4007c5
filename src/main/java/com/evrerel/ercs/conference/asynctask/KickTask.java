/*
 * Posts confId, phone, caller and callee to remove members from a conference, then reports the
 * outcome through onKickMembers. SUCCESS is reported only when the reply's integer "status" is 1,
 * and FAILED in every other case.
 */
package com.evrerel.ercs.conference.asynctask;

import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.conference.constant.ConferenceRequestStatus;
import com.evrerel.ercs.conference.listener.ITeleConferenceCallBack;
import com.selrilin.sdk.utils.asyncTask.HttpPostTask;

import org.json.JSONObject;

public class KickTask extends HttpPostTask {

    ITeleConferenceCallBack cb;

    public KickTask() {
        super();
    }
    
    public KickTask(ITeleConferenceCallBack cb) {
        this.cb = cb;
    }

    /**
     * Adds the four form fields sent with the request.
     */
    public void setData(String confId, String phone, String caller, String callee) {
        addNameValuePair("confId", confId);
        addNameValuePair("phone", phone);
        addNameValuePair("caller", caller);
        addNameValuePair("callee", callee);
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            JSONObject responseJson = new JSONObject(result);
            // Unlike the join request, getInt throws when "status" is missing or not numeric, so
            // such replies reach the catch block and are reported as FAILED.
            int status = responseJson.getInt("status");
            if (cb != null) {
                if (status == 1) {
                    cb.onKickMembers(ConferenceRequestStatus.SUCCESS);
                } else {
                    cb.onKickMembers(ConferenceRequestStatus.FAILED);
                }
            }
        } catch (Exception e) {
            MyLogger logger = MyLogger.getLogger("all");
            logger.d("response content:" + result);
            if (cb != null) {
                cb.onKickMembers(ConferenceRequestStatus.FAILED);
            }
        }
    }
}
