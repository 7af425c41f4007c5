/*
 * Task holds one task row's column values, plus a lazily loaded list of related Dynamic rows and a
 * transient binding to a DaoSession. Once __setDaoSession attaches it, getDynamics queries
 * DynamicDao with taskId on first access and caches the result, and delete, update and refresh
 * pass the entity to TaskDao. If the entity is detached, those calls throw DaoException, with one
 * exception: getDynamics returns a list that is already cached. getDynamicList and setDynamicList
 * read and write the cached list directly and never touch the database.
 */
package com.evrerel.ercs.app.db.bean;

import com.evrerel.ercs.app.db.dao.DaoSession;
import com.evrerel.ercs.app.db.dao.DynamicDao;
import com.evrerel.ercs.app.db.dao.TaskDao;

import org.greenrobot.greendao.DaoException;

import java.util.ArrayList;
import java.util.List;

public class Task {

	/**
	 * Primitive, so it is 0 after the no-argument constructor; getDynamics passes it as the key to
	 * _queryTask_Dynamics.
	 */
	private long taskId;
	private String content;
	private String description;
	private String descriptionBrief;
	private String quote;
	/**
	 * The boxed numeric fields below may be null, which the primitive taskId cannot be.
	 */
	private Integer quoteType;
	private Long timeOfDead;
	private Long timeOfCreate;
	private Long timeOfUpdate;
	private String members;
	private String creator;
	private Integer statusCnt;
	private Long statusReadTime;
	private Integer category;
	private Integer attachNum;
	private Integer unReadNum;
	private Integer noticeNum;

	/**
	 * Null means not loaded yet. getDynamics and setDynamicList fill it, and resetDynamics and
	 * setDynamicList(null) clear it.
	 */
	private List<Dynamic> dynamics;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient TaskDao myDao;

	public Task() {
	}

	public Task(long taskId) {
		this.taskId = taskId;
	}

	/**
	 * Sets only the column values; the session and the list stay null, so the entity is detached
	 * until __setDaoSession runs.
	 */
	public Task(long taskId, String content, String description, String descriptionBrief, String quote, Integer quoteType, Long timeOfDead, Long timeOfCreate, Long timeOfUpdate, String members, String creator, Integer statusCnt, Long statusReadTime, Integer category, Integer attachNum, Integer unReadNum, Integer noticeNum) {
		this.taskId = taskId;
		this.content = content;
		this.description = description;
		this.descriptionBrief = descriptionBrief;
		this.quote = quote;
		this.quoteType = quoteType;
		this.timeOfDead = timeOfDead;
		this.timeOfCreate = timeOfCreate;
		this.timeOfUpdate = timeOfUpdate;
		this.members = members;
		this.creator = creator;
		this.statusCnt = statusCnt;
		this.statusReadTime = statusReadTime;
		this.category = category;
		this.attachNum = attachNum;
		this.unReadNum = unReadNum;
		this.noticeNum = noticeNum;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		// Passing null also clears myDao, so a later delete, update or refresh throws instead of
		// using a stale DAO.
		myDao = daoSession != null ? daoSession.getTaskDao() : null;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescriptionBrief() {
		return descriptionBrief;
	}

	public void setDescriptionBrief(String descriptionBrief) {
		this.descriptionBrief = descriptionBrief;
	}

	public String getQuote() {
		return quote;
	}

	public void setQuote(String quote) {
		this.quote = quote;
	}

	public Integer getQuoteType() {
		return quoteType;
	}

	public void setQuoteType(Integer quoteType) {
		this.quoteType = quoteType;
	}

	public Long getTimeOfDead() {
		return timeOfDead;
	}

	public void setTimeOfDead(Long timeOfDead) {
		this.timeOfDead = timeOfDead;
	}

	public Long getTimeOfCreate() {
		return timeOfCreate;
	}

	public void setTimeOfCreate(Long timeOfCreate) {
		this.timeOfCreate = timeOfCreate;
	}

	public Long getTimeOfUpdate() {
		return timeOfUpdate;
	}

	public void setTimeOfUpdate(Long timeOfUpdate) {
		this.timeOfUpdate = timeOfUpdate;
	}

	public String getMembers() {
		return members;
	}

	public void setMembers(String members) {
		this.members = members;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Integer getStatusCnt() {
		return statusCnt;
	}

	public void setStatusCnt(Integer statusCnt) {
		this.statusCnt = statusCnt;
	}

	public Long getStatusReadTime() {
		return statusReadTime;
	}

	public void setStatusReadTime(Long statusReadTime) {
		this.statusReadTime = statusReadTime;
	}

	public Integer getCategory() {
		return category;
	}

	public void setCategory(Integer category) {
		this.category = category;
	}

	public Integer getAttachNum() {
		return attachNum;
	}

	public void setAttachNum(Integer attachNum) {
		this.attachNum = attachNum;
	}

	public Integer getUnReadNum() {
		return unReadNum;
	}

	public void setUnReadNum(Integer unReadNum) {
		this.unReadNum = unReadNum;
	}

	public Integer getNoticeNum() {
		return noticeNum;
	}

	public void setNoticeNum(Integer noticeNum) {
		this.noticeNum = noticeNum;
	}

	/**
	 * To-many relationship, resolved on first access (and after reset). Changes
	 * to to-many relations are not persisted, make changes to the target
	 * entity.
	 */
	public List<Dynamic> getDynamics() {
		// The session is checked only when nothing is cached, so a list loaded earlier is still
		// returned after the entity is detached.
		if (dynamics == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			DynamicDao targetDao = daoSession.getDynamicDao();
			// The query runs outside the lock, so two threads may both query. The re-check under
			// the lock keeps only the first stored result, and both callers then return that same
			// list.
			List<Dynamic> dynamicsNew = targetDao._queryTask_Dynamics(taskId);
			synchronized (this) {
				if (dynamics == null) {
					dynamics = dynamicsNew;
				}
			}
		}
		return dynamics;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetDynamics() {
		// The next getDynamics call queries again, so the entity must still be attached at that
		// point.
		dynamics = null;
	}

	/**
	 * Convenient call for {@link AbstractDao#delete(Object)}. Entity must
	 * attached to an entity context.
	 */
	public void delete() {
		// Null when __setDaoSession was never called or was given null.
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.delete(this);
	}

	/**
	 * Convenient call for {@link AbstractDao#update(Object)}. Entity must
	 * attached to an entity context.
	 */
	public void update() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.update(this);
	}

	/**
	 * Convenient call for {@link AbstractDao#refresh(Object)}. Entity must
	 * attached to an entity context.
	 */
	public void refresh() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.refresh(this);
	}

	/**
	 * Unlike getDynamics this never queries, so it returns null until the list has been loaded or
	 * set.
	 */
	public List<Dynamic> getDynamicList() {
		return dynamics;
	}

	/**
	 * Copies the elements instead of keeping the caller's list. For example, passing a 3-element
	 * list while nothing is cached creates a new ArrayList holding those 3, and later changes to
	 * the caller's list do not show here. If a list is already cached, that same object is cleared
	 * and refilled, so anyone holding it sees the new contents. Null drops the cache, like
	 * resetDynamics.
	 */
	public void setDynamicList(List<Dynamic> dynamicList) {
		if (dynamicList != null) {
			if (dynamics == null) {
				dynamics = new ArrayList<>();
			}
			dynamics.clear();
			dynamics.addAll(dynamicList);
		} else {
			dynamics = null;
		}

	}
}
