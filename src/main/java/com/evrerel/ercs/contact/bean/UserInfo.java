/*
 * Serializable bean of a contact user's profile: identifiers, names with pinyin forms, phone
 * numbers, mail, state and organization placement. One constructor fills every field in a fixed
 * order, and a no-argument constructor leaves them all null. Every getter and setter reads or
 * writes its field directly, with no checks or copies. Fields use boxed types, so any numeric or
 * boolean value may be null, and callers that unbox them must check first.
 */
package com.evrerel.ercs.contact.bean;

import java.io.Serializable;

/**
 * Serializable requires every field type to be serializable too; all fields here are Strings or
 * boxed primitives, which are.
 */
public class UserInfo implements Serializable{

    private String uid;
    private String name;
    private String phone;
    private String tele;
    private String shortphone;
    /**
     * Boxed Long: null when no avatar time is known, so auto-unboxing it throws
     * NullPointerException.
     */
    private Long avatarTime;
    private String mail;
    private String imacct;
    private String pinyin;
    private String pinyin_head;
    /**
     * Boxed Boolean; getIsMulti returns it as is, so a null here is passed through rather than
     * read as false.
     */
    private Boolean isMulti;
    private String user_state;
    private Long id;
    /**
     * A Short, unlike the long in UserDeptInfo, so a company id outside -32768..32767 cannot be
     * stored here.
     */
    private Short corp_id;
    private String org_id;
    private String org_name;
    private String duty;//职务
    private String position;//岗位
    /**
     * Long here, whereas UserDeptInfo holds priority as an int defaulting to -1; null means unset.
     */
    private Long priority;//优先级

    /**
     * Arguments map to fields strictly by position, and many neighbouring parameters are Strings,
     * so a swapped pair still compiles; keep call sites in this exact order.
     */
    public UserInfo(String uid, String name, String phone, String tele, String shortphone, Long avatarTime, String mail, String imacct, String pinyin, String pinyin_head, Boolean isMulti, String user_state, Long id, Short corp_id, String org_id, String org_name, String duty, String position, Long priority) {
        this.uid = uid;
        this.name = name;
        this.phone = phone;
        this.tele = tele;
        this.shortphone = shortphone;
        this.avatarTime = avatarTime;
        this.mail = mail;
        this.imacct = imacct;
        this.pinyin = pinyin;
        this.pinyin_head = pinyin_head;
        this.isMulti = isMulti;
        this.user_state = user_state;
        this.id = id;
        this.corp_id = corp_id;
        this.org_id = org_id;
        this.org_name = org_name;
        this.duty = duty;
        this.position = position;
        this.priority = priority;
    }

    /**
     * Leaves every field null; callers fill it through the setters.
     */
    public UserInfo() {
    }

    public String getUid() {
        return this.uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }


    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }


    public String getTele() {
        return this.tele;
    }

    public void setTele(String tele) {
        this.tele = tele;
    }


    public String getShortphone() {
        return this.shortphone;
    }

    public void setShortphone(String shortphone) {
        this.shortphone = shortphone;
    }


    public Long getAvatarTime() {
        return this.avatarTime;
    }

    public void setAvatarTime(Long avatarTime) {
        this.avatarTime = avatarTime;
    }


    public String getMail() {
        return this.mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }


    public String getImacct() {
        return this.imacct;
    }

    public void setImacct(String imacct) {
        this.imacct = imacct;
    }


    public String getPinyin() {
        return this.pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }


    public String getPinyin_head() {
        return this.pinyin_head;
    }

    public void setPinyin_head(String pinyin_head) {
        this.pinyin_head = pinyin_head;
    }


    public Boolean getIsMulti() {
        return this.isMulti;
    }

    public void setIsMulti(Boolean isMulti) {
        this.isMulti = isMulti;
    }

    public String getUser_state() {
        return this.user_state;
    }

    public void setUser_state(String user_state) {
        this.user_state = user_state;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Short getCorp_id() {
        return this.corp_id;
    }

    public void setCorp_id(Short corp_id) {
        this.corp_id = corp_id;
    }

    public String getOrg_id() {
        return this.org_id;
    }

    public void setOrg_id(String org_id) {
        this.org_id = org_id;
    }

    public String getOrg_name() {
        return this.org_name;
    }

    public void setOrg_name(String org_name) {
        this.org_name = org_name;
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Long getPriority() {
        return priority;
    }

    public void setPriority(Long priority) {
        this.priority = priority;
    }
}
