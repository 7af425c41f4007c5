package com.selrilin.sdk.manager;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.CMContactListener;
import com.selrilin.sdk.utils.SdkUtils;

import org.jivesoftware.smack.ReconnectionManager;

/**
 * Static entry point that hands out the manager singletons and forwards global settings.
 */
public class CMIMHelper {

    /**
     * 设置输出日志信息
     */
    public static void setDebuggerEnabled(boolean debuggerEnabled) {
        CMChatConfig.APPConfig.setDebuggerEnabled(debuggerEnabled);
    }
    /**
     * get the instance of account class [CMAccountManager]
     */
    public static CMAccountManager getCmAccountManager () {
        return CMAccountManager.getInstance();
    }

    /**
     * get the instance of message class [CMMessageManager]
     */
    public static CMMessageManager getCmMessageManager () {
        return CMMessageManager.getInstance();
    }

    /**
     * get the instance of contact class [CMContactManager]
     */
    public static CMContactManager getCmContactManager () {
        return CMContactManager.getInstance();
    }

    /**
     * get the instance of group class [CMGroupManager]
     */
    public static CMGroupManager getCmGroupManager () {
        // Goes through the protected getInstance in the same package, so code outside the package
        // obtains the group manager here.
        return CMGroupManager.getInstance();
    }

    /**
     * 获取 历史消息管理类实例
     */
    public static HistoryMessageManager getHistoryMessageManager () {
        return HistoryMessageManager.getInstance();
    }

    /**
     * 设置所有注册监听
     *
     * @param mContactListener
     * @param messageReceivedCallBack
     */
    public static void addListeners(CMContactListener mContactListener,
                                    CMChatListener.CMMessageReceivedCallBack messageReceivedCallBack) throws NullPointerException {
        // Registration is delegated to SdkUtils, and the NullPointerException in the signature is
        // what callers should expect for bad arguments.
        SdkUtils.addListeners(mContactListener, messageReceivedCallBack);
    }

    /**
     * 重置断网重连的累计尝试次数
     */
    public static void resetAttempts() {
        // Clears the accumulated reconnection attempt count kept by Smack's ReconnectionManager.
        ReconnectionManager.resetAttempts();
    }

}
