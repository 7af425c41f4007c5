/*
 * Holds the SDK's server settings as static state: the adapter host, the 1v1 and conference
 * service addresses, and the token. The hosts are loaded lazily from VoIPSharedPreferences and
 * cached in static fields. The getters build the HTTP URLs the SDK calls, and all the conference
 * URLs rest on getAddressConfer, which falls back to the 1v1 address. clear() drops the cached
 * hosts so the next getter reads preferences again.
 */
package com.mobile.voip.sdk.config;

import com.mobile.voip.sdk.constants.VoIPSharedPreferences;

public class VoIpConfig {

    public static final boolean LOG_OUT = true;
    public static final int DEFAULT_VOIP_DECODE = 8;
    /**
     * Public and mutable; it is appended unencoded to the query built by getServerConfigAddress.
     */
    public static String appkey = "";
    private static final String CUSTOM_PORT_HOST = "adapter.example";
    private static String adapterHost;
    private static String token;
    private static String address1v1;
    private static String addressConfer;

    /**
     * The token and appkey are kept; only the cached hosts are reset.
     */
    public static void clear() {
        adapterHost = null;
        address1v1 = null;
        addressConfer = null;
    }

    public synchronized static void setToken(String token) {
        VoIpConfig.token = token;
    }

    public static String getToken() {
        return token;
    }

    /**
     * Writes preferences first and then the cache, so later getAdapterHost calls skip the
     * preference read.
     */
    public static void setAdapterHost(String newAdapter) {

        VoIPSharedPreferences.putString("cmcc-im-adapter", newAdapter);
        VoIpConfig.adapterHost = newAdapter;
    }

    private static String getAdapterHost() {
        if (adapterHost == null) {
            adapterHost = VoIPSharedPreferences.getString("cmcc-im-adapter",
                    CUSTOM_PORT_HOST);
        }
        return adapterHost;
    }

    public static String getAddress1v1() {
        if (address1v1 == null) {
            // The default passed is the still-null field, so a missing key leaves it null and
            // every later call reads preferences again.
            address1v1 = VoIPSharedPreferences.getString(
                    "cmcc-im-service-voip", address1v1);
        }
        return address1v1;
    }

    public static String getAddressConfer() {
        if (addressConfer == null) {
            addressConfer = VoIPSharedPreferences.getString(
                    "cmcc-im-service-conference", getAddress1v1());
        }
        return addressConfer;
    }

    /**
     * 会议URL http://[CONF_IP]:[CONF_PORT]/conference/api/joinConf.action
     */
    public static String getConferenceCreateUrl() {
        return "http://"
                + getAddressConfer()
                + "/conference/api/joinConf.action";
    }

    /**
     * 会议中成员的状态 http://[CONF_IP]:[CONF_PORT]/conference/api/checkStatus.action
     */
    public static String getConferenceMemberStatusUrl() {
        return "http://"
                + getAddressConfer()
                + "/conference/api/checkStatus.action";
    }

    /**
     * 会议信息 http://[CONF_IP]:[CONF_PORT]/conference/api/getMeetInfo.action
     */
    public static String getQueryConferenceStatusUrl() {
        return "http://"
                + getAddressConfer()
                + "/conference/api/getMeetInfo.action";
    }

    /**
     * http 会议事件订阅URL地址
     */
    public static String getConferenceEventGetUrl() {
        return "http://"
                + getAddressConfer()
                + "/conference/api/clientEvent.action";
    }

    /**
     * 获取服务器地址
     */
    public static String getServerConfigAddress() {
        StringBuilder sb = new StringBuilder();
        sb.append("http://" + getAdapterHost());
        if (getAdapterHost().equals("203.0.113.50") || getAdapterHost().equals("203.0.113.32")) {
            sb.append(":8106");
        }
        sb.append("/imadapter/client/params?appkey=" + appkey);

        return sb.toString();
    }

    /**
     * Read from preferences on each call and never cached, so clear() has no effect on it.
     */
    public static int getPort() {
        return VoIPSharedPreferences.getPort(0);
    }

    public static void setPort(int portNumb) {
        VoIPSharedPreferences.putPort(portNumb);
    }

    /**
     * A format template: String.format fills members, accessCode and inviteMember by position, and
     * each value goes into the query as given.
     */
    public static String getAddConferenceMembersUrl() {
        return "http://"
                + getAddressConfer()
                + "/conference/api/operate_addMembers.action?members=%1$s&accessCode=%2$s&inviteMember=%3$s";
    }

    /**
     * The same positional template as the add URL, with creator as the third value.
     */
    public static String getKickMembersFromConferenceUrl() {
        return "http://"
                + getAddressConfer()
                + "/conference/api/operate_delMembers.action?members=%1$s&accessCode=%2$s&creator=%3$s";
    }
}
