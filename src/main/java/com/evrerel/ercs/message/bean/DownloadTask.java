/*
 * Carries the parameters of one file download: source URL, target path, two boolean options and
 * the RequestCallBack<File> to notify. All fields have setters, so a task can be changed after
 * construction.
 */
package com.evrerel.ercs.message.bean;

import com.evrerel.ercs.common.utils.xutils.http.callback.RequestCallBack;

import java.io.File;

public class DownloadTask {
    private String url;
    private String filePath;
    /**
     * The three-argument constructor keeps these defaults: isCheckExits true and isRenameable
     * false.
     */
    private boolean isCheckExits=true;
    private boolean isRenameable=false;
    private RequestCallBack<File> mRequestCallBack;

    public DownloadTask(String url, String filePath, RequestCallBack<File> mRequestCallBack) {
        this.url = url;
        this.filePath = filePath;
        this.mRequestCallBack = mRequestCallBack;
    }

    /**
     * This constructor sets both flags explicitly, overriding the field defaults.
     */
    public DownloadTask(String url, String filePath, boolean isCheckExits, boolean isRenameable, RequestCallBack<File> mRequestCallBack) {
        this.url = url;
        this.filePath = filePath;
        this.isCheckExits = isCheckExits;
        this.isRenameable = isRenameable;
        this.mRequestCallBack = mRequestCallBack;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isCheckExits() {
        return isCheckExits;
    }

    public void setIsCheckExits(boolean isCheckExits) {
        this.isCheckExits = isCheckExits;
    }

    public boolean isRenameable() {
        return isRenameable;
    }

    public void setIsRenameable(boolean isRenameable) {
        this.isRenameable = isRenameable;
    }

    public RequestCallBack<File> getmRequestCallBack() {
        return mRequestCallBack;
    }

    public void setmRequestCallBack(RequestCallBack<File> mRequestCallBack) {

        this.mRequestCallBack = mRequestCallBack;
    }
}
