package com.selrilin.sdk;

import com.selrilin.sdk.constants.SDKSharedPreferences;

/**
 * IM服务器配置
 */
public class CMChatConfig {

    /** APPKEY */
    public static String appKey = "default_appKey";

    /**
     * Host names and REST addresses; every member is static, so all values are shared across the
     * whole process.
     */
    public static class ServerConfig {

        public static String xmppServiceName = "";// server通讯域
        public static String xmppConferenceServiceName = "";// server的会议域
        public static final String CONFERENCE = "group."; //群组前缀
        /**
         * Host caches filled on first use by their getters and emptied by clear(); auth_Host can
         * also be set directly.
         */
        private static String im_host;
        private static String auth_Host;
        private static String mrs_host;
        private static String hms_host;
        private static String file_host;
        private static String adapterHost;
        /**
         * Fallback adapter host passed to getString by getAdapterHost; getForgotPasswordAddress
         * treats this value as meaning no custom adapter host was configured.
         */
        private static final String CUSTOM_PORT_HOST = "adapter.im-service.example";

        /**
         * Writes under the same key getAdapterHost reads and also updates the cache, so the new
         * host takes effect without calling clear().
         */
        public static void setAdapterHost(String host) {
            SDKSharedPreferences.putString("cmcc-im-service-adapter", host);
            adapterHost = host;
        }

        /**
         * Passes 5222, the standard XMPP client port, to SDKSharedPreferences.getPort; unlike the
         * hosts, the port is not cached here.
         */
        public static int getImPort() {
            return SDKSharedPreferences.getPort(5222);
        }

        /**
         * Reads the host stored under "cmcc-im-service-mrs" on the first call and keeps it until
         * clear().
         */
        public static String getIM_HOST() {
            if (im_host == null){
                im_host = SDKSharedPreferences.getString("cmcc-im-service-mrs", im_host);
            }
            return im_host;
        }

        public static String getAUTH_HOST() {
            if (auth_Host == null){
                auth_Host = SDKSharedPreferences.getString("cmcc-im-service-auth", auth_Host);
            }
            return auth_Host;
        }

        /**
         * 设置注册和重置密码的Host，要求先设置
         *
         * @param host
         */
        public static void setAuthHost(String host) {
            // Only the cache is set and nothing is persisted, and clear() does not reset
            // auth_Host, so this value is used instead of the stored one until setAuthHost is
            // called again.
            auth_Host = host;
        }

        private static String getHMS_HOST() {
            if (hms_host == null){
                hms_host = SDKSharedPreferences.getString("cmcc-im-service-hms", hms_host);
            }
            return hms_host;
        }

        private static String getFILE_HOST() {
            if (file_host == null) {
                file_host = SDKSharedPreferences.getString("cmcc-im-service-pafs", file_host);
            }
            return file_host;
        }

        public static String getMRS_HOST() {
            if (mrs_host == null){
                mrs_host = SDKSharedPreferences.getString("cmcc-openfire-service-mrs", mrs_host);
            }
            return mrs_host;
        }

        public static String getAdapterHost() {
            if (adapterHost == null) {
                // Passes CUSTOM_PORT_HOST as the fallback argument, where the other host getters
                // pass null.
                adapterHost = SDKSharedPreferences.getString("cmcc-im-service-adapter", CUSTOM_PORT_HOST);
            }
            return adapterHost;
        }

        /**
         * 生成im文件资源上传地址 IM-PAFS的 url
         */
        @Deprecated
        public static String getFileServerAddress() {
            StringBuilder sb = new StringBuilder();
            sb.append("http://" + getFILE_HOST());
            sb.append(
                    "/pafs/rest/uploadservices/uploadbynewimagetype?newimagetype=4");
            return sb.toString();
        }

        /**
         * 新的文件上传接口地址
         */
        public static String getNewFileServerAddress() {
            StringBuilder sb = new StringBuilder();
            sb.append("http://" + getFILE_HOST());
            sb.append("/pafs/rest/uploadservices/uploadfile");
            return sb.toString();
        }

        /**
         * 公网上传文件使用的路径
         */
        public static String getCommonFileServerAddress() {
            StringBuilder sb = new StringBuilder();
            sb.append("http://" + getFILE_HOST());
            if (getFILE_HOST().equals("203.0.113.50") || getFILE_HOST().equals("203.0.113.32")) {
                sb.append(":8100");
            }
            sb.append("/pafs/rest/uploadservices/uploadfile?type=0");
            return sb.toString();
        }

