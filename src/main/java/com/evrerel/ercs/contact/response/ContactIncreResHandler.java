/*
 * Applies an incremental contact-directory sync response to the local database. The HTTP success
 * callback reads the X-Reload and Last-Modified headers, then parses the "depts" and "users"
 * arrays on a pool thread. It applies the deletions and upserts to the organization, contact and
 * contact-department tables. Results go through onSuccess(RequsetResult) and
 * onFailure(RequsetResult), which post a first-load event for FIRST_LOAD requests and then
 * AccountUpdateEvent(1, 0). Parsing sets the shared fields email and isEmailChange, and
 * synchronizeMail reads them when success is reported. A 304 status also counts as success.
 */
package com.evrerel.ercs.contact.response;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.ContactOrg;
import com.evrerel.ercs.app.db.bean.Organization;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.ContactOrgDaoHelper;
import com.evrerel.ercs.app.db.daohelper.GroupDaoHelper;
import com.evrerel.ercs.app.db.daohelper.OrgDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.contact.ContactFirstLoadEvent;
import com.evrerel.ercs.app.event.contact.ContactRequestEvent;
import com.evrerel.ercs.app.event.contact.ContactRequestType;
import com.evrerel.ercs.app.event.main.AccountUpdateEvent;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.common.utils.app.HttpEqClient.RequsetResult;
import com.evrerel.ercs.mail.account.MailAccountManager;
import com.evrerel.ercs.main.manager.AccountManager;
import com.loopj.android.http.TextHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class ContactIncreResHandler extends TextHttpResponseHandler {
	public static final String TAG = "ContactIncreResHandler";
	// 传递的事件类型
	public IEventType eventType;
	//专门处理邮箱变更
	private String email = "";
	/**
	 * Set to true only while parsing the logged-in user's own record when its email differs from
	 * the account's, with email holding the new address; a matching email resets it to false.
	 */
	private boolean isEmailChange = false;
	/**
	 * Both result callbacks cast eventType to ContactRequestEvent, so the value passed here must
	 * be one.
	 */
	public ContactIncreResHandler(IEventType eventType) {
		this.eventType = eventType;
	}

	/**
	 * Passes the charset to the base handler; eventType is not assigned by this constructor.
	 */
	public ContactIncreResHandler(String encoding) {
		super(encoding);
	}

	// 成功
	public void onSuccess(RequsetResult result) {
		// 通讯录首次通知界面
		if (((ContactRequestEvent) eventType).type == ContactRequestType.FIRST_LOAD) {
			EventBus.getDefault().post(
					new ContactFirstLoadEvent(ContactFirstLoadEvent.LOAD_SUCCESS));
		}
		// Any mail change found during parsing is applied before the general account update event
		// is posted.
		synchronizeMail();
		EventBus.getDefault().post(new AccountUpdateEvent(1, 0));
	}
	/**
	 * Does nothing unless parsing flagged a change. Otherwise it posts AccountUpdateEvent(5, 0),
	 * removes the mail account from conversations, stores the new address on the account, and then
	 * deletes all mail data in the database, in that order.
	 */
	private void synchronizeMail() {
		if (isEmailChange) {
			MyLogger.getLogger().i("synchronize mail Success. new email: " + email);
			EventBus.getDefault().post(new AccountUpdateEvent(5, 0));

			MailAccountManager.getInstance().deleteMailAccountInConversation();//删除会话中的邮箱账户信息
			AccountManager.getInstance().getAccount().setEmail(email);
			MailAccountManager.getInstance().deleteAllMailDataInDb();
		}
	}

	// 失败
	public void onFailure(RequsetResult result) {
		// 通讯录首次通知界面
		if (((ContactRequestEvent) eventType).type == ContactRequestType.FIRST_LOAD) {
			EventBus.getDefault().post(
					new ContactFirstLoadEvent(ContactFirstLoadEvent.LOAD_FAIL));
		}
		EventBus.getDefault().post(new AccountUpdateEvent(1, 0));
	}

	@Override
	public final void onFailure(int statusCode, Header[] headers,
			String responseString, Throwable throwable) {
		// 304 (not modified) means the directory is unchanged, so it is reported as success
		// without touching the database; every other status reports FAILED.
		if (statusCode != 304) {
			onFailure(RequsetResult.FAILED);
			MyLogger.getLogger(TAG).i(
					"Contact incremental requests failed." + statusCode + "-");
		} else {
			onSuccess(RequsetResult.SUCCESS);
		}
	}

	@Override
	public final void onSuccess(int statusCode, Header[] headers,
			final String responseString) {
		MyLogger.getLogger(TAG).i(
				"Contact incremental requests success." + statusCode);
		// Only a 200 with a non-empty body is processed; for example a 204, or a 200 with an empty
		// body, goes to the else branch and reports FAILED.
		if (statusCode == 200 && !TextUtils.isEmpty(responseString)) {
			long lastUpdateTime = 0l;
			boolean reload = false;
			// X-Reload counts only when its value is exactly "true". Last-Modified is read as a
			// plain number, not an HTTP date: "12345" becomes 12345L, and 0 stays if the header is
			// absent.
			for (int i = 0; i < headers.length; i++) {
				Header header = headers[i];
				if (header.getName().equals("X-Reload")) {
					if (header.getValue().equals("true")) {
						reload = true;
					}
				} else if (header.getName().equals("Last-Modified")) {
					lastUpdateTime = Long.parseLong(header.getValue());
				}
			}
			// Copied into finals so the anonymous Runnable can capture them.
			final long finalLastUpdateTime = lastUpdateTime;
			final boolean finalReload = reload;
			ThreadPool.runThread(new Runnable() {
				
				@Override
				public void run() {
					// Holding the application object's monitor keeps this rewrite of the contact
					// tables from interleaving with other blocks that lock the same object.
					synchronized (RCSApp.getInstance()) {
					try {
						// On a reload all three tables are emptied first, so the body that follows
						// rebuilds the whole directory.
						if(finalReload) {
							// 先清空所有通讯录
							OrgDaoHelper.getInstance().deleteAll();
							ContactDaoHelper.getInstance().deleteAll();
							ContactOrgDaoHelper.getInstance().deleteAll();
						}
						
						JSONObject rootObject = JSON.parseObject(responseString); 
						// 获取部门
						JSONArray orgArray = rootObject.getJSONArray("depts");
						// 获取联系人
						JSONArray userArray = rootObject.getJSONArray("users");
						
						
						List<Organization> orgUpdateList = new ArrayList<Organization>();
						List<String> orgDeleteList = new ArrayList<String>();
						List<Contact> userUpdateList = new ArrayList<Contact>();
						List<String> userDeleteList = new ArrayList<String>();
						List<ContactOrg> userDeptUpdateList = new ArrayList<ContactOrg>();
						List<String> userDeptDeleteList = new ArrayList<String>();
						// A missing "depts" or "users" key gives null here, and the resulting
						// exception is reported as UNKNOWN_ERROR by the catch below.
						int orgSize = orgArray.size(); 
						int userSize = userArray.size(); 
						for(int i = 0; i < orgSize; i++) {
							JSONObject temp = (JSONObject) orgArray.get(i);
							int actionType = temp.getIntValue("action_type");
							// action_type 2 marks a deletion and only the id is kept; any other
							// value, including a missing one read as 0, is treated as an add or
							// update.
							if(actionType == 2) {
								orgDeleteList.add(temp.getString("dept_id"));
							} else {
								Organization org = new Organization();
								org.setOrg_id(temp.getString("dept_id"));
								org.setName(temp.getString("dept_name"));
								org.setParent_id(temp.getString("belong_dept_id"));
								org.setPriority_level(temp.getIntValue("priority"));
								orgUpdateList.add(org);
							}
						}
						for(int i = 0; i < userSize; i++) {
							JSONObject temp = (JSONObject) userArray.get(i);
							int actionType = temp.getIntValue("action_type");
							// Every listed user, deleted or not, has its department links queued
							// for removal, so links are rebuilt only from user_dept_info and a
							// deleted user is left with none.
							userDeptDeleteList.add(temp.getString("user_id"));
							if(actionType == 2) {
								userDeleteList.add(temp.getString("user_id"));
							} else {
								JSONArray deptInfoArray = temp.getJSONArray("user_dept_info");
								int deptInfoSize = deptInfoArray.size();
								// A user with an empty user_dept_info gets no contact update,
								// although its links were still queued for deletion above.
								if(deptInfoSize > 0) {
									String uid = temp.getString("user_id");
									String name = temp.getString("name");
									String mail = temp.getString("email");
									String CurrentEmail = AccountManager.getInstance().getAccount().getEmail();
									// Only the logged-in user's own record can flag an email
									// change; other users' mail values are just stored on their
									// contacts.
									if(uid != null && uid.equals(AccountManager.getInstance().getAccount().getUserId())){
										if(CurrentEmail.equals(mail)){
											isEmailChange = false;
										}else{
											isEmailChange = true;
											email = mail;
										}
									}
									String phone = temp.getString("phone");
									String short_num = temp.getString("short_num");
									String pinyin = temp.getString("pinyin");
									String user_state = temp.getString("user_state");
									long avatar_update_time = temp.getLongValue("avatar_update_time");
									Contact contact = new Contact();
									contact.setUid(uid);
									contact.setName(name);
									contact.setMail(mail);
									contact.setPhone(phone);
									contact.setShortphone(short_num);

									contact.setAvatarTime(avatar_update_time);
									contact.setUser_state(user_state);
									// A contact without a name is shown by its phone number.
									if (TextUtils.isEmpty(contact.getName())) {
										contact.setName(contact.getPhone());
										contact.setPinyin(contact.getPhone());
									}
									// The server's pinyin is preferred; otherwise it is derived
									// from the name, which may now be the phone number. The
									// contact stores it upper-cased, while the department links
									// below keep it as it is.
									if (TextUtils.isEmpty(pinyin)) {
										pinyin = PinYinUtility.converterToPinYin(contact.getName());
									}
									contact.setPinyin(pinyin.toUpperCase());
									userUpdateList.add(contact);

									// The group update runs at once, before the contact row is
									// written to the database further down.
									if(actionType == 1){//添加人员需要更新群里有共同群的人的姓名
										GroupDaoHelper.getInstance().updateAllMemberGroupAfterAddMember(uid);   					
									}

									for(int j = 0; j < deptInfoSize; j++) {
										// Users whose user_state is "128" get no department links,
										// so with the deletion queued above they drop out of every
										// department.
										if(!TextUtils.isEmpty(user_state) && user_state.equals("128")){
										}else{
											ContactOrg contactOrg = new ContactOrg();
											JSONObject deptInfoObject = (JSONObject) deptInfoArray.get(j);
											contactOrg.setUid(uid);
											contactOrg.setOrg_id(deptInfoObject.getString("belong_dept_id"));
											contactOrg.setDuty(deptInfoObject.getString("duty"));
											contactOrg.setPosition(deptInfoObject.getString("position"));
											contactOrg.setPriority(deptInfoObject.getLongValue("priority"));
											contactOrg.setPinyin(pinyin);
											userDeptUpdateList.add(contactOrg);
										}
									}
								}
							}
							
						}
						// Any DAO call that returns false clears this flag, but the remaining
						// steps still run.
						boolean operatorDbSuccess = true;
						// Every user goes into userDeptDeleteList and every department into one of
						// the two org lists, so this branch is reached only when both arrays are
						// empty.
						if(orgUpdateList.size() <= 0 && orgDeleteList.size() <= 0 
								&& userUpdateList.size() <= 0
								&& userDeleteList.size() <= 0
								&& userDeptUpdateList.size() <= 0
								&& userDeptDeleteList.size() <= 0) {
							onFailure(RequsetResult.DATA_NULL);
						} else {
							// Link deletions run before link inserts, so the links rebuilt from
							// this response are not removed by the deletions queued for the same
							// users.
							if(orgDeleteList.size() > 0) {
								MyLogger.getLogger().d("ContactDaoHelp orgDeleteList ,and the orgDeleteList is:"+orgDeleteList.size()+",");
								boolean b = OrgDaoHelper.getInstance().deleteListByIds(orgDeleteList);
								if(b == false) {
									operatorDbSuccess = false;
								}
							}
							if(orgUpdateList.size() > 0) {
								MyLogger.getLogger().d("ContactDaoHelp orgUpdateList ,and the orgUpdateList is:"+orgUpdateList.size()+",");
								boolean b = OrgDaoHelper.getInstance().addList(orgUpdateList);
								if(b == false) {
									operatorDbSuccess = false;
								}
							}
							if(userDeleteList.size() > 0) {
								MyLogger.getLogger().d("ContactDaoHelp userDeleteList ,and the userDeleteList is:"+userDeleteList.size()+",");
								// Deleted users are not removed: existing rows get user_state "2",
								// and ids with no stored contact are skipped.
								for(String id : userDeleteList) {
									Contact c = ContactDaoHelper.getInstance().getContactByUid(id);
									if (c!= null) {
										c.setUser_state("2");
										boolean b = ContactDaoHelper.getInstance().updateData(c);
										if(b == false) {
											operatorDbSuccess = false;
										}
									}
								}
							}
							if(userUpdateList.size() > 0) {
								MyLogger.getLogger().d("ContactDaoHelp add List ,and the list size is:"+userUpdateList.size()+",");
								boolean b = ContactDaoHelper.getInstance().addList(userUpdateList);
								if(b == false) {
									operatorDbSuccess = false;
								}
							}
							MyLogger.getLogger().d("ContactIncreResHandler -> userDeptDeleteList.size():"+userDeptDeleteList.size() + ",userDeptUpdateList.size:"+userDeptUpdateList.size());
							if(userDeptDeleteList.size() > 0) {
								// Called with the user ids collected in the user loop above.
								boolean b = ContactOrgDaoHelper.getInstance().deleteListByIds(userDeptDeleteList);
								if(b == false) {
									operatorDbSuccess = false;
								}
							}
							if(userDeptUpdateList.size() > 0) {
								boolean b = ContactOrgDaoHelper.getInstance().addList(userDeptUpdateList);
								if(b == false) {
									operatorDbSuccess = false;
								}
							}
							// The Last-Modified value is saved as the contact update time only
							// after every write succeeded; on DB_ERROR the previous time is kept.
							if(operatorDbSuccess) {
								onSuccess(RequsetResult.SUCCESS);
								AccountManager.getInstance().getAccount().setCorpContactUpdateTime(finalLastUpdateTime);
							} else {
								onFailure(RequsetResult.DB_ERROR);
							}
						}
					} catch (JSONException e) {
						MyLogger.getLogger(TAG).e(e.getMessage());
						onFailure(RequsetResult.PARSE_ERROR);
					} catch (Exception e) {
						MyLogger.getLogger(TAG).e(e.getMessage());
						onFailure(RequsetResult.UNKNOWN_ERROR);
						e.printStackTrace();
					}
					}
				}
			});
		} else {
			MyLogger.getLogger(TAG).i("Contact incremental response failed.");
			onFailure(RequsetResult.FAILED);
		}
	}
}
