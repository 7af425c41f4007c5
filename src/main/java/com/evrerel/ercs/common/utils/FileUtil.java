/*
 * Builds the app's directory tree under external storage and keeps the paths in public static
 * fields for other code. initApplicationFile must run first, because it sets MTC_USER_PATH and
 * MTC_LOG_PATH, which initAccountFile and MyLogger.initLogger read. initAccountFile then fills the
 * per-account ACCOUNT_* paths. The output-path helpers join one of those paths with a file name
 * built from the current time.
 */
package com.evrerel.ercs.common.utils;

import android.os.Environment;

import java.io.File;
import java.util.Date;

public class FileUtil {

    public static String MTC_DATA_PATH;
    public static String MTC_LOG_PATH; //存放日志路径
    public static String MTC_CACHE_PATH; //存放缓存路径
    public static String MTC_DOWN_PATH; //存放下载文件路径
    public static String MTC_USER_PATH;
    public static String MTC_SAVE_PATH;

    public static String ACCOUNT_VOICE;  //存放录音文件路径
    public static String ACCOUNT_CACHE;
    public static String ACCOUNT_IMAGE; //保存图片
    public static String ACCOUNT_SKYDISK;

    /**
     * Sets every MTC_* path before making any directory. MyLogger.initLogger is called last
     * because it reads MTC_LOG_PATH.
     */
    public static void initApplicationFile() {
        String path = getSDCardPath();
        MTC_DATA_PATH = path + "/QyFeix";
        MTC_LOG_PATH = MTC_DATA_PATH + "/log";
        MTC_CACHE_PATH = MTC_DATA_PATH + "/cache";
        MTC_DOWN_PATH = MTC_DATA_PATH + "/download";
        MTC_USER_PATH = MTC_DATA_PATH + "/user";
        MTC_SAVE_PATH = MTC_DATA_PATH + "/pic";

        // mkdirs also creates missing parent directories, and it returns false when the directory
        // already exists.
        File dataPath = new File(MTC_DATA_PATH);
        dataPath.mkdirs();
        File logPath = new File(MTC_LOG_PATH);
        logPath.mkdirs();
        File cacheLog = new File(MTC_CACHE_PATH);
        cacheLog.mkdirs();
        File downLoadPath = new File(MTC_DOWN_PATH);
        downLoadPath.mkdirs();
        File userPath = new File(MTC_USER_PATH);
        userPath.mkdirs();
        File savePath = new File(MTC_SAVE_PATH);
        savePath.mkdirs();

        // MyLogger.initLogger later creates its sibling log folders with mkdir, which creates only
        // the last path element. The log directory made above therefore has to exist before that
        // call.
        String debugPath = MTC_LOG_PATH + "/debug";
        File debugf = new File(debugPath);
        debugf.mkdirs();

        MyLogger.initLogger();
    }

    /**
     * Requires initApplicationFile to have run first; otherwise MTC_USER_PATH is null and every
     * path begins with "null/". For name "u1" the voice path is <user path>/u1/voice.
     */
    public static void initAccountFile(String name) {
        ACCOUNT_VOICE = MTC_USER_PATH + "/" + name + "/voice";
        ACCOUNT_CACHE = MTC_USER_PATH + "/" + name + "/cache";
        ACCOUNT_IMAGE = MTC_USER_PATH + "/" + name + "/image";
        ACCOUNT_SKYDISK = MTC_USER_PATH + "/" + name + "/yunpan";
        File voicePath = new File(ACCOUNT_VOICE);
        voicePath.mkdirs();
        File cachePath = new File(ACCOUNT_CACHE);
        cachePath.mkdirs();
        File imagePath = new File(ACCOUNT_IMAGE);
        imagePath.mkdirs();
        File skydiskPath = new File(ACCOUNT_SKYDISK);
        skydiskPath.mkdirs();
    }

    public static boolean isSDCardEnable() {
        // Returns true only when the state string equals MEDIA_MOUNTED. A read-only mount reports
        // a different state and returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 返回录音文件存放路径，存放位置为语音文件夹下
     *
     * @return
     */
    public static String getVoiceOutPutPath() {
        // Builds the name from the recorder's date format applied to the current time, three
        // random characters and ".amr". The random part keeps two recordings with the same
        // formatted time apart.
        String fileName = VoiceRecorder.mFormat.format(new Date())
                + org.jivesoftware.smack.util.StringUtils.randomString(3) + ".amr";
        return ACCOUNT_VOICE + "/" + fileName;
    }

    public static String getPicOutPutPath() {
        // There is no random suffix here, so two calls that format to the same time return the
        // same path.
        String fileName = VoiceRecorder.mFormat.format(new Date()) + ".jpg";
        return ACCOUNT_IMAGE + "/" + fileName;
    }

    public static String getPicCacheOutPutPath() {
        String fileName = VoiceRecorder.mFormat.format(new Date())
                + org.jivesoftware.smack.util.StringUtils.randomString(3) + ".cache";
        // Cache files are placed in the account image folder, with a ".cache" extension.
        return ACCOUNT_IMAGE + "/" + fileName;
    }
}
