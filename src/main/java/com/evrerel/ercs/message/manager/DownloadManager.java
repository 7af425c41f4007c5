package com.evrerel.ercs.message.manager;

import android.text.TextUtils;

import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.xutils.HttpUtils;
import com.evrerel.ercs.common.utils.xutils.exception.HttpException;
import com.evrerel.ercs.common.utils.xutils.http.ResponseInfo;
import com.evrerel.ercs.common.utils.xutils.http.callback.RequestCallBack;
import com.evrerel.ercs.message.bean.DownloadTask;

import java.io.File;
import java.util.LinkedList;

/**
 * Downloads the files of received chat messages (pictures, voices) one queue for the whole app:
 * at most {@link #MAX_RUNNING} downloads run at the same time, the others wait in arrival order.
 * Each task's own callback gets the start, the result file or the failure.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";

    /** Number of downloads that may run at once. */
    public static final int MAX_RUNNING = 3;

    private static DownloadManager instance;

    private final LinkedList<DownloadTask> waiting = new LinkedList<>();
    private int running = 0;
    private HttpUtils httpUtils;

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    private DownloadManager() {
    }

    /**
     * Queues the task and starts it as soon as a slot is free. A task without url or target path
     * fails at once through its callback.
     */
    public void addDownloadTask(DownloadTask task) {
        if (task == null) {
            return;
        }
        if (TextUtils.isEmpty(task.getUrl()) || TextUtils.isEmpty(task.getFilePath())) {
            MyLogger.getLogger().w(TAG + ": task without url or path, url=" + task.getUrl() + ", path=" + task.getFilePath());
            if (task.getmRequestCallBack() != null) {
                task.getmRequestCallBack().onFailure(null, "no url or path");
            }
            return;
        }
        synchronized (this) {
            waiting.add(task);
        }
        startNext();
    }

    private void startNext() {
        DownloadTask next;
        synchronized (this) {
            if (running >= MAX_RUNNING || waiting.isEmpty()) {
                return;
            }
            next = waiting.removeFirst();
            running++;
            if (httpUtils == null) {
                httpUtils = new HttpUtils();
            }
        }
        start(next);
    }

    private void start(final DownloadTask task) {
        File target = new File(task.getFilePath());
        File dir = target.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            MyLogger.getLogger().w(TAG + ": cannot create " + dir.getAbsolutePath());
        }
        MyLogger.getLogger().d(TAG + ": download " + task.getUrl() + " -> " + task.getFilePath());
        final RequestCallBack<File> callBack = task.getmRequestCallBack();
        try {
            // isCheckExits lets an existing (partial) file be continued; isRenameable lets the
            // name the server gives replace the target name.
            httpUtils.download(task.getUrl(), task.getFilePath(), task.isCheckExits(), task.isRenameable(), new RequestCallBack<File>() {
                @Override
                public void onStart() {
                    if (callBack != null) {
                        callBack.onStart();
                    }
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    if (callBack != null) {
                        callBack.onLoading(total, current, isUploading);
                    }
                }

                @Override
                public void onCancelled() {
                    finished();
                    if (callBack != null) {
                        callBack.onCancelled();
                    }
                }

                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    finished();
                    if (callBack != null) {
                        callBack.onSuccess(responseInfo);
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    MyLogger.getLogger().d(TAG + ": download failed " + task.getUrl() + ": " + msg);
                    finished();
                    if (callBack != null) {
                        callBack.onFailure(error, msg);
                    }
                }
            });
        } catch (Exception e) {
            MyLogger.getLogger().e(TAG + ": download could not start " + task.getUrl(), e);
            finished();
            if (callBack != null) {
                callBack.onFailure(null, e.getMessage());
            }
        }
    }

    private void finished() {
        synchronized (this) {
            if (running > 0) {
                running--;
            }
        }
        startNext();
    }
}
