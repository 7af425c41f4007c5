package com.evrerel.ercs.app.db.bean;

/**
 * greenDAO entity caching one comment of a work moment, keyed by comment_id. to_id and to_name
 * are set when the comment replies to another user.
 */
public class Comment {

    private String comment_id;
    private String moment_id;
    private String comment_time;
    private String content;
    private String avatar;
    private String from_name;
    private String from_id;
    private String to_id;
    private String to_name;
    private String extra_1;
    private String extra_2;
    private String extra_3;

    public Comment() {
    }

    public Comment(String comment_id) {
        this.comment_id = comment_id;
    }

    public Comment(String comment_id, String moment_id, String comment_time, String content, String avatar, String from_name, String from_id, String to_id, String to_name, String extra_1, String extra_2, String extra_3) {
        this.comment_id = comment_id;
        this.moment_id = moment_id;
        this.comment_time = comment_time;
        this.content = content;
        this.avatar = avatar;
        this.from_name = from_name;
        this.from_id = from_id;
        this.to_id = to_id;
        this.to_name = to_name;
        this.extra_1 = extra_1;
        this.extra_2 = extra_2;
        this.extra_3 = extra_3;
    }

    public String getComment_id() {
        return comment_id;
    }

    public void setComment_id(String comment_id) {
        this.comment_id = comment_id;
    }

    public String getMoment_id() {
        return moment_id;
    }

    public void setMoment_id(String moment_id) {
        this.moment_id = moment_id;
    }

    public String getComment_time() {
        return comment_time;
    }

    public void setComment_time(String comment_time) {
        this.comment_time = comment_time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getFrom_name() {
        return from_name;
    }

    public void setFrom_name(String from_name) {
        this.from_name = from_name;
    }

    public String getFrom_id() {
        return from_id;
    }

    public void setFrom_id(String from_id) {
        this.from_id = from_id;
    }

    public String getTo_id() {
        return to_id;
    }

    public void setTo_id(String to_id) {
        this.to_id = to_id;
    }

    public String getTo_name() {
        return to_name;
    }

    public void setTo_name(String to_name) {
        this.to_name = to_name;
    }

    public String getExtra_1() {
        return extra_1;
    }

    public void setExtra_1(String extra_1) {
        this.extra_1 = extra_1;
    }

    public String getExtra_2() {
        return extra_2;
    }

    public void setExtra_2(String extra_2) {
        this.extra_2 = extra_2;
    }

    public String getExtra_3() {
        return extra_3;
    }

    public void setExtra_3(String extra_3) {
        this.extra_3 = extra_3;
    }

}
