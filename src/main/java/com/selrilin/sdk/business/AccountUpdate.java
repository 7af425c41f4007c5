/*
 * Changes the nickname and phone number of the account on the current XMPP connection and tells
 * the given contacts about the change. Each public method checks its input and reports bad input
 * to the caller's listener. A valid request runs on a new background thread, and the outcome comes
 * back through a main-looper Handler to whichever listener was stored last. Changing the phone
 * number takes two calls in order: getUpdatePhoneNumberVerificationCode, whose success records the
 * new number, then updatePhoneNumWithVerificationCode with the code. After a successful change,
 * the contacts receive one message listing them as bcc addresses and carrying an
 * InstructionMessage with the new value.
 */
package com.selrilin.sdk.business;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.extentions.InstructionMessage;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.address.packet.MultipleAddresses;

/**
 * Description:
 * 修改手机号，昵称
 */
public final class AccountUpdate {

    /**
     * Singleton created on the first getInstance call; the lock covers creation only.
     */
    private static AccountUpdate mAccountUpdate = null;
    /**
     * Listener of the most recent call. Every operation reports through this one field, so if a
     * second operation starts before the first finishes, both results go to the second listener.
     */
    private CMChatListener.OnCMListener mUpdateAccountInfoListener = null;
    /**
     * Overwritten by each worker thread with the manager's current connection.
     */
    private XMPPConnection connection = null;
    /**
     * The new number, recorded only after the server accepts the code request. It stays set
     * afterwards, so the second step of the phone change reuses it.
     */
    private String mUpdateNewPhoneNumber = null;
    /**
     * Message.what codes passed from worker threads to mHandler; REGISTER_SUCCESS also signals a
     * successful nickname or phone change.
     */
    public static final int REGISTER_FAILED = 1;
    public static final int REGISTER_SUCCESS = 2;
    /**
     * Fallback failure text, used by the handler when a failure message carries no text.
     */
    public static String ERROR_UPDATE = "修改失败";
    public static final MyLogger sLogger = MyLogger.getLogger("update");

    private AccountUpdate() {
    }

    public static AccountUpdate getInstance() {
        synchronized (AccountUpdate.class) {
            if (null == mAccountUpdate) {
                mAccountUpdate = new AccountUpdate();
            }
        }
        return mAccountUpdate;
    }

    /**
     * 获取手机验证码
     */
    public void getUpdatePhoneNumberVerificationCode(String phoneNum, CMChatListener.OnCMListener updatePhoneNumListener) {
        // A null listener fails at once rather than losing the result silently.
        if (null == updatePhoneNumListener) {
            throw new NullPointerException("回调接口不能为null");
        }
        this.mUpdateAccountInfoListener = updatePhoneNumListener;

        //验证手机号
        if (!SdkUtils.isMobileNO(phoneNum)) {
            if (null != mUpdateAccountInfoListener) {
                mUpdateAccountInfoListener.onFailed("手机号输入不合法, 请重新输入");
            }
            return;
        }
        //请求服务端
        getUpdatePhoneNumCode(phoneNum);
    }

