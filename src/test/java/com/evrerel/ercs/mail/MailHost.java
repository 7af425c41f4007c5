package com.evrerel.ercs.mail;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.Switch;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.R;
import com.evrerel.ercs.stub.ApiServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper for the mail jobs: the API stand-in, GreenMail on loopback (ports chosen at start), the app's
 * password login, and the way from the main tabs to the mail login screen and on to the mail list.
 */
public final class MailHost extends org.junit.rules.ExternalResource {
    public static final String ADDRESS = "alice@ercs.test";
    public static final String PASSWORD = "mailpw1";

    public final ApiServer api = new ApiServer();
    public final GreenMail mail = new GreenMail(new ServerSetup[]{
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort(),
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort()});

    public com.icegreen.greenmail.user.GreenMailUser user;

    /** Puts a plain text mail from bob into the user's INBOX on the server. */
    public void deliver(String subject, String body) throws Exception {
        user.deliver(com.icegreen.greenmail.util.GreenMailUtil.createTextEmail(ADDRESS, "bob@ercs.test", subject, body,
                mail.getSmtp().getServerSetup()));
    }

    /** Puts a mail from bob with a text attachment into the user's INBOX on the server. */
    public void deliverWithAttachment(String subject, String body, String fileName, String fileText) throws Exception {
        javax.mail.internet.MimeMessage message = com.icegreen.greenmail.util.GreenMailUtil.newMimeMessage("");
        message.setFrom("bob@ercs.test");
        message.setRecipients(javax.mail.Message.RecipientType.TO, ADDRESS);
        message.setSubject(subject, "UTF-8");
        javax.mail.internet.MimeMultipart parts = new javax.mail.internet.MimeMultipart();
        javax.mail.internet.MimeBodyPart text = new javax.mail.internet.MimeBodyPart();
        text.setText(body, "UTF-8");
        parts.addBodyPart(text);
        javax.mail.internet.MimeBodyPart file = new javax.mail.internet.MimeBodyPart();
        // sent as most mail programs send a file: application/octet-stream with its name
        file.setDataHandler(new javax.activation.DataHandler(new javax.mail.util.ByteArrayDataSource(
                fileText.getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/octet-stream")));
        file.setFileName(fileName);
        file.setDisposition(javax.mail.Part.ATTACHMENT);
        parts.addBodyPart(file);
        message.setContent(parts);
        message.saveChanges();
        user.deliver(message);
    }

    /** The server's flags of the mail with this subject in the user's folder {@code folder}. */
    public javax.mail.Flags serverFlags(String folder, String subject) {
        try {
            for (com.icegreen.greenmail.store.StoredMessage m : messages(folder)) {
                if (subject.equals(m.getMimeMessage().getSubject())) {
                    return m.getFlags();
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return new javax.mail.Flags();
    }

    /** Creates folder {@code folder} on the server and puts a mail from bob with this subject into it. */
    public void deliverTo(String folder, String subject) throws Exception {
        com.icegreen.greenmail.imap.ImapHostManager imap = mail.getManagers().getImapHostManager();
        com.icegreen.greenmail.store.MailFolder box = imap.getFolder(user, folder);
        if (box == null) {
            box = imap.createMailbox(user, folder);
        }
        box.store(com.icegreen.greenmail.util.GreenMailUtil.createTextEmail(ADDRESS, "bob@ercs.test", subject, "正文",
                mail.getSmtp().getServerSetup()));
    }

    /** Taps the row of the first list on screen that shows {@code text}. */
    public static void tapListRow(Activity activity, String text) {
        tapListRow(activity.getWindow().getDecorView(), text);
    }

    /** Taps the row that shows {@code text} in the list of the dialog shown last. */
    public static void tapDialogRow(String text) {
        tapListRow(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static void tapListRow(android.view.View root, String text) {
        ShadowLooper.idleMainLooper(17, java.util.concurrent.TimeUnit.MILLISECONDS);
        android.widget.ListView list = findList(root);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            if (collectText(row).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\"");
    }

    private static String collectText(android.view.View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            out.append(collectText(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static android.widget.ListView findList(android.view.View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.widget.ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The subjects in the server INBOX of {@code address} (GreenMail makes the user on first delivery). */
    public java.util.List<String> inboxSubjects(String address) {
        java.util.List<String> subjects = new java.util.ArrayList<String>();
        try {
            com.icegreen.greenmail.user.GreenMailUser owner = mail.getUserManager().getUserByEmail(address);
            if (owner != null) {
                for (com.icegreen.greenmail.store.StoredMessage m : new java.util.ArrayList<com.icegreen.greenmail.store.StoredMessage>(
                        mail.getManagers().getImapHostManager().getInbox(owner).getMessages())) {
                    subjects.add(m.getMimeMessage().getSubject());
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return subjects;
    }

    /** A copy of the mails in the user's server folder (none when it does not exist); the server's list copies itself under its own lock. */
    private java.util.List<com.icegreen.greenmail.store.StoredMessage> messages(String folder) {
        com.icegreen.greenmail.store.MailFolder box = mail.getManagers().getImapHostManager().getFolder(user, folder);
        return box == null ? java.util.Collections.<com.icegreen.greenmail.store.StoredMessage>emptyList()
                : new java.util.ArrayList<com.icegreen.greenmail.store.StoredMessage>(box.getMessages());
    }

    /** The subjects in the user's server folder {@code folder} (empty when it does not exist). */
    public java.util.List<String> folderSubjects(String folder) {
        java.util.List<String> subjects = new java.util.ArrayList<String>();
        try {
            for (com.icegreen.greenmail.store.StoredMessage m : messages(folder)) {
                subjects.add(m.getMimeMessage().getSubject());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return subjects;
    }

    /** Clicks the view showing {@code text} in the dialog shown last. */
    public static void clickInDialog(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.view.View view = findText(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in the dialog");
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static android.view.View findText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps row {@code row} (0 = first mail) of the mail list. */
    public static void tapRow(Activity list, int row) {
        android.widget.ListView view = (android.widget.ListView) list.findViewById(R.id.mListView);
        int position = row + view.getHeaderViewsCount();
        view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position, view.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    public MailHost start() throws Exception {
        api.start();
        System.setProperty("ercs.api.host", api.getBaseUrl());
        mail.start();
        user = mail.setUser(ADDRESS, ADDRESS, PASSWORD);
        // ViewUtil.canClick remembers the last tap of an earlier test on another clock
        java.lang.reflect.Field last = com.evrerel.ercs.common.utils.ViewUtil.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.set(null, -1L);
        // the mail singletons keep the accounts and context of an earlier test's application
        for (Class<?> type : new Class<?>[]{com.evrerel.ercs.mail.preferences.Preferences.class,
                com.evrerel.ercs.mail.controller.MessagingController.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AppHost.begin();
        return this;
    }

    private final java.util.List<java.net.ServerSocket> relays = new java.util.ArrayList<java.net.ServerSocket>();

    /**
     * Serves the servers named after the address (imap.ercs.test:993 and smtp.ercs.test:465, TLS) through the setting
     * ercs.mail.servers: TLS relays with GreenMail's certificate in front of GreenMail's IMAP/SMTP (GreenMail's own
     * IMAPS/SMTPS do not start under Robolectric's TLS provider), the certificate trusted for them as a user trusts one.
     */
    public void serveAddressServers() throws Exception {
        serveAddressServers("ercs.test");
    }

    /** As {@link #serveAddressServers()}, for the servers named after an address at {@code domain}. */
    public void serveAddressServers(String domain) throws Exception {
        java.security.KeyStore keys = new com.icegreen.greenmail.util.DummySSLServerSocketFactory().getKeyStore();
        System.setProperty("ercs.mail.servers", "imap." + domain + ":993=127.0.0.1:" + tlsRelay(keys, mail.getImap().getPort())
                + ",smtp." + domain + ":465=127.0.0.1:" + tlsRelay(keys, mail.getSmtp().getPort()));
        java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) keys.getCertificate(keys.aliases().nextElement());
        com.evrerel.ercs.k9mail_library.ssl.LocalKeyStore.getInstance().addCertificate("imap." + domain, 993, cert);
        com.evrerel.ercs.k9mail_library.ssl.LocalKeyStore.getInstance().addCertificate("smtp." + domain, 465, cert);
    }

    private int tlsRelay(java.security.KeyStore keys, int port) throws Exception {
        javax.net.ssl.KeyManagerFactory km = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, "changeit".toCharArray());
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), null, null);
        java.net.ServerSocket server = tls.getServerSocketFactory().createServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        relays.add(server);
        daemon(() -> {
            while (true) {
                java.net.Socket in = server.accept();
                java.net.Socket out = new java.net.Socket("127.0.0.1", port);
                daemon(() -> pipe(in, out));
                daemon(() -> pipe(out, in));
            }
        });
        return server.getLocalPort();
    }

    private interface Io {
        void run() throws Exception;
    }

    private static void daemon(Io io) {
        Thread thread = new Thread(() -> {
            try {
                io.run();
            } catch (Exception ignored) {
                // the relay or a connection was closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void pipe(java.net.Socket from, java.net.Socket to) throws Exception {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.getInputStream().read(buffer)) > 0; ) {
                to.getOutputStream().write(buffer, 0, n);
                to.getOutputStream().flush();
            }
        } finally {
            from.close();
            to.close();
        }
    }

    @Override
    protected void before() throws Throwable {
        start();
    }

    @Override
    protected void after() {
        try {
            stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() throws Exception {
        System.clearProperty("ercs.mail.servers");
        for (java.net.ServerSocket relay : relays) {
            relay.close();
        }
        mail.stop();
        api.stop();
        // the bus is static: screens of this test must not answer the next test's events
        java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Logs in to the app and walks menu → settings → account → mail → "other mail" to the mail login screen. */
    public Activity mailLoginScreen() {
        long uid = api.addUser("13800000001", "secret1", "张三");
        api.addCorp("示例公司", uid);
        Activity main = AppHost.awaitNext(AppHost.loginScreen("13800000001", "secret1"));
        tap(main, R.id.rl_menu_left_set);
        Activity settings = AppHost.next(main);
        tap(settings, R.id.rl_account_and_safe);
        Activity account = AppHost.next(settings);
        tap(account, R.id.ll_account_change_email);
        Activity choose = AppHost.next(AppHost.next(account));
        tap(choose, R.id.mail_other_rl);
        return AppHost.next(choose);
    }

    /** True once {@code activity} shows {@code text}; lets a frame pass first so lists lay out their rows. */
    public static boolean shows(Activity activity, String text) {
        ShadowLooper.idleMainLooper(17, java.util.concurrent.TimeUnit.MILLISECONDS);
        return AppHost.screen(activity).contains(text);
    }

    /** Taps the view {@code id} a second after the last tap (ViewUtil.canClick drops quicker taps). */
    public static void tap(Activity activity, int id) {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        activity.findViewById(id).performClick();
    }

    /** Types address and password on the mail login screen and taps the login button. */
    public static void typeLogin(Activity login, String address, String password) {
        ((EditText) login.findViewById(R.id.et_login_account)).setText(address);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login_mail).performClick();
    }

    /** On the manual server settings screen: points both servers at GreenMail without SSL and saves. */
    public void enterServers(Activity setup) {
        ((Switch) setup.findViewById(R.id.switch_imap_SSL)).setChecked(false);
        ((Switch) setup.findViewById(R.id.switch_smtp_SSL)).setChecked(false);
        ((EditText) setup.findViewById(R.id.et_imap_server)).setText("127.0.0.1");
        ((EditText) setup.findViewById(R.id.et_imap_port)).setText(String.valueOf(mail.getImap().getPort()));
        ((EditText) setup.findViewById(R.id.et_smtp_server)).setText("127.0.0.1");
        ((EditText) setup.findViewById(R.id.et_smtp_port)).setText(String.valueOf(mail.getSmtp().getPort()));
        toolbarMenu(setup, R.id.action_save);
    }

    /** Hands the result {@code child} finished with back to {@code parent}, which started it for a result. */
    public static void deliverResult(Activity parent, Activity child) {
        Shadows.shadowOf(parent).receiveResult(child.getIntent(), Shadows.shadowOf(child).getResultCode(),
                Shadows.shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Taps the toolbar menu item {@code id} of {@code activity}. */
    public static void toolbarMenu(Activity activity, int id) {
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** From the mail login screen to the mail list: login fails on the default hosts, manual settings, login again. */
    public Activity loginToMailList(Activity login) {
        typeLogin(login, ADDRESS, PASSWORD);
        Activity setup = AppHost.awaitNext(login);
        enterServers(setup);
        deliverResult(login, setup);
        EmailBound bound = new EmailBound();
        de.greenrobot.event.EventBus.getDefault().register(bound);
        login.findViewById(R.id.btn_login_mail).performClick();
        // as on a device, the address is bound at the server (which clears old mail data) before the list opens
        AppHost.waitFor("the address bound at the server", () -> bound.seen);
        de.greenrobot.event.EventBus.getDefault().unregister(bound);
        return AppHost.awaitNext(login);
    }

    /** Notes MailLoginActivity's AccountUpdateEvent(5): the server took the address and local mail data was reset. */
    public static class EmailBound {
        volatile boolean seen;

        public void onEvent(com.evrerel.ercs.app.event.main.AccountUpdateEvent event) {
            seen |= event.getRequest_type() == 5;
        }
    }
}
