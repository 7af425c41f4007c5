/*
 * Represents the signed-in user and keeps its settings in Android SharedPreferences. The app-wide
 * preferences hold only the current userId. A per-user file, named "account_pref_" plus that id,
 * holds the notification switches, the JSON-encoded corporation list and login corporation, and
 * counters keyed by the login corporation's id. getAccountFromSp builds an instance, and
 * loadAccount fills it and pushes the switches into static RCSApp flags; save writes the id and
 * corporation data back. Profile fields such as name and phone are read from and written to the
 * contact record with the same id on every call.
 */
package com.evrerel.ercs.main.bean;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.common.utils.MyLogger;

import java.util.List;

public class Account {
	/**
	 * Empty until loaded or set. While it is empty, save writes nothing, and every per-user lookup
	 * opens the file named just "account_pref_".
	 */
	private String userId = "";
	/**
	 * Held only in memory: changeSavePhone fills it, delete clears it, and it is never written to
	 * preferences.
	 */
	private String savePhone ="";
	private Corporation loginCorporation;
	/**
	 * Null until loaded or set; save skips it while it is null, so any list already stored stays
	 * in place.
	 */
	private List<Corporation> corporationList;

	/**
	 * A null result means no userId is stored. Otherwise the new instance rereads the id itself
	 * inside loadAccount.
	 */
	public static Account getAccountFromSp(){
		String userId = RCSApp.getInstance().getPreferences().getString("userId", "");
		if(TextUtils.isEmpty(userId)){
			MyLogger.getLogger().d("Account::getAccountFromSp, userId is null");
			return null;
		}
        Account account = new Account();
        account.loadAccount();
		return account;
	}

