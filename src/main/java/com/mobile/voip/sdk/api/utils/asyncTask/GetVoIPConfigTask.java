/*
 * Fetches the server configuration by HTTP GET and, on the main thread, either stores the VoIP
 * host, conference address and app key in shared preferences and reports success, or reports a
 * failure through VoIP.CallBack. Each branch of onPostExecute ends in one callback. Code 56 means
 * an invalid app key; code 57 covers no reply, an unparsable reply and an empty one.
 */
package com.mobile.voip.sdk.api.utils.asyncTask;

import android.text.TextUtils;

import com.mobile.voip.sdk.api.utils.MyLogger;
import com.mobile.voip.sdk.callback.VoIP;
import com.mobile.voip.sdk.config.VoIPConfig;
import com.mobile.voip.sdk.constants.VoIPSharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVoIPConfigTask extends HttpGetTask{

    private VoIP.CallBack mCallBack;

    public static final MyLogger sLogger = MyLogger.getLogger("GetServerConfigTask");

    private static final String ACTIVATE_NODE = "activate";

    public GetVoIPConfigTask(VoIP.CallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result == null) {
        	mCallBack.onFailed(57, "无返回值");
        } else {
        	sLogger.w("获取服务器配置,返回值：" + result);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject obj = new JSONObject(result);
                    
                    // getString throws when activate is missing, which sends control to the
                    // parse-error branch with code 57.
                    String _activate_node = obj.getString(ACTIVATE_NODE);
                    //activate节点为0时APPKEY无效
                    if ("0".equals(_activate_node)) {
                    	mCallBack.onFailed(56, "登录失败，APPKEY无效");
                        return;
                    }
                    
                    String _im_aservice_voip = obj.getString("cmcc-im-service-voip");
                    // Only the text before the first colon is kept, so "host:5060" is stored as
                    // "host".
                    String im_host = _im_aservice_voip.split(":")[0];
                    VoIPSharedPreferences.putString("cmcc-im-service-voip",im_host);
                    String _conf_address    = obj.getString("cmcc-im-service-conference");
                    VoIPSharedPreferences.putString("cmcc-im-service-conference",_conf_address);
                    VoIPSharedPreferences.putString("cmcc-voip-appkey", VoIPConfig.appkey);
                    // The port is fixed at 5061, whatever port was dropped by the split above.
                    VoIPConfig.setPort(5061);
                    
                    mCallBack.onSuccess();
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    mCallBack.onFailed(57, "解析出错");
                    return;
                }
            }
            // This is reached only for an empty, non-null reply.
            mCallBack.onFailed(57, "获取服务器配置失败，请检查网络环境");
        }
    }
}
