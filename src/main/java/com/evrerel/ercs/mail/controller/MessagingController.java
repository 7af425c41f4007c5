package com.evrerel.ercs.mail.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.MailMessages;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.event.mail.MailCountEvent;
import com.evrerel.ercs.app.event.mail.MailListChangeEvent;
import com.evrerel.ercs.app.event.mail.MailMessageOperEvent;
import com.evrerel.ercs.app.event.mail.MailModifyPasswordEvent;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.k9mail_library.Address;
import com.evrerel.ercs.k9mail_library.AuthenticationFailedException;
import com.evrerel.ercs.k9mail_library.Flag;
import com.evrerel.ercs.k9mail_library.Folder;
import com.evrerel.ercs.k9mail_library.Message;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.k9mail_library.Transport;
import com.evrerel.ercs.k9mail_library.internet.MessageExtractor;
import com.evrerel.ercs.k9mail_library.internet.MimeMessage;
import com.evrerel.ercs.k9mail_library.store.MailSessions;
import com.evrerel.ercs.k9mail_library.store.RemoteStore;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.activity.MessageReference;
import com.evrerel.ercs.mail.mailstore.LocalFolder;
import com.evrerel.ercs.mail.mailstore.LocalMessage;
import com.evrerel.ercs.mail.mailstore.LocalStore;
import com.evrerel.ercs.mail.message.MessageBuilder;
import com.evrerel.ercs.mail.message.SimpleMessageFormat;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.message.manager.NotificationManager;
import com.evrerel.ercs.message.service.MessageReceiver;
import com.evrerel.ercs.message.service.MessageSender;
import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.UIDFolder;
import javax.mail.search.MessageIDTerm;

import de.greenrobot.event.EventBus;

/**
 * Runs all mail work between the local store and the servers: folder lists, mailbox sync,
 * message download, flags, moves, deletes, sending and drafts, and the bridge to the chat list.
 * Network work runs on two worker threads (one for sending, one for everything else) and reports
 * through {@link MessagingListener}s and EventBus events.
 */
public class MessagingController {
    /** Uid prefix of mails that exist only on this device (unsent mails, unsynced drafts). */
    public static final String LOCAL_UID_PREFIX = "MAILLOCAL:";
    /** Messages up to this size are downloaded whole while syncing. */
    private static final int FULL_DOWNLOAD_MAX_SIZE = 256 * 1024;
    private static final int QUICK_SUBJECT_LENGTH = 30;

    private static final String[] SENT_NAMES = {"Sent", "Sent Messages", "Sent Items", "Sent Mail", "已发送", "已发送邮件"};
    private static final String[] DRAFTS_NAMES = {"Drafts", "Draft", "草稿箱", "草稿"};
    private static final String[] TRASH_NAMES = {"Trash", "Deleted Messages", "Deleted Items", "Deleted", "已删除", "已删除邮件"};
    private static final String[] SPAM_NAMES = {"Junk", "Spam", "Junk E-mail", "垃圾邮件", "垃圾箱"};
    private static final String[] ARCHIVE_NAMES = {"Archive", "Archives", "归档"};

    private static MessagingController sInstance;

