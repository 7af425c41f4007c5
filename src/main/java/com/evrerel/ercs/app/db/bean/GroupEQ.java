package com.evrerel.ercs.app.db.bean;

import java.io.Serializable;

/**
 * greenDAO entity for a chat group (table GROUP_EQ). members holds the members' uids joined by
 * ";", portrait the hash of that member list. type is one of DbConstants.GroupDbContants.TYPE_*
 * (null in rows older than schema 15); save is 1 when the user saved the group.
 */
public class GroupEQ implements Serializable {

    private Long id;
    private String group_id;
    private String subject;
    private int save;
    private String portrait;
    private String chairman;
    private String members;
    private Integer type;
    private Long create_time;

    public GroupEQ() {
    }

    public GroupEQ(Long id) {
        this.id = id;
    }

    public GroupEQ(Long id, String group_id, String subject, int save, String portrait, String chairman,
                   String members, Integer type, Long create_time) {
        this.id = id;
        this.group_id = group_id;
        this.subject = subject;
        this.save = save;
        this.portrait = portrait;
        this.chairman = chairman;
        this.members = members;
        this.type = type;
        this.create_time = create_time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getSave() {
        return save;
    }

    public void setSave(int save) {
        this.save = save;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public String getChairman() {
        return chairman;
    }

    public void setChairman(String chairman) {
        this.chairman = chairman;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Long create_time) {
        this.create_time = create_time;
    }

}
