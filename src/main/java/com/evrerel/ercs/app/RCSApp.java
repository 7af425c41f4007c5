/*
 * Boots the application process. It first checks the installed package's signing certificate and
 * kills the process on a mismatch. Otherwise onCreate sets up storage, messaging, crash reporting,
 * analytics, image loading, phone and mail support in a fixed order. A static INSTANCE, set only
 * on the success path, gives the rest of the app the shared preferences, a main-thread Handler and
 * a single-thread executor. When a stored account with a corporation already exists, startup also
 * starts the message service and the attendance manager, and the two signature lookup methods feed
 * the check at the start of onCreate.
 */
package com.evrerel.ercs.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.multidex.MultiDex;

import com.evrerel.ercs.BuildConfig;
import com.evrerel.ercs.common.utils.CrashHandler;
import com.evrerel.ercs.common.utils.FileSuffix;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.xutils.ServiceUtil;
import com.evrerel.ercs.discover.attendance.manager.AttendanceMgr;
import com.evrerel.ercs.k9mail_library.internet.BinaryTempFileBody;
import com.evrerel.ercs.k9mail_library.ssl.LocalKeyStore;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.message.service.MessageService;
import com.evrerel.ercs.phone.RCSPhoneManager;
import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.manager.CMIMHelper;
import com.mobile.voip.sdk.api.VoIPManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sqlcipher.database.SQLiteDatabase;

public class RCSApp extends Application {
    /**
     * Notification switches are mutable statics shared across the process; they start enabled,
     * while in-call voice playback starts off.
     */
    public static boolean NOTIFY_RECEVICE = true;
    public static boolean NOTIFY_SHOW_DETAIL = true;
    public static boolean NOTIFY_VOICE = true;
    public static boolean NOTIFY_VIBRATE= true;
    public static boolean VOICE_PLAY_IN_CELL= false;

    public static boolean isActive = false;

    /**
     * Zero means no contact-state refresh has been recorded in this process yet.
     */
    public static long lastUpdateContactsStatesTime = 0;

