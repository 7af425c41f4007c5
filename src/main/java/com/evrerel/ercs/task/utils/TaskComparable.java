/*
 * Sorts tasks by update time in descending order, so the most recently updated task comes first.
 */
package com.evrerel.ercs.task.utils;

import com.evrerel.ercs.app.db.bean.Task;

import java.util.Comparator;

public class TaskComparable implements Comparator<Task> {

    @Override
    public int compare(Task lhs, Task rhs) {
        long lhsTime;
        long rhsTime;
        // A null update time counts as 0, so it sorts after any positive time.
        if (lhs.getTimeOfUpdate() == null) {
            lhsTime = 0;
        } else {
            lhsTime = lhs.getTimeOfUpdate();
        }

        if (rhs.getTimeOfUpdate() == null) {
            rhsTime = 0;
        } else {
            rhsTime = rhs.getTimeOfUpdate();
        }

        return lhsTime > rhsTime ? -1 : lhsTime == rhsTime ? 0 : 1;
    }
}
