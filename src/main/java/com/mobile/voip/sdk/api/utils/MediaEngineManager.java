/*
 * Owns one shared media engine for calls. It creates the engine lazily and sets up audio, plus
 * video when asked. It then feeds the engine the remote addresses, ports and codecs that SipJni
 * reports for a channel, and starts and stops it. The manager is a lazy singleton whose
 * constructor starts a background HandlerThread and posts a message so the native context registry
 * is created on that thread. The usual order is getInstance, initMediaEngine, then
 * startMediaEngine, which calls updateMediaCodec and setRemoteIP, and finally disposeMediaEngine
 * or destroy. The engine lives in a static field that all callers share; it is created and cleared
 * under the class lock, while call type, mute, outgoing video and channel are plain instance
 * state.
 */
package com.mobile.voip.sdk.api.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.mobile.voip.sdk.api.VoIPManager;
import com.mobile.voip.sdk.callback.VoIP;
import com.mobile.voip.sdk.mediaengine.MediaEngine;
import com.mobile.voip.sdk.mediaengine.NativeMediaengineContextRegistry;
import com.fentara.sip.android.CodecIns;
import com.fentara.sip.android.SipJni;

/**
 * 
 * 管理底层媒体引擎
 */
public class MediaEngineManager {

    /**
     * Values for Message.what that the register and unregister helpers post to WorkHandler.
     */
    private static final int      CODE_REGISTER                        = 100;
    private static final int      CODE_UNREGISTER                      = 101;
    private static final int      CODE_START_AUDIO_MEDIAENGINE         = 102;
    private static final int      CODE_START_AUDIO_AND_VIDEO_MEDIAENGINE  = 103;
    // 底层媒体引擎
    private static volatile MediaEngine    mMediaEngine                = null;
    // 单例
    private static volatile MediaEngineManager mInstance               = null;

    private static final MyLogger logger                               = MyLogger.getLogger(MediaEngineManager.class.getSimpleName());
    
    //JNI注册环境变量注册器
    private NativeMediaengineContextRegistry mContextRegistry          = null;

    // 工作线程
    private WorkHandler           mWorkHandler;

    /**
     * Holds the 1v1 audio default until setCurrentCallType stores another type.
     */
    private VoIP.CallType         mCallType                            = VoIP.CallType.CALLTYPE_1V1_AUDIO;
    private boolean               isVideoOutGoing                      = false;
    /**
     * Records the last value given to setMute, even when no engine exists yet, so it can be read
     * through getSetMuteStatusBeforeAnswered; disposeMediaEngine clears it.
     */
    private boolean isSetMute = false;

    // 单例构造方法
    private MediaEngineManager(){
        // 构造工作线程
        HandlerThread thread = new HandlerThread("MediaEngineManager", 10);
        // The thread must be started before getLooper can hand back its looper; the second
        // argument is the thread priority given to HandlerThread.
        thread.start();
        // The handler must exist before the next call, because registerNativeMediaengine posts
        // through mWorkHandler and would otherwise hit a null field.
        mWorkHandler = new WorkHandler(thread.getLooper());

        //JNI JVM注册
        registerNativeMediaengine(VoIPManager.getInstance().getApplicationContext());
    }

    //获取当前实例，可能为null
    public static synchronized MediaEngineManager getCurrentInstance(){
        // Returns null until getInstance first builds the manager, so callers must check the
        // result.
        return mInstance;
    }

    // 获取本类实例，单例
    public static MediaEngineManager getInstance(){
        // Double-checked locking; the volatile field makes a fully built instance visible to other
        // threads. If the application context is null the constructor throws, and mInstance stays
        // null.
        if (mInstance == null) {
            synchronized(MediaEngineManager.class){
                if (mInstance == null) {
                    logger.w("为null，new MediaEngineManager()");
                    mInstance = new MediaEngineManager();
                }
            }
        }
        return mInstance;
    }

    // 初始化摄像头
    public void initCameraConfig(RelativeLayout mFloatLayout, RelativeLayout mFullScreenLayout){
        logger.i("strat initCameraConfig");
        // Goes through getEngine, so the engine is created here if no one has built it yet.
        getEngine().initCameraConfig(mFloatLayout, mFullScreenLayout, true);
    }

    // 获取以初始化的底层媒体引擎 , can return null
    public static MediaEngine getCurrentEngine(){
        return mMediaEngine;
    }