        /**
         * 生成文件断点续传的服务器地址
         */
        public static String getBreakPointUploadFileServerAddress() {
            StringBuilder sb = new StringBuilder();
            sb.append("http://" + getFILE_HOST());
            sb.append("/pafs/rest/uploadservices/breakpointupload");
            return sb.toString();
        }

        /**
         * 返回im PORT 配置的URL
         */
        public static String getPortAdapterAddress() {
            StringBuilder sb = new StringBuilder();
            sb.append("http://" + getAdapterHost());
            // The same two hosts get port 8100 here, but getServerConfigAddress gives them 8106.
            if (getAdapterHost().equals("203.0.113.50") || getAdapterHost().equals("203.0.113.32")) {
                sb.append(":8100");
            }
            // appKey is read each time this runs, so a later change to appKey shows up in the next
            // URL built.
            sb.append("/imadapter/client/ofport?" + "appkey=" + appKey);
            return sb.toString();
        }

        /**
         * 返回IM服务器通讯配置的URL
         */
        public static String getServerConfigAddress() {
            StringBuilder sb = new StringBuilder();
            sb.append("http://" + getAdapterHost());
            if (getAdapterHost().equals("203.0.113.50") || getAdapterHost().equals("203.0.113.32")) {
                sb.append(":8106");
            }
            sb.append("/imadapter/client/params?" + "appkey=" + appKey);
            return sb.toString();
        }

        /**
         * 返回注册获取验证码
         */
        public static String getRegisterViaSMSCodeAddress() {
            StringBuilder sb = new StringBuilder();
            sb.append("http://" + getAUTH_HOST());
            sb.append("/auth/register/reqverifycode");
            return sb.toString();
        }

        /**
         * 返回重置密码获取验证码
         */
        public static String getOnPreSMSCodeAddress() {
            StringBuilder sb = new StringBuilder();
            sb.append("http://" + getAUTH_HOST());
            sb.append("/auth/getverifycode");
            return sb.toString();
        }

        /**
         * type 0 maps to /selectchat, 1 to /selectgroup, and any other value, negatives included,
         * to /selectreceived.
         */
        public static String getHistoryServerAddress(int type) {
            StringBuilder sb = new StringBuilder();
            sb.append("http://" + getHMS_HOST());
            if (type == 0) {
                sb.append("/hms/manage/selectchat");
            } else if (type == 1) {
                sb.append("/hms/manage/selectgroup");
            } else {
                sb.append("/hms/manage/selectreceived");
            }
            return sb.toString();
        }

        public static String getHistoryServerSyncAddress() {
            StringBuilder sb = new StringBuilder();
            sb.append("http://" + getHMS_HOST());
            sb.append("/hms/manage/syncmessage");
            return sb.toString();
        }

        /***
         * 获取找回密码的URL地址
         *
         * @param username
         */
        public static String getForgotPasswordAddress(String username) {
            StringBuilder sb = new StringBuilder();
            if (getAdapterHost().equals(CUSTOM_PORT_HOST)) {
                sb.append("http://im.im-service.example").append(":9090");
            } else {
                sb.append("http://" + getAdapterHost()).append(":9090");
            }
            // appKey and username are concatenated as given, with no URL encoding.
            sb.append("/plugins/openservice/userv2?action=getPassword"
                    + "&appkey=" + appKey + "&username=" + username);
            return sb.toString();
        }

        /**
         * 清理内存占用
         */
        public static void clear() {
            // auth_Host is not reset, so a value set through setAuthHost survives; the other hosts
            // are read from preferences again on their next use.
            im_host = null;
            hms_host = null;
            file_host = null;
            mrs_host = null;
            adapterHost = null;
        }
    }

    /** 移动认证相关配置数据 */
    public static boolean useCMCCLogin = true;


    /** APP相关配置数据 */
    public static class APPConfig {

        public static final String EXTRA_STORAGE_ROOT_DIR = "/xmpp";
        /**
         * Debug logging flag, on unless setDebuggerEnabled(false) is called.
         */
        private static boolean log_out = true;

        /**
         * Console output flag, off by default and set independently of log_out.
         */
        private static boolean system_out = false;

        public static void setDebuggerEnabled(boolean isopen) {
            log_out = isopen;
        }

        public static boolean isDebuggerEnabled() {
            return log_out;
        }

        public static boolean isSystemoutEnabled() {
            return system_out;
        }

        public static void setSystemOutEnabled(boolean isopen) {
            system_out = isopen;
        }

    }

}
