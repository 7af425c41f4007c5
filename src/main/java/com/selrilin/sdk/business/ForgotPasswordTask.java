package com.selrilin.sdk.business;

import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.asyncTask.HttpGetTask;

/**
 * Asks the IM server's account service to send a user's password to the user (by SMS). Run with
 * the address from CMChatConfig.ServerConfig.getForgotPasswordAddress(userName); the listener
 * hears the outcome on the main thread.
 */
public class ForgotPasswordTask extends HttpGetTask {

    private static final MyLogger sLogger = MyLogger.getLogger("ForgotPasswordTask");

    private final CMChatListener.OnCMListener mListener;

    public ForgotPasswordTask(CMChatListener.OnCMListener listener) {
        mListener = listener;
        setTaskName("ForgotPassword");
    }

    @Override
    protected void onPostExecute(String value) {
        super.onPostExecute(value);
        int code = getResponseCode();
        sLogger.d("forgot password, responseCode: " + code + ", response: " + value);
        if (mListener == null) {
            return;
        }
        if (code == 200) {
            mListener.onSuccess();
        } else if (code == 7) {
            mListener.onFailed("连接服务器失败，请检查你的网络或稍后重试");
        } else if (code == 404) {
            mListener.onFailed("用户名不存在");
        } else {
            mListener.onFailed("找回密码失败，请稍后重试");
        }
    }
}
