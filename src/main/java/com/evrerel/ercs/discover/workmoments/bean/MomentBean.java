/*
 * Serializable model of one moment post whose raw JSON strings for images, comments and likes are
 * parsed into typed lists as they are set. setImg, setComments and setLikes keep the raw string
 * and fill imageUrls, commentsList or likesList through fastjson. Display state (isShowAll,
 * lineCount, top) travels in the same object. Equality and hashing both use moment_id.
 */
package com.evrerel.ercs.discover.workmoments.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.List;

public class MomentBean implements Serializable {
    private static final long serialVersionUID = 1L;
    String avatar;
    String content;
    String img;
    String moment_id;
    String owner_id;
    int comment_num;
    int like_num;

    /**
     * Parsed form of img; it is filled by setImg or set directly, and setting it does not rewrite
     * img, so the two can differ.
     */
    List<ImageBean> imageUrls;
    String create_time;
    String liked;
    String father_id;
    UserInfo userinfo;
    int isPublic;
    String hyperlink;
    String comments;
    String likes;
    boolean isShowAll = false;
    List<CommentBean> commentsList;
    List<LikerBean> likesList;
    boolean top;
    /**
     * Stays 0 until a caller sets it.
     */
    int lineCount = 0;

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public int getLineCount() {
        return lineCount;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
        // An empty or null string, or the literal "[]", leaves imageUrls as it was (null if never
        // set). Malformed JSON is only printed, also leaving the previous list in place, so a
        // failed parse never clears older data.
        if (!TextUtils.isEmpty(img) && !img.equals("[]")) {
            try {
                imageUrls = JSON.parseArray(img, ImageBean.class);
            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
    }


    public String getFather_id() {
        return father_id;
    }

    public void setFather_id(String father_id) {
        this.father_id = father_id;
    }

    public String getMoment_id() {
        return moment_id;
    }

    public void setMoment_id(String moment_id) {
        this.moment_id = moment_id;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getOwner_id() {
        return owner_id;
    }

    public void setOwner_id(String owner_id) {
        this.owner_id = owner_id;
    }

    public int getComment_num() {
        return comment_num;
    }

    public void setComment_num(int comment_num) {
        this.comment_num = comment_num;
    }

    public int getLike_num() {
        return like_num;
    }

    public void setLike_num(int like_num) {
        this.like_num = like_num;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getLiked() {
        return liked;
    }

    public void setLiked(String liked) {
        this.liked = liked;
    }

    public UserInfo getUserinfo() {
        return userinfo;
    }

    public void setUserinfo(UserInfo userinfo) {
        this.userinfo = userinfo;
    }


    public boolean isShowAll() {
        return isShowAll;
    }

    public void setShowAll(boolean isShowAll) {
        this.isShowAll = isShowAll;
    }


    public List<ImageBean> getImageUrls() {
        return imageUrls;
    }

    /**
     * Replaces only the parsed list; the raw img string is left untouched.
     */
    public void setImageUrls(List<ImageBean> imageUrls) {
        this.imageUrls = imageUrls;
    }

    public String getHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(String hyperlink) {
        this.hyperlink = hyperlink;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;

        // Same rule as setImg: null, empty or "[]" skips parsing, and on a parse failure
        // commentsList keeps its earlier value. For example, "[{...},{...}]" yields a two-element
        // list of CommentBean.
        if (!TextUtils.isEmpty(comments) && !comments.equals("[]")) {
            try {
                commentsList = JSON.parseArray(comments, CommentBean.class);
            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
    }

    public String getLikes() {
        return likes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
        // Parses likes into likesList under the same skip and failure rules as comments.
        if (!TextUtils.isEmpty(likes) && !likes.equals("[]")) {
            try {
                likesList = JSON.parseArray(likes, LikerBean.class);
            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
    }

    public List<CommentBean> getCommentsList() {
        return commentsList;
    }

    public void setCommentsList(List<CommentBean> commentsList) {
        this.commentsList = commentsList;
    }

    public List<LikerBean> getLikesList() {
        return likesList;
    }

    public void setLikesList(List<LikerBean> likesList) {
        this.likesList = likesList;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MomentBean) {
            // Equal when the other moment's moment_id matches; that moment_id must be non-null.
            return ((MomentBean) o).getMoment_id().equals(this.moment_id);
        } else {
            return false;
        }
    }

    public boolean getTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both use moment_id; a null moment_id throws here.
        return moment_id.hashCode();
    }

    /**
     * Returns the stored int flag unchanged; the class puts no limits on its values.
     */
    public int isPublic() {
        return isPublic;
    }

    public void setPublic(int aPublic) {
        isPublic = aPublic;
    }
}
