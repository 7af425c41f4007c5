/*
 * Removes mail accounts and mail data, and resolves a mismatch between the logged-in user's email
 * and the stored default mail account. All work goes through the Preferences singleton and DAO
 * helper singletons, so each call acts on shared app-wide storage. A single instance is created
 * lazily and returned by getInstance.
 */
package com.evrerel.ercs.mail.account;

import android.text.TextUtils;

import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.daohelper.ConversationDaoHelper;
import com.evrerel.ercs.app.db.daohelper.FoldersDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MailMessageDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessagePartsDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ThreadsDaoHelper;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.mail.utils.MailUtils;
import com.evrerel.ercs.main.manager.AccountManager;

import java.util.List;

/**
 * 主要功能： 提供邮箱账户及邮件数据的删除与冲突处理
 */
public class MailAccountManager {
	private static final String TAG = "AccountManager";

	private static MailAccountManager INSTANCE = null;

	/**
	 * Synchronized on the class so concurrent first calls still create only one instance.
	 */
	public static synchronized MailAccountManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MailAccountManager();
		}
		return INSTANCE;
	}

	/**
	 * The default account is deleted only when at least one account exists, but mail messages and
	 * conversations are removed in every case.
	 */
	public void deleteMailAccountInConversation() {
		List<MailAccount> accounts = Preferences.getIntance(
				RCSApp.getInstance()).getAccounts();
		if (accounts.size() > 0) {
			Preferences.getIntance(RCSApp.getInstance()).deleteAccount(
					Preferences.getIntance(RCSApp.getInstance())
							.getDefaultAccount());
		}
		deleteMailMessageAndConversation();
	}

	/**
	 * After the four mail tables are cleared, the unread count is reset so it stays consistent
	 * with the now-empty data.
	 */
	public void deleteAllMailDataInDb() {
		ThreadsDaoHelper.getInstance().deleteAll();
		MessagePartsDaoHelper.getInstance().deleteAll();
		MailMessageDaoHelper.getInstance().deleteAll();
		FoldersDaoHelper.getInstance().deleteAll();
		MailUtils.initMailUnreadCount();
	}

	/**
	 * Each DAO is queried for its mail rows, and that list is then passed back to the same DAO for
	 * deletion.
	 */
	private void deleteMailMessageAndConversation() {
		MessageDaoHelper.getInstance().deleteList(
				MessageDaoHelper.getInstance().getMailMessageList());
		ConversationDaoHelper.getInstance().deleteList(
				ConversationDaoHelper.getInstance().getAllMailData());
	}

	public void dealMailAccountConfict() {
		String mailAccount = AccountManager.getInstance().getAccount()
				.getEmail();
		if (!TextUtils.isEmpty(AccountManager.getInstance().getAccount()
				.getEmail())) {
			MailAccount account = Preferences.getIntance(RCSApp.getInstance())
					.getDefaultAccount();
			if (account != null) {
				if (!mailAccount.equals(account.getEmail())) {
					Preferences.getIntance(RCSApp.getInstance())
							.clearMailData();
				}
			}
		}
	}
}
