/*
 * Sends a conference-creation request carrying caller and callee form fields through HttpPostTask.
 * It parses the reply into a CreateConfInfo and reports SUCCESS when its status is 1, otherwise
 * FAILED. Any parse error is logged and reported as FAILED with no info.
 */
package com.evrerel.ercs.conference.asynctask;

import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.conference.bean.CreateConfInfo;
import com.evrerel.ercs.conference.constant.ConferenceRequestStatus;
import com.evrerel.ercs.conference.listener.ITeleConferenceCallBack;
import com.selrilin.sdk.utils.asyncTask.HttpPostTask;

import org.json.JSONObject;

public class CreatConfTask extends HttpPostTask {

    /**
     * May be null, in which case results are only logged on failure.
     */
    ITeleConferenceCallBack cb;

    public CreatConfTask() {
        super();
    }

    public CreatConfTask(ITeleConferenceCallBack cb) {
        this.cb = cb;
    }

    /**
     * Adds the two form fields sent with the request.
     */
    public void setData(String caller, String callee) {
        addNameValuePair("caller", caller);
        addNameValuePair("callee", callee);
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // Throws if the response is not valid JSON
            new JSONObject(result);
            // The parsed info is passed to the callback on both success and failure, so a listener
            // can inspect a non-1 status.
            CreateConfInfo conferenceInfo = new CreateConfInfo(result);
            if (cb != null) {
                if (conferenceInfo.getStatus() == 1) {
                    cb.onCreateMeeting(ConferenceRequestStatus.SUCCESS, conferenceInfo);
                } else {
                    cb.onCreateMeeting(ConferenceRequestStatus.FAILED, conferenceInfo);
                }
            }
        } catch (Exception e) {
            MyLogger logger = MyLogger.getLogger("all");
            logger.e("", e);
            logger.d("response content:" + result);
            if (cb != null) {
                cb.onCreateMeeting(ConferenceRequestStatus.FAILED, null);
            }
        }
    }
}
