/*
 * Conversation entity for greenDAO, one row per thread holding a summary of its latest message.
 * After __setDaoSession, delete, update and refresh go through ConversationDao and throw
 * DaoException while the entity is detached. RcsOpenHelper's triggers also act on these rows:
 * msg_status follows the newest message's status, deleting the row deletes its messages, and an
 * unread_count of 0 marks its messages read. A held object therefore sees what the triggers wrote
 * only after refresh.
 */
package com.evrerel.ercs.app.db.bean;

import com.evrerel.ercs.app.db.dao.ConversationDao;
import com.evrerel.ercs.app.db.dao.DaoSession;

import org.greenrobot.greendao.DaoException;

import java.util.Date;

public class Conversation {

    private Long id;
    private String recipient_address;
    /**
     * Primitive int, so it reads 0 rather than null when unset.
     */
    private int type;
    private Integer top;
    private String msg_content_type;
    private String msg_content;
    private String msg_status;
    private String msg_send_recv;
    /**
     * Column added by the migration block for 14 in RcsOpenHelper.
     */
    private String last_msg_address;
    private Integer total_count;
    /**
     * Saving 0 here fires the trigger that sets read = 0 on every Message of this conversation.
     */
    private Integer unread_count;
    private Date date;
    private Date edit_date;
    private Integer hide;//会话是否隐藏
    /**
     * Primitive long, so it reads 0 when never set; the column comes from the migration block for
     * 19.
     */
    private long guid;

    private transient DaoSession daoSession;

    private transient ConversationDao myDao;

    public Conversation() {
    }

    public Conversation(Long id) {
        this.id = id;
    }

    public Conversation(Long id, String recipient_address, int type, Integer top,
                        String msg_content_type, String msg_content, String msg_status,
                        String msg_send_recv, String last_msg_address,Integer total_count,
                        Integer unread_count, Date date, Date edit_date,Integer hide,long guid) {
        this.id = id;
        this.recipient_address = recipient_address;
        this.type = type;
        this.top = top;
        this.msg_content_type = msg_content_type;
        this.msg_content = msg_content;
        this.msg_status = msg_status;
        this.msg_send_recv = msg_send_recv;
        this.last_msg_address = last_msg_address;
        this.total_count = total_count;
        this.unread_count = unread_count;
        this.date = date;
        this.edit_date = edit_date;
        this.hide = hide;
        this.guid = guid;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity, after which delete, update and refresh throw.
        myDao = daoSession != null ? daoSession.getConversationDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRecipient_address() {
        return recipient_address;
    }

    public void setRecipient_address(String recipient_address) {
        this.recipient_address = recipient_address;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Integer getTop() {
        return top;
    }

    public void setTop(Integer top) {
        this.top = top;
    }

    public String getMsg_content_type() {
        return msg_content_type;
    }

    public void setMsg_content_type(String msg_content_type) {
        this.msg_content_type = msg_content_type;
    }

    public String getMsg_content() {
        return msg_content;
    }

    public void setMsg_content(String msg_content) {
        this.msg_content = msg_content;
    }

    public String getMsg_status() {
        return msg_status;
    }

    public void setMsg_status(String msg_status) {
        this.msg_status = msg_status;
    }

    public String getMsg_send_recv() {
        return msg_send_recv;
    }

    public void setMsg_send_recv(String msg_send_recv) {
        this.msg_send_recv = msg_send_recv;
    }

    public String getLast_msg_address() {
        return last_msg_address;
    }

    public void setLast_msg_address(String last_msg_address) {
        this.last_msg_address = last_msg_address;
    }

    public Integer getTotal_count() {
        return total_count;
    }

    public void setTotal_count(Integer total_count) {
        this.total_count = total_count;
    }

    public Integer getUnread_count() {
        return unread_count;
    }

    public void setUnread_count(Integer unread_count) {
        this.unread_count = unread_count;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getEdit_date() {
        return edit_date;
    }

    public void setEdit_date(Date edit_date) {
        this.edit_date = edit_date;
    }
    
    public Integer getHide() {
		return hide;
	}
    
    public void setHide(Integer hide) {
		this.hide = hide;
	}

	public long getGuid() {
		return guid;
	}

	public void setGuid(long guid) {
		this.guid = guid;
	}

	/** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Deleting the row fires delete_messages_after_delete_conversation, which removes every
        // Message whose conversation_id matches.
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // greenDAO's update writes every column, so the unread-reset trigger runs on each call and
        // marks messages read whenever unread_count is 0, even if it was already 0.
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Reloads the stored columns and picks up values the triggers wrote, such as msg_status.
        myDao.refresh(this);
    }

}
