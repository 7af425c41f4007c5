package com.evrerel.ercs.app;

/**
 * @ClassName: RCSConfig
 * @Description: RCS基础配置参数
 */
public class RCSConfig {
    public static final String LOG_TAG = "RCSConfig";


    public static final int YIDAO_CODE = 1;//易到
    public static final int DISCOVER_CODE = 6;//发现
    public static final int DB_UPDATE_CODE = 1; // 数据库版本号
    public static final int IMG_CACHE_CODE = 3; // 版本号
    public static final String ANDROID_CLIENT_ID = "<ANDROID_CLIENT_ID>"; // adnroid 终端client_id
    /**
     * 15 * 60 * 1000 = 900,000 ms, i.e. 15 minutes between mail pulls.
     */
    public static final long PULL_MAIL_TIME = 15 * 60 * 1000; // mail pull 时间间隔
    /**
     * 60 * 1000 = 60,000 ms for both wake lock timeouts.
     */
    public static final int BOOT_RECEIVER_WAKE_LOCK_TIMEOUT = 60*1000; //Wake lock 60 seconds
    public static final int BOOT_SERVICE_WAKE_LOCK_TIMEOUT = 60*1000; //Wake lock 60 seconds
}
