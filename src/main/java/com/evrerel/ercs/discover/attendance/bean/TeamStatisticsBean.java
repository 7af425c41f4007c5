package com.evrerel.ercs.discover.attendance.bean;

import java.io.Serializable;

/**
 * Team attendance counts of one day, parsed with fastjson from the team statistics reply. The
 * counters are boxed: a counter the server leaves out stays null.
 */
public class TeamStatisticsBean implements Serializable {

    private Integer normal;
    private Integer outside;
    private Integer late;
    private Integer early;
    private Integer absent;
    private Integer leave;
    private Integer business;
    private int total_num;

    public TeamStatisticsBean() {
    }

    public Integer getNormal() {
        return normal;
    }

    public void setNormal(Integer normal) {
        this.normal = normal;
    }

    public Integer getOutside() {
        return outside;
    }

    public void setOutside(Integer outside) {
        this.outside = outside;
    }

    public Integer getLate() {
        return late;
    }

    public void setLate(Integer late) {
        this.late = late;
    }

    public Integer getEarly() {
        return early;
    }

    public void setEarly(Integer early) {
        this.early = early;
    }

    public Integer getAbsent() {
        return absent;
    }

    public void setAbsent(Integer absent) {
        this.absent = absent;
    }

    public Integer getLeave() {
        return leave;
    }

    public void setLeave(Integer leave) {
        this.leave = leave;
    }

    public Integer getBusiness() {
        return business;
    }

    public void setBusiness(Integer business) {
        this.business = business;
    }

    public int getTotal_num() {
        return total_num;
    }

    public void setTotal_num(int total_num) {
        this.total_num = total_num;
    }
}
