/*
 * Describes a history query for one target user: how many messages to fetch, optional begin and
 * end guids, and two flags, inverse and include, that callers read. One constructor anchors the
 * query at beginGuid, the other sets the inverse flag instead. Fields the chosen constructor does
 * not set keep their defaults, such as both guids at 0 and include at false.
 */
package com.selrilin.sdk.entity;

public class MessageHistory {
    private String targetUserName;
    private long beginGuid;

    private long endGuid;

    /**
     * The default is -1, but both constructors overwrite it with the count they are given.
     */
    private int count = -1;
    private boolean inverse = false;
    private boolean include = false;

    public MessageHistory(String targetUserName, long beginGuid, int count) {
        this.targetUserName = targetUserName;
        this.beginGuid = beginGuid;
        this.count = count;
    }

    public MessageHistory(String targetUserName, boolean inverse, int count) {
        this.targetUserName = targetUserName;
        this.inverse = inverse;
        this.count = count;
    }

    public String getTargetUserName() {
        return targetUserName;
    }

    public int getCount() {
        return count;
    }

    public boolean isInverse() {
        return inverse;
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    public boolean isInclude() {
        return include;
    }

    public void setInclude(boolean include) {
        this.include = include;
    }

    public void setTargetUserName(String targetUserName) {
        this.targetUserName = targetUserName;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getBeginGuid() {
        return beginGuid;
    }

    public void setBeginGuid(long beginGuid) {
        this.beginGuid = beginGuid;
    }

    public long getEndGuid() {
        return endGuid;
    }

    public void setEndGuid(long endGuid) {
        this.endGuid = endGuid;
    }

}
