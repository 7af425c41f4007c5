package com.evrerel.ercs.discover.bean;

/**
 * One entry of the Discover tab: a built-in module (appId yunpan, gongzuoquan, kaoqin, youjian,
 * yphy, sphy, qunfaduanxin, ...) or a web plug-in opened at appLink. needUpdate marks a plug-in
 * that needs a newer client; "empty_id" is a blank cell that fills the last grid row.
 */
public class DisPlug {

    public String appId;
    public String appName;
    public String appImg;
    public String appLink;
    public int appUnreadCount;
    public boolean needUpdate;

    public DisPlug() {
    }

    public DisPlug(String appId, String appName, String appImg, String appLink) {
        this.appId = appId;
        this.appName = appName;
        this.appImg = appImg;
        this.appLink = appLink;
    }
}
