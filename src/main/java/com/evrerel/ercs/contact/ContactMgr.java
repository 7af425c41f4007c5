/*
 * Keeps the local contact store in step with the server and the device address book. firstLoad and
 * update request the corporation contact list through ContactIncreResHandler. Each update call
 * restarts a 1.5 second timer, and the timer's task runs on the main thread. IDs passed to
 * getDelUserInfo collect in a set and are fetched in one batch five seconds after the first, then
 * saved as contacts in state 2. updateSystemConfTel mirrors the account's conference numbers into
 * one system contact.
 */
package com.evrerel.ercs.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.event.contact.ContactRequestEvent;
import com.evrerel.ercs.app.event.contact.ContactRequestType;
import com.evrerel.ercs.app.event.message.QuitContactSearchEvent;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.contact.response.ContactIncreResHandler;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.main.manager.LoginManager;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class ContactMgr {

    /**
     * Created on the first getInstance call and reused after that; the private constructor blocks
     * other instances.
     */
    private static ContactMgr instance = null;

    public static ContactMgr getInstance() {
        if (instance == null) {
            instance = new ContactMgr();
        }
        return instance;
    }

    private ContactMgr() {
    }

    /**
     * The pending debounce timer for update, or null when none is scheduled.
     */
    private Timer mCheckTaskTimer;
    /**
     * Used as a set of user IDs awaiting a batched lookup; only the keys are read and every value
     * is true.
     */
    private Map<String, Boolean> delUserIds = new HashMap<>();
    /**
     * Non-null only while a batch lookup is scheduled, which stops a second timer from starting.
     */
    private Timer getUserTimer;

    /**
     * Sends the stored corporation contact update time with the request and tags the handler's
     * event FIRST_LOAD, which tells it apart from the UPDATE requests made by
     * CheckContactTimerTask.
     */
    public void firstLoad() {
        MyLogger.getLogger().d("ContactMgr::firstLoad");
        HttpEqClient.get(HttpEqClient.Corporation.getContacts(), null, AccountManager.getInstance().getAccount().getCorpContactUpdateTime(), new ContactIncreResHandler(new ContactRequestEvent(ContactRequestType.FIRST_LOAD)));
    }

    /**
     * Every call restarts the 1.5 second wait, so a burst of calls gives one refresh: calls at 0 s
     * and 1 s cancel the first timer and fetch once at 2.5 s.
     */
    public void update(boolean updateCorpationInfo) {
        if (mCheckTaskTimer != null) {
            mCheckTaskTimer.cancel();
            mCheckTaskTimer.purge();
            mCheckTaskTimer = null;
        }
        if (mCheckTaskTimer == null) {
            mCheckTaskTimer = new Timer();
            mCheckTaskTimer.schedule(new CheckContactTimerTask(), 1500);//1.5秒后执行
        }
    }

    /**
     * Unlike update, a later call does not push the timer back. The first ID opens a five second
     * window, and every ID added before it closes joins the same request. Empty IDs are ignored,
     * and a repeated ID is stored once.
     */
    public void getDelUserInfo(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        if (delUserIds.get(userId) == null) {
            delUserIds.put(userId, true);
        }
        if (getUserTimer == null && delUserIds.size() > 0) {
            getUserTimer = new Timer();
            getUserTimer.schedule(new GetUserTimerTask(), 5000);//5秒后执行
        }
    }

    /**
     * Drains the pending set into one request and returns at once when nothing is pending.
     */
    public void getDelUserInfo() {
        if (delUserIds.size() == 0) {
            return;
        }
        // Joins the keys with commas, so keys a and b give "a,b", in HashMap iteration order.
        String userIds = null;
        for (Map.Entry<String, Boolean> entry : delUserIds.entrySet()) {
            if (userIds == null) {
                userIds = entry.getKey();
            } else {
                userIds += "," + entry.getKey();
            }
        }
        // Clearing the set and dropping the timer here lets the next getDelUserInfo(String) call
        // open a fresh window for IDs added after this point.
        delUserIds.clear();
        if (getUserTimer != null) {
            getUserTimer.cancel();
            getUserTimer.purge();
            getUserTimer = null;
        }
        RequestParams params = new RequestParams();
        params.put("user_state", "2");
        HttpEqClient.get(HttpEqClient.Account.getUserInfoUrl(userIds), params, new TextHttpResponseHandler() {
            // Nothing is reported or retried on failure, and the IDs were already removed from the
            // set before the request was sent.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Only a 200 response whose body parses to a non-empty JSON array is handled;
                // anything else leaves the store untouched.
                if (statusCode == 200 && !TextUtils.isEmpty(responseString)) {
                    JSONArray jsonArray = JSON.parseArray(responseString);
                    if (jsonArray != null && jsonArray.size() != 0) {
                        int len = jsonArray.size();
                        List<Contact> contactList = new ArrayList<Contact>();
                        JSONObject userInfoJson;
                        for (int index = 0; index < len; index++) {
                            userInfoJson = jsonArray.getJSONObject(index);
                            Contact contact = new Contact();
                            contact.setUid(userInfoJson.getString("user_id"));
                            contact.setName(userInfoJson.getString("name"));
                            contact.setMail(userInfoJson.getString("email"));
                            contact.setPhone(userInfoJson.getString("phone"));
                            contact.setShortphone(userInfoJson.getString("short_num"));
                            contact.setPinyin(userInfoJson.getString("pinyin"));
                            contact.setAvatarTime(userInfoJson.getLongValue("avatar_update_time"));
                            contact.setUser_state("2");
                            // A user with no name gets the phone number as both name and pinyin.
                            if (TextUtils.isEmpty(contact.getName())) {
                                contact.setName(contact.getPhone());
                                contact.setPinyin(contact.getPhone());
                            }
                            if (userInfoJson.containsKey("user_dept_info")) {
                                JSONArray depJsonArray = userInfoJson.getJSONArray("user_dept_info");
                                if (depJsonArray != null && depJsonArray.size() > 0) {
                                    userInfoJson = depJsonArray.getJSONObject(0);
                                }
                            }
                            contactList.add(contact);
                        }
                        // The whole batch is saved in one addList call, then
                        // QuitContactSearchEvent is posted on the default EventBus.
                        ContactDaoHelper.getInstance().addList(contactList);
                        EventBus.getDefault().post(new QuitContactSearchEvent());
                    }
                }
            }
        });


    }

    /**
     * Fires once on the Timer's background thread and hands the work to the main thread handler.
     * There the corporation info request goes out before the contact list request tagged UPDATE.
     */
    private class CheckContactTimerTask extends TimerTask {
        @Override
        public void run() {
            MyLogger.getLogger().d("TaskMgr::CheckContactTimerTask, run");
            RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    LoginManager.getInstance().getCorporationInfo(AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());//先获取企业信息
                    HttpEqClient.get(HttpEqClient.Corporation.getContacts(), null, AccountManager.getInstance().getAccount().getCorpContactUpdateTime(),
                            new ContactIncreResHandler(new ContactRequestEvent(ContactRequestType.UPDATE)));
                }
            });
        }
    }

    /**
     * Moves the batched lookup onto the main thread; getDelUserInfo() then cancels this task's own
     * timer and resets getUserTimer.
     */
    private class GetUserTimerTask extends TimerTask {
        @Override
        public void run() {
            RCSApp.getInstance().getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    getDelUserInfo();
                }
            });
        }
    }

    /**
     * Keeps one system contact, named by the string below, holding the conference numbers. Nothing
     * is written when the existing entry already has exactly those numbers; otherwise it is
     * deleted and recreated. Null tels do nothing, and any exception is logged and swallowed.
     */
    public void updateSystemConfTel() {
        try {
            String[] tels = AccountManager.getInstance().getConfTels();
            if (tels != null) {
            	String name = "企业飞信电话会议";
            	ContentResolver resolver = RCSApp.getInstance().getContentResolver();
            	String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
						ContactsContract.CommonDataKinds.Phone.NUMBER};
				String where = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "='" + name + "'";
				Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
						where, null, null);
				if (cursor != null && cursor.getCount() > 0) {
					boolean needUpdate = false;
					// Stored rows match only when their count equals tels.length and each stored
					// number appears in tels. With tels 1 and 2 against stored 1 and 3, the check
					// stops at 3 and forces an update.
					if (tels.length == cursor.getCount()) {
						while (cursor.moveToNext()) {
							String tel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							boolean isContain = false;
							for (String telTmp : tels) {
								if (tel.equals(telTmp)) {
									isContain = true;
									break;
								}
							}
							if (!isContain) {
								needUpdate = true;
								break;
							}
						}
					} else {
						needUpdate = true;
					}
					if (!needUpdate) {
						cursor.close();
						return;
					}
					// Only the contact ID of the first matching row is used for the delete.
					if (cursor.moveToFirst()) {
						String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
						int size = resolver.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null);
						MyLogger.getLogger().d("updateSystemConfTel delete contactId = " + contactId + ", size = " + size);
					}
					cursor.close();
				} else if (cursor != null) {
					cursor.close();
				}
                // Inserting empty values creates a bare raw contact, and parseId reads its new ID
                // from the returned URI. The name and phone data rows below point at it through
                // RAW_CONTACT_ID.
                ContentValues values = new ContentValues();
				long nameId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values));
                MyLogger.getLogger().d("updateSystemConfTel add contactId = " + nameId);
				values.put(ContactsContract.Data.RAW_CONTACT_ID, nameId);
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
				// 内容
				values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name);
				resolver.insert(ContactsContract.Data.CONTENT_URI, values);
				// 添加电话
				for (String tel : tels) {
					// Clearing drops the name row's GIVEN_NAME, which would otherwise be sent
					// again with each phone row.
					values.clear();
					// 内容的ID
					values.put(ContactsContract.Data.RAW_CONTACT_ID, nameId);
					// 手机
	                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
	                // 内容
	                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, tel);
	                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN);
	                resolver.insert(ContactsContract.Data.CONTENT_URI, values);
				}
            }
        } catch (Exception ex) {
        	MyLogger.getLogger().e("updateSystemConfTel update contact error", ex);
        }
    }

}
