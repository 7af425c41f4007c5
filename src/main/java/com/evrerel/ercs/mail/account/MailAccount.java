package com.evrerel.ercs.mail.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.k9mail_library.ServerSettings;
import com.evrerel.ercs.k9mail_library.Store;
import com.evrerel.ercs.k9mail_library.store.RemoteStore;
import com.evrerel.ercs.mail.mailstore.LocalStore;
import com.evrerel.ercs.mail.preferences.Preferences;

import java.util.UUID;

/**
 * One mail account: address, server URIs (which carry the credentials) and the names of its
 * special folders. It is stored in {@link Preferences} under its uuid once {@link #save} ran.
 */
public class MailAccount implements BaseAccount {

    public enum QuoteStyle {
        PREFIX,
        HEADER
    }

    public static final String INBOX = "INBOX";

    private final Context mContext;
    private final String mUuid;
    private String mEmail;
    private String mName;
    private String mDescription;
    private long mInitTime;
    private String mStoreUri;
    private String mTransportUri;
    private String mInboxFolderName = INBOX;
    private String mDraftsFolderName;
    private String mSentFolderName;
    private String mTrashFolderName;
    private String mArchiveFolderName;
    private String mSpamFolderName;
    private String mSignature;
    private QuoteStyle mQuoteStyle = QuoteStyle.HEADER;

    private RemoteStore mRemoteStore;
    private String mRemoteStoreUri;

    /**
     * A new account with a fresh uuid; nothing is stored until {@link #save}.
     */
    public MailAccount(Context context) {
        this(context, UUID.randomUUID().toString());
    }

    /**
     * An account object for a stored uuid; its settings are read by {@link #loadSettings}.
     */
    public MailAccount(Context context, String uuid) {
        this.mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.mUuid = uuid;
    }

