package com.selrilin.sdk.log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * The android-logging-log4j configurator with a threshold: the appenders that configure() adds
 * to the root logger only accept events at or above the priority given to setPriority. Several
 * configurators with setResetConfiguration(false) thus give one log file per level.
 */
public class LogConfigurator extends de.mindpipe.android.logging.log4j.LogConfigurator {

    private Priority priority;

    public LogConfigurator() {
        super();
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public Priority getPriority() {
        return priority;
    }

    @Override
    public void configure() {
        List<Appender> before = rootAppenders();
        super.configure();
        if (priority == null) {
            return;
        }
        for (Appender appender : rootAppenders()) {
            if (!before.contains(appender) && appender instanceof AppenderSkeleton) {
                ((AppenderSkeleton) appender).setThreshold(priority);
            }
        }
    }

    private static List<Appender> rootAppenders() {
        List<Appender> list = new ArrayList<Appender>();
        Enumeration<?> e = Logger.getRootLogger().getAllAppenders();
        while (e.hasMoreElements()) {
            list.add((Appender) e.nextElement());
        }
        return list;
    }
}
