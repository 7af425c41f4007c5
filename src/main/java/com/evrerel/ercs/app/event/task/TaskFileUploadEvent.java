/*
 * Reports an upload outcome for one SkyDisk item: UPLOAD_SUCCESS or UPLOAD_FAILURE as the type,
 * plus an info string.
 */
package com.evrerel.ercs.app.event.task;

import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.discover.skydisk.bean.SkyDisk;

public class TaskFileUploadEvent implements IEventType {

	/**
	 * 上传失败
	 */
	public static final int UPLOAD_FAILURE = 0;
	/**
	 * 上传成功
	 */
	public static final int UPLOAD_SUCCESS = 1;

	private int type;
	private SkyDisk disk;
	private String info = "";

	/**
	 * The constructor always replaces the empty-string default for info, so passing null leaves
	 * info null.
	 */
	public TaskFileUploadEvent(SkyDisk disk, int type, String info) {
		this.disk = disk;
		this.type = type;
		this.info = info;
	}

	public int getType() {
		return type;
	}

	public SkyDisk getDisk() {
		return disk;
	}

	public String getInfo() {
		return info;
	}

}