    @Override
    public String getUuid() {
        return mUuid;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public void setDescription(String description) {
        this.mDescription = description;
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    @Override
    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public long getInitTime() {
        return mInitTime;
    }

    public void setInitTime(long initTime) {
        this.mInitTime = initTime;
    }

    public synchronized String getStoreUri() {
        return mStoreUri;
    }

    public synchronized void setStoreUri(String storeUri) {
        this.mStoreUri = storeUri;
    }

    public String getTransportUri() {
        return mTransportUri;
    }

    public void setTransportUri(String transportUri) {
        this.mTransportUri = transportUri;
    }

    /**
     * Checks that settings are complete (host, port in range, user and password present).
     * Incomplete settings are logged; the server check itself happens when connecting.
     */
    public boolean checkSetting(ServerSettings settings) {
        boolean ok = settings != null && !TextUtils.isEmpty(settings.host)
                && settings.port > 0 && settings.port <= 65535
                && !TextUtils.isEmpty(settings.username) && settings.password != null;
        if (!ok) {
            MyLogger.getLogger().w("MailAccount: incomplete server settings " + settings);
        }
        return ok;
    }

    public void save(Preferences preferences) {
        preferences.saveAccount(this);
    }

    /**
     * The IMAP store for the current store URI; the same object while the URI stays the same.
     */
    public synchronized Store getRemoteStore() throws MessagingException {
        if (mRemoteStore == null || !TextUtils.equals(mRemoteStoreUri, mStoreUri)) {
            if (mRemoteStore != null) {
                mRemoteStore.close();
            }
            mRemoteStore = new RemoteStore(RemoteStore.decodeStoreUri(mStoreUri));
            mRemoteStoreUri = mStoreUri;
        }
        return mRemoteStore;
    }

    /**
     * Drops the remote connection (after the account was removed or its password changed).
     */
    public synchronized void closeRemoteStore() {
        if (mRemoteStore != null) {
            mRemoteStore.close();
            mRemoteStore = null;
        }
    }

    public LocalStore getLocalStore() throws MessagingException {
        return LocalStore.getInstance(this, mContext);
    }

    public String getInboxFolderName() {
        return mInboxFolderName;
    }

    public String getDraftsFolderName() {
        return mDraftsFolderName;
    }

    public void setDraftsFolderName(String name) {
        this.mDraftsFolderName = name;
    }

    public String getSentFolderName() {
        return mSentFolderName;
    }

    public void setSentFolderName(String name) {
        this.mSentFolderName = name;
    }

    public String getTrashFolderName() {
        return mTrashFolderName;
    }

    public void setTrashFolderName(String name) {
        this.mTrashFolderName = name;
    }

    public String getArchiveFolderName() {
        return mArchiveFolderName;
    }

    public void setArchiveFolderName(String name) {
        this.mArchiveFolderName = name;
    }

    public String getSpamFolderName() {
        return mSpamFolderName;
    }

    public void setSpamFolderName(String name) {
        this.mSpamFolderName = name;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String signature) {
        this.mSignature = signature;
    }

    /**
     * A folder messages may be moved into: any folder but Drafts and Sent, which hold only the
     * user's own mails.
     */
    public boolean isMoveableFolders(String folderName) {
        if (TextUtils.isEmpty(folderName)) {
            return false;
        }
        return !folderName.equalsIgnoreCase(mDraftsFolderName) && !folderName.equalsIgnoreCase(mSentFolderName);
    }

    /**
     * As {@link #isMoveableFolders(String)}, and not the folder the messages are in.
     */
    public boolean isMoveableFolders(String sourceFolderName, String folderName) {
        return isMoveableFolders(folderName) && !TextUtils.equals(sourceFolderName, folderName);
    }

    /**
     * The account has one identity: its name and address with the account signature.
     */
    public Identity getIdentity(int index) {
        if (index != 0) {
            throw new IllegalArgumentException("No identity " + index);
        }
        return new Identity(!TextUtils.isEmpty(mName) ? mName : mEmail, mEmail, mSignature);
    }

    public QuoteStyle getQuoteStyle() {
        return mQuoteStyle;
    }

    public void setQuoteStyle(QuoteStyle quoteStyle) {
        this.mQuoteStyle = quoteStyle;
    }

    public synchronized void saveSettings(SharedPreferences.Editor editor) {
        String p = mUuid + ".";
        editor.putString(p + "email", mEmail);
        editor.putString(p + "name", mName);
        editor.putString(p + "description", mDescription);
        editor.putLong(p + "initTime", mInitTime);
        editor.putString(p + "storeUri", mStoreUri);
        editor.putString(p + "transportUri", mTransportUri);
        editor.putString(p + "inboxFolderName", mInboxFolderName);
        editor.putString(p + "draftsFolderName", mDraftsFolderName);
        editor.putString(p + "sentFolderName", mSentFolderName);
        editor.putString(p + "trashFolderName", mTrashFolderName);
        editor.putString(p + "archiveFolderName", mArchiveFolderName);
        editor.putString(p + "spamFolderName", mSpamFolderName);
        editor.putString(p + "signature", mSignature);
        editor.putString(p + "quoteStyle", mQuoteStyle.name());
    }

    public synchronized void loadSettings(SharedPreferences prefs) {
        String p = mUuid + ".";
        mEmail = prefs.getString(p + "email", null);
        mName = prefs.getString(p + "name", null);
        mDescription = prefs.getString(p + "description", null);
        mInitTime = prefs.getLong(p + "initTime", 0);
        mStoreUri = prefs.getString(p + "storeUri", null);
        mTransportUri = prefs.getString(p + "transportUri", null);
        mInboxFolderName = prefs.getString(p + "inboxFolderName", INBOX);
        mDraftsFolderName = prefs.getString(p + "draftsFolderName", null);
        mSentFolderName = prefs.getString(p + "sentFolderName", null);
        mTrashFolderName = prefs.getString(p + "trashFolderName", null);
        mArchiveFolderName = prefs.getString(p + "archiveFolderName", null);
        mSpamFolderName = prefs.getString(p + "spamFolderName", null);
        mSignature = prefs.getString(p + "signature", null);
        try {
            mQuoteStyle = QuoteStyle.valueOf(prefs.getString(p + "quoteStyle", QuoteStyle.HEADER.name()));
        } catch (IllegalArgumentException e) {
            mQuoteStyle = QuoteStyle.HEADER;
        }
    }

    public static void removeSettings(SharedPreferences.Editor editor, String uuid) {
        String p = uuid + ".";
        for (String key : new String[]{"email", "name", "description", "initTime", "storeUri", "transportUri",
                "inboxFolderName", "draftsFolderName", "sentFolderName", "trashFolderName", "archiveFolderName",
                "spamFolderName", "signature", "quoteStyle"}) {
            editor.remove(p + key);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MailAccount && mUuid.equals(((MailAccount) o).mUuid);
    }

    @Override
    public int hashCode() {
        return mUuid.hashCode();
    }

    @Override
    public String toString() {
        return mEmail != null ? mEmail : mUuid;
    }
}
