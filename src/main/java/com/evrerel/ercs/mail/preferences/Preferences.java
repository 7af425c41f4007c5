package com.evrerel.ercs.mail.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.account.MailAccountManager;
import com.evrerel.ercs.mail.mailstore.LocalStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored mail accounts. Accounts live in the "mail_accounts" shared preferences, listed by
 * uuid; the first saved account becomes the default one.
 */
public class Preferences {
    private static final String STORAGE_NAME = "mail_accounts";
    private static final String KEY_ACCOUNT_UUIDS = "accountUuids";
    private static final String KEY_DEFAULT_UUID = "defaultAccountUuid";

    private static Preferences sInstance;

    private final Context mContext;
    private final SharedPreferences mStorage;
    private Map<String, MailAccount> mAccounts;

    public static synchronized Preferences getIntance(Context context) {
        if (sInstance == null) {
            sInstance = new Preferences(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    private Preferences(Context context) {
        this.mContext = context;
        this.mStorage = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    private synchronized Map<String, MailAccount> accounts() {
        if (mAccounts == null) {
            mAccounts = new LinkedHashMap<String, MailAccount>();
            String uuids = mStorage.getString(KEY_ACCOUNT_UUIDS, "");
            for (String uuid : uuids.split(",")) {
                if (!TextUtils.isEmpty(uuid)) {
                    MailAccount account = new MailAccount(mContext, uuid);
                    account.loadSettings(mStorage);
                    mAccounts.put(uuid, account);
                }
            }
        }
        return mAccounts;
    }

    /**
     * A new account object; it is stored only when it is saved.
     */
    public MailAccount newAccount() {
        return new MailAccount(mContext);
    }

    public synchronized MailAccount getAccount(String uuid) {
        if (uuid == null) {
            return null;
        }
        return accounts().get(uuid);
    }

    public synchronized List<MailAccount> getAccounts() {
        return new ArrayList<MailAccount>(accounts().values());
    }

    /**
     * The default account, or the first stored one, or null when none is stored.
     */
    public synchronized MailAccount getDefaultAccount() {
        MailAccount account = getAccount(mStorage.getString(KEY_DEFAULT_UUID, null));
        if (account == null && !accounts().isEmpty()) {
            account = accounts().values().iterator().next();
        }
        return account;
    }

    public synchronized String getDefaultUuid() {
        MailAccount account = getDefaultAccount();
        return account != null ? account.getUuid() : null;
    }

    /**
     * Writes the account's settings and lists it; the first account becomes the default.
     */
    public synchronized void saveAccount(MailAccount account) {
        Map<String, MailAccount> accounts = accounts();
        accounts.put(account.getUuid(), account);
        SharedPreferences.Editor editor = mStorage.edit();
        account.saveSettings(editor);
        editor.putString(KEY_ACCOUNT_UUIDS, TextUtils.join(",", accounts.keySet()));
        if (getAccount(mStorage.getString(KEY_DEFAULT_UUID, null)) == null) {
            editor.putString(KEY_DEFAULT_UUID, account.getUuid());
        }
        editor.commit();
    }

    /**
     * Forgets the account's settings; its stored mail stays.
     */
    public synchronized void removeAccount(MailAccount account) {
        if (account == null) {
            return;
        }
        account.closeRemoteStore();
        Map<String, MailAccount> accounts = accounts();
        accounts.remove(account.getUuid());
        SharedPreferences.Editor editor = mStorage.edit();
        MailAccount.removeSettings(editor, account.getUuid());
        editor.putString(KEY_ACCOUNT_UUIDS, TextUtils.join(",", accounts.keySet()));
        if (account.getUuid().equals(mStorage.getString(KEY_DEFAULT_UUID, null))) {
            editor.remove(KEY_DEFAULT_UUID);
        }
        editor.commit();
    }

    /**
     * Forgets the account and deletes its stored folders, mails and files.
     */
    public void deleteAccount(MailAccount account) {
        if (account == null) {
            return;
        }
        removeAccount(account);
        try {
            account.getLocalStore().delete();
        } catch (Exception e) {
            MyLogger.getLogger().e("Preferences: could not delete local mail of " + account, e);
        }
    }

    /**
     * Deletes every account with its stored mail (used when the user logs out or changes
     * corporation).
     */
    public void removeAllAccount() {
        for (MailAccount account : getAccounts()) {
            deleteAccount(account);
        }
        LocalStore.deleteAllFiles(mContext);
    }

    /**
     * Logs the mail account out: deletes the accounts, the mail tables, the mail entries of the
     * chat list and all mail files.
     */
    public void clearMailData() {
        try {
            MailAccountManager.getInstance().deleteMailAccountInConversation();
        } catch (Exception e) {
            MyLogger.getLogger().e("Preferences: could not remove mail conversations", e);
        }
        for (MailAccount account : getAccounts()) {
            deleteAccount(account);
        }
        try {
            MailAccountManager.getInstance().deleteAllMailDataInDb();
        } catch (Exception e) {
            MyLogger.getLogger().e("Preferences: could not clear mail tables", e);
        }
        LocalStore.deleteAllFiles(mContext);
    }

    /**
     * Called when the user's data is wiped (kicked out, left the team): forgets all accounts and
     * mail files; the caller clears the database itself.
     */
    public void onDestroy() {
        synchronized (Preferences.class) {
            for (MailAccount account : getAccounts()) {
                account.closeRemoteStore();
            }
            mStorage.edit().clear().commit();
            LocalStore.deleteAllFiles(mContext);
            sInstance = null;
        }
    }
}