    /**
     * 使用手机验证码更改手机号
     * @param contacts 好友列表
     * @param verificationCode 验证码
     * @param updatePhoneNumListener 回调接口
     */
    public void updatePhoneNumWithVerificationCode(List<String> contacts,String verificationCode,
                                  CMChatListener.OnCMListener updatePhoneNumListener) {
        if (null == updatePhoneNumListener) {
            throw new NullPointerException("回调接口不能为null");
        }


        //验证是否获取验证码
        if (null == mUpdateNewPhoneNumber) {
            // This check runs before the new listener is stored, so the failure goes to the
            // previous call's listener, or to none if there was none.
            if (null != mUpdateAccountInfoListener) {
                mUpdateAccountInfoListener.onFailed("请先获取验证码");
            }
            return;
        }

        // From here on, failures reach the listener passed to this call.
        this.mUpdateAccountInfoListener = updatePhoneNumListener;
        //验证手机号
        if (!SdkUtils.isMobileNO(mUpdateNewPhoneNumber)) {
            if (null != mUpdateAccountInfoListener) {
                mUpdateAccountInfoListener.onFailed("手机号输入不合法, 请重新输入");
            }
            return;
        }

        //验证验证码是否为空
        if (TextUtils.isEmpty(verificationCode)) {
            if (null != mUpdateAccountInfoListener) {
                mUpdateAccountInfoListener.onFailed("请输入验证码");
            }
            return;
        }

        //检测验证码
        if (!SdkUtils.checkVerificationCode(verificationCode)) {
            if (null != mUpdateAccountInfoListener) {
                mUpdateAccountInfoListener.onFailed("验证码为4位的数字，请重新输入");
            }
            return;
        }

        //验证用户名列表

        if (null == contacts) {
            // A null contact list is treated as empty, which lets the change go ahead with no
            // notice sent to contacts.
            contacts = new ArrayList<>();
        }
        if (!SdkUtils.checkUserNameList(contacts)) {
            if (null != mUpdateAccountInfoListener) {
                mUpdateAccountInfoListener.onFailed("含有不合法的用户名");
            }
            return;
        }

        // Uses the number recorded by the earlier code request, not a number passed to this call.
        doUpdatePhoneNumWithVerificationCode(mUpdateNewPhoneNumber,contacts,verificationCode);
    }

    /**
     * 更填昵称
     * @param newNickName 新昵称
     * @param contacts 好友列表
     * @param mListener 回调接口
     */
    public void updateNickName(String newNickName,List<String> contacts, CMChatListener.OnCMListener mListener)  {
        if (null == mListener) {
            throw new NullPointerException("回调接口不能为null");
        }
        this.mUpdateAccountInfoListener = mListener;
        //检测昵称
        if (!SdkUtils.checkNickName(newNickName)) {
            if (null != mUpdateAccountInfoListener) {
                mUpdateAccountInfoListener.onFailed("昵称不合法，请重新输入");
            }
            return;
        }
        if (null == contacts) {
            contacts = new ArrayList<>();
        }
        if (!SdkUtils.checkUserNameList(contacts)) {
            if (null != mUpdateAccountInfoListener) {
                mUpdateAccountInfoListener.onFailed("含有不合法的用户名");
            }
            return;
        }
        doUpdateNickName(newNickName,contacts);
    }

