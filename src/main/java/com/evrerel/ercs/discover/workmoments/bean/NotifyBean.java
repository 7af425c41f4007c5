/*
 * Plain holder for one notification: an int type code together with the moment, comment, reply
 * comment and like it may refer to. Unlike the other beans it does not implement Serializable.
 */
package com.evrerel.ercs.discover.workmoments.bean;

public class NotifyBean {
    public int getNotify_type() {
        return notify_type;
    }

    public void setNotify_type(int notify_type) {
        this.notify_type = notify_type;
    }

    /**
     * The class gives no meaning to the numbers; it stores whatever code is set.
     */
    int notify_type;
    MomentBean moment;
    CommentBean comment;
    CommentBean reply_comment;
    LikerBean like;

    public MomentBean getMoment() {
        return moment;
    }

    public void setMoment(MomentBean moment) {
        this.moment = moment;
    }

    public CommentBean getComment() {
        return comment;
    }

    public void setComment(CommentBean comment) {
        this.comment = comment;
    }

    public CommentBean getReply_comment() {
        return reply_comment;
    }

    public void setReply_comment(CommentBean reply_comment) {
        this.reply_comment = reply_comment;
    }

    public LikerBean getLike() {
        return like;
    }

    public void setLike(LikerBean like) {
        this.like = like;
    }
}
