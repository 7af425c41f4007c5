package com.evrerel.ercs.app.db.bean;

/**
 * greenDAO entity for one department of the corporation tree, keyed by org_id. The root has
 * parent_id "0". priority_level (schema 9) orders the children of one parent; the older text
 * priority column is kept for stored rows.
 */
public class Organization {

    private String org_id;
    private String parent_id;
    private String name;
    private String priority;
    private Integer priority_level;

    public Organization() {
    }

    public Organization(String org_id) {
        this.org_id = org_id;
    }

    public Organization(String org_id, String parent_id, String name, String priority, Integer priority_level) {
        this.org_id = org_id;
        this.parent_id = parent_id;
        this.name = name;
        this.priority = priority;
        this.priority_level = priority_level;
    }

    public String getOrg_id() {
        return org_id;
    }

    public void setOrg_id(String org_id) {
        this.org_id = org_id;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public Integer getPriority_level() {
        return priority_level;
    }

    public void setPriority_level(Integer priority_level) {
        this.priority_level = priority_level;
    }

}
