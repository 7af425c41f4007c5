/*
 * Routes the app at launch and always finishes itself. A one-time preference flag first removes
 * any saved default account. A second flag decides whether the guide screen appears. Otherwise a
 * fully logged-in account goes to the main tabs, with message-format and group-portrait updates
 * queued on TaskMgr, and any other state goes to the login screen.
 */
package com.evrerel.ercs.main.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.task.manager.TaskMgr;

public class SplashActivity extends BaseEventActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLogger.getLogger().d("SplashActivity onCreate");

		setContentView(R.layout.activity_splash_layout);

		/**
		 * 首次运行此数据库版本时清除默认账号，之后需重新登录
		 * */
		int isDBBuild = RCSApp.getInstance().getPreferences().getInt("DBDATE_BUILD", 0);
		// The stored value defaults to 0, so this runs once; it then writes 1 with a synchronous
		// commit so later launches skip it.
		if (isDBBuild < 1) {
			Account account = AccountManager.getInstance().getAccount();
			if (account != null) {
				AccountManager.getInstance().removeDefaultAccout();
			}
			RCSApp.getInstance().getPreferences().edit().putInt("DBDATE_BUILD", 1).commit();
		}

		/**
		 * 第一次安装进入引导界面
		 * */
		int isYinDaoBuild = RCSApp.getInstance().getPreferences().getInt("YINDAO_BUILD", 0);
		// This screen never writes YINDAO_BUILD, so the guide keeps showing until another part of
		// the app stores a value of 1 or more.
		if (isYinDaoBuild < 1) {
			MyLogger.getLogger().d("SplashActivity jump to YinDaoActivity");
			YinDaoActivity.showActivity(this);
			finish();
		} else {
			Account account = AccountManager.getInstance().getAccount();
			if (hasLoginedAccount(account)) {
				// Account data is initialised before the main tabs start.
				LoginManager.getInstance().initAccountDataAfterLogin(this);
				MainTabActivity.startActivity(this, getClass().getSimpleName());
				/**
				 * 在启动主页面之后进行历史IM消息兼容
				 */
				TaskMgr.getInstance().executeSer(new Runnable() {
					@Override
					public void run() {
						MyLogger.getLogger().d("SplashActivity changeMessageFormat");
						// Both updates run in order inside one Runnable: message format first,
						// then group portraits.
						MessageDaoHelper.getInstance().changeMessageFormat();
						GroupDaoHelper.getInstance().updateGroupPortrait();
					}
				});
				MyLogger.getLogger().d("SplashActivity alread has account,and logincorporation,so just finish SplashActivity");
				finish();
			} else {
				MyLogger.getLogger().d("SplashActivity jump to LoginActivity");// 如果没有经过登录直接进入，则跳转到登陆界面
				LoginActivity.startByStart(this);
				finish();
			}
		}
	}

	/**
	 * Requires a login corporation with an id above zero and a non-empty name; for example, an
	 * account with corp_id 0 is sent to the login screen.
	 */
	private boolean hasLoginedAccount(Account account) {
		if (account != null && account.getLoginCorporation() != null
				&& account.getLoginCorporation().getCorp_id()>0 && !TextUtils.isEmpty(account.getLoginCorporation().getCorp_name())) {
			return true;
		}
		return false;
	}

	@Override
	public void onEventMainThread(IEventType iEventType) {

	}

}