    private final Context mContext;
    private final ExecutorService mExecutor;
    private final ExecutorService mSendExecutor;
    private final Set<MessagingListener> mListeners = new CopyOnWriteArraySet<MessagingListener>();
    private volatile MessagingListener mCheckMailListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized MessagingController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MessagingController(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    private MessagingController(Context context) {
        this.mContext = context;
        this.mExecutor = Executors.newSingleThreadExecutor(namedThreads("MailController"));
        this.mSendExecutor = Executors.newSingleThreadExecutor(namedThreads("MailSender"));
    }

    private static ThreadFactory namedThreads(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }

    // ------------------------------------------------------------------ listeners

    public void addListener(MessagingListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void removeListener(MessagingListener listener) {
        mListeners.remove(listener);
    }

    /** Registers the listener again (it was removed or is registered already). */
    public void refreshListener(MessagingListener listener) {
        removeListener(listener);
        addListener(listener);
    }

    public MessagingListener getCheckMailListener() {
        return mCheckMailListener;
    }

    public void setCheckMailListener(MessagingListener listener) {
        mCheckMailListener = listener;
    }

    private Set<MessagingListener> getListeners(MessagingListener extra) {
        Set<MessagingListener> set = new LinkedHashSet<MessagingListener>(mListeners);
        MessagingListener check = mCheckMailListener;
        if (check != null) {
            set.add(check);
        }
        if (extra != null) {
            set.add(extra);
        }
        return set;
    }

    private void execute(final String what, final Runnable runnable) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    MyLogger.getLogger().e("MessagingController: " + what + " failed", t);
                }
            }
        });
    }

    private void post(Object event) {
        EventBus.getDefault().post(event);
    }

    /**
     * Logs the failure; a refused password makes the password screens open.
     */
    private void handleFailure(MailAccount account, String what, Exception e) {
        MyLogger.getLogger().e("MessagingController: " + what + " failed for " + account, e);
        if (account != null && e instanceof AuthenticationFailedException) {
            post(new MailModifyPasswordEvent(account.getUuid()));
        }
    }

    private static RemoteStore remoteStore(MailAccount account) throws MessagingException {
        return (RemoteStore) account.getRemoteStore();
    }

    private static boolean isLocalUid(String uid) {
        return uid == null || uid.startsWith(LOCAL_UID_PREFIX);
    }

    private static long[] toLongUids(List<String> uids) {
        List<Long> values = new ArrayList<Long>();
        for (String uid : uids) {
            if (isLocalUid(uid)) {
                continue;
            }
            try {
                values.add(Long.parseLong(uid));
            } catch (NumberFormatException e) {
                MyLogger.getLogger().w("MessagingController: not a server uid " + uid);
            }
        }
        long[] result = new long[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    private static javax.mail.Message[] nonNull(javax.mail.Message[] messages) {
        List<javax.mail.Message> result = new ArrayList<javax.mail.Message>();
        if (messages != null) {
            for (javax.mail.Message m : messages) {
                if (m != null) {
                    result.add(m);
                }
            }
        }
        return result.toArray(new javax.mail.Message[result.size()]);
    }

    private static void closeQuietly(javax.mail.Folder folder, boolean expunge) {
        if (folder != null && folder.isOpen()) {
            try {
                folder.close(expunge);
            } catch (javax.mail.MessagingException e) {
                MyLogger.getLogger().w("MessagingController: closing folder failed", e);
            }
        }
    }

    // ------------------------------------------------------------------ folders

    /**
     * Reads the folder list (from the server first when refreshRemote), stores it locally, takes
     * the real names of the Sent, Drafts, Trash, Spam and Archive folders from the server and
     * reports the local folders.
     */
    public void listFoldersSynchronous(MailAccount account, boolean refreshRemote, MessagingListener listener)
            throws MessagingException {
        Set<MessagingListener> listeners = getListeners(listener);
        for (MessagingListener l : listeners) {
            l.listFoldersStarted(account);
        }
        try {
            LocalStore localStore = account.getLocalStore();
            if (refreshRemote) {
                List<RemoteStore.FolderInfo> remoteFolders = remoteStore(account).listFolders();
                applySpecialFolderNames(account, remoteFolders);
                localStore.syncFolderList(remoteFolders);
            }
            List<LocalFolder> folders = localStore.getFolders();
            for (MessagingListener l : listeners) {
                l.listFolders(account, folders);
            }
            for (MessagingListener l : listeners) {
                l.listFoldersFinished(account);
            }
        } catch (MessagingException e) {
            handleFailure(account, "listFolders", e);
            for (MessagingListener l : listeners) {
                l.listFoldersFailed(account, e.getMessage());
            }
            throw e;
        }
    }

    /**
     * Keeps a configured special folder name when the server has it; otherwise uses the folder
     * the server marks for that use, or one with a well-known name.
     */
    private void applySpecialFolderNames(MailAccount account, List<RemoteStore.FolderInfo> folders) {
        String sent = pickSpecialFolder(folders, account.getSentFolderName(), "\\Sent", SENT_NAMES);
        String drafts = pickSpecialFolder(folders, account.getDraftsFolderName(), "\\Drafts", DRAFTS_NAMES);
        String trash = pickSpecialFolder(folders, account.getTrashFolderName(), "\\Trash", TRASH_NAMES);
        String spam = pickSpecialFolder(folders, account.getSpamFolderName(), "\\Junk", SPAM_NAMES);
        String archive = pickSpecialFolder(folders, account.getArchiveFolderName(), "\\Archive", ARCHIVE_NAMES);
        boolean changed = !TextUtils.equals(sent, account.getSentFolderName())
                || !TextUtils.equals(drafts, account.getDraftsFolderName())
                || !TextUtils.equals(trash, account.getTrashFolderName())
                || !TextUtils.equals(spam, account.getSpamFolderName())
                || !TextUtils.equals(archive, account.getArchiveFolderName());
        account.setSentFolderName(sent);
        account.setDraftsFolderName(drafts);
        account.setTrashFolderName(trash);
        account.setSpamFolderName(spam);
        account.setArchiveFolderName(archive);
        Preferences preferences = Preferences.getIntance(mContext);
        if (changed && preferences.getAccount(account.getUuid()) != null) {
            account.save(preferences);
        }
    }

    private static String pickSpecialFolder(List<RemoteStore.FolderInfo> folders, String configured,
                                            String specialUse, String[] knownNames) {
        for (RemoteStore.FolderInfo f : folders) {
            if (f.name.equals(configured)) {
                return configured;
            }
        }
        for (RemoteStore.FolderInfo f : folders) {
            if (specialUse.equals(f.specialUse)) {
                return f.name;
            }
        }
        for (String known : knownNames) {
            for (RemoteStore.FolderInfo f : folders) {
                String last = f.name.substring(Math.max(f.name.lastIndexOf('/'), f.name.lastIndexOf('.')) + 1);
                if (known.equalsIgnoreCase(f.name) || known.equalsIgnoreCase(last)) {
                    return f.name;
                }
            }
        }
        return configured;
    }

    // ------------------------------------------------------------------ sync

    /**
     * Syncs the folder in the background; fetchCount 0 keeps as many messages as are stored (at
     * least one page).
     */
    public void synchronizeMailbox(MailAccount account, String folder, MessagingListener listener,
                                   Folder providedRemoteFolder, int fetchCount) {
        synchronizeMailbox2(account, folder, listener, providedRemoteFolder, fetchCount, false);
    }

    /**
     * As {@link #synchronizeMailbox}; with notifyNewMail new unread INBOX mail is announced in the
     * status bar. Ends by posting MailListChangeEvent(TYPE_LOAD_OVER, messages on server).
     */
    public void synchronizeMailbox2(final MailAccount account, final String folder, final MessagingListener listener,
                                    Folder providedRemoteFolder, final int fetchCount, final boolean notifyNewMail) {
        if (account == null || folder == null) {
            post(new MailListChangeEvent(MailListChangeEvent.TYPE_LOAD_OVER, 0));
            return;
        }
        execute("synchronizeMailbox", new Runnable() {
            @Override
            public void run() {
                synchronizeMailboxSynchronous(account, folder, listener, fetchCount, notifyNewMail);
            }
        });
    }

    /**
     * Runs the sync on the calling thread; returns the failure, or null on success.
     */
    private Exception synchronizeMailboxSynchronous(MailAccount account, String folder, MessagingListener listener,
                                                    int fetchCount, boolean notifyNewMail) {
        Set<MessagingListener> listeners = getListeners(listener);
        for (MessagingListener l : listeners) {
            l.synchronizeMailboxStarted(account, folder);
        }
        try {
            int[] result = syncFolder(account, folder, fetchCount, notifyNewMail);
            for (MessagingListener l : listeners) {
                l.synchronizeMailboxFinished(account, folder, result[0], result[1]);
            }
            post(new MailListChangeEvent(MailListChangeEvent.TYPE_LOAD_OVER, result[0]));
            return null;
        } catch (Exception e) {
            MessagingException me = MailSessions.translate(e);
            handleFailure(account, "sync of " + folder, me);
            for (MessagingListener l : listeners) {
                l.synchronizeMailboxFailed(account, folder, me.getMessage());
            }
            post(new MailListChangeEvent(MailListChangeEvent.TYPE_LOAD_OVER, 0));
            return me;
        }
    }

    private static FetchProfile envelopeProfile() {
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.ENVELOPE);
        fp.add(FetchProfile.Item.FLAGS);
        fp.add(FetchProfile.Item.CONTENT_INFO);
        fp.add(FetchProfile.Item.SIZE);
        fp.add(UIDFolder.FetchProfileItem.UID);
        return fp;
    }

    /**
     * Brings the newest messages of the folder into the local store and removes the stored ones
     * that are gone from the server. Returns {messages on server, new messages}.
     */
    private int[] syncFolder(MailAccount account, String folderName, int fetchCount, boolean notifyNewMail)
            throws MessagingException, javax.mail.MessagingException, IOException {
        LocalFolder local = account.getLocalStore().getOrCreateFolder(folderName);
        IMAPFolder remote = remoteStore(account).getFolder(folderName);
        if (!remote.exists()) {
            throw new MessagingException("Folder " + folderName + " does not exist on the server");
        }
        remote.open(javax.mail.Folder.READ_ONLY);
        try {
            int total = remote.getMessageCount();
            Map<String, MailMessages> stored = new HashMap<String, MailMessages>();
            long minUid = Long.MAX_VALUE;
            for (MailMessages row : local.getAllRows()) {
                if (isLocalUid(row.getUid())) {
                    continue;
                }
                stored.put(row.getUid(), row);
                try {
                    minUid = Math.min(minUid, Long.parseLong(row.getUid()));
                } catch (NumberFormatException e) {
                    MyLogger.getLogger().w("MessagingController: bad stored uid " + row.getUid());
                }
            }
            // an inbox empty at its first sync is still synced: mail arriving later goes to chat
            boolean firstSync = !local.wasSynced();

            // Stored messages no longer on the server are removed.
            if (!stored.isEmpty() && minUid != Long.MAX_VALUE) {
                javax.mail.Message[] present = remote.getMessagesByUID(minUid, UIDFolder.LASTUID);
                FetchProfile uidOnly = new FetchProfile();
                uidOnly.add(UIDFolder.FetchProfileItem.UID);
                remote.fetch(present, uidOnly);
                Set<String> remoteUids = new HashSet<String>();
                for (javax.mail.Message m : present) {
                    remoteUids.add(String.valueOf(remote.getUID(m)));
                }
                List<String> gone = new ArrayList<String>();
                for (String uid : stored.keySet()) {
                    if (!remoteUids.contains(uid)) {
                        gone.add(uid);
                    }
                }
                if (!gone.isEmpty()) {
                    local.deleteMessages(gone);
                    for (String uid : gone) {
                        stored.remove(uid);
                    }
                }
            }

            int want = fetchCount > 0 ? fetchCount : Math.max(stored.size(), LocalFolder.DEFAULT_VISIBLE_LIMIT);
            javax.mail.Message[] window = total > 0
                    ? remote.getMessages(Math.max(1, total - want + 1), total) : new javax.mail.Message[0];
            remote.fetch(window, envelopeProfile());
            List<LocalMessage> added = new ArrayList<LocalMessage>();
            for (javax.mail.Message m : window) {
                String uid = String.valueOf(remote.getUID(m));
                MailMessages row = stored.get(uid);
                if (row == null) {
                    added.add(storeRemoteMessage(local, remote, m, uid));
                } else {
                    local.updateFlags(row, m.getFlags());
                }
            }
            local.updateCounts();
            if (!added.isEmpty()) {
                if (!firstSync) {
                    bridgeToChat(account, folderName, added);
                }
                if (notifyNewMail && folderName.equals(account.getInboxFolderName())) {
                    notifyNewMail(added);
                }
                post(new MailCountEvent());
            }
            return new int[]{total, added.size()};
        } finally {
            closeQuietly(remote, false);
        }
    }

    /**
     * Stores a server message: small ones whole, bigger ones by their headers only.
     */
    private LocalMessage storeRemoteMessage(LocalFolder local, IMAPFolder remote, javax.mail.Message m, String uid)
            throws MessagingException, javax.mail.MessagingException, IOException {
        if (m.getSize() >= 0 && m.getSize() <= FULL_DOWNLOAD_MAX_SIZE) {
            try {
                return downloadWhole(local, m, uid);
            } catch (MessagingException e) {
                // A message that cannot be stored whole is kept by its headers; opening it
                // downloads it again.
                MyLogger.getLogger().w("MessagingController: message " + uid + " kept without content", e);
            }
        }
        return local.storeEnvelope(uid, m, m.getReceivedDate());
    }

    private LocalMessage downloadWhole(LocalFolder local, javax.mail.Message m, String uid)
            throws MessagingException, javax.mail.MessagingException, IOException {
        File file = local.createDownloadFile();
        OutputStream out = new FileOutputStream(file);
        try {
            m.writeTo(out);
        } finally {
            out.close();
        }
        try {
            return local.storeFullMessage(uid, file, m.getFlags(), m.getReceivedDate());
        } finally {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Fetches up to count messages older than the oldest stored one.
     */
    public void loadMoreMessages(final MailAccount account, final String folderName, final MessagingListener listener,
                                 final int count) {
        if (account == null || folderName == null) {
            post(new MailListChangeEvent(MailListChangeEvent.TYPE_LOAD_OVER, 0));
            return;
        }
        execute("loadMoreMessages", new Runnable() {
            @Override
            public void run() {
                Set<MessagingListener> listeners = getListeners(listener);
                IMAPFolder remote = null;
                try {
                    LocalFolder local = account.getLocalStore().getOrCreateFolder(folderName);
                    long minUid = Long.MAX_VALUE;
                    for (MailMessages row : local.getAllRows()) {
                        if (!isLocalUid(row.getUid())) {
                            try {
                                minUid = Math.min(minUid, Long.parseLong(row.getUid()));
                            } catch (NumberFormatException e) {
                                MyLogger.getLogger().w("MessagingController: bad stored uid " + row.getUid());
                            }
                        }
                    }
                    if (minUid == Long.MAX_VALUE) {
                        // Nothing stored yet: a normal sync loads the first page.
                        synchronizeMailboxSynchronous(account, folderName, listener, count, false);
                        return;
                    }
                    remote = remoteStore(account).getFolder(folderName);
                    remote.open(javax.mail.Folder.READ_ONLY);
                    int total = remote.getMessageCount();
                    javax.mail.Message[] fromOldest = remote.getMessagesByUID(minUid, UIDFolder.LASTUID);
                    int added = 0;
                    if (fromOldest.length > 0) {
                        // Older messages are those below the first one with uid >= minUid. When
                        // the server has none ("n:*" then returns its last message), that message
                        // is older too.
                        int seq = fromOldest[0].getMessageNumber();
                        int end = remote.getUID(fromOldest[0]) < minUid ? seq : seq - 1;
                        int start = Math.max(1, end - count + 1);
                        if (end >= 1) {
                            javax.mail.Message[] older = remote.getMessages(start, end);
                            remote.fetch(older, envelopeProfile());
                            for (javax.mail.Message m : older) {
                                String uid = String.valueOf(remote.getUID(m));
                                if (local.getMessage(uid) == null) {
                                    storeRemoteMessage(local, remote, m, uid);
                                    added++;
                                }
                            }
                            local.updateCounts();
                        }
                    }
                    for (MessagingListener l : listeners) {
                        l.synchronizeMailboxFinished(account, folderName, total, added);
                    }
                    post(new MailListChangeEvent(MailListChangeEvent.TYPE_LOAD_OVER, total));
                } catch (Exception e) {
                    MessagingException me = MailSessions.translate(e);
                    handleFailure(account, "loadMore of " + folderName, me);
                    for (MessagingListener l : listeners) {
                        l.synchronizeMailboxFailed(account, folderName, me.getMessage());
                    }
                    post(new MailListChangeEvent(MailListChangeEvent.TYPE_LOAD_OVER, 0));
                } finally {
                    closeQuietly(remote, false);
                }
            }
        });
    }

    /**
     * Checks the INBOX of one account (or of all accounts when account is null) for new mail and
     * announces it. The listener's checkMailFinished (or checkMailFailed) always comes last.
     */
    public void checkMail(final Context context, final MailAccount account, boolean ignoreLastCheckedTime,
                          boolean useManualWakeLock, final MessagingListener listener) {
        execute("checkMail", new Runnable() {
            @Override
            public void run() {
                checkMailSynchronous(context, account, listener);
            }
        });
    }

    /**
     * {@link #checkMail} on the calling thread; true when every account was checked.
     */
    private boolean checkMailSynchronous(Context context, MailAccount account, MessagingListener listener) {
        Set<MessagingListener> listeners = getListeners(listener);
        for (MessagingListener l : listeners) {
            l.checkMailStarted(context, account);
        }
        List<MailAccount> accounts = new ArrayList<MailAccount>();
        if (account != null) {
            accounts.add(account);
        } else {
            accounts.addAll(Preferences.getIntance(mContext).getAccounts());
        }
        String failure = null;
        for (MailAccount a : accounts) {
            Exception e = synchronizeMailboxSynchronous(a, a.getInboxFolderName(), listener, 0, true);
            if (e != null) {
                failure = e.getMessage();
            }
        }
        for (MessagingListener l : getListeners(listener)) {
            if (failure != null) {
                l.checkMailFailed(context, account, failure);
            } else {
                l.checkMailFinished(context, account);
            }
        }
        return failure == null;
    }

    private void notifyNewMail(List<LocalMessage> added) {
        int unread = 0;
        LocalMessage last = null;
        for (LocalMessage m : added) {
            if (!m.isSet(Flag.SEEN)) {
                unread++;
                last = m;
            }
        }
        if (unread == 0 || last == null) {
            return;
        }
        Address[] from = last.getFrom();
        String sender = from.length > 0 ? (from[0].getPersonal() != null ? from[0].getPersonal() : from[0].getAddress()) : "";
        try {
            NotificationManager.getInstance().showMailNotification(unread, sender, last.getSubject());
        } catch (Exception e) {
            MyLogger.getLogger().w("MessagingController: cannot show mail notification", e);
        }
    }

    /**
     * New INBOX mail appears in the chat list as received mail, new mail of the Sent folder as
     * sent mail (mails sent from here are already there under their uid).
     */
    private void bridgeToChat(MailAccount account, String folderName, List<LocalMessage> added) {
        boolean inbox = folderName.equals(account.getInboxFolderName());
        boolean sent = folderName.equals(account.getSentFolderName());
        if (!inbox && !sent) {
            return;
        }
        for (LocalMessage m : added) {
            try {
                Address[] to = m.getRecipients(Message.RecipientType.TO);
                Address[] cc = m.getRecipients(Message.RecipientType.CC);
                Address[] bcc = m.getRecipients(Message.RecipientType.BCC);
                if (inbox) {
                    Address[] from = m.getFrom();
                    if (from.length == 0) {
                        continue;
                    }
                    MessageReceiver.getInstance().saveReceiveMailMessage(from, to, cc, bcc, m.getSubject(),
                            m.getPreview(), m.getSentDate(), m.getUid(), m.isSet(Flag.SEEN));
                } else {
                    MessageSender.getInstance().saveMailMessageToSend(to, cc, bcc, m.getSubject(), m.getPreview(),
                            m.getSentDate(), m.getUid());
                }
            } catch (Exception e) {
                MyLogger.getLogger().w("MessagingController: cannot add mail to chat", e);
            }
        }
    }

    // ------------------------------------------------------------------ viewing

    /**
     * Reads the referenced message from the local store on the calling thread, or null.
     */
    public LocalMessage loadMessage(MailAccount account, MessageReference reference) {
        if (account == null || reference == null) {
            return null;
        }
        try {
            LocalStore store = account.getLocalStore();
            LocalFolder folder = reference.getFolderName() != null
                    ? store.getFolder(reference.getFolderName()) : store.getFolderById(reference.getFolderId());
            folder.open(Folder.OPEN_MODE_RW);
            return folder.getMessage(reference.getUid());
        } catch (MessagingException e) {
            MyLogger.getLogger().e("MessagingController: cannot load " + reference, e);
            return null;
        }
    }

    /**
     * Loads the stored message, downloading its content first when missing, and hands it to the
     * listeners (loadMessageForViewBodyAvailable, then loadMessageForViewFinished).
     */
    public void loadMessageForView(final MailAccount account, final String folder, final String uid,
                                   final MessagingListener listener) {
        execute("loadMessageForView", new Runnable() {
            @Override
            public void run() {
                Set<MessagingListener> listeners = getListeners(listener);
                for (MessagingListener l : listeners) {
                    l.loadMessageForViewStarted(account, folder, uid);
                }
                try {
                    if (account == null) {
                        throw new MessagingException("No mail account");
                    }
                    LocalFolder localFolder = account.getLocalStore().getFolder(folder);
                    localFolder.open(Folder.OPEN_MODE_RW);
                    LocalMessage message = localFolder.getMessage(uid);
                    if (message == null) {
                        throw new MessagingException("Message " + uid + " is not stored in " + folder);
                    }
                    if (!message.isSet(Flag.X_DOWNLOADED_FULL) || message.isBodyMissing()) {
                        message = downloadMessage(account, folder, uid);
                    }
                    for (MessagingListener l : listeners) {
                        l.loadMessageForViewBodyAvailable(account, folder, uid, message);
                    }
                    for (MessagingListener l : listeners) {
                        l.loadMessageForViewFinished(account, folder, uid, message);
                    }
                } catch (Exception e) {
                    handleFailure(account, "loadMessageForView", e);
                    for (MessagingListener l : listeners) {
                        l.loadMessageForViewFailed(account, folder, uid, e);
                    }
                }
            }
        });
    }

    /**
     * Downloads the whole message from the server (unless forceDownload is false and it is
     * already stored whole) and reports it through loadMessageForViewFinished.
     *
     * @param localMessage the stored copy, if the caller has it
     */
    public void loadMessageForViewRemote(final MailAccount account, final String folder, final String uid,
                                         final MessagingListener listener, final boolean forceDownload,
                                         final LocalMessage localMessage) {
        execute("loadMessageForViewRemote", new Runnable() {
            @Override
            public void run() {
                loadRemoteSynchronous(account, folder, uid, listener, forceDownload, localMessage);
            }
        });
    }

    /**
     * As the other form, with the folder given by its local row id.
     */
    public void loadMessageForViewRemote(final MailAccount account, final long folderId, final String uid,
                                         final MessagingListener listener) {
        execute("loadMessageForViewRemote", new Runnable() {
            @Override
            public void run() {
                String folder = null;
                try {
                    folder = account.getLocalStore().getFolderById(folderId).getName();
                } catch (Exception e) {
                    handleFailure(account, "loadMessageForViewRemote", e);
                    for (MessagingListener l : getListeners(listener)) {
                        l.loadMessageForViewFailed(account, null, uid, e);
                    }
                    return;
                }
                loadRemoteSynchronous(account, folder, uid, listener, false, null);
            }
        });
    }

    private void loadRemoteSynchronous(MailAccount account, String folder, String uid, MessagingListener listener,
                                       boolean forceDownload, LocalMessage localMessage) {
        Set<MessagingListener> listeners = getListeners(listener);
        try {
            LocalMessage message = localMessage;
            if (forceDownload || message == null || !message.isSet(Flag.X_DOWNLOADED_FULL) || message.isBodyMissing()) {
                message = downloadMessage(account, folder, uid);
            }
            for (MessagingListener l : listeners) {
                l.loadMessageForViewFinished(account, folder, uid, message);
            }
        } catch (Exception e) {
            handleFailure(account, "loadMessageForViewRemote", e);
            for (MessagingListener l : listeners) {
                l.loadMessageForViewFailed(account, folder, uid, e);
            }
        }
    }

    /**
     * Runs work on the controller's worker thread.
     */
    public void runInBackground(Runnable runnable) {
        execute("background task", runnable);
    }

    /**
     * Downloads the whole message and stores it; returns the stored copy.
     */
    public LocalMessage downloadMessage(MailAccount account, String folderName, String uid) throws MessagingException {
        if (isLocalUid(uid)) {
            throw new MessagingException("Message " + uid + " exists only on this device");
        }
        long serverUid;
        try {
            serverUid = Long.parseLong(uid);
        } catch (NumberFormatException e) {
            throw new MessagingException("Not a server uid: " + uid, e);
        }
        LocalFolder local = account.getLocalStore().getOrCreateFolder(folderName);
        IMAPFolder remote = remoteStore(account).getFolder(folderName);
        try {
            remote.open(javax.mail.Folder.READ_ONLY);
            javax.mail.Message m = remote.getMessageByUID(serverUid);
            if (m == null) {
                throw new MessagingException("Message " + uid + " is no longer on the server");
            }
            return downloadWhole(local, m, uid);
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        } catch (IOException e) {
            throw new MessagingException("Download of message " + uid + " failed", e);
        } finally {
            closeQuietly(remote, false);
        }
    }

    // ------------------------------------------------------------------ flags, move, delete

    private static Flags toServerFlags(Flag flag) {
        switch (flag) {
            case SEEN:
                return new Flags(Flags.Flag.SEEN);
            case FLAGGED:
                return new Flags(Flags.Flag.FLAGGED);
            case ANSWERED:
                return new Flags(Flags.Flag.ANSWERED);
            case DELETED:
                return new Flags(Flags.Flag.DELETED);
            case DRAFT:
                return new Flags(Flags.Flag.DRAFT);
            case FORWARDED:
                return new Flags(LocalFolder.FORWARDED_KEYWORD);
            default:
                return null;
        }
    }

    /**
     * Sets or clears a flag on messages of a folder, in the local store at once and on the server
     * in the background.
     */
    public void setFlag2(final MailAccount account, List<String> uids, final Flag flag, final boolean newState,
                         final String folderName) {
        if (account == null || uids == null || uids.isEmpty() || folderName == null) {
            return;
        }
        final List<String> uidList = new ArrayList<String>(uids);
        try {
            LocalFolder local = account.getLocalStore().getFolder(folderName);
            if (local.exists()) {
                local.open(Folder.OPEN_MODE_RW);
                local.setFlag(uidList, flag, newState);
            }
        } catch (MessagingException e) {
            MyLogger.getLogger().e("MessagingController: cannot set " + flag + " locally", e);
        }
        post(new MailMessageOperEvent(MailMessageOperEvent.TYPE_FLAG));
        if (flag == Flag.SEEN) {
            post(new MailCountEvent());
        }
        final Flags serverFlags = toServerFlags(flag);
        final long[] serverUids = toLongUids(uidList);
        if (serverFlags == null || serverUids.length == 0) {
            return;
        }
        execute("setFlag", new Runnable() {
            @Override
            public void run() {
                IMAPFolder remote = null;
                try {
                    remote = remoteStore(account).getFolder(folderName);
                    remote.open(javax.mail.Folder.READ_WRITE);
                    javax.mail.Message[] messages = nonNull(remote.getMessagesByUID(serverUids));
                    if (messages.length > 0) {
                        remote.setFlags(messages, serverFlags, newState);
                    }
                } catch (Exception e) {
                    handleFailure(account, "setFlag " + flag, MailSessions.translate(e));
                } finally {
                    closeQuietly(remote, false);
                }
            }
        });
    }

    /**
     * Moves messages of one folder to another folder on the server, then drops them from the
     * local source folder; the destination gets them on its next sync.
     */
    public void moveMessages(final MailAccount account, final String srcFolder, List<LocalMessage> messages,
                             final String destFolder, final MessagingListener listener) {
        if (account == null || messages == null) {
            return;
        }
        final List<String> uids = new ArrayList<String>();
        for (LocalMessage m : messages) {
            if (m != null) {
                uids.add(m.getUid());
            }
        }
        execute("moveMessages", new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> moved = moveOnServer(account, srcFolder, uids, destFolder);
                    LocalFolder local = account.getLocalStore().getFolder(srcFolder);
                    local.open(Folder.OPEN_MODE_RW);
                    local.deleteMessages(moved);
                    post(new MailMessageOperEvent(MailMessageOperEvent.TYPE_MOVE));
                    post(new MailCountEvent());
                } catch (Exception e) {
                    handleFailure(account, "moveMessages", MailSessions.translate(e));
                    post(new MailMessageOperEvent(MailMessageOperEvent.TYPE_ERROR));
                }
            }
        });
    }

    /**
     * Moves the server messages (with MOVE when offered, else copy and expunge); returns the uids
     * that were on the server.
     */
    private List<String> moveOnServer(MailAccount account, String srcFolder, List<String> uids, String destFolder)
            throws MessagingException, javax.mail.MessagingException {
        long[] serverUids = toLongUids(uids);
        List<String> moved = new ArrayList<String>();
        if (serverUids.length == 0) {
            return moved;
        }
        RemoteStore store = remoteStore(account);
        IMAPFolder src = store.getFolder(srcFolder);
        IMAPFolder dest = store.getFolder(destFolder);
        boolean expunge = false;
        try {
            if (!dest.exists() && !dest.create(javax.mail.Folder.HOLDS_MESSAGES)) {
                throw new MessagingException("Cannot create folder " + destFolder);
            }
            src.open(javax.mail.Folder.READ_WRITE);
            javax.mail.Message[] messages = nonNull(src.getMessagesByUID(serverUids));
            for (javax.mail.Message m : messages) {
                moved.add(String.valueOf(src.getUID(m)));
            }
            if (messages.length > 0) {
                if (((IMAPStore) store.getStore()).hasCapability("MOVE")) {
                    src.moveMessages(messages, dest);
                } else {
                    src.copyMessages(messages, dest);
                    src.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
                    expunge = true;
                }
            }
        } finally {
            closeQuietly(src, expunge);
        }
        return moved;
    }

    /**
     * Deletes messages: outside the Trash folder they are moved there, in Trash (or without one)
     * they are removed from the server. Their chat entries go as well.
     */
    public void deleteMessages(List<LocalMessage> messages, final MessagingListener listener) {
        if (messages == null) {
            return;
        }
        final Map<LocalFolder, List<String>> byFolder = new LinkedHashMap<LocalFolder, List<String>>();
        Map<String, LocalFolder> folders = new HashMap<String, LocalFolder>();
        for (LocalMessage m : messages) {
            if (m == null) {
                continue;
            }
            String key = m.getAccountUuid() + "/" + m.getFolder().getName();
            LocalFolder folder = folders.get(key);
            if (folder == null) {
                folder = m.getFolder();
                folders.put(key, folder);
                byFolder.put(folder, new ArrayList<String>());
            }
            byFolder.get(folder).add(m.getUid());
        }
        if (byFolder.isEmpty()) {
            return;
        }
        execute("deleteMessages", new Runnable() {
            @Override
            public void run() {
                boolean ok = true;
                for (Map.Entry<LocalFolder, List<String>> entry : byFolder.entrySet()) {
                    LocalFolder folder = entry.getKey();
                    MailAccount account = folder.getAccount();
                    List<String> uids = entry.getValue();
                    try {
                        deleteOnServer(account, folder.getName(), uids);
                        folder.deleteMessages(uids);
                        for (String uid : uids) {
                            MessageDaoHelper.getInstance().deleteMailMsg(uid);
                        }
                    } catch (Exception e) {
                        ok = false;
                        handleFailure(account, "deleteMessages", MailSessions.translate(e));
                    }
                }
                post(new MailMessageOperEvent(ok ? MailMessageOperEvent.TYPE_DELETE : MailMessageOperEvent.TYPE_ERROR));
                post(new MailCountEvent());
            }
        });
    }

    private void deleteOnServer(MailAccount account, String folderName, List<String> uids)
            throws MessagingException, javax.mail.MessagingException {
        long[] serverUids = toLongUids(uids);
        if (serverUids.length == 0) {
            return;
        }
        String trash = account.getTrashFolderName();
        RemoteStore store = remoteStore(account);
        if (!TextUtils.isEmpty(trash) && !trash.equals(folderName) && store.getFolder(trash).exists()) {
            moveOnServer(account, folderName, uids, trash);
            return;
        }
        IMAPFolder remote = store.getFolder(folderName);
        try {
            remote.open(javax.mail.Folder.READ_WRITE);
            javax.mail.Message[] messages = nonNull(remote.getMessagesByUID(serverUids));
            if (messages.length > 0) {
                remote.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
            }
        } finally {
            closeQuietly(remote, true);
        }
    }

    // ------------------------------------------------------------------ sending and drafts

    /**
     * Sends the message in the background. It shows in the chat list as sending at once, is
     * copied to the Sent folder once the server accepted it, and stays in the outbox for
     * {@link #resendMail} when sending failed, and for replies from the chat when no Sent folder
     * keeps it.
     */
    public void sendMessage(final MailAccount account, final MimeMessage message, final MessagingListener listener) {
        if (account == null || message == null) {
            MyLogger.getLogger().e("MessagingController: sendMessage without account or message");
            return;
        }
        final String localId = LOCAL_UID_PREFIX + UUID.randomUUID().toString();
        mSendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writeOutbox(account, localId, message);
                } catch (Exception e) {
                    MyLogger.getLogger().e("MessagingController: cannot keep unsent mail", e);
                }
                try {
                    String preview = MessageExtractor.getPreview(message.getMimeMessage());
                    MessageSender.getInstance().saveMailMessageToSend(
                            message.getRecipients(Message.RecipientType.TO),
                            message.getRecipients(Message.RecipientType.CC),
                            message.getRecipients(Message.RecipientType.BCC),
                            message.getSubject(), preview, message.getSentDate(), localId);
                } catch (Exception e) {
                    MyLogger.getLogger().w("MessagingController: cannot add mail to chat", e);
                }
                sendSynchronous(account, localId, message, listener);
            }
        });
    }

    private File outboxFile(MailAccount account, String localId) throws MessagingException {
        String name = localId.substring(LOCAL_UID_PREFIX.length()).replaceAll("[^A-Za-z0-9-]", "_");
        return new File(account.getLocalStore().getOutboxDirectory(), name + ".eml");
    }

    private void writeOutbox(MailAccount account, String localId, MimeMessage message)
            throws MessagingException, IOException {
        File file = outboxFile(account, localId);
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
            throw new IOException("Cannot create " + file.getParentFile());
        }
        OutputStream out = new FileOutputStream(file);
        try {
            message.writeTo(out);
        } finally {
            out.close();
        }
    }

    private void sendSynchronous(MailAccount account, String localId, MimeMessage message, MessagingListener listener) {
        showSendingNotification(0);
        Transport transport = null;
        try {
            transport = Transport.getInstance(mContext, account);
            transport.open();
            transport.sendMessage(message);
        } catch (Exception e) {
            MessagingException me = MailSessions.translate(e);
            handleFailure(account, "send", me);
            showSendingNotification(2);
            MessageDaoHelper.getInstance().updateMessageMailSendFailed(localId);
            for (MessagingListener l : getListeners(listener)) {
                l.sendMessageFailed(account, localId, me);
            }
            return;
        } finally {
            if (transport != null) {
                transport.close();
            }
        }
        String uid = null;
        if (!TextUtils.isEmpty(account.getSentFolderName())) {
            try {
                Flags flags = new Flags(Flags.Flag.SEEN);
                uid = appendToServerFolder(account, account.getSentFolderName(), message, flags);
                account.getLocalStore().getOrCreateFolder(account.getSentFolderName())
                        .storeFullMessage(uid, message, flags);
            } catch (Exception e) {
                MyLogger.getLogger().e("MessagingController: sent mail not copied to " + account.getSentFolderName(), e);
            }
        }
        final String chatId = uid != null ? uid : localId;
        final String oldId = localId;
        submitToAppExecutor(new Runnable() {
            @Override
            public void run() {
                MessageDaoHelper.getInstance().updateMessageMailStateSent(oldId, chatId);
            }
        });
        try {
            File file = outboxFile(account, localId);
            if (uid != null && file.exists() && !file.delete()) {
                MyLogger.getLogger().w("MessagingController: could not delete " + file);
            }
        } catch (MessagingException e) {
            MyLogger.getLogger().w("MessagingController: outbox not available", e);
        }
        showSendingNotification(1);
        post(new MailListChangeEvent());
        for (MessagingListener l : getListeners(listener)) {
            l.sendMessageFinished(account, localId, uid);
        }
    }

    /** 0 sending, 1 sent, 2 failed. */
    private void showSendingNotification(int state) {
        try {
            final NotificationManager nm = NotificationManager.getInstance();
            if (state == 0) {
                nm.showSendingMailNotify();
            } else if (state == 1) {
                nm.showSendingMailSuccessNotify();
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nm.clearMailSengdingNotification();
                    }
                }, 2000);
            } else {
                nm.showSendingMailFailNotify();
            }
        } catch (Exception e) {
            MyLogger.getLogger().w("MessagingController: cannot show sending notification", e);
        }
    }

    private void submitToAppExecutor(Runnable runnable) {
        RCSApp app = RCSApp.getInstance();
        if (app != null && app.getExecutorServices() != null) {
            // The chat row for the mail is written on this executor too, so the update follows it.
            app.getExecutorServices().submit(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Appends the message to a server folder (created when missing); returns its uid there.
     */
    private String appendToServerFolder(MailAccount account, String folderName, MimeMessage message, Flags flags)
            throws MessagingException, javax.mail.MessagingException {
        IMAPFolder folder = remoteStore(account).getFolder(folderName);
        if (!folder.exists() && !folder.create(javax.mail.Folder.HOLDS_MESSAGES)) {
            throw new MessagingException("Cannot create folder " + folderName);
        }
        javax.mail.internet.MimeMessage mime = message.getMimeMessage();
        mime.setFlags(flags, true);
        AppendUID[] result = folder.appendUIDMessages(new javax.mail.Message[]{mime});
        if (result != null && result.length > 0 && result[0] != null) {
            return String.valueOf(result[0].uid);
        }
        // Without UIDPLUS the new message is found by its Message-ID.
        String messageId = mime.getMessageID();
        if (messageId == null) {
            throw new MessagingException("Appended message has no Message-ID");
        }
        try {
            folder.open(javax.mail.Folder.READ_ONLY);
            javax.mail.Message[] found = folder.search(new MessageIDTerm(messageId));
            if (found == null || found.length == 0) {
                throw new MessagingException("Appended message not found in " + folderName);
            }
            return String.valueOf(folder.getUID(found[found.length - 1]));
        } finally {
            closeQuietly(folder, false);
        }
    }

    /**
     * Sends again a mail whose sending failed, identified by its chat packet id.
     */
    public void resendMail(final String packetId) {
        final MailAccount account = Preferences.getIntance(mContext).getDefaultAccount();
        if (account == null || packetId == null || !packetId.startsWith(LOCAL_UID_PREFIX)) {
            MyLogger.getLogger().e("MessagingController: cannot resend " + packetId);
            if (packetId != null) {
                mSendExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        MessageDaoHelper.getInstance().updateMessageMailSendFailed(packetId);
                    }
                });
            }
            return;
        }
        mSendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MimeMessage message;
                try {
                    InputStream in = new FileInputStream(outboxFile(account, packetId));
                    try {
                        message = MimeMessage.parse(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    MyLogger.getLogger().e("MessagingController: unsent mail " + packetId + " is not kept", e);
                    MessageDaoHelper.getInstance().updateMessageMailSendFailed(packetId);
                    return;
                }
                sendSynchronous(account, packetId, message, null);
            }
        });
    }

    /**
     * Stores a draft in the Drafts folder (on the server when reachable, else only here) and
     * removes the draft it replaces. Returns the stored draft, or null when it could not be
     * stored.
     */
    public Message saveDraft(MailAccount account, Message message, long existingDraftId) {
        if (account == null || message == null) {
            return null;
        }
        String drafts = !TextUtils.isEmpty(account.getDraftsFolderName()) ? account.getDraftsFolderName() : "Drafts";
        try {
            javax.mail.internet.MimeMessage mime = message.getMimeMessage();
            if (mime == null) {
                throw new MessagingException("Draft has no content");
            }
            MimeMessage draft = message instanceof MimeMessage ? (MimeMessage) message : new MimeMessage(mime);
            Flags flags = new Flags(Flags.Flag.SEEN);
            flags.add(Flags.Flag.DRAFT);
            String uid;
            try {
                uid = appendToServerFolder(account, drafts, draft, flags);
            } catch (Exception e) {
                MyLogger.getLogger().w("MessagingController: draft kept on this device only", e);
                uid = LOCAL_UID_PREFIX + UUID.randomUUID().toString();
            }
            LocalMessage saved = account.getLocalStore().getOrCreateFolder(drafts).storeFullMessage(uid, draft, flags);
            if (existingDraftId != -1 && existingDraftId != saved.getId()) {
                deleteDraftSynchronous(account, existingDraftId);
            }
            return saved;
        } catch (Exception e) {
            handleFailure(account, "saveDraft", MailSessions.translate(e));
            return null;
        }
    }

    /**
     * Local row id of a stored message, or -1.
     */
    public long getId(Message message) {
        if (message instanceof LocalMessage) {
            return ((LocalMessage) message).getId();
        }
        return -1;
    }

    public void deleteDraft(final MailAccount account, final long id) {
        execute("deleteDraft", new Runnable() {
            @Override
            public void run() {
                deleteDraftSynchronous(account, id);
            }
        });
    }

    private void deleteDraftSynchronous(MailAccount account, long id) {
        if (account == null) {
            return;
        }
        String drafts = !TextUtils.isEmpty(account.getDraftsFolderName()) ? account.getDraftsFolderName() : "Drafts";
        try {
            LocalFolder local = account.getLocalStore().getFolder(drafts);
            if (!local.exists()) {
                return;
            }
            local.open(Folder.OPEN_MODE_RW);
            LocalMessage draft = local.getMessageById(id);
            if (draft == null) {
                return;
            }
            List<String> uids = Collections.singletonList(draft.getUid());
            long[] serverUids = toLongUids(uids);
            if (serverUids.length > 0) {
                IMAPFolder remote = remoteStore(account).getFolder(drafts);
                try {
                    remote.open(javax.mail.Folder.READ_WRITE);
                    javax.mail.Message[] messages = nonNull(remote.getMessagesByUID(serverUids));
                    if (messages.length > 0) {
                        remote.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
                    }
                } finally {
                    closeQuietly(remote, true);
                }
            }
            local.deleteMessages(uids);
            post(new MailListChangeEvent());
        } catch (Exception e) {
            handleFailure(account, "deleteDraft", MailSessions.translate(e));
        }
    }

    // ------------------------------------------------------------------ chat bridge

    /**
     * Sends a short mail with this text to the contacts (from a mail chat without earlier mail).
     */
    public void quickSender(List<Contact> contacts, String text) {
        MailAccount account = Preferences.getIntance(mContext).getDefaultAccount();
        if (account == null || contacts == null) {
            MyLogger.getLogger().e("MessagingController: quickSender without mail account or contacts");
            return;
        }
        List<Address> to = new ArrayList<Address>();
        for (Contact c : contacts) {
            if (c != null && !TextUtils.isEmpty(c.getMail()) && !c.getMail().equalsIgnoreCase(account.getEmail())) {
                Address a = new Address(c.getMail(), c.getName());
                if (!to.contains(a)) {
                    to.add(a);
                }
            }
        }
        if (to.isEmpty()) {
            MyLogger.getLogger().e("MessagingController: quickSender without recipients");
            return;
        }
        sendQuick(account, to.toArray(new Address[to.size()]), new Address[0], quickSubject(text), text, null, null);
    }

    /**
     * Replies with this text to the mail with the given chat packet id: to the same recipients
     * when it was sent by the user, otherwise to its sender and the other recipients.
     */
    public void quickReply(String packetId, boolean isSent, String text) {
        MailAccount account = Preferences.getIntance(mContext).getDefaultAccount();
        if (account == null || packetId == null) {
            MyLogger.getLogger().e("MessagingController: quickReply without mail account");
            return;
        }
        String subject;
        String messageId;
        Address[] from;
        Address[] to;
        Address[] cc;
        MailMessages row = storedChatMail(account, packetId, isSent);
        if (row != null) {
            subject = row.getSubject();
            messageId = row.getMessage_id();
            from = Address.unpack(row.getSender_list());
            to = Address.unpack(row.getTo_list());
            cc = Address.unpack(row.getCc_list());
        } else {
            MimeMessage unsent = readOutbox(account, packetId);
            if (unsent == null) {
                MyLogger.getLogger().e("MessagingController: quickReply, mail " + packetId + " not found");
                return;
            }
            subject = unsent.getSubject();
            messageId = unsent.getMessageId();
            from = unsent.getFrom();
            to = unsent.getRecipients(Message.RecipientType.TO);
            cc = unsent.getRecipients(Message.RecipientType.CC);
        }
        List<Address> replyTo = new ArrayList<Address>();
        List<Address> replyCc = new ArrayList<Address>();
        if (isSent) {
            addAll(replyTo, to, account);
            addAll(replyCc, cc, account);
        } else {
            addAll(replyTo, from, account);
            addAll(replyTo, to, account);
            addAll(replyCc, cc, account);
            replyCc.removeAll(replyTo);
        }
        if (replyTo.isEmpty() && replyCc.isEmpty()) {
            MyLogger.getLogger().e("MessagingController: quickReply without recipients");
            return;
        }
        String base = subject != null ? subject : "";
        String replySubject = base.startsWith("回复:") ? base : "回复: " + base;
        sendQuick(account, replyTo.toArray(new Address[replyTo.size()]), replyCc.toArray(new Address[replyCc.size()]),
                replySubject, text, messageId, messageId);
    }

    private static void addAll(List<Address> target, Address[] addresses, MailAccount account) {
        if (addresses == null) {
            return;
        }
        for (Address a : addresses) {
            if (!a.getAddress().equalsIgnoreCase(account.getEmail()) && !target.contains(a)) {
                target.add(a);
            }
        }
    }

    /**
     * The stored mail of a chat row: received mail under its uid in the INBOX, sent mail in the
     * Sent folder (the same uid can stand in both folders).
     */
    private static MailMessages storedChatMail(MailAccount account, String uid, boolean isSent) {
        String folder = isSent ? account.getSentFolderName() : account.getInboxFolderName();
        try {
            LocalMessage stored = TextUtils.isEmpty(folder) ? null : account.getLocalStore().getFolder(folder).getMessage(uid);
            return stored != null ? stored.getRow() : null;
        } catch (MessagingException e) {
            return null; // no such local folder: the mail is only in the outbox
        }
    }

    private MimeMessage readOutbox(MailAccount account, String localId) {
        if (!localId.startsWith(LOCAL_UID_PREFIX)) {
            return null;
        }
        try {
            File file = outboxFile(account, localId);
            if (!file.isFile()) {
                return null;
            }
            InputStream in = new FileInputStream(file);
            try {
                return MimeMessage.parse(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            MyLogger.getLogger().w("MessagingController: cannot read unsent mail " + localId, e);
            return null;
        }
    }

    private static String quickSubject(String text) {
        String firstLine = text == null ? "" : text.trim();
        int newline = firstLine.indexOf('\n');
        if (newline >= 0) {
            firstLine = firstLine.substring(0, newline).trim();
        }
        if (firstLine.length() > QUICK_SUBJECT_LENGTH) {
            firstLine = firstLine.substring(0, QUICK_SUBJECT_LENGTH);
        }
        return firstLine;
    }

    private void sendQuick(MailAccount account, Address[] to, Address[] cc, String subject, String text,
                           String inReplyTo, String references) {
        try {
            MimeMessage message = new MessageBuilder(mContext)
                    .setSubject(subject)
                    .setTo(to)
                    .setCc(cc)
                    .setInReplyTo(inReplyTo)
                    .setReferences(references)
                    .setIdentity(account.getIdentity(0))
                    .setMessageFormat(SimpleMessageFormat.HTML)
                    .setText(text != null ? text.replace("\n", "\r\n") : "")
                    .build();
            sendMessage(account, message, null);
        } catch (MessagingException e) {
            MyLogger.getLogger().e("MessagingController: cannot build quick mail", e);
        }
    }

}
