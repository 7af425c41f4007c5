/*
 * Event signalling that a picture upload has finished, carrying that picture's PicInfo.
 */
package com.evrerel.ercs.app.event.workmoment;

import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.discover.workmoments.activity.WorkMomentPublishActivity.PicInfo;

public class FileUploadDoneEvent implements IEventType {
    /**
     * Null when the no-argument constructor is used, so getPicInfo callers must handle null.
     */
    private PicInfo picInfo;

    public FileUploadDoneEvent() {

    }

    public FileUploadDoneEvent(PicInfo info) {
        this.picInfo = info;
    }

    public PicInfo getPicInfo() {
        return picInfo;
    }

}