    // 获取获取底层媒体引擎实例,如果为null，将会重新实例化
    public static MediaEngine getEngine(){
        // Same double-checked pattern as getInstance. disposeMediaEngine clears the field under
        // this same class lock, so the next call builds a fresh engine.
        if (mMediaEngine == null) {
            synchronized(MediaEngineManager.class){
                if (mMediaEngine == null) {
                    Context mContext = VoIPManager.getInstance().getApplicationContext();
                    if (mContext == null) {
                        throw new NullPointerException(" context is null!");
                    }
                    mMediaEngine = new MediaEngine(mContext);
                }
            }
        }
        return mMediaEngine;
    }

    // 启动摄像头,预览本地视频
    public void startCamera(){
        // Reads the field directly rather than through getEngine, so it throws
        // NullPointerException if the engine was never created or has been disposed.
        mMediaEngine.startCamera();
    }

    // 注册引擎,给底层提供支持
    private void registerNativeMediaengine(Context context){
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        // Registration runs asynchronously on the work thread, with the context carried in
        // msg.obj, so the constructor returns before the registry exists.
        Message msg = mWorkHandler.obtainMessage();
        msg.what = CODE_REGISTER;
        msg.obj = context;
        msg.sendToTarget();
    }

    // 反注册引擎,给底层提供支持
    private void unRegisterNativeMediaengine(){
        Message msg = mWorkHandler.obtainMessage();
        msg.what = CODE_UNREGISTER;
        msg.sendToTarget();
    }

    /**
     * 初始化引擎中的音频
     */
    private void initAudio(){
        logger.w(" initAudio");
        if (mMediaEngine == null) {
            // Builds the engine on demand, so audio setup works even on the first call.
            mMediaEngine = getEngine();
        }
        mMediaEngine.setAudio(true);// 禁用音频的时候 设置为false

        // 音频引擎的相关初始化
        mMediaEngine.setAudioRxPort(11113);
        mMediaEngine.setAgc(true);
        mMediaEngine.setEc(true);
        mMediaEngine.setNs(true);// 开启降噪
        mMediaEngine.orientAndHeadset();
        // Video is switched off here; initMediaEngine switches it back on when the call is not
        // audio-only.
        mMediaEngine.setReceiveVideo(false);
        mMediaEngine.setSendVideo(false);
    }

    /**
     * 初始化引擎
     * <p>
     * 只做音频使用 or 音频及视频使用
     * </p>
     * 
     * @param isOnlyAudio
     *            传入true并且isOnlyInitVideo传入false只做音频使用
     * @param isOnlyInitVideo
     *            如果isOnlyAudio传入false 就忽略其值
     */
    public void initMediaEngine(boolean isOnlyAudio, boolean isOnlyInitVideo){
        logger.w("initMediaEngine begin");
        // Audio setup is skipped only when isOnlyInitVideo is true and an engine already exists.
        // For example, (false, true) on a live engine goes straight to the video settings and
        // leaves the audio settings as they were, while (true, true) on a live engine changes
        // nothing.
        if (!isOnlyInitVideo || mMediaEngine == null) {
            initAudio();
        }

        // 结束,只做音频
        if (isOnlyAudio == true) {
            logger.w("only audio ,return");
            return;
        }

        // This point is reached only for video calls, and the engine is non-null here because
        // initAudio ran or the engine already existed; the speaker is also turned on.
        mMediaEngine.setReceiveVideo(true);
        mMediaEngine.setSendVideo(true);
        mMediaEngine.setSpeaker(true);
        // initVideo runs at most once per engine instance, guarded by isVideoInited.
        if (mMediaEngine.isVideoInited() == false) {
            logger.e("mMediaEngine , video is not Inited, init it");
            mMediaEngine.initVideo();
        }

        /***************** 视频引擎的相关初始化 **********************************************/
        // 设置清晰度
        mMediaEngine.setCamResolutionType(MediaEngine.CamResolutionType.ResolutionTypeStandard);
        // 设置接收端口
        mMediaEngine.setVideoRxPort(9078);
        // 设置视频的视图
        mMediaEngine.setViewSelection(1);
        mMediaEngine.setNack(true);
        /***************** 视频引擎的相关初始化 END *****************************************/

        logger.w("initMediaEngine end");
    }

    // 销毁媒体引擎
    public void destroy(){
        logger.i("start destroy");
        // The engine is stopped and disposed before the unregister message is posted.
        disposeMediaEngine();
        unRegisterNativeMediaengine();
        logger.i("end destroy");
    }

    /**
     * 销毁mediaengine,置为null. <br>
     * 关闭引擎<br>
     * 如果会话结束，将会释放底层媒体引擎引用 <br>
     * */
    public synchronized void disposeMediaEngine(){
        logger.w("start disposeMediaEngine");
        // The flags are reset first, so the next call starts unmuted and without outgoing video.
        isVideoOutGoing = false;
        isSetMute = false;
        // Takes the same class lock that getEngine uses, so no thread can build a new engine while
        // this one is being stopped and released.
        synchronized(MediaEngineManager.class){
            stopEngine();
            if (mMediaEngine != null) {
                mMediaEngine.dispose();
                mMediaEngine = null;
            }
        }
        logger.w("end disposeMediaEngine");
    }

