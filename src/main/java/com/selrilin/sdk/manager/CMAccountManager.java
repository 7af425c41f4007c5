/*
 * Gives apps the SDK's account operations. It checks arguments, then hands login, registration,
 * verification-code, profile and password-reset work to Login, Register, AccountUpdate and
 * ForgotPasswordTask, and reports results through CMChatListener callbacks. One lazily created
 * instance holds the application context and app key stored by init, a cached current account, and
 * the single connection listener attached to the XMPP connection. init must run before doLogin,
 * because the network check reads the stored context, and addConnectionListener works only once a
 * connection exists. doLogOut clears the SDK's global state, detaches that listener and
 * disconnects, while CMConnectionListener turns Smack connection events into login-status changes
 * and app callbacks.
 */
package com.selrilin.sdk.manager;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.business.AccountUpdate;
import com.selrilin.sdk.business.ForgotPasswordTask;
import com.selrilin.sdk.business.Login;
import com.selrilin.sdk.business.MessageService;
import com.selrilin.sdk.business.Register;
import com.selrilin.sdk.constants.CMChatGlobalStorage;
import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.entity.EnumLoginStatus;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.DESEncrypt;
import com.selrilin.sdk.utils.HotPotHttpClient;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.NetworkUtil;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * 用来为APP开发者提供账号操作相关Api
 */
public class CMAccountManager {

    private static final MyLogger sLogger = MyLogger
            .getLogger(CMAccountManager.class.getSimpleName());

    private static CMAccountManager mInstance = null;
    /**
     * Static, set only by init. It is read by doLogin's network check and by doLogOut's
     * notification cleanup.
     */
    private static Context mAppContext = null;
    /**
     * A cache. doLogOut sets it to null, and getCurrentAccount refills it on demand.
     */
    private CMContact mCurrentAccount = null;
    /**
     * Remembers the wrapper attached to the connection so that addConnectionListener and doLogOut
     * can remove it later.
     */
    private AbstractConnectionListener mConnectionListener = null;

    private CMAccountManager() {

    }

