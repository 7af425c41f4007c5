/*
 * Listens for connectivity broadcasts. While a network is available or connecting, and one was
 * already recorded, it schedules RegisterSchdule.resetAttempts on the main thread two seconds
 * later, then records the network's type and extra info. When no usable network is reported it
 * sets mFirstInit and calls postDelayedHangup. The receiver registers itself in the constructor
 * and stays registered until destory is called. The hang-up runnable, armed by doHangupDelayed,
 * ends the stored call channel through VoIPManager when it fires.
 */
package com.mobile.voip.sdk.api.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.mobile.voip.sdk.api.VoIPManager;

/**
 * 监听网络状态变化，网络恢复后重置注册重试次数，网络断开时处理延时挂断
 */
public class NetworkMonitor extends BroadcastReceiver {

    private static final MyLogger sLogger = MyLogger.getLogger("NetworkMonitor");

    private boolean mFirstInit = false;
    private boolean networkFlag = false;
    /**
     * -1 means no hang-up pending; the hang-up runnable sets it back to -1 after hanging up.
     */
    private int channel = -1; // 延时挂断的通道
    private Context mAppContext = null;
    /**
     * Bound to the main looper, so both runnables run on the main thread whichever thread posts
     * them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private int netWorkType = -1;
    private String netWorkTypeName = "";

    public NetworkMonitor(Context applicaContext) {
        sLogger.w("注册NetworkMonitor");
        mAppContext = applicaContext;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mAppContext.registerReceiver(this, intentFilter);

        // 超时后挂断
        mhangUpRunnable = new Runnable() {
            @Override
            public void run() {
                if (channel != -1) {
                    sLogger.w("doHangupDelayed Time is up ，changUpCall");
                    VoIPManager.getInstance().hangUpCall(channel);
                    channel = -1;
                }
            }
        };
        // 网络恢复后重置注册重试次数
        mUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                RegisterSchdule.resetAttempts();
            }
        };
    }

    /**
     * Called only with a non-null info; a null extra info is stored as an empty string so the
     * equals check in onReceive cannot throw.
     */
    private void setNetWorkValue(NetworkInfo activeNetInfo) {
        netWorkType = activeNetInfo.getType();
        netWorkTypeName = activeNetInfo.getExtraInfo();
        sLogger.w("netWorkType:" + netWorkType + ",netWorkTypeName:" + netWorkTypeName);
        if (netWorkTypeName == null) {
            netWorkTypeName = "";
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // 判断当前连接是否有连接的网络
            final NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                // 输出网络状况，方便调试
                sLogger.w("current info:" + activeNetInfo.toString());
            }
            if (activeNetInfo != null && activeNetInfo.isAvailable()
                    && (activeNetInfo.getState() == NetworkInfo.State.CONNECTING || activeNetInfo.isConnected())) {

                sLogger.e("network is available， lastnetWorkType:" + netWorkType + ",lastnetWorkTypeName:" + netWorkTypeName);

                // -1 and "" are the initial values, so the first available network only records
                // its values without a reset; removing before posting means a burst of broadcasts
                // yields one reset two seconds after the last.
                if (netWorkType != -1 || !netWorkTypeName.equals("")) {
                    // 之前已有网络，2秒后重置注册重试次数
                    mHandler.removeCallbacks(mUpdateRunnable);
                    mHandler.postDelayed(mUpdateRunnable, 2000L);
                }
                setNetWorkValue(activeNetInfo);
            } else {
                sLogger.e("网络处于断开情况");
                mFirstInit = true;
                postDelayedHangup();
            }
        }
    }

    private void postDelayedHangup() {
    }

    private Runnable mhangUpRunnable;

    /**
     * The runnable reads channel when it fires, so the channel stored last before then is the one
     * hung up.
     */
    private void doHangupDelayed(int chan) {
        channel = chan;
        // 等待20s后仍未恢复网络，则挂断
        mHandler.postDelayed(mhangUpRunnable, 20 * 1000);
    }

    private void AutoHangupconnNetwork() {
        sLogger.w("AutoHangupconnNetwork " + networkFlag + channel);
        if (networkFlag) {
            sLogger.e("removeCallbacks(mRunnable)");
            mHandler.removeCallbacks(mhangUpRunnable);
            networkFlag = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (channel != -1) {
                        channel = -1;
                    }
                }
            }, 5000);
        }
    }

    private Runnable mUpdateRunnable;

    /**
     * Unregisters from the context given to the constructor; runnables already posted on the
     * handler stay scheduled.
     */
    public void destory() {
        if (mAppContext != null) {
            mAppContext.unregisterReceiver(this);
        }
    }

}
