/*
 * Declares callbacks for contact events: an invitation, agreement to or refusal of a request,
 * addition, deletion, and a contact updating one field of its own info.
 */
package com.selrilin.sdk.utils;

public interface CMContactListener {
    /**
     * 用户向您发出邀请回调
     */
    void onContactInvited(String username, String reason);

    /**
     * 您的联系人同意申请回调
     */
    void onContactAgreed(String username);

    /**
     * 您的联系人拒绝申请回调
     */
    void onContactRefused(String username);

    /**
     *您成功增加了某个联系人回调
     */
    void onContactAdded(String username);

    /**
     *联系人被删除回调
     */
    void onContactDeleted(String username);

    /**
     *联系人自己跟新自己的信息回调
     */
    void onContactInfoUpdated(String contactJid, String fieldName, String fieldValue);
}
