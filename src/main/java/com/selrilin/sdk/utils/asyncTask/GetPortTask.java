/*
 * Handles a GET whose body is a port number as plain text. On a 200 with a body that parses, it
 * stores the port, applies it to the current XMPP connection if one exists, and reports it to the
 * listener.
 */
package com.selrilin.sdk.utils.asyncTask;

import android.text.TextUtils;

import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MyLogger;

import org.jivesoftware.smack.XMPPConnection;

public class GetPortTask extends HttpGetTask {
    private CMChatListener.OnPortListener mListener;

    public static final MyLogger sLogger = MyLogger.getLogger("GetPortTask");

    public GetPortTask(CMChatListener.OnPortListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPostExecute(String value) {
        super.onPostExecute(value);
        sLogger.w("获取端口，responseCode：" + getResponseCode() + "返回端口值：" + value);
        // This is the fallback result: the stored port, with 5222 passed as the default. It stays
        // the result when the status isn't 200, the body is empty, or parsing throws.
        int port = SDKSharedPreferences.getPort(5222);
        if (getResponseCode() == 200 && !TextUtils.isEmpty(value)) {
            try {
                port = Integer.valueOf(value);
                SDKSharedPreferences.putPort(port);
                XMPPConnection connection = XMPPConnectionManager.getInstance()
                        .getConnection();
                if(connection!=null){
                    connection.setCustomPort(port);
                }
            } catch (Exception e) {
                e.printStackTrace();
                sLogger.e("解析失败,返回默认的5222端口");
            }
        }
        // Every path reaches this call, so the listener gets one port per task.
        mListener.onResult(port);
    }
}
