/*
 * Runs a VoIP SIP login off the UI thread and reports it to the caller's callbacks. The
 * constructor takes the account and password from a map. doInBackground stores them in
 * AccountSave, validates them, checks the network and calls RegisterUtil.sipChannelRegister. It
 * then polls SipJni.getchstate(0) until the state settles or about 5.2 s pass, and returns one
 * VoIpConstant code. onPostExecute turns that code into onLoginSuccess or onLoginFailed, firing
 * the schedule callback first on success. Apart from the callbacks, the task shares state with the
 * rest of the SDK through the static AccountSave fields and the native SIP state.
 */
package com.mobile.voip.sdk.api.utils.asyncTask;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mobile.voip.sdk.api.utils.MyLogger;
import com.mobile.voip.sdk.api.utils.NetworkUtil;
import com.mobile.voip.sdk.api.utils.RegisterSchdule;
import com.mobile.voip.sdk.api.utils.RegisterUtil;
import com.mobile.voip.sdk.api.utils.StringUtils;
import com.mobile.voip.sdk.callback.VoIpLoginCallBack;
import com.mobile.voip.sdk.config.VoIpConfig;
import com.mobile.voip.sdk.constants.VoIpConstant;
import com.mobile.voip.sdk.model.AccountSave;
import com.fentara.sip.android.SipJni;

import java.util.Map;

/**
 * The String varargs are ignored, no progress is ever published, and the Integer result is always
 * a VoIpConstant code.
 */
public class VoIpLoginTask extends AsyncTask<String, Integer[], Integer> {

    private static final MyLogger sLogger = MyLogger
            .getLogger(VoIpLoginTask.class.getSimpleName());
    private Context mContext;
    private String mAccount;
    private String mPassword;
    private VoIpLoginCallBack mVoIpCallBack = null;
    private RegisterSchdule.SchduleCallBack mSchduleCallBack = null;

