/*
 * Serializable record of one like on a moment, holding its like_id, creation time string and the
 * liking user's userinfo, with identity based on like_id alone.
 */
package com.evrerel.ercs.discover.workmoments.bean;

import java.io.Serializable;

public class LikerBean implements Serializable {
    private static final long serialVersionUID = 1L;
    String create_time;

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public UserInfo getUserinfo() {
        return userinfo;
    }

    public void setUserinfo(UserInfo userinfo) {
        this.userinfo = userinfo;
    }

    UserInfo userinfo;

    String like_id;

    public String getLike_id() {
        return like_id;
    }

    public void setLike_id(String like_id) {
        this.like_id = like_id;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LikerBean) {
            // Two likes are equal when their like_id strings match; the other bean's like_id must
            // be non-null.
            return ((LikerBean) o).getLike_id().equals(this.like_id);
        } else {
            return false;
        }
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    @Override
    public int hashCode() {
        // The hash also comes from like_id, which therefore must be set before hashing.
        return like_id.hashCode();
    }
}
