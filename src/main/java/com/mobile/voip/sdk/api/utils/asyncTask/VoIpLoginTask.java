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
import com.mobile.voip.sdk.model.AccountSave;
import com.fentara.sip.android.SipJni;

import java.util.Map;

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
        AccountSave.account = mAccount;
        AccountSave.passWord = mPassword;

        int register_result = 50;

        if (!StringUtils.checkUserName(mAccount)
                || !StringUtils.checkPassWord(mPassword, false)) {
            // 账号不合法；返回密码错误
            sLogger.e("用户名或者密码不合法，密码6~32位");
            return 52;
        }

        // check network
        if (!NetworkUtil.isNetworkConnected(mContext)) {
            return 54;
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
            if (ret == 6) {
                register_result = 50;
            } else if (ret == -2) {
                register_result = 52;
            } else {
                register_result = 51;
            }
        } else {
            register_result = 50;
            // 注册调用成功后,轮询通道状态约5s
            int count_time = 5200;
            while (true) {
                try {
                    sLogger.d("try sleep 200ms");
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                count_time -= 200;
                int result = SipJni.getchstate(0);
                if (result == 0) {
                    return register_result;
                }
                if (result == 11) {
                    return 52;
                }
                if (count_time <= 0) {
                    sLogger.w("after 3s, result:" + result);
                    if (result == 10) {
                        return 55;
                    }
                    sLogger.w("final result:" + result);
                    switch (result) {
                        case -2:
                        case 11:
                            register_result = 52;
                            break;
                        case -1:
                            register_result = 51;
                            break;
                        case 10:
                            register_result = 53;
                            break;
                        case 22:
                            register_result = 54;
                            break;
                        default:
                            register_result = 50;
                            break;
                    }
                    break;
                }
                if (result != 10) {
                    sLogger.w("final result:" + result);
                    switch (result) {
                        case -2:
                        case 11:
                            register_result = 52;
                            break;
                        case -1:
                            register_result = 51;
                            break;
                        case 10:
                            register_result = 53;
                            break;
                        case 22:
                            register_result = 54;
                            break;
                        default:
                            register_result = 50;
                            break;
                    }
                    break;
                }
            }
        }

        return register_result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (mVoIpCallBack != null) {
            if (result == 50) {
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
