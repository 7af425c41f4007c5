package com.evrerel.ercs.k9mail_library.store;

import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.k9mail_library.ServerSettings;
import com.evrerel.ercs.k9mail_library.Store;
import com.sun.mail.imap.IMAPFolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.mail.Folder;
import javax.mail.Session;

/**
 * The account's IMAP server, reached through JavaMail. One logged-in connection is kept and
 * re-opened when it drops; folders are opened per operation by the caller.
 */
public class RemoteStore extends Store {

    /**
     * A selectable server folder and its RFC 6154 special use ("\Sent", "\Drafts", ...) if the
     * server announced one.
     */
    public static class FolderInfo {
        public final String name;
        public final String specialUse;

        FolderInfo(String name, String specialUse) {
            this.name = name;
            this.specialUse = specialUse;
        }
    }

    private static final String[] SPECIAL_USES = {"\\Sent", "\\Drafts", "\\Trash", "\\Junk", "\\Archive"};

    private final ServerSettings mSettings;
    private javax.mail.Store mStore;

    public static String createStoreUri(ServerSettings settings) {
        return MailSessions.createUri("imap", settings);
    }

    public static ServerSettings decodeStoreUri(String uri) throws MessagingException {
        return MailSessions.decodeUri(ServerSettings.Type.IMAP, "imap", uri);
    }

    public RemoteStore(ServerSettings settings) {
        this.mSettings = settings;
    }

    public ServerSettings getSettings() {
        return mSettings;
    }

    @Override
    public void checkSettings() throws MessagingException {
        javax.mail.Store store = connect();
        try {
            // Selecting INBOX proves the login can use mail, not only authenticate.
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            inbox.close(false);
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        } finally {
            try {
                store.close();
            } catch (javax.mail.MessagingException e) {
                MyLogger.getLogger().w("RemoteStore: close after check failed", e);
            }
        }
    }

    private javax.mail.Store connect() throws MessagingException {
        Session session = MailSessions.createSession(mSettings);
        try {
            javax.mail.Store store = session.getStore("imap");
            String[] at = MailSessions.connectAddress(mSettings);
            store.connect(at[0], Integer.parseInt(at[1]), mSettings.username, mSettings.password);
            return store;
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        }
    }

    /**
     * The shared logged-in connection, opened on first use or after it was lost.
     */
    public synchronized javax.mail.Store getStore() throws MessagingException {
        if (mStore == null || !mStore.isConnected()) {
            mStore = connect();
        }
        return mStore;
    }

    /**
     * A folder handle on the shared connection; the caller opens and closes it.
     */
    public IMAPFolder getFolder(String name) throws MessagingException {
        try {
            return (IMAPFolder) getStore().getFolder(name);
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        }
    }

    /**
     * All folders that can hold messages, INBOX included.
     */
    public List<FolderInfo> listFolders() throws MessagingException {
        List<FolderInfo> result = new ArrayList<FolderInfo>();
        try {
            Folder[] folders = getStore().getDefaultFolder().list("*");
            boolean hasInbox = false;
            for (Folder f : folders) {
                String specialUse = null;
                boolean selectable = true;
                if (f instanceof IMAPFolder) {
                    String[] attributes = ((IMAPFolder) f).getAttributes();
                    if (attributes != null) {
                        for (String attr : attributes) {
                            if ("\\Noselect".equalsIgnoreCase(attr) || "\\NonExistent".equalsIgnoreCase(attr)) {
                                selectable = false;
                            }
                            for (String use : SPECIAL_USES) {
                                if (use.equalsIgnoreCase(attr)) {
                                    specialUse = use;
                                }
                            }
                        }
                    }
                }
                if (!selectable) {
                    continue;
                }
                String name = f.getFullName();
                if ("INBOX".equals(name.toUpperCase(Locale.US))) {
                    name = "INBOX";
                    hasInbox = true;
                }
                result.add(new FolderInfo(name, specialUse));
            }
            if (!hasInbox) {
                result.add(0, new FolderInfo("INBOX", null));
            }
        } catch (javax.mail.MessagingException e) {
            throw MailSessions.translate(e);
        }
        return result;
    }

    public synchronized void close() {
        if (mStore != null) {
            try {
                mStore.close();
            } catch (javax.mail.MessagingException e) {
                MyLogger.getLogger().w("RemoteStore: close failed", e);
            }
            mStore = null;
        }
    }
}
