package com.selrilin.sdk.entity;

/**
 * Callback for file transfer progress, called with the number of bytes transferred.
 */
public interface ProgressListener {

    /**
     * 此方法用于回调传输文件的进度
     * 
     * @param num
     *            传输的字节数
     */
    public void transferred(long num);

}