    /**
     * 判断 RemoteDest- 给引擎的参数是否合法，不合法时销毁引擎
     * 
     * @param remoteDest
     *            传入的参数 eg:RemotePort RemoteIP
     * @return true = valid
     */
    private boolean isRemoteDestValid(String remoteDest){
        // Besides the check, an empty value disposes the whole engine, so after any non-zero
        // result from setRemoteIP the engine field is null.
        if (TextUtils.isEmpty(remoteDest)) {
            logger.e("!!!!RemoteDestValid is empty, and then disposeMediaEngine ");
            disposeMediaEngine();
            return false;
        }
        return true;
    }

    /**
     * 设置通话双方的信息
     * <P>
     * 音频IP、音频PORT、视频IP、视频PORT
     * </P>
     * 
     * @param isOnlyAudio
     * @param channel
     * @return 0=success -1= audio PORT invalid -2 =audio ip invalid -3 =video ip
     *         invalid -4= video PORT invalid
     */
    public int setRemoteIP(boolean isOnlyAudio, int channel){
        logger.e("setRemoteIP, channel:" + channel);
        int remoteVoicePort = 0;
        int remoteVideoPort = 0;
        String remoteVoiceIP = "";
        String remoteVideoIP = "";

        // 音频
        String tempVoicePort = SipJni.GetRemoteVoicePort(channel);
        logger.e("VoicePort:" + tempVoicePort);
        if (isRemoteDestValid(tempVoicePort) == false) {
            logger.e("!!!!setRemoteIP voicePort is empty");
            return -1;
        }
        // Integer.parseInt throws NumberFormatException if the port text is not numeric; only
        // emptiness is checked above.
        remoteVoicePort = Integer.parseInt(tempVoicePort);
        mMediaEngine.setAudioTxPort(remoteVoicePort); // 对端端口
        remoteVoiceIP = SipJni.GetRemoteVoiceIP(channel);
        if (isRemoteDestValid(remoteVoiceIP) == false) {
            logger.e("!!!!setRemoteIP remoteVoiceIP is empty");
            return -2;
        }
        // For a video call this pair is replaced further down by the video IP with the same audio
        // port.
        mMediaEngine.setRemoteVoiceIp(remoteVoiceIP, remoteVoicePort);
        logger.i("remoteVoicePort:" + remoteVoicePort + "   remoteVoiceIP:" + remoteVoiceIP);

        // 视频
        if (isOnlyAudio == false) {

            // The video IP is checked before the video port, so when both are empty the result is
            // -3, not -4.
            remoteVideoIP = SipJni.GetRemoteVideoIP(channel);
            if (isRemoteDestValid(remoteVideoIP) == false) {
                logger.e("!!!!setRemoteIP remoteVideoIP is empty");
                return -3;
            }

            String videoPort = SipJni.GetRemoteVideoPort(channel);
            if (isRemoteDestValid(videoPort) == false) {
                logger.e("!!!!setRemoteIP videoPort is empty");
                return -4;
            }
            remoteVideoPort = Integer.parseInt(videoPort);
            mMediaEngine.setVideoTxPort(remoteVideoPort);// 对端端口
            logger.i("remoteVideoPort:" + remoteVideoPort + "remoteVideoIP:" + remoteVideoIP);

            // 设置音视频IP,音频用视频的IP和音频的端口
            mMediaEngine.setRemoteVoiceIp(remoteVideoIP, remoteVoicePort);
            mMediaEngine.setRemoteVideoIp(remoteVideoIP, remoteVideoPort);
        }

        // Returned only when every needed address and port was present.
        return 0;
    }

    //需要初始化之后才能用
    public void updateMediaCodec(boolean isOnlyAudio, int channel){
        logger.i("updateMediaCodec,chnl:" + channel + ",isOnlyAudio:" + isOnlyAudio);
        if (mMediaEngine == null) {
            throw new NullPointerException("MediaEngine is null");
        }
        // 得到codec数据
        // audio
        CodecIns codecIns = SipJni.GetRemoteVoiceCodec(channel);
        logger.i("updateMediaCodec, get audiocodec:");
        if (codecIns != null) {
            logger.w("updateMediaCodec, get native  voice codec:" + codecIns.toString());
            mMediaEngine.setAudioCodec(codecIns);
        } else {
            logger.e("updateMediaCodec, failed to get native  voice codec.");
        }

        // video
        if (isOnlyAudio == false) {

            CodecIns codecIns1 = SipJni.GetRemoteVideoCodec(channel);
            if (codecIns1 != null) {
                logger.w("updateMediaCodec, get native video codec:" + codecIns1.toString());
                mMediaEngine.setVideoCodec(codecIns1);
            } else {
                logger.e("updateMediaCodec, can't get video codec from native");
            }
        }
    }