    /**
     * Built when the singleton is constructed and bound to the application's main looper, so
     * listener callbacks run on the UI thread whichever worker posts them. CMIMHelper's account
     * manager must already have an application context at that point.
     */
    private Handler mHandler = new Handler(CMIMHelper.getCmAccountManager().getApplicationContext().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REGISTER_SUCCESS:
                    if (null != AccountUpdate.this.mUpdateAccountInfoListener) {
                        AccountUpdate.this.mUpdateAccountInfoListener.onSuccess();
                    }
                    break;

                case REGISTER_FAILED:
                    if (null != AccountUpdate.this.mUpdateAccountInfoListener) {
                        // The failure text comes from msg.obj when it is non-empty and from
                        // ERROR_UPDATE otherwise. For example, an exception message containing
                        // neither known code leaves obj null and ends up here as ERROR_UPDATE.
                        if (null != msg.obj && msg.obj.toString().length() > 0) {
                            AccountUpdate.this.mUpdateAccountInfoListener.onFailed(msg.obj.toString());
                        } else {
                            AccountUpdate.this.mUpdateAccountInfoListener.onFailed(ERROR_UPDATE);
                        }
                    }
                    break;

            }
        }
    };

    private void doUpdateNickName(final String newNickName, final List<String> contacts){
        new Thread() {
            @Override
            public void run() {
                // The request runs on its own thread so that the caller is not held up while it
                // completes.
                connection = XMPPConnectionManager.getInstance().getConnection();
            /*获取连接*/
                AccountManager amgr = AccountManager.getInstance(connection);
                try {
                    amgr.changeNickName(newNickName);

                    // Contacts are notified only after the server accepts the new nickname, and
                    // the success message is posted after the send.
                    sendMessageToContact(InstructionMessage.Type.contactNewNickName,newNickName,contacts);

                    mHandler.sendEmptyMessage(REGISTER_SUCCESS);
                } catch (Exception e) {
                    updateAccountException(e);
                }
            }
        }.start();
    }
    private void getUpdatePhoneNumCode(final String phoneNum){
        new Thread() {
            @Override
            public void run() {
                connection = XMPPConnectionManager.getInstance().getConnection();
            /*获取连接*/
                AccountManager amgr = AccountManager.getInstance(connection);
                try {
                    amgr.changePhoneNum(phoneNum);
                    // Recorded only on success, so a failed request leaves any earlier number in
                    // place for the second step.
                    mUpdateNewPhoneNumber = phoneNum;
                    mHandler.sendEmptyMessage(REGISTER_SUCCESS);
                } catch (Exception e) {
                    updateAccountException(e);
                }
            }
        }.start();
    }
    private void doUpdatePhoneNumWithVerificationCode(final String phoneNum,final List<String> contacts,final  String verificationCode){
        new Thread() {
            @Override
            public void run() {
                connection = XMPPConnectionManager.getInstance().getConnection();
            /*获取连接*/
                AccountManager amgr = AccountManager.getInstance(connection);
                try {
                    // The server checks the code; if it fails, updateAccountException sorts the
                    // error message into a failure text.
                    amgr.changePhoneNumWithVerificationCode(phoneNum, verificationCode);

                    sendMessageToContact(InstructionMessage.Type.ContactnewPhone,phoneNum,contacts);

                    mHandler.sendEmptyMessage(REGISTER_SUCCESS);
                } catch (Exception e) {
                    updateAccountException(e);
                }
            }
        }.start();
    }

    private void sendMessageToContact(InstructionMessage.Type type,String content,List<String> contacts) {
        // Nothing is sent when the list is null or empty.
        if (null != contacts && !contacts.isEmpty()) {

            try {
                XMPPConnection connection = XMPPConnectionManager.getInstance()
                        .getConnection();
                // One message addressed to the server's service name carries every recipient,
                // instead of one message per contact.
                org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(connection.getServiceName());

                MultipleAddresses addresses = new MultipleAddresses();
                Iterator<String> iterator = contacts.iterator();
                while (iterator.hasNext()) {
                    String content_ = iterator.next();
                    // Each contact becomes a bcc address built from its user name, so recipients
                    // are not shown to one another.
                    addresses.addAddress("bcc", SdkUtils.getJidFromUserName(content_), null, null, false,
                            null);
                }
                message.addExtension(addresses);
                InstructionMessage instructionMsg = new InstructionMessage(content);
                // type tells receivers which field changed, and content holds the new value.
                instructionMsg.type = type;
                message.addExtension(instructionMsg);
                connection.sendPacket(message);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateAccountException(Exception e) {
        if (null != e) {
            e.printStackTrace();
            String errorMsg = e.getMessage();
            Message msg = Message.obtain();
            msg.what = REGISTER_FAILED;
            if (!TextUtils.isEmpty(errorMsg)) {
                // The message text is matched by substring. A message containing "1004" gives the
                // already-registered text and one containing "1002" the wrong-code text. Any other
                // non-empty message leaves obj null, so the handler falls back to ERROR_UPDATE.
                if (errorMsg.indexOf("1004") != -1) {
                    msg.obj = "该手机号已被注册！";
                } else if (errorMsg.indexOf("1002") != -1) {
                    msg.obj = "验证码不正确，请重新输入！";
                }
            } else {
                msg.obj = AccountUpdate.ERROR_UPDATE;
            }
            // Posted to the main looper so the listener runs on the UI thread.
            mHandler.sendMessage(msg);
        }
    }


}
