/*
 * DaoSession builds one DAO per entity for a single session. For each, it clones the DaoConfig
 * registered by DaoMaster, sets that clone's identity scope, constructs the DAO with the clone and
 * this session, and registers the DAO under its entity class so AbstractDaoSession's class-based
 * methods can find it. Message, Conversation, GroupEQ and MailMessages always get
 * IdentityScopeType.None; the other twelve use the type the caller passed. clear empties the
 * identity scopes of exactly those twelve. The getters return the instances made here, which is
 * how Task reaches TaskDao and DynamicDao.
 */
package com.evrerel.ercs.app.db.dao;

import com.evrerel.ercs.app.db.bean.Comment;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.ContactOrg;
import com.evrerel.ercs.app.db.bean.Conversation;
import com.evrerel.ercs.app.db.bean.Dynamic;
import com.evrerel.ercs.app.db.bean.Folders;
import com.evrerel.ercs.app.db.bean.GroupEQ;
import com.evrerel.ercs.app.db.bean.MailMessages;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.bean.MessageParts;
import com.evrerel.ercs.app.db.bean.Moment;
import com.evrerel.ercs.app.db.bean.Notification;
import com.evrerel.ercs.app.db.bean.Organization;
import com.evrerel.ercs.app.db.bean.PendingCommands;
import com.evrerel.ercs.app.db.bean.Task;
import com.evrerel.ercs.app.db.bean.Threads;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * @see AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

	/**
	 * Each session owns clones of these, so identity scopes set up here are not shared with other
	 * sessions or with the master's map.
	 */
	private final DaoConfig contactDaoConfig;
	private final DaoConfig contactOrgDaoConfig;
	private final DaoConfig organizationDaoConfig;
	private final DaoConfig messageDaoConfig;
	private final DaoConfig conversationDaoConfig;
	private final DaoConfig groupEQDaoConfig;
	private final DaoConfig taskDaoConfig;
	private final DaoConfig dynamicDaoConfig;
	private final DaoConfig notificationDaoConfig;
	private final DaoConfig foldersDaoConfig;
	private final DaoConfig mailMessagesDaoConfig;
	private final DaoConfig messagePartsDaoConfig;
	private final DaoConfig threadsDaoConfig;
	private final DaoConfig momentDaoConfig;
	private final DaoConfig commentDaoConfig;
	private final DaoConfig pendingCommandsDaoConfig;

	private final ContactDao contactDao;
	private final ContactOrgDao contactOrgDao;
	private final OrganizationDao organizationDao;
	private final MessageDao messageDao;
	private final ConversationDao conversationDao;
	private final GroupEQDao groupEQDao;
	private final TaskDao taskDao;
	private final DynamicDao dynamicDao;
	private final NotificationDao notificationDao;
	private final FoldersDao foldersDao;
	private final MailMessagesDao mailMessagesDao;
	private final MessagePartsDao messagePartsDao;
	private final ThreadsDao threadsDao;
	private final MomentDao momentDao;
	private final CommentDao commentDao;
	private final PendingCommandsDao pendingCommandsDao;

	/**
	 * daoConfigMap comes from DaoMaster. Every DAO class looked up below must have been registered
	 * there, or the clone call fails on null.
	 */
	public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
			daoConfigMap) {
		super(db);

		// Cloning first means initIdentityScope changes only this session's copy, leaving the
		// master's config unchanged for the next newSession call.
		contactDaoConfig = daoConfigMap.get(ContactDao.class).clone();
		contactDaoConfig.initIdentityScope(type);

		contactOrgDaoConfig = daoConfigMap.get(ContactOrgDao.class).clone();
		contactOrgDaoConfig.initIdentityScope(type);

		organizationDaoConfig = daoConfigMap.get(OrganizationDao.class).clone();
		organizationDaoConfig.initIdentityScope(type);

		messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
		// Forced to None regardless of the type argument, so this DAO keeps no per-session entity
		// cache. The same holds for conversation, GroupEQ and mailMessages below.
		messageDaoConfig.initIdentityScope(IdentityScopeType.None);

		conversationDaoConfig = daoConfigMap.get(ConversationDao.class).clone();
		conversationDaoConfig.initIdentityScope(IdentityScopeType.None);

		groupEQDaoConfig = daoConfigMap.get(GroupEQDao.class).clone();
		groupEQDaoConfig.initIdentityScope(IdentityScopeType.None);

		taskDaoConfig = daoConfigMap.get(TaskDao.class).clone();
		taskDaoConfig.initIdentityScope(type);

		dynamicDaoConfig = daoConfigMap.get(DynamicDao.class).clone();
		dynamicDaoConfig.initIdentityScope(type);

		notificationDaoConfig = daoConfigMap.get(NotificationDao.class).clone();
		notificationDaoConfig.initIdentityScope(type);

		foldersDaoConfig = daoConfigMap.get(FoldersDao.class).clone();
		foldersDaoConfig.initIdentityScope(type);

		mailMessagesDaoConfig = daoConfigMap.get(MailMessagesDao.class).clone();
		mailMessagesDaoConfig.initIdentityScope(IdentityScopeType.None);

		messagePartsDaoConfig = daoConfigMap.get(MessagePartsDao.class).clone();
		messagePartsDaoConfig.initIdentityScope(type);

		threadsDaoConfig = daoConfigMap.get(ThreadsDao.class).clone();
		threadsDaoConfig.initIdentityScope(type);

		momentDaoConfig = daoConfigMap.get(MomentDao.class).clone();
		momentDaoConfig.initIdentityScope(type);

		commentDaoConfig = daoConfigMap.get(CommentDao.class).clone();
		commentDaoConfig.initIdentityScope(type);

		pendingCommandsDaoConfig = daoConfigMap.get(PendingCommandsDao.class).clone();
		pendingCommandsDaoConfig.initIdentityScope(type);

		// All configs are prepared before any DAO is built, and each DAO gets its own clone plus
		// this session.
		contactDao = new ContactDao(contactDaoConfig, this);
		contactOrgDao = new ContactOrgDao(contactOrgDaoConfig, this);
		organizationDao = new OrganizationDao(organizationDaoConfig, this);
		messageDao = new MessageDao(messageDaoConfig, this);
		conversationDao = new ConversationDao(conversationDaoConfig, this);
		groupEQDao = new GroupEQDao(groupEQDaoConfig, this);
		taskDao = new TaskDao(taskDaoConfig, this);
		dynamicDao = new DynamicDao(dynamicDaoConfig, this);
		notificationDao = new NotificationDao(notificationDaoConfig, this);
		foldersDao = new FoldersDao(foldersDaoConfig, this);
		mailMessagesDao = new MailMessagesDao(mailMessagesDaoConfig, this);
		messagePartsDao = new MessagePartsDao(messagePartsDaoConfig, this);
		threadsDao = new ThreadsDao(threadsDaoConfig, this);
		momentDao = new MomentDao(momentDaoConfig, this);
		commentDao = new CommentDao(commentDaoConfig, this);
		pendingCommandsDao = new PendingCommandsDao(pendingCommandsDaoConfig, this);

		// Maps each entity class to its DAO, which AbstractDaoSession uses to pick the DAO for an
		// entity or class passed to its generic methods.
		registerDao(Contact.class, contactDao);
		registerDao(ContactOrg.class, contactOrgDao);
		registerDao(Organization.class, organizationDao);
		registerDao(Message.class, messageDao);
		registerDao(Conversation.class, conversationDao);
		registerDao(GroupEQ.class, groupEQDao);
		registerDao(Task.class, taskDao);
		registerDao(Dynamic.class, dynamicDao);
		registerDao(Notification.class, notificationDao);
		registerDao(Folders.class, foldersDao);
		registerDao(MailMessages.class, mailMessagesDao);
		registerDao(MessageParts.class, messagePartsDao);
		registerDao(Threads.class, threadsDao);
		registerDao(Moment.class, momentDao);
		registerDao(Comment.class, commentDao);
		registerDao(PendingCommands.class, pendingCommandsDao);
	}
    
	/**
	 * Empties the cached entities of the twelve configs given the caller's scope type, so later
	 * loads build objects from the database. The four configs set to None are not touched.
	 */
	public void clear() {
		contactDaoConfig.getIdentityScope().clear();
		contactOrgDaoConfig.getIdentityScope().clear();
		organizationDaoConfig.getIdentityScope().clear();
		taskDaoConfig.getIdentityScope().clear();
		dynamicDaoConfig.getIdentityScope().clear();
		notificationDaoConfig.getIdentityScope().clear();
		foldersDaoConfig.getIdentityScope().clear();
		messagePartsDaoConfig.getIdentityScope().clear();
		threadsDaoConfig.getIdentityScope().clear();
		momentDaoConfig.getIdentityScope().clear();
		commentDaoConfig.getIdentityScope().clear();
		pendingCommandsDaoConfig.getIdentityScope().clear();
	}

	public ContactDao getContactDao() {
		return contactDao;
	}

	public ContactOrgDao getContactOrgDao() {
		return contactOrgDao;
	}

	public OrganizationDao getOrganizationDao() {
		return organizationDao;
	}

	public MessageDao getMessageDao() {
		return messageDao;
	}

	public ConversationDao getConversationDao() {
		return conversationDao;
	}

	public GroupEQDao getGroupEQDao() {
		return groupEQDao;
	}

	/**
	 * Task.__setDaoSession takes this DAO for its delete, update and refresh calls.
	 */
	public TaskDao getTaskDao() {
		return taskDao;
	}

	/**
	 * Task.getDynamics uses this DAO to load a task's Dynamic list.
	 */
	public DynamicDao getDynamicDao() {
		return dynamicDao;
	}

	public NotificationDao getNotificationDao() {
		return notificationDao;
	}

	public FoldersDao getFoldersDao() {
		return foldersDao;
	}

	public MailMessagesDao getMailMessagesDao() {
		return mailMessagesDao;
	}

	public MessagePartsDao getMessagePartsDao() {
		return messagePartsDao;
	}

	public ThreadsDao getThreadsDao() {
		return threadsDao;
	}

	public MomentDao getMomentDao() {
		return momentDao;
	}

	public CommentDao getCommentDao() {
		return commentDao;
	}

	public PendingCommandsDao getPendingCommandsDao() {
		return pendingCommandsDao;
	}
}