    public VoIpLoginTask(Context mContext, Map<String, String> params,
            VoIpLoginCallBack callBack, RegisterSchdule.SchduleCallBack schduleCallBack) {
        this.mContext = mContext;
        // A missing key gives null; the account is lowercased only when non-empty, so a null
        // account reaches validation unchanged.
        mAccount = params.get("account");
        mPassword = params.get("password");

        if (!TextUtils.isEmpty(mAccount)) {
            mAccount = mAccount.toLowerCase();
        }
        mVoIpCallBack = null;
        mSchduleCallBack = null;
        mVoIpCallBack = callBack;
        mSchduleCallBack = schduleCallBack;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Integer doInBackground(String... params) {
        // The credentials are published before validation, so AccountSave holds them even when
        // this call returns an error.
        AccountSave.account = mAccount;
        AccountSave.passWord = mPassword;

        int register_result = VoIpConstant.VOIP_LOGIN_SUCCESS;

        if (!StringUtils.checkUserName(mAccount)
                || !StringUtils.checkPassWord(mPassword, false)) {
            // 账号不合法；返回密码错误
            sLogger.e("用户名或者密码不合法，密码6~32位");
            return VoIpConstant.VOIP_LOGIN_INVALID_USER;
        }

        // check network
        if (!NetworkUtil.isNetworkConnected(mContext)) {
            return VoIpConstant.VOIP_NET_ERROR;
        }

        sLogger.w(mAccount + "start to register by:"
                + VoIpConfig.getAddress1v1() + ":" + VoIpConfig.getPort());
        sLogger.w("the init state:" + SipJni.getchstate(0));

        if (mPassword.length() > 20) {
            sLogger.w("Token length:" + mPassword.length());
        }

        /* SIP注册 */
        int ret = RegisterUtil.sipChannelRegister();

        sLogger.w("after register,become state:" + SipJni.getchstate(0)
                + "registerResult:" + ret);

        // 如果sip注册失败
        if (ret != 0) {
            // A nonzero return of 6 still counts as success and skips polling; -2 maps to
            // VOIP_REG_FAIL and any other nonzero value to VOIP_INIT_FAIL.
            if (ret == 6) {
                register_result = VoIpConstant.VOIP_LOGIN_SUCCESS;
            } else if (ret == -2) {
                register_result = VoIpConstant.VOIP_REG_FAIL;
            } else {
                register_result = VoIpConstant.VOIP_INIT_FAIL;
            }
        } else {
            register_result = VoIpConstant.VOIP_LOGIN_SUCCESS;
            // 注册调用成功后,轮询通道状态约5s
            int count_time = 5200;
            // Each pass sleeps 200 ms and takes 200 off the 5200 budget, so at most 26 polls run.
            // State 0 returns success at once and state 11 returns VOIP_REG_FAIL at once; polling
            // only goes on while the state is 10. Example: state 10 on every poll reaches
            // count_time 0 on the 26th pass and returns VOIP_LOGIN_TIMEOUT, while state 22 on the
            // third poll maps to VOIP_NET_ERROR.
            while (true) {
                try {
                    sLogger.d("try sleep 200ms");
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    // An interrupt is only logged; the countdown still advances, so the loop keeps
                    // its poll limit.
                    e1.printStackTrace();
                }
                count_time -= 200;
                int result = SipJni.getchstate(0);
                if (result == 0) {
                    return register_result;
                }
                if (result == 11) {
                    return VoIpConstant.VOIP_REG_FAIL;
                }
                // Once the budget is spent, state 10 returns a timeout and any other state is
                // mapped through the switch below.
                if (count_time <= 0) {
                    sLogger.w("after 3s, result:" + result);
                    if (result == 10) {
                        return VoIpConstant.VOIP_LOGIN_TIMEOUT;
                    }
                    sLogger.w("final result:" + result);
                    switch (result) {
                        case -2:
                        case 11:
                            register_result = VoIpConstant.VOIP_REG_FAIL;
                            break;
                        case -1:
                            register_result = VoIpConstant.VOIP_INIT_FAIL;
                            break;
                        case 10:
                            register_result = VoIpConstant.VOIP_SERVER_ERROR;
                            break;
                        case 22:
                            register_result = VoIpConstant.VOIP_NET_ERROR;
                            break;
                        default:
                            register_result = VoIpConstant.VOIP_LOGIN_SUCCESS;
                            break;
                    }
                    break;
                }
                // Any state other than 10 ends polling; a state not listed in the switch falls to
                // the default and counts as success.
                if (result != 10) {
                    sLogger.w("final result:" + result);
                    switch (result) {
                        case -2:
                        case 11:
                            register_result = VoIpConstant.VOIP_REG_FAIL;
                            break;
                        case -1:
                            register_result = VoIpConstant.VOIP_INIT_FAIL;
                            break;
                        case 10:
                            register_result = VoIpConstant.VOIP_SERVER_ERROR;
                            break;
                        case 22:
                            register_result = VoIpConstant.VOIP_NET_ERROR;
                            break;
                        default:
                            register_result = VoIpConstant.VOIP_LOGIN_SUCCESS;
                            break;
                    }
                    break;
                }
            }
        }

        return register_result;
    }

    /**
     * Runs on the UI thread after doInBackground. When no login callback was given, nothing is
     * reported, not even the schedule callback. On success, the schedule callback fires before
     * onLoginSuccess.
     */
    @Override
    protected void onPostExecute(Integer result) {
        if (mVoIpCallBack != null) {
            if (result == VoIpConstant.VOIP_LOGIN_SUCCESS) {
                if (mSchduleCallBack != null) {
                    mSchduleCallBack.schduleCallBack();
                }
                sLogger.e("onLoginSuccess");
                mVoIpCallBack.onLoginSuccess();
            } else {
                sLogger.e("onLoginFailed," + result);
                mVoIpCallBack.onLoginFailed(result);
            }
        }
    }
}
