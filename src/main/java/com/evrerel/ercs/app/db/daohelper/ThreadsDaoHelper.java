/*
 * Gives access to the threads DAO from the shared database session through the IDaoHelper
 * contract, as one lazily created instance. The DAO is looked up once, in the private constructor;
 * if that lookup throws, the stack trace is printed and the reference stays null. Only deleteAll
 * touches the DAO. release drops the cached instance, so the next getInstance call builds a new
 * helper and repeats the lookup.
 */
package com.evrerel.ercs.app.db.daohelper;

import com.evrerel.ercs.app.db.DbManager;
import com.evrerel.ercs.app.db.dao.ThreadsDao;
import com.evrerel.ercs.app.event.base.IEventType;

import java.util.List;

/**
 * 
 * 博客Dao的Helper类
 * 
 */
public class ThreadsDaoHelper implements IDaoHelper{
	
	private static final String LOG_TAG = "ThreadsDaoHelper";

	private static ThreadsDaoHelper instance = null;
	private ThreadsDao threadsDao;
	
	private ThreadsDaoHelper() {
		try {
			threadsDao = DbManager.getInstance().getDaoSession().getThreadsDao();
			
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	public static ThreadsDaoHelper getInstance() {
		if (null == instance) {
			instance = new ThreadsDaoHelper();
		}
		return instance;
	}

	@Override
	public void notifyEventBus(IEventType data) {
	};

	@Override
	public <T> boolean addData(T data) {
		return true;
	}

	@Override
	public <T> boolean addList(Iterable<T> dataList) {
		return true;
	}

	@Override
	public <T> boolean updateData(T dataObject) {
		return true;
	}

	@Override
	public boolean deleteData(String key) {
		return true;
	}

	@Override
	public <T> boolean deleteList(Iterable<T> dataList) {
		return true;
	}

	@Override
	public <T> T getDataById(String id) {
		return null;
	}

	@Override
	public List getAllData() {
		return null;
	}
	@Override
	public boolean hasKey(String id) {
		return false;
	}
	@Override
	public long getTotalCount() {
		return 0;
	}
	
	@Override
	public boolean deleteAll() {
		boolean isSuccess = false;
		// A null DAO means the constructor's lookup failed, so false is returned instead of
		// throwing.
		if(threadsDao != null) {
			threadsDao.deleteAll();
			isSuccess =true;
		}
		return isSuccess;
	}

	public void release() {
		instance = null;
	}

}
