/*
 * Serializable value object for one comment on a moment: the comment's id, text, creation time as
 * a string and owner id, the parent ids it answers (father_id, father_owner_id), the moment it
 * belongs to, and userinfo and replyUserinfo for the users involved. showEmptyTip is a plain flag
 * carried with the data.
 */
package com.evrerel.ercs.discover.workmoments.bean;

import java.io.Serializable;

public class CommentBean implements Serializable {
    private static final long serialVersionUID = 1L;
    String comment_id;
    String content;
    String create_time;
    String owner_id;

    UserInfo replyUserinfo;
    UserInfo userinfo;

    String father_id;
    String father_owner_id;
    String moment_id;
    boolean showEmptyTip;

    public boolean isShowEmptyTip() {
        return showEmptyTip;
    }

    public void setShowEmptyTip(boolean showEmptyTip) {
        this.showEmptyTip = showEmptyTip;
    }

    public String getComment_id() {
        return comment_id;
    }

    public void setComment_id(String comment_id) {
        this.comment_id = comment_id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getOwner_id() {
        return owner_id;
    }

    public void setOwner_id(String owner_id) {
        this.owner_id = owner_id;
    }

    public UserInfo getReplyUserinfo() {
        return replyUserinfo;
    }

    public void setReplyUserinfo(UserInfo replyUserinfo) {
        this.replyUserinfo = replyUserinfo;
    }

    public UserInfo getUserinfo() {
        return userinfo;
    }

    public void setUserinfo(UserInfo userinfo) {
        this.userinfo = userinfo;
    }

    public String getFather_id() {
        return father_id;
    }

    public void setFather_id(String father_id) {
        this.father_id = father_id;
    }

    public String getFather_owner_id() {
        return father_owner_id;
    }

    public void setFather_owner_id(String father_owner_id) {
        this.father_owner_id = father_owner_id;
    }

    public String getMoment_id() {
        return moment_id;
    }

    public void setMoment_id(String moment_id) {
        this.moment_id = moment_id;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares only comment_id, and nothing else in the bean is checked; the other
        // bean's comment_id must be non-null, since equals is called on it.
        if (o instanceof CommentBean) {
            return ((CommentBean) o).getComment_id().equals(this.comment_id);
        } else {
            return false;
        }
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    @Override
    public int hashCode() {
        // The hash is taken from moment_id, not comment_id, so moment_id must be non-null before
        // the bean is hashed or stored in a hash-based collection.
        return moment_id.hashCode();
    }
}
