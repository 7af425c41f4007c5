/*
 * Posts confId, phone, caller and callee to add members to a conference, then reports the outcome
 * through onAddMeetingMembers. A reply whose "status" is 1 counts as SUCCESS. Anything else,
 * including an unparseable reply, counts as FAILED.
 */
package com.evrerel.ercs.conference.asynctask;

import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.conference.constant.ConferenceRequestStatus;
import com.evrerel.ercs.conference.listener.ITeleConferenceCallBack;
import com.selrilin.sdk.utils.asyncTask.HttpPostTask;

import org.json.JSONObject;

public class JoinConfTask extends HttpPostTask {

    ITeleConferenceCallBack cb;

    public JoinConfTask() {
        super();
    }

    public JoinConfTask(ITeleConferenceCallBack cb) {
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
            // A missing "status" key falls back to 0 here, so it yields FAILED rather than an
            // exception.
            int status = CommonUtil.getJsonIntValue("status", 0, responseJson);
            if (cb != null) {
                if (status == 1) {
                    cb.onAddMeetingMembers(ConferenceRequestStatus.SUCCESS);
                } else {
                    cb.onAddMeetingMembers(ConferenceRequestStatus.FAILED);
                }
            }
        } catch (Exception e) {
            MyLogger logger = MyLogger.getLogger("all");
            logger.d("response content:" + result);
            if (cb != null) {
                cb.onAddMeetingMembers(ConferenceRequestStatus.FAILED);
            }
        }
    }
}
