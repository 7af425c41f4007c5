/*
 * Configures log4j file output into four subfolders of the log directory and hands out named
 * wrappers that forward messages to log4j. initLogger reads FileUtil.MTC_LOG_PATH, so
 * FileUtil.initApplicationFile must set it first; that method calls initLogger at its end.
 * getLogger keeps one wrapper per name in a Hashtable. Each logging call fetches the log4j logger
 * with the wrapper's stored name.
 */
package com.evrerel.ercs.common.utils;

import com.selrilin.sdk.log.LogConfigurator;

import java.io.File;
import java.util.Hashtable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class MyLogger {

    private static final String LOG_TAG = "YiQi";
    /**
     * Maps a name to its wrapper. The no-argument getLogger uses the key "all".
     */
    private static Hashtable<String, MyLogger> sLoggerTable = new Hashtable<String, MyLogger>();
    private String mClassName;
    private static MyLogger INSTANCELOGGER;

    public static void initLogger() {

        // mkdir creates only the last path element, so these folders are created only if
        // MTC_LOG_PATH already exists.
        String debugPath = FileUtil.MTC_LOG_PATH + File.separator + "debug";
        String errorPath = FileUtil.MTC_LOG_PATH + File.separator + "error";
        String warnPath = FileUtil.MTC_LOG_PATH + File.separator + "warn";
        String infoPath = FileUtil.MTC_LOG_PATH + File.separator + "info";

        File debugf = new File(debugPath);
        debugf.mkdir();
        File error = new File(errorPath);
        error.mkdir();
        File warn = new File(warnPath);
        warn.mkdir();
        File info = new File(infoPath);
        info.mkdir();

        // Each configurator targets one file in its own folder with a maximum file size of
        // 1024*1024 = 1,048,576 and a backup count of 3. The four blocks differ only in priority,
        // level, file name and the reset flag.
        LogConfigurator debugConfig = new LogConfigurator();
        debugConfig.setUseFileAppender(true);
        debugConfig.setRootLevel(Level.DEBUG);
        debugConfig.setPriority(Priority.DEBUG);
        debugConfig.setLevel("org.apache", Level.DEBUG);
        debugConfig.setFileName(debugPath + File.separator + "debug.log");
        debugConfig.setMaxFileSize(1024 * 1024);
        debugConfig.setMaxBackupSize(3);
        // In log4j's pattern syntax this prints the date to the second, then the thread name and
        // elapsed milliseconds, the priority, the logger name padded to 20 characters, and the
        // message followed by a newline.
        debugConfig.setFilePattern("%-d{yyyy-MM-dd HH:mm:ss} [%t:%r]-[%p]-[%-20c] %m%n");
        debugConfig.configure();

        LogConfigurator errorConfig = new LogConfigurator();
        // The error, warn and info configurations set reset to false. The debug configuration,
        // which runs first, does not set this flag.
        errorConfig.setResetConfiguration(false);
        errorConfig.setUseFileAppender(true);
        errorConfig.setRootLevel(Level.DEBUG);
        errorConfig.setPriority(Priority.ERROR);
        errorConfig.setLevel("org.apache", Level.ERROR);
        errorConfig.setFileName(errorPath + File.separator + "error.log");
        errorConfig.setMaxFileSize(1024 * 1024);
        errorConfig.setMaxBackupSize(3);
        errorConfig.setFilePattern("%-d{yyyy-MM-dd HH:mm:ss} [%t:%r]-[%p]-[%-20c] %m%n");
        errorConfig.configure();

        LogConfigurator warnConfig = new LogConfigurator();
        warnConfig.setResetConfiguration(false);
        warnConfig.setUseFileAppender(true);
        warnConfig.setRootLevel(Level.DEBUG);
        warnConfig.setPriority(Priority.WARN);
        warnConfig.setLevel("org.apache", Level.WARN);
        warnConfig.setFileName(warnPath + File.separator + "warn.log");
        warnConfig.setMaxFileSize(1024 * 1024);
        warnConfig.setMaxBackupSize(3);
        warnConfig.setFilePattern("%-d{yyyy-MM-dd HH:mm:ss} [%t:%r]-[%p]-[%-20c] %m%n");
        warnConfig.configure();

        LogConfigurator infoConfig = new LogConfigurator();
        infoConfig.setResetConfiguration(false);
        infoConfig.setUseFileAppender(true);
        infoConfig.setRootLevel(Level.DEBUG);
        infoConfig.setPriority(Priority.INFO);
        infoConfig.setLevel("org.apache", Level.INFO);
        infoConfig.setFileName(infoPath + File.separator + "info.log");
        infoConfig.setMaxFileSize(1024 * 1024);
        infoConfig.setMaxBackupSize(3);
        infoConfig.setFilePattern("%-d{yyyy-MM-dd HH:mm:ss} [%t:%r]-[%p]-[%-20c] %m%n");
        infoConfig.configure();
    }

    private MyLogger(String className) {
        mClassName = className;
    }

    /**
     * Returns the stored wrapper for name, or creates and stores one on first use. Later calls
     * with the same name get that stored object back.
     */
    public static MyLogger getLogger(String name) {
        MyLogger logger = sLoggerTable.get(name);
        if (logger == null) {
            logger = new MyLogger(name);
            sLoggerTable.put(name, logger);
        }

        return logger;
    }


    /**
     * Behaves the same as getLogger("all").
     */
    public static MyLogger getLogger() {
        String name = "all";
        MyLogger logger = sLoggerTable.get(name);
        if (logger == null) {
            logger = new MyLogger(name);
            sLoggerTable.put(name, logger);
        }

        return logger;
    }

    public void v(String msg) {
        // v and d both log at log4j DEBUG level, since log4j has no verbose level. The logger is
        // looked up by name on each call, and log4j returns the same Logger for the same name.
        Logger.getLogger(mClassName).debug(msg);
    }

    public void d(String msg) {
        Logger.getLogger(mClassName).debug(msg);
    }

    public void i(String msg) {
        Logger.getLogger(mClassName).info(msg);
    }

    public void w(String msg) {
        Logger.getLogger(mClassName).warn(msg);
    }

    public void e(String msg) {
        Logger.getLogger(mClassName).error(msg);
    }

    /**
     * These overloads pass the throwable to log4j so that its stack trace is written along with
     * the message.
     */
    public void w(String msg, Throwable t) {
        Logger.getLogger(mClassName).warn(msg, t);
    }

    public void e(String msg, Throwable t) {
        Logger.getLogger(mClassName).error(msg, t);
    }
}
