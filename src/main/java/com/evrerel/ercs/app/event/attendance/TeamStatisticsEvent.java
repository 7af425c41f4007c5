/*
 * Event carrying a team statistics bean and a result code, both assigned through setters after the
 * no-argument constructor.
 */
package com.evrerel.ercs.app.event.attendance;

import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.discover.attendance.bean.TeamStatisticsBean;

public class TeamStatisticsEvent implements IEventType {

    public static final int RESULT_ERROR = 0;
    public static final int RESULT_SUCCESS = 1;

    private TeamStatisticsBean teamStatisticsBean;

    /**
     * Defaults to RESULT_ERROR, so an event whose result is never set reads as a failure; the bean
     * likewise stays null until it is set.
     */
    private int result = RESULT_ERROR;

    public TeamStatisticsBean getTeamStatisticsBean() {
        return teamStatisticsBean;
    }

    public void setTeamStatisticsBean(TeamStatisticsBean teamStatisticsBean) {
        this.teamStatisticsBean = teamStatisticsBean;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
