package com.evrerel.ercs.app.db.bean;

/**
 * greenDAO entity caching one work-moment post of the public timeline, keyed by moment_id.
 * img holds the pictures as the server sends them, extra_1 the hyperlink. is_public was added at
 * schema 21 and is null in older rows.
 */
public class Moment {

    private String moment_id;
    private String uid;
    private String avatar;
    private String content;
    private String name;
    private Integer comment_num;
    private Integer like_num;
    private String create_time;
    private String img;
    private String visibility;
    private String corp_id;
    private String corp_name;
    private Integer liked;
    private String extra_1;
    private String extra_2;
    private String extra_3;
    private Integer isPublic;

    public Moment() {
    }

    public Moment(String moment_id) {
        this.moment_id = moment_id;
    }

    public Moment(String moment_id, String uid, String avatar, String content, String name, Integer comment_num, Integer like_num, String create_time, String img, String visibility, String corp_id, String corp_name, Integer liked, String extra_1, String extra_2, String extra_3, Integer isPublic) {
        this.moment_id = moment_id;
        this.uid = uid;
        this.avatar = avatar;
        this.content = content;
        this.name = name;
        this.comment_num = comment_num;
        this.like_num = like_num;
        this.create_time = create_time;
        this.img = img;
        this.visibility = visibility;
        this.corp_id = corp_id;
        this.corp_name = corp_name;
        this.liked = liked;
        this.extra_1 = extra_1;
        this.extra_2 = extra_2;
        this.extra_3 = extra_3;
        this.isPublic = isPublic;
    }

    public String getMoment_id() {
        return moment_id;
    }

    public void setMoment_id(String moment_id) {
        this.moment_id = moment_id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getComment_num() {
        return comment_num;
    }

    public void setComment_num(Integer comment_num) {
        this.comment_num = comment_num;
    }

    public Integer getLike_num() {
        return like_num;
    }

    public void setLike_num(Integer like_num) {
        this.like_num = like_num;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getCorp_id() {
        return corp_id;
    }

    public void setCorp_id(String corp_id) {
        this.corp_id = corp_id;
    }

    public String getCorp_name() {
        return corp_name;
    }

    public void setCorp_name(String corp_name) {
        this.corp_name = corp_name;
    }

    public Integer getLiked() {
        return liked;
    }

    public void setLiked(Integer liked) {
        this.liked = liked;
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

    public Integer isPublic() {
        return isPublic;
    }

    public void setPublic(Integer isPublic) {
        this.isPublic = isPublic;
    }

}