    private static RCSApp INSTANCE = null;
    private SharedPreferences preferences = null;
    /**
     * Built together with the application object, so it is bound to the Looper of the thread that
     * creates the app.
     */
    private Handler mainThreadHandler = new Handler();
    /**
     * One worker thread, so submitted tasks run one at a time in submission order.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    public DisplayImageOptions defaultOptions;

    /**
     * Returns null until onCreate passes the signature check and assigns INSTANCE.
     */
    public static RCSApp getInstance() {
        return INSTANCE;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install has to run here, before onCreate, so that classes in secondary dex
        // files can be loaded by the setup code below.
        super.attachBaseContext(base);

        //Multidex支持
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyLogger.getLogger().d("RcsApp onCreate");

        String packageName = BuildConfig.APPLICATION_ID;
        int sign = getSign(this, packageName);

        // The hash of the first signing certificate, from getSign, must equal this constant;
        // otherwise the process is killed and exits, so nothing below runs and getInstance stays
        // null.
        if (sign != 1167596980) {//校验签名
            MyLogger.getLogger().e("sign error !!!!!!!!!!");
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } else {
            // Assigned first so that later steps calling RCSApp.getInstance(), such as the service
            // start below, see this object.
            INSTANCE = this;
            preferences = getSharedPreferences("eq", MODE_PRIVATE);

            FileUtil.initApplicationFile();
            CMIMHelper.getCmAccountManager().init(this, BuildConfig.KEY_CMCC);
            CMChatConfig.APPConfig.setDebuggerEnabled(false);
            // Loads the SQLCipher native libraries, which has to happen before any encrypted
            // database is opened.
            SQLiteDatabase.loadLibs(this);

            CrashHandler.getInstance().init(this);
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
            // Crash reports are held back for 10000 ms, that is 10 seconds after start.
            strategy.setAppReportDelay(10000);
            // 初始化Bugly
            CrashReport.initCrashReport(getApplicationContext(), "<BUGLY_APP_ID>", true, strategy);

            // Runs only for a stored login that has a corporation. The service key joins user id
            // and corp id with an underscore, so user 42 in corp 7 gives "42_7", and the service
            // is started only if it is not already running.
            if (AccountManager.getInstance().getAccount() != null && AccountManager.getInstance().getAccount().getLoginCorporation() != null) {
                try {
                    MyLogger.getLogger().d("LoginManager:startMessageServiceFromMainTab");
                    if(!ServiceUtil.isServiceRun(RCSApp.getInstance().getApplicationContext(),"com.evrerel.ercs.message.service.MessageService")) {
                        MessageService.startMessageService(RCSApp.getInstance(),
                                AccountManager.getInstance().getAccount().getUserId() + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id(),
                                AccountManager.getInstance().getRefresh_token());
                    }

                    AttendanceMgr.getInstance().init();
                } catch (Exception e) {
                    // Failures are printed and swallowed so startup goes on; an exception from the
                    // service start also skips AttendanceMgr.init().
                    e.printStackTrace();
                }
            }
            LoginManager.getInstance().initConfig();
            //初始化统计
            MobclickAgent.openActivityDurationTrack(false);
            // Both automatic activity duration tracking and uncaught exception capture are
            // switched off in the analytics SDK, leaving crash capture to CrashHandler and Bugly
            // above.
            MobclickAgent.setCatchUncaughtExceptions(false);

            // RGB_565 stores 2 bytes per pixel instead of 4, IN_SAMPLE_INT shrinks large images by
            // an integer sample factor, and EXIF orientation is honoured when decoding.
            defaultOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .considerExifParams(true)
                    .cacheInMemory(true).cacheOnDisk(true).build(); // 创建配置过得DisplayImageOption对象

            //初始化图片加载工具
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .defaultDisplayImageOptions(defaultOptions)
                    .threadPoolSize(3)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCache(new UnlimitedDiskCache(new File(FileUtil.MTC_CACHE_PATH)))// 自定义缓存路径
                    .diskCacheSize(50 * 1024 * 1024)
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .memoryCache(new WeakMemoryCache())
                    .memoryCacheSize(2 * 1024 * 1024)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();
            // Loading uses three threads at priority NORM_PRIORITY - 2, which is 3. It keeps one
            // size per image in memory, serves the newest request first (LIFO) and names disk
            // files by the MD5 of the URI under FileUtil.MTC_CACHE_PATH.
            ImageLoader.getInstance().init(config);

            try {
                // Phone setup failures are printed and ignored so the remaining steps still run.
                RCSPhoneManager.getInstance().init();
            } catch (Exception e) {
                e.printStackTrace();
            }

            FileSuffix.initData(this);

            BinaryTempFileBody.setTempDirectory(getExternalCacheDir());

            // The key store lives in a private app directory named KeyStore, which getDir creates
            // if it is absent.
            LocalKeyStore.setKeyStoreLocation(this.getDir("KeyStore", Context.MODE_PRIVATE).toString());
            MyLogger.getLogger().d("RcsApp onCreate done");
        }
    }

    @Override
    public Handler getMainThreadHandler() {
        return mainThreadHandler;
    }

    public ExecutorService getExecutorServices() {
        return mExecutorService;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public void clearCache() {
        // commit writes synchronously and removes only these two keys; all other preferences stay.
        preferences.edit().remove("SKY_ROOT_CACHE").remove("DEL_USERS").commit();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        MyLogger.getLogger().e("RcsApp onTerminate");
        // The message service is stopped before the VoIP manager is destroyed.
        MessageService.stopMessageService(this);
        VoIPManager.getInstance().destroy();
    }

    // 获取签名信息
    public int getSign(Context context, String pkgName) {
        // Returns 0 when no signature is found, which never equals the constant checked in
        // onCreate; otherwise it returns the hashCode of the first certificate, and any further
        // certificates are not looked at.
        int sig = 0;
        Signature[] signs = getRawSignature(context, pkgName);
        if (signs == null || signs.length == 0) {
            //没有安装对应包名的应用
        } else {
            Signature signorg = signs[0];
            sig = signorg.hashCode();
        }
        return sig;
    }

    // 获取签名信息
    public Signature[] getRawSignature(Context context, String pkgName) {
        // Returns null for a null or empty name, for a missing PackageInfo, or for a package that
        // is not installed, because the NameNotFoundException is swallowed.
        if (pkgName == null || pkgName.length() == 0) {
            return null;
        }
        Signature[] sigs = null;
        PackageManager pkgMgr = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pkgMgr.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            if (info == null) {
                return null;
            }
            sigs = info.signatures;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return sigs;
    }

    //判断主页是否存在
    public boolean isMainTabActivityInStack(){
        // Defaults to true when the flag has never been written.
        return getPreferences().getBoolean("MainTabActivate", true) ? true : false;
    }
}
