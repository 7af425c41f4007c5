package com.selrilin.sdk.business;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.constants.CMChatGlobalStorage;
import com.selrilin.sdk.entity.EnumLoginStatus;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;
import com.selrilin.sdk.utils.asyncTask.GetServerConfigTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Logs the user in to the IM server:
 * <ol>
 * <li>loads the server configuration from the IM adapter (GetServerConfigTask);</li>
 * <li>makes the connection and tells an OnCMLoginListener onServerAddressLoaded(), on the main
 * thread and before connecting, so the app can attach its message listener first;</li>
 * <li>connects and logs in as "userName#appkey" with the resource "Smack" on a background
 * thread, then asks for delivery receipts and sends the available presence;</li>
 * <li>reports onSuccess or onFailed(reason) on the main thread.</li>
 * </ol>
 * A login asked for while another runs waits for that one's outcome. Already logged in as the
 * same user, the login succeeds at once.
 */
public class Login {

    private static final MyLogger sLogger = MyLogger.getLogger("Login");

    public static final String ERROR_CONNECT = "连接服务器失败，请检查你的网络或稍后重试";
    public static final String ERROR_PASSWORD = "用户名或密码错误，请重新填写";
    public static final String ERROR_NO_USER = "用户名不存在";
    public static final String ERROR_CONFIG = "获取服务器配置失败，请检查网络环境";

    private static Login sInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<CMChatListener.OnCMListener> waiting = new ArrayList<CMChatListener.OnCMListener>();
    private boolean running = false;
    private boolean addressLoaded = false;

    private Login() {
    }

    public static synchronized Login getInstance() {
        if (sInstance == null) {
            sInstance = new Login();
        }
        return sInstance;
    }

    public void doLogin(final String userName, final String passWord, final CMChatListener.OnCMListener listener) {
        synchronized (this) {
            if (running) {
                sLogger.d("login already running, waiting for it: " + userName);
                waiting.add(listener);
                if (addressLoaded) {
                    postAddressLoaded(listener);
                }
                return;
            }
            running = true;
            addressLoaded = false;
            waiting.clear();
            waiting.add(listener);
        }
        sLogger.d("doLogin " + userName);
        CMChatGlobalStorage storage = CMChatGlobalStorage.getInstance();
        storage.setLoginUserName(userName);
        storage.setLoginPassWord(passWord);
        storage.setLoginStatus(EnumLoginStatus.STATE_LOGINING);

        XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            if (isUser(connection, userName)) {
                sLogger.d("already logged in as " + userName);
                onAddressLoaded();
                loggedIn(connection);
                return;
            }
            XMPPConnectionManager.getInstance().disconnect(null);
        }

