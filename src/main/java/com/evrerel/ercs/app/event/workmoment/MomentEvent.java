/*
 * Event describing a moment change by type code (publish 0, delete 1, refresh 2), plus the
 * affected MomentBean when built with the two-argument constructor; the one-argument constructor
 * leaves the bean null, so getMomentBean then returns null.
 */
package com.evrerel.ercs.app.event.workmoment;

import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.discover.workmoments.bean.MomentBean;

public class MomentEvent implements IEventType {
    public static final int MOMENT_PUBLISH=0; //朋友圈发表以后发通知

    public static final int MOMENT_DELETE=1;  //朋友圈删除动态以后发通知

    public static final int MOMENT_REFRESH=2;    //朋友圈刷新

    int type;

    MomentBean momentBean;

    public MomentEvent(MomentBean momentBean, int type) {
        this.momentBean = momentBean;
        this.type = type;
    }

    public MomentEvent( int type) {
        this.type = type;
    }

    public MomentBean getMomentBean() {
        return momentBean;
    }

    public int getType() {
        return type;
    }
}
