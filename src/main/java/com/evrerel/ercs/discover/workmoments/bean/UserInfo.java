package com.evrerel.ercs.discover.workmoments.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Author (or reply target) of a moment, comment or like, as the work-moment server sends it:
 * id is "&lt;uid&gt;_&lt;corpId&gt;", gid the corporation, avatar a URL ending in
 * "timestamp=&lt;ms&gt;", orgname the names of the author's departments.
 */
public class UserInfo implements Serializable {

    private String id;
    private String name;
    private String avatar;
    private String gid;
    private List<String> orgname;

    public UserInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public List<String> getOrgname() {
        return orgname;
    }

    public void setOrgname(List<String> orgname) {
        this.orgname = orgname;
    }
}
