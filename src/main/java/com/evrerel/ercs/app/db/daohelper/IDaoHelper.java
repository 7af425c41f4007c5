/*
 * Common contract for the table helpers: writes and deletes report success as a boolean, reads
 * return a row, list, flag or count, and notifyEventBus publishes change events.
 */
package com.evrerel.ercs.app.db.daohelper;

import com.evrerel.ercs.app.event.base.IEventType;

import java.util.List;

public interface IDaoHelper {
    public <T> boolean addData(T t);

    public <T> boolean addList(Iterable<T> t);

    public <T> boolean updateData(T t);

    public boolean deleteData(String id);

    public <T> boolean deleteList(Iterable<T> t);

    public <T> T getDataById(String id);

    public List getAllData();

    public boolean hasKey(String id);

    public long getTotalCount();

    public boolean deleteAll();

    public void notifyEventBus(IEventType event);
}
