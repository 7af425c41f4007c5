package com.evrerel.ercs.conference.bean;

import android.text.TextUtils;

import com.evrerel.ercs.common.utils.MyLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建电话会议的返回结果：状态、会议虚拟号、会议ID。
 * 读取的字段：status（1 为成功）、conf_phone（没有时用 phone）、conf_id（没有时用 confId）。
 * 无法解析的返回保留默认值（状态0、空号码、空ID）。
 */
public class CreateConfInfo {

    private int status = 0;
    private String phone = "";
    private String conferenceId = "";

    public CreateConfInfo(String json) {
        if (TextUtils.isEmpty(json)) {
            MyLogger.getLogger().w("CreateConfInfo, empty response");
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            status = object.optInt("status", 0);
            phone = firstNotEmpty(object, "conf_phone", "phone");
            conferenceId = firstNotEmpty(object, "conf_id", "confId");
        } catch (JSONException e) {
            MyLogger.getLogger().e("CreateConfInfo, can't parse response:" + json);
        }
    }

    private static String firstNotEmpty(JSONObject object, String key, String otherKey) {
        String value = object.optString(key, "");
        if (TextUtils.isEmpty(value)) {
            value = object.optString(otherKey, "");
        }
        return value;
    }

    public int getStatus() {
        return status;
    }

    /**
     * 会议虚拟号
     */
    public String getPhone() {
        return phone;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    @Override
    public String toString() {
        return "CreateConfInfo{status=" + status + ", phone=" + phone + ", conferenceId=" + conferenceId + "}";
    }
}