        new GetServerConfigTask(new CMChatListener.OnCMListener() {
            @Override
            public void onSuccess() {
                connectAndLogin(userName, passWord);
            }

            @Override
            public void onFailed(String errorMessage) {
                finish(false, errorMessage);
            }
        }).execute(CMChatConfig.ServerConfig.getServerConfigAddress());
    }

    private static boolean isUser(XMPPConnection connection, String userName) {
        String user = connection.getUser();
        if (user == null) {
            return false;
        }
        String loggedIn = SdkUtils.getStringWithoutAppkey(StringUtils.parseName(user));
        return loggedIn.equalsIgnoreCase(userName);
    }

    /**
     * Runs on the main thread once the configuration is there.
     */
    private void connectAndLogin(final String userName, final String passWord) {
        String imHost = CMChatConfig.ServerConfig.getIM_HOST();
        if (TextUtils.isEmpty(imHost)) {
            finish(false, ERROR_CONFIG);
            return;
        }
        XMPPConnectionManager.getInstance().init(imHost, CMChatConfig.ServerConfig.getImPort());
        onAddressLoaded();
        new Thread("SDK-Login") {
            @Override
            public void run() {
                XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
                if (connection == null) {
                    finish(false, ERROR_CONNECT);
                    return;
                }
                try {
                    if (!connection.isConnected()) {
                        connection.connect();
                    }
                    if (!connection.isAuthenticated()) {
                        connection.login(SdkUtils.getStringWithAppkey(userName), passWord,
                                XMPPConnectionManager.RESOURCE);
                    }
                    loggedIn(connection);
                } catch (SASLErrorException e) {
                    sLogger.e("login refused: " + e.getMessage());
                    XMPPConnectionManager.getInstance().disconnect(null);
                    finish(false, saslReason(e));
                } catch (SmackException e) {
                    sLogger.e("login failed: " + e);
                    XMPPConnectionManager.getInstance().disconnect(null);
                    finish(false, ERROR_CONNECT);
                } catch (XMPPException e) {
                    sLogger.e("login failed: " + e);
                    XMPPConnectionManager.getInstance().disconnect(null);
                    finish(false, ERROR_CONNECT);
                } catch (IOException e) {
                    sLogger.e("login failed: " + e);
                    XMPPConnectionManager.getInstance().disconnect(null);
                    finish(false, ERROR_CONNECT);
                }
            }
        }.start();
    }

    /**
     * The text for a refused login: a wrong password (not-authorized, credentials-expired) or an
     * account the server does not have or has disabled (account-disabled, invalid-authzid).
     */
    private static String saslReason(SASLErrorException e) {
        String condition = e.getSASLFailure() == null ? null : e.getSASLFailure().getSASLErrorString();
        if ("account-disabled".equals(condition) || "invalid-authzid".equals(condition)) {
            return ERROR_NO_USER;
        }
        if ("not-authorized".equals(condition) || "credentials-expired".equals(condition)) {
            return ERROR_PASSWORD;
        }
        return ERROR_CONNECT;
    }

    private void loggedIn(XMPPConnection connection) {
        // Smack learns the service name from the JID the server bound at login.
        CMChatConfig.ServerConfig.xmppServiceName = connection.getServiceName();
        CMChatConfig.ServerConfig.xmppConferenceServiceName = CMChatConfig.ServerConfig.CONFERENCE
                + CMChatConfig.ServerConfig.xmppServiceName;
        SdkUtils.myJid = connection.getUser();
        CMChatGlobalStorage.getInstance().setLoginStatus(EnumLoginStatus.STATE_LOGINED);
        MessageService.enableDeliverReceiptPacket();
        XMPPConnectionManager.getInstance().sendOnlinePacket();
        sLogger.d("logged in as " + SdkUtils.myJid);
        finish(true, null);
    }

    private void onAddressLoaded() {
        List<CMChatListener.OnCMListener> listeners;
        synchronized (this) {
            addressLoaded = true;
            listeners = new ArrayList<CMChatListener.OnCMListener>(waiting);
        }
        for (CMChatListener.OnCMListener listener : listeners) {
            if (listener instanceof CMChatListener.OnCMLoginListener) {
                ((CMChatListener.OnCMLoginListener) listener).onServerAddressLoaded();
            }
        }
    }

    private void postAddressLoaded(final CMChatListener.OnCMListener listener) {
        if (listener instanceof CMChatListener.OnCMLoginListener) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((CMChatListener.OnCMLoginListener) listener).onServerAddressLoaded();
                }
            });
        }
    }

    private void finish(final boolean success, final String reason) {
        final List<CMChatListener.OnCMListener> listeners;
        synchronized (this) {
            running = false;
            listeners = new ArrayList<CMChatListener.OnCMListener>(waiting);
            waiting.clear();
        }
        if (!success) {
            CMChatGlobalStorage.getInstance().setLoginStatus(EnumLoginStatus.STATE_NONE);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CMChatListener.OnCMListener listener : listeners) {
                    if (listener == null) {
                        continue;
                    }
                    if (success) {
                        listener.onSuccess();
                    } else {
                        listener.onFailed(reason);
                    }
                }
            }
        });
    }
}
