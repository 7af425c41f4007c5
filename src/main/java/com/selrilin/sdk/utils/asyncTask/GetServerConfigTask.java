/*
 * Turns the server-configuration response into a listener outcome and saves the configuration.
 * onPostExecute checks the HTTP status and body first, then the activation flag, then the server
 * version. Only when all pass does it call saveConfiguration and then onSuccess; the other handled
 * paths end in onFailed. saveConfiguration writes the service addresses and port to shared
 * preferences and pushes the port to the live XMPP connection when there is one. It then records
 * the save time and clears CMChatConfig.ServerConfig.
 */
package com.selrilin.sdk.utils.asyncTask;

import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.constants.CMChatGlobalStorage;
import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MyLogger;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class GetServerConfigTask extends HttpGetTask{

    private static final MyLogger sLogger = MyLogger.getLogger("GetServerConfigTask");

    public static final String ACTIVATE_NODE = "activate";
    private CMChatListener.OnCMListener mListener;

    public GetServerConfigTask(CMChatListener.OnCMListener listener) {
        mListener = listener;
    }

    /**
     * The mrs value must be host:port. For example, "h:5223" stores only "h" under the same key
     * and 5223 as the port, and a value without a colon makes the [1] lookup throw. Required keys
     * use getString, so a missing key throws JSONException before the later writes run.
     */
    public static void saveConfiguration(JSONObject json) throws JSONException {

        // "cmcc-im-service-mrs" has the form host:port
        String im = json.getString("cmcc-im-service-mrs");
        String im_host = im.split(":")[0];
        SDKSharedPreferences.putString("cmcc-im-service-mrs", im_host);

        SDKSharedPreferences.putString("cmcc-im-service-hms",
                json.getString("cmcc-im-service-hms"));
        SDKSharedPreferences.putString("cmcc-im-service-pafs",
                json.getString("cmcc-im-service-pafs"));
        SDKSharedPreferences.putString("cmcc-openfire-service-mrs",
                json.getString("cmcc-openfire-service-mrs"));
        // The auth host is optional: optString gives an empty string when it is absent, and the
        // preference is then left as it was.
        String authHost = json.optString("cmcc-im-service-auth");
        if(!TextUtils.isEmpty(authHost)){
            SDKSharedPreferences.putString("cmcc-im-service-auth", json.getString("cmcc-im-service-auth"));
        }
        SDKSharedPreferences.putString("cmcc-appkey", CMChatConfig.appKey);

        int port = Integer.valueOf(im.split(":")[1]);
        XMPPConnection con = XMPPConnectionManager.getInstance().getConnection();
        if (con != null) {
            con.setCustomPort(port);
        }
        SDKSharedPreferences.putPort(port);
        // Records when the configuration was saved, then clears the in-memory ServerConfig.
        SDKSharedPreferences.putLong("service_save_time", System.currentTimeMillis());
        CMChatConfig.ServerConfig.clear();
    }

    @Override
    protected void onPostExecute(String value) {
        super.onPostExecute(value);
        sLogger.d("获取服务器配置，responseCode：" + getResponseCode() + "返回值：" + value);
        if (getResponseCode() != 200 || TextUtils.isEmpty(value)) {
            mListener.onFailed("获取服务器配置失败，请检查网络环境");
            return;
        }
        try {
            JSONObject object = new JSONObject(value);
            String _activate_node = object.optString(ACTIVATE_NODE);
            String version = object.optString("version");
            // An activate value of "0" rejects the app key, while a missing field gives an empty
            // string and passes this check.
            if("0".equals(_activate_node)) {
                mListener.onFailed("登录失败，APPKEY无效");
            } else {
                if(!TextUtils.isEmpty(version) && !version.equals("null")){
                    int serverVersion = Integer.parseInt(version);
                    // Asks for an update only when a local version is known (non-zero) and older.
                    // With local 3 and server "5", app_version is set to 5 and onFailed("update")
                    // is called; with local 0 the check is skipped.
                    if(CMChatGlobalStorage.getInstance().getVersion()!=0 && CMChatGlobalStorage.getInstance().getVersion()<serverVersion){
                        SDKSharedPreferences.putString("app_version", String.valueOf(serverVersion));
                        mListener.onFailed("update");
                        return;
                    }
                }
                saveConfiguration(object);
                mListener.onSuccess();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            mListener.onFailed("解析失败");
        }
    }
}