    /**
     * Creates the instance on the first call. The second null check inside the lock stops two
     * threads that both saw null from each building one.
     */
    protected static CMAccountManager getInstance() {
        if (mInstance == null) {
            synchronized (CMAccountManager.class) {
                if (mInstance == null) {
                    mInstance = new CMAccountManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 初始化SDK所需要的参数<br/>
     *
     * @param appContext ：ApplicationContext<br/>
     * @param appkey     ：sdk登录效验码<br/>
     */
    public void init(Context appContext, String appkey) {
        sLogger.e("==do init");
        // The context and key are checked in this order: a null context or null key throws
        // NullPointerException, and a key rejected by SdkUtils.checkAppKey throws
        // RuntimeException. Nothing is stored unless all checks pass.
        if (appContext == null) {
            throw new NullPointerException("传入Context不能为空");
        }
        if (appkey == null) {
            throw new NullPointerException("app key 传入出错,应该为6位数字后加2位字母");
        } else if (!SdkUtils.checkAppKey(appkey)) {
            throw new RuntimeException("app key 传入出错,应该为6位数字后加2位字母");
        }
        CMAccountManager.mAppContext = appContext;
        // The key is stored trimmed and lower-cased, so " Key1 " is kept as "key1".
        CMChatConfig.appKey = appkey.trim().toLowerCase();
    }

    /**
     * 添加连接状态监听接口，需在登录成功后调用<br/>
     *
     * @param listener ：监听连接状态接口<br/>
     *                 <li/>
     *                 {@link CMChatListener.OnConnectionListener#onReConnected()} 后台重连成功<br/>
     *                 <li/>
     *                 {@link CMChatListener.OnConnectionListener#onDisConnected()} 连接断开<br/>
     *                 <li/>
     *                 {@link CMChatListener.OnConnectionListener#onAccountConflict()} 账号在其它设备登陆<br/>
     *                 <li/>
     *                 {@link CMChatListener.OnConnectionListener#onAccountDestroyed(String)}
     *                 账号被删除时
     *                 <li/>
     *                 {@link CMChatListener.OnConnectionListener#onAccountReconnectNotAuthorized()}
     *                 重连时未授权
     *                 <li/>
     *                 {@link CMChatListener.OnConnectionListener#onAccountReconnectAccountDisabled()}
     *                 重连时账号被禁用
     */
    public void addConnectionListener(
            final CMChatListener.OnConnectionListener listener) {
        // A null listener is ignored silently. A non-null listener with no connection yet throws
        // NullPointerException instead.
        if (null != listener) {

            XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
            if (connection != null) {
                // Only the latest listener is kept in the field; an earlier one is removed from
                // the connection first, so doLogOut removes the one still attached.
                if (mConnectionListener != null) {
                    connection.removeConnectionListener(mConnectionListener);
                }
                // Wraps the app's listener so Smack events reach it through CMConnectionListener.
                mConnectionListener = new CMConnectionListener(listener);
                connection.addConnectionListener(mConnectionListener);
            } else {
                throw new NullPointerException("请在登录成功后，再调用连接状态的监听");
            }
        }
    }

    /**
     * 获取ApplicationContext
     *
     * @return Context
     */
    public Context getApplicationContext() {
        return mAppContext;
    }

    /**
     * 登录操作<br/>
     *
     * @param userName  ：登录名<br/>
     * @param passWord  ：密码<br/>
     * @param mListener ：登陆成功或失败监听 <br>
     *                  <li/>{@link CMChatListener.OnLoginListener#onSuccess(Context, CMContact)}
     *                  当前用户登录信息 <li/>{@link CMChatListener.OnCMListener#onFailed(String)}
     *                  失败原因<br>
     */
    public void doLogin(String userName, String passWord,
                        CMChatListener.OnCMListener mListener) {
        sLogger.e("==doLogin," + userName);
        // Missing arguments throw NullPointerException instead of being reported through the
        // listener.
        if (userName == null || passWord == null || mListener == null) {
            throw new NullPointerException("入参不能为空");
        } else {
            // The network check uses the context saved by init. When offline, the status is reset
            // to STATE_NONE and onFailed is called immediately, without contacting Login.
            if (NetworkUtil.isNetworkConnected(mAppContext)) {
                // 登录操作
                Login.getInstance().doLogin(userName, passWord, mListener);
            } else {
                CMChatGlobalStorage.getInstance().setLoginStatus(EnumLoginStatus.STATE_NONE);
                mListener.onFailed("连接服务器失败，请检查你的网络或稍后重试");
            }
        }
    }

    /**
     * 注销登录的方法。断开xmpp连接<br/>
     */
    public void doLogOut() {
        // The public logout passes a null listener on to the disconnect call.
        doLogOut(null);
    }

    /**
     * 断开xmpp链接，同时减少sdk里引用的资源<br/>
     */
    private void doLogOut(CMChatListener.OnCMListener mLister) {
        // Teardown order: notifications are cancelled, then HTTP and message resources are
        // released, reconnection is stopped, and SDK singletons are cleared. Only after that are
        // the connection listener detached and the connection closed.
        sLogger.e("d0602:doLogOut");
        // 取消所有通知
        if (mAppContext != null) {
            NotificationManager notificationManager = (NotificationManager) mAppContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        // 关闭http连接
        HotPotHttpClient.closeHttpConnection();
        // 释放消息管理
        CMMessageManager.getInstance().release();
        // Cleared so the next getCurrentAccount reloads the account from the contact manager.
        mCurrentAccount = null;
        // 停止重连
        sLogger.e("stopReconection");
        ReconnectionManager.stopReconection();
        sLogger.w("release 断开连接操作   ");
        // Just after this, the saved preference keyed by the DES-encrypted login name is removed.
        // That name is read from CMChatGlobalStorage, so the removal runs before that storage's
        // destory call.
        Register.getInstance().destory();
        // 清除本地已登录用户名
        SDKSharedPreferences.remove(DESEncrypt
                .encrypt(CMChatGlobalStorage.getInstance().getLoginUserName()));

        /** 销毁全局变量 */
        CMChatGlobalStorage.getInstance().destory();
        /** 清空讨论组map */
        CMGroupManager.getInstance().destroy();

        CMContactManager.getInstance().destory();

        // Marks the connection unavailable before the listener is removed and the disconnect is
        // started.
        XMPPConnectionManager.getInstance().setOnlineAvailable(false);

        XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
        //	解绑ConnectionListener
        if (conn != null) {
            sLogger.w("removeConnectionListener");
            // Removes the wrapper stored by addConnectionListener, so the app gets no callbacks
            // from this connection after logout.
            conn.removeConnectionListener(mConnectionListener);
        }

        XMPPConnectionManager.getInstance().disconnect(mLister);
        sLogger.e("==doLogOut done");
    }

    /**
     * 注册账号<br/>
     *
     * @param mListener ：注册监听<br>
     *                  <li/>{@link CMChatListener.OnRegisterListener#onSuccessRegisted()} 注册成功，进入登录页<br>
     *                  <li/>{@link CMChatListener.OnCMListener#onFailed(String)} 开放给客户端开发者的错误信息字段<br>
     */
    public void createAccount(HashMap<String, String> userinfo,
                              CMChatListener.OnCMListener mListener) {
        // A null map or listener throws, but an invalid user name is reported through onFailed.
        if ((userinfo == null) || (mListener == null)) {
            throw new NullPointerException();
        } else {
            String mUserName = userinfo.get("userName");
            String mNickName = userinfo.get("nickName");
            String mPassWord = userinfo.get("passWord");
            String mConfirmPassWord = userinfo.get("confirmPassWord");
            if (!SdkUtils.checkUserName(mUserName)) {
                mListener.onFailed("用户名不合法，请重新输入");
            } else {
                // The user name is lower-cased, and an empty or missing nickname defaults to it.
                // For example, "Alice" with no nickname registers as user "alice" with nickname
                // "alice". Both passwords are passed on as given.
                mUserName = mUserName.toLowerCase();
                if (TextUtils.isEmpty(mNickName)) {
                    mNickName = mUserName;
                }
                Register.getInstance().createAccount(mUserName, // userName
                        mNickName, // nikeName
                        mPassWord, // fPassWord
                        mConfirmPassWord, // cPassWord
                        mListener);
            }
        }
    }

    /**
     * 获取注册验证码<br/>
     *
     * @param userinfo
     * @param mListener
     */
    public void getConfigurationForm(HashMap<String, String> userinfo,
                                     CMChatListener.OnCMListener mListener) {
        // Unlike createAccount, a null map is reported through onFailed, and only a null listener
        // throws.
        if (mListener == null) {
            throw new NullPointerException("监听不能为空");
        }
        if (userinfo == null) {
            mListener.onFailed("参数无效!");
        } else {
            String mUserName = userinfo.get("userName");
            String mNickName = userinfo.get("nickName");
            String mPhone = userinfo.get("phone");
            String mPassWord = userinfo.get("passWord");
            String mConfimPass = userinfo.get("confirmPassWord");

            if (!SdkUtils.checkUserName(mUserName)) {
                mListener.onFailed("用户名不合法，请重新输入");
            } else {
                mUserName = mUserName.toLowerCase();
                if (TextUtils.isEmpty(mNickName)) {
                    mNickName = mUserName;
                }
                // Uses the same name and nickname handling as createAccount, adds the phone
                // number, and passes everything to Register to request a verification code.
                // createAccountWithCode later takes that code.
                Register.getInstance()
                        .getConfigurationForm(mUserName, mNickName, mPhone, mPassWord, mConfimPass, mListener);

            }
        }
    }

    /**
     * 完成注册账号
     */
    public void createAccountWithCode(String code, CMChatListener.OnCMListener mListener) {
        if ((code == null) || (mListener == null)) {
            throw new NullPointerException();
        } else {
            // Only null is checked here, and the code is handed to Register unchanged.
            Register.getInstance().createAccountWithCode(code, mListener);
        }
    }

    /**
     * 修改绑定手机号，获取验证码
     *
     * @param phoneNumber 要修改的手机号
     * @param mListener
     */
    public void requestUpdatePhoneNumber(String phoneNumber, CMChatListener.OnCMListener mListener) {
        AccountUpdate.getInstance().getUpdatePhoneNumberVerificationCode(phoneNumber, mListener);
    }

    /**
     * 根据新手机号获取到的验证码完成绑定手机号操作
     *
     * @param verificationCode
     * @param contacts
     * @param mListener
     */
    public void updatePhoneNumber(String verificationCode, java.util.List<String> contacts, CMChatListener.OnCMListener mListener) {
        // AccountUpdate takes the contacts before the code, so these two arguments change places
        // here.
        AccountUpdate.getInstance().updatePhoneNumWithVerificationCode(contacts, verificationCode, mListener);
    }

    /**
     * 更新用户名操作
     *
     * @param nickName
     * @param contacts
     * @param mListener
     */
    public void updateNickName(String nickName, java.util.List<String> contacts, CMChatListener.OnCMListener mListener) {
        AccountUpdate.getInstance().updateNickName(nickName, contacts, mListener);
    }

    /**
     * 密码修改<br/>
     *
     * @param oldpwd ：原密码<br/>
     * @param newpwd ：新密码<br/>
     * @throws NoResponseException<br/>
     * @throws XMPPErrorException<br/>
     * @throws NotConnectedException<br/>
     */
    public void changePassword(String oldpwd, String newpwd)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {

        // The old password is checked with flag false and the new one with true. Either failure
        // throws IllegalArgumentException before the connection is touched.
        if (!SdkUtils.checkPassWord(oldpwd, false)) {
            throw new IllegalArgumentException(oldpwd + ",原密码输入不合法");
        } else if (!SdkUtils.checkPassWord(newpwd, true)) {
            throw new IllegalArgumentException(newpwd + ",新密码输入不合法");
        } else {
            XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
            if (connection != null) {
                AccountManager accountManager = AccountManager
                        .getInstance(connection);
                accountManager.changePassword(oldpwd, newpwd);
            } else {
                // With no connection, the method throws the same XMPPErrorException type the
                // server call can throw, with condition not_acceptable, so callers can handle both
                // cases in one catch.
                throw new XMPPException.XMPPErrorException(
                        "请先登录，再进行修改密码操作", new XMPPError(XMPPError.Condition.not_acceptable));
            }
        }

    }

    /**
     * 忘记密码,内部发送短信接口。
     *
     * @param userName
     * @param listener
     */
    public void forgotPassword(String userName,
                               CMChatListener.OnCMListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        } else {
            // An empty name and an invalid name are both reported through onFailed. Only a valid
            // name starts a ForgotPasswordTask, using the address built from that name.
            if (TextUtils.isEmpty(userName)) {
                listener.onFailed("请填写用户名");
            } else if (!SdkUtils.checkUserName(userName)) {
                listener.onFailed(userName + ",用户名不合法，请重新输入");
            } else {
                ForgotPasswordTask mTask = new ForgotPasswordTask(listener);
                mTask.execute(CMChatConfig.ServerConfig.getForgotPasswordAddress(userName));
            }
        }

    }

    public CMContact getCurrentAccount() {
        // The account is reloaded when the cache is null or its user name is empty, so a
        // half-filled cached contact is replaced too.
        if ((mCurrentAccount == null) || TextUtils.isEmpty(mCurrentAccount.getUserName())) {
            mCurrentAccount = CMIMHelper.getCmContactManager().getLoginedUserInfo();
        }
        return mCurrentAccount;
    }

    public void setCurrentAccount(CMContact mCurrentAccount) {
        this.mCurrentAccount = mCurrentAccount;
    }

    /*
     * 连接监听类
     */
    class CMConnectionListener extends CMAbstractConnectionListener {
        /**
         * Kept here as well as being passed to the superclass, because the overrides below call it
         * directly.
         */
        private CMChatListener.OnConnectionListener listener = null;

        public CMConnectionListener(CMChatListener.OnConnectionListener onConnectListener) {
            super(onConnectListener);
            listener = onConnectListener;
        }

        @Override
        public void reconnectionSuccessful() {
            sLogger.e("reconnectionSuccessful");
            // After a reconnect, the status is set to logged-in, delivery receipts are turned back
            // on and online presence is sent, all before the app is told through onReConnected.
            CMChatGlobalStorage.getInstance().setLoginStatus(EnumLoginStatus.STATE_LOGINED);
            MessageService.enableDeliverReceiptPacket();
            XMPPConnectionManager.getInstance().sendOnlinePacketAfterReconected();
            listener.onReConnected();
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            sLogger.e("connectionClosedOnError");
            // Any error close first marks the connection unavailable, whatever the cause.
            XMPPConnectionManager.getInstance().setOnlineAvailable(false);
            // 流错误按错误码分别回调，其它错误进入待机状态
            if (e instanceof XMPPException.StreamErrorException) {
                XMPPException.StreamErrorException xmppEx = (XMPPException.StreamErrorException) e;
                StreamError error = xmppEx.getStreamError();
                String code = error.getCode();
                String errorMsg = error.getText();
                // Stream error codes are compared as exact strings. "conflict" calls
                // onAccountConflict, "not-authorized" calls onAccountDestroyed with the server's
                // text, and the two reconnect codes call their own callbacks. Each of these
                // releases the message manager and returns without setting STATE_STANDBY or
                // calling onDisConnected. Any other code, and any exception that is not a stream
                // error, falls through to the standby path.
                if ("conflict".equals(code)) {
                    sLogger.e("======账号conflict=======");
                    CMMessageManager.getInstance().release();
                    listener.onAccountConflict();
                    return;
                }
                if ("not-authorized".equals(code)) {
                    sLogger.e("======账号 destroyed =======");
                    CMMessageManager.getInstance().release();
                    listener.onAccountDestroyed(errorMsg);
                    return;
                }
                if ("reconect not-authorized".equals(code)) {
                    sLogger.e("======账号 reconect_not_authorized =======");
                    CMMessageManager.getInstance().release();
                    listener.onAccountReconnectNotAuthorized();
                    return;
                }
                if ("reconect account-disabled".equals(code)) {
                    sLogger.e("======账号 reconect_account_disabled =======");
                    CMMessageManager.getInstance().release();
                    listener.onAccountReconnectAccountDisabled();
                    return;
                }
            }
            // Other errors mark the session STATE_STANDBY and report a plain disconnect.
            CMChatGlobalStorage.getInstance().setLoginStatus(EnumLoginStatus.STATE_STANDBY);
            listener.onDisConnected();
        }

        @Override
        public void connectionClosed() {
            sLogger.e("======connectionClosed =======");
            // A normal close only marks the connection unavailable. It changes no login status and
            // makes no app callback, so a logout's own disconnect does not raise onDisConnected.
            XMPPConnectionManager.getInstance().setOnlineAvailable(false);
        }
    }


}