    /**
     * Each notification setter first updates the static RCSApp flag, then persists it to the
     * per-user file with commit, which writes synchronously on the calling thread. loadAccount
     * reads the flag back from that file.
     */
    public void set_notify_recevice(boolean notify_recevice) {
        RCSApp.NOTIFY_RECEVICE = notify_recevice;
        RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE).edit().
                putBoolean("notify_recevice", notify_recevice).commit();
    }

    public void set_notify_show_detail(boolean notify_show_detail) {
        RCSApp.NOTIFY_SHOW_DETAIL = notify_show_detail;
        RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE).edit().
                putBoolean("notify_show_detail", notify_show_detail).commit();
    }

    public void set_notify_voice(boolean notify_voice) {
        RCSApp.NOTIFY_VOICE = notify_voice;
        RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE).edit().
                putBoolean("notify_voice", notify_voice).commit();
    }

    public void set_notify_vibrate(boolean notify_vibrate) {
        RCSApp.NOTIFY_VIBRATE = notify_vibrate;
        RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE).edit().
                putBoolean("notify_vibrate", notify_vibrate).commit();
    }

    public void set_voice_play_in_cell(boolean voice_play_in_cell) {
        RCSApp.VOICE_PLAY_IN_CELL = voice_play_in_cell;
        RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE).edit().
                putBoolean("voice_play_in_cell", voice_play_in_cell).commit();
    }

    /**
     * The stored value only moves forward: with 100 stored, a guid of 90 is ignored and 120 is
     * written. Nothing happens without a login corporation or with a null guid. The key is
     * prefixed by corp id, so corp 42 uses "42_sync_messages_guid" and each corporation keeps its
     * own value.
     */
    public void setSyncMessagesGuid(Long guid) {
        if (getLoginCorporation() == null || guid == null) return;
        if (getSyncMessagesGuid() < guid) {
            MyLogger.getLogger().d("Account::setSyncMessagesGuid, guid：" + guid);
            RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE).edit().
                    putLong(getLoginCorporation().getCorp_id() + "_sync_messages_guid", guid).commit();
        }

    }

    /**
     * Writes whatever value is passed, with no comparison against the stored one; only a missing
     * login corporation skips the write.
     */
    public void setSyncConvModified(Long modified) {
        if (getLoginCorporation() == null) {
            return;
        }
        RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE).edit().
                putLong(getLoginCorporation().getCorp_id() + "_sync_conv_modified", modified).commit();
    }

    /**
     * Returns 0 when there is no login corporation or nothing is stored yet, so any positive guid
     * passes the comparison in setSyncMessagesGuid.
     */
    public Long getSyncMessagesGuid() {
        if (getLoginCorporation() == null) {
            return 0L;
        }
        return RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE).getLong(getLoginCorporation().getCorp_id() + "_sync_messages_guid", 0);

    }

    public Long getSyncConvModified() {
        if (getLoginCorporation() == null) {
            return 0L;
        }
        return RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE).getLong(getLoginCorporation().getCorp_id() + "_sync_conv_modified", 0);

    }

    /**
     * userId is reread from app-wide preferences before the per-user file is opened, because the
     * file name depends on it. When never saved, the notification switches default to on and
     * in-cell voice playback defaults to off.
     */
    private synchronized void loadAccount(){
        userId = RCSApp.getInstance().getPreferences().getString("userId", "");

        SharedPreferences pref = RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE);
        RCSApp.NOTIFY_RECEVICE = pref.getBoolean("notify_recevice", true);
        RCSApp.NOTIFY_SHOW_DETAIL = pref.getBoolean("notify_show_detail", true);
        RCSApp.NOTIFY_VOICE = pref.getBoolean("notify_voice", true);
        RCSApp.NOTIFY_VIBRATE = pref.getBoolean("notify_vibrate", true);
        RCSApp.VOICE_PLAY_IN_CELL = pref.getBoolean("voice_play_in_cell", false);

        // A missing list parses from "[]" to an empty list rather than to null.
        corporationList = JSON.parseArray(pref.getString("corpList", "[]"), Corporation.class);
        // When there is no login corporation, save stores null, which removes the key. A missing
        // or empty value therefore maps back to null here, not to an empty Corporation parsed from
        // "{}".
        if (TextUtils.isEmpty(pref.getString("loginCorporation", null))) {
            loginCorporation = null;
        } else {
            loginCorporation = JSON.parseObject(pref.getString("loginCorporation", "{}"),
                    Corporation.class);
        }
    }
	
	/**
	 * Only the app-wide userId entry is removed. The per-user file stays on disk with its
	 * switches, corporation data and counters, and loginCorporation and corporationList stay in
	 * memory.
	 */
	public synchronized void delete(){
		RCSApp.getInstance().getPreferences().edit().remove("userId").commit();
		savePhone = "";
		userId = "";
	}
	
	/**
	 * Returns without writing when userId is empty. The userId is committed first so
	 * getAccountFromSp can find this account, then the corporation data goes to the file named
	 * after that id.
	 */
	public synchronized void save(){
		if(TextUtils.isEmpty(userId)){
			return;
		}
		RCSApp.getInstance().getPreferences().edit().putString("userId", userId).commit();
        SharedPreferences.Editor editor = RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE).edit();

        if (corporationList != null) {
            editor.putString("corpList", JSON.toJSONString(corporationList));
        }
        if (loginCorporation != null) {
            editor.putString("loginCorporation",JSON.toJSONString(loginCorporation));
        } else {
            // Android documents putting a null value as equivalent to removing the key.
            editor.putString("loginCorporation", null);
        }
        editor.commit();
	}

	/**
	 * This key uses a double underscore, so corp 42 gives "42__lastUpdateTime". The deleter and
	 * getter below build the same key.
	 */
	public void setCorpContactUpdateTime(long time) {
		if(getLoginCorporation() == null)
			return;
		RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE).edit().
				putLong(getLoginCorporation().getCorp_id() + "__lastUpdateTime", time).commit();
	}

    public void deleteCorpContactUpdateTimeSp() {
        if(getLoginCorporation() == null)
            return;
        RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE).edit().
                remove(getLoginCorporation().getCorp_id() + "__lastUpdateTime").commit();
    }

	/**
	 * Returns 0 when there is no login corporation or no stored time.
	 */
	public long getCorpContactUpdateTime() {
		if(getLoginCorporation() == null)
			return  0L;
		return RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE).
				getLong(getLoginCorporation().getCorp_id() + "__lastUpdateTime", 0L);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	/**
	 * Every contact-backed accessor queries ContactDaoHelper by userId on each call; nothing is
	 * cached here.
	 */
	public Contact getContact(){
		return ContactDaoHelper.getInstance().getDataById(userId);
	}
	public String getName(){
		Contact contact = ContactDaoHelper.getInstance().getDataById(userId);
		
		// A missing contact yields "" here and in the other string getters, and 0 for the avatar
		// time.
		return ( null == contact )?"":contact.getName();
	}
	public String getPhone(){
		Contact contact = ContactDaoHelper.getInstance().getDataById(userId);
		return ( null == contact )?"":contact.getPhone();
	}
	/**
	 * Copies the contact's current phone into savePhone; if no contact exists, the previous value
	 * is kept.
	 */
	public void changeSavePhone(){
		Contact contact = ContactDaoHelper.getInstance().getDataById(userId);
		if(null != contact ){
			savePhone = contact.getPhone();
		}
	}
	public String getSavePhone(){
		return savePhone;
	}
	public String getEmail(){
		Contact contact = ContactDaoHelper.getInstance().getDataById(userId);
		return ( null == contact )?"":contact.getMail();
	}
	
	public long getAvatarTime() {
		Contact contact = ContactDaoHelper.getInstance().getDataById(userId);
		return ( null == contact )?0:contact.getAvatarTime();
	}
	
	/**
	 * Each setter fetches the contact, changes one field and writes it back through updateData, so
	 * a contact must exist for userId.
	 */
	public void setEmail(String email){
		Contact contact = ContactDaoHelper.getInstance().getDataById(userId);
		contact.setMail(email);
		 ContactDaoHelper.getInstance().updateData(contact);
	} 
	public void setName(String name){
		Contact contact = ContactDaoHelper.getInstance().getDataById(userId);
		contact.setName(name);
		ContactDaoHelper.getInstance().updateData(contact);
	}
	public void setAvatarTime(long time) {
		Contact contact = ContactDaoHelper.getInstance().getDataById(userId);
		contact.setAvatarTime(time);
		ContactDaoHelper.getInstance().updateData(contact);
	}
	public void setPhone(String phone){
		Contact contact = ContactDaoHelper.getInstance().getDataById(userId);
		contact.setPhone(phone);
		ContactDaoHelper.getInstance().updateData(contact);
	}

	public Corporation getLoginCorporation() {
		return loginCorporation;
	}

	public void setLoginCorporation(Corporation loginCorporation) {
		this.loginCorporation = loginCorporation;
	}

	public List<Corporation> getCorporationList() {
		return corporationList;
	}

	public void setCorporationList(List<Corporation> corporationList) {
		this.corporationList = corporationList;
	}
	
	
	/**
	 * Teleconference keys join the corp id and the name with no separator, so corp 42 gives
	 * "42teleconf_free". Reads default to 0 when nothing is stored.
	 */
	public float getTeleconfFreeTime() {
		SharedPreferences pref = RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE);
	    return pref.getFloat(loginCorporation.getCorp_id() + "teleconf_free", 0) ;
	}

	/**
	 * The three teleconf setters lock this account, as save and delete do, and each one commits a
	 * single float.
	 */
	public synchronized void setTeleconfFreeTime(float num) {
		SharedPreferences.Editor editor = RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE).edit();
		editor.putFloat(loginCorporation.getCorp_id() + "teleconf_free",num);
		editor.commit();
	}
	public float getTeleconfPaidTime() {
		SharedPreferences pref = RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE);
		return pref.getFloat(loginCorporation.getCorp_id() + "teleconf_paid", 0);
	}

	public synchronized void setTeleconfPaidTime(float num) {
		SharedPreferences.Editor editor = RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE).edit();
		editor.putFloat(loginCorporation.getCorp_id() + "teleconf_paid",num);
		editor.commit();
	}

	public float getTeleconfUsedTime() {
		SharedPreferences pref = RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE);
		return pref.getFloat(loginCorporation.getCorp_id() + "teleconf_used", 0);
	}

	public synchronized void setTeleconfUsedTime(float num) {
		SharedPreferences.Editor editor = RCSApp.getInstance().getSharedPreferences("account_pref_" + userId, Activity.MODE_PRIVATE).edit();
		editor.putFloat(loginCorporation.getCorp_id() + "teleconf_used", num);
		editor.commit();
	}



}