    /**
     * 启动底层媒体引擎
     * <P>
     * 1,设置通话双方IP,PORT <br>
     * 2,启动引擎 <br>
     * </P>
     * 
     * @param isOnlyAudio
     *            音频还是视频？
     * @param isStopEngine
     *            如果启动前,引擎是启动状态,需要停止
     * @param channel
     *            JNI的会话
     */
    public void startMediaEngine(boolean isOnlyAudio, boolean isStopEngine, int channel){
        logger.w("startMediaEngine begin,chnl:" + channel + ",isOnlyAudio:" + isOnlyAudio);
        // Requires the engine to exist already, usually through initMediaEngine; this method does
        // not create it.
        if (mMediaEngine == null) {
            throw new NullPointerException("MediaEngine is null");
        }
        // 获取当前的动作,如果有没停止就先停止
        if (isStopEngine == true) {
            stopEngine();
        }
        // 更新编解码器
        updateMediaCodec(isOnlyAudio, channel);

        // On failure the engine has already been disposed by isRemoteDestValid, so start is
        // skipped and the method still returns normally with no error signal.
        if (setRemoteIP(isOnlyAudio, channel) == 0) {//0=success -1= audio PORT invalid -2 =audio ip invalid -3 =video ip invalid -4= video PORT invalid
            if (isOnlyAudio == false) {// 视频
                // Receive video is switched on again for video calls just before start.
                mMediaEngine.setReceiveVideo(true);
            }
            // 启动
            mMediaEngine.start();
        }
        logger.i("startMediaEngine end");
    }//end startMediaEngine(boolean isOnlyAudio, boolean isStopEngine, int channel)

    public void setMute(boolean mute){
        logger.i("start setMute");
        // The flag is saved even when no engine exists, so a mute chosen before the call is
        // answered can be read later.
        isSetMute = mute;
        if (mMediaEngine != null) {
            mMediaEngine.SetMute(mMediaEngine.getAudioChannel(), mute);
        }
        logger.i("end setMute");
    }

    public void stopEngine(){
        logger.i("to stopEngine");
        if (mMediaEngine != null) {
            // stop is called only when the engine reports it is running, so calling stopEngine
            // twice is harmless.
            if ( mMediaEngine.isRunning() ) {
                logger.i("startVideoEngine, 如果正在运行,先停止!");
                mMediaEngine.stop();
            }
        }
        logger.i("stopEngine end");
    }



    // 获取正在使用的callType
    public VoIP.CallType getCurrentCallType(){
        return mCallType;
    }

    /**
     * 设置当前的通话类型
     * 
     * @param callType
     * @param isVideoOutgoing
     *            输出视频
     */
    public void setCurrentCallType(VoIP.CallType callType, boolean isVideoOutgoing){
        // Only stores the values; the running engine is not reconfigured.
        mCallType = callType;
        setVideoOutGoing(isVideoOutgoing);
    }

    public boolean isVideoOutGoing(){
        return isVideoOutGoing;
    }

    private void setVideoOutGoing(boolean isVideoOutGoing){
        this.isVideoOutGoing = isVideoOutGoing;
    }

    public boolean getSetMuteStatusBeforeAnswered(){
        return isSetMute;
    }


    /**
     * Holds 0 until setCurrentTalkingChannel is called; nothing in this class reads it.
     */
    private int currentTalkingChannel;

    public int getCurrentTalkingChannel(){
        return currentTalkingChannel;
    }

    public void setCurrentTalkingChannel(int channelChannel){
        currentTalkingChannel = channelChannel;
    }

    /**
     * 工作线程
     */
    private class WorkHandler extends Handler {

        public WorkHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg){
            logger.d("handleMessage " + msg.what );
            switch(msg.what){
                case CODE_REGISTER :
                    // The registry is created once per manager, on the work thread; any later
                    // register message is ignored while the registry exists.
                    if(null == mContextRegistry){
                        logger.e("start to registerMediaengine");
                        mContextRegistry = new NativeMediaengineContextRegistry();
                        mContextRegistry.register((Context) msg.obj);
                        logger.e("end registerMediaengine");
                    }
                    break;


            }//end switch
        }//end handleMessage
    }//end class
}
