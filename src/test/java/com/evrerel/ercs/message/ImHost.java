package com.evrerel.ercs.message;

import android.app.Activity;
import android.content.Intent;

import com.evrerel.ercs.AppHost;
import com.evrerel.ercs.BuildConfig;
import com.evrerel.ercs.app.event.main.XmppConnectionEvent;
import com.evrerel.ercs.common.utils.DESEncrypt_iv;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.service.MessageService;
import com.evrerel.ercs.stub.ApiServer;
import com.evrerel.ercs.stub.XmppServer;
import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.business.Login;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * IM for tests: starts the API and XMPP stand-ins, points the app and the SDK at them (ercs.api.host for the API,
 * CMChatConfig.ServerConfig.setAdapterHost for the SDK's imadapter, which then names the XMPP stand-in), logs a user
 * in through the login screen and runs the MessageService that the login started, and connects plain Smack clients as
 * other users. Usage:
 * <pre>
 *   public final ImHost im = new ImHost();      // a @Rule field; or ImHost.start() in @Before, im.stop() in @After
 *   long a = im.api.addUser(...); long corp = im.api.addCorp(..., a, b);
 *   Activity main = im.login("138...", "pw");           // app login, then the MessageService's IM login
 *   XMPPTCPConnection other = im.client("138...", "pw", corp, "Smack");  // another user (or another terminal
 *                                                                          // of the same one) as a plain Smack client
 * </pre>
 */
public final class ImHost extends org.junit.rules.ExternalResource {
    public final ApiServer api = new ApiServer();
    public final XmppServer xmpp = new XmppServer(api);
    public MessageService service;
    private org.robolectric.android.controller.ServiceController<MessageService> serviceController;

    /** As a test rule: started before each test, stopped after it. */
    public ImHost() {
    }

    public static ImHost start() throws Exception {
        ImHost h = new ImHost();
        h.before();
        return h;
    }

    @Override
    protected void before() throws Exception {
        api.start();
        xmpp.start();
        System.setProperty("ercs.api.host", api.getBaseUrl());
        AppHost.begin();
        // Statics outlive a test in Robolectric's sandbox: forget the last test's IM server and login.
        XMPPConnectionManager.getInstance().disconnect(null);
        Field login = Login.class.getDeclaredField("sInstance");
        login.setAccessible(true);
        login.set(null, null);
        CMChatConfig.ServerConfig.clear();
        // the SDK's log (Robolectric keeps it) tells why a login failed
        CMChatConfig.APPConfig.setDebuggerEnabled(true);
        CMChatConfig.ServerConfig.setAdapterHost("127.0.0.1:" + api.getPort());
    }

    @Override
    protected void after() {
        stop();
    }

    public void stop() {
        if (service != null) {
            try {
                serviceController.destroy();
            } catch (RuntimeException e) {
                // the service's logout may fail on what the test left; the connection is dropped below
            }
        }
        XMPPConnectionManager.getInstance().disconnect(null);
        xmpp.stop();
        api.stop();
    }

    /**
     * Runs a send while the XMPP stand-in waits, so that its answer comes after the send has returned, as over a
     * network: the senders mark the row "sending" after their send call, and an answer handled before would be
     * overwritten.
     */
    public void answerAfter(Runnable send) {
        synchronized (xmpp) {
            send.run();
        }
    }

    /** The password login from the start screen; then runs the MessageService it started and waits for the IM login. */
    public Activity login(String phone, String password) {
        Activity main = AppHost.awaitNext(AppHost.loginScreen(phone, password));
        startService();
        return main;
    }

    /** Runs the MessageService that the app asked to start and waits until the IM session is online and synced. */
    public MessageService startService() {
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            throw new AssertionError("the app started no MessageService");
        }
        final String user = intent.getStringExtra(MessageService.XMPP_USER_NAME);
        // the login callback may post from the SDK's thread before the service's start returns: listen first
        LoggedIn loggedIn = new LoggedIn();
        EventBus.getDefault().register(loggedIn);
        try {
            serviceController = Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
            service = serviceController.get();
            // XmppConnectionEvent 3 comes from the service's login callback, after it attached its listeners; the
            // conversation sync time is stored once the login's history sync is through
            AppHost.waitFor("IM login of " + user, () -> loggedIn.done && xmpp.isOnline(user)
                    && AccountManager.getInstance().getAccount().getSyncConvModified() > 0);
        } catch (AssertionError e) {
            // which step did not come: the service's login event, the server's session, or the first sync
            // (the service posts event 1 when the login failed)
            throw new AssertionError(e.getMessage() + " (login events " + loggedIn.types + ", online " + xmpp.isOnline(user)
                    + ", synced " + AccountManager.getInstance().getAccount().getSyncConvModified() + ", IM password still valid "
                    + api.isImLoginValid(Long.parseLong(user.split("_")[0]), Long.parseLong(user.split("_")[1]), intent.getStringExtra(MessageService.XMPP_USER_PASSWORD)) + ", "
                    + org.robolectric.shadows.ShadowLog.getLogsForTag("YiQi").stream().map(l -> l.msg)
                    .filter(m -> m.contains("[Login:]")).collect(java.util.stream.Collectors.toList()) + ")");
        } finally {
            EventBus.getDefault().unregister(loggedIn);
        }
        return service;
    }

    public static class LoggedIn {
        volatile boolean done;
        final java.util.List<Integer> types = new java.util.concurrent.CopyOnWriteArrayList<>();

        public void onEvent(XmppConnectionEvent event) {
            types.add(event.getType());
            if (event.getType() == 3) done = true;
        }
    }

    /** The refresh token (the IM password) of a fresh API login. */
    public String refreshToken(String phone, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(api.getBaseUrl() + "/login/oauth/token").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "grant_type=password&username=" + URLEncoder.encode(DESEncrypt_iv.encrypt(phone), "UTF-8")
                + "&password=" + URLEncoder.encode(DESEncrypt_iv.encrypt(password), "UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return com.alibaba.fastjson.JSON.parseObject(s.next()).getString("refresh_token");
        }
    }

    /** A plain Smack client logged in as the user (phone) in the corp, with the given resource. */
    public XMPPTCPConnection client(String phone, String password, long corpId, String resource) throws Exception {
        ApiServer.User u = api.findUserByPhone(phone);
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", xmpp.getPort());
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPTCPConnection c = new XMPPTCPConnection(config);
        c.connect();
        c.login(imUser(u.id, corpId) + "#" + BuildConfig.KEY_CMCC, refreshToken(phone, password), resource);
        return c;
    }

    /** The stored message (app database) whose content is {@code text}, or null. */
    public static com.evrerel.ercs.app.db.bean.Message stored(String text) {
        for (Object o : com.evrerel.ercs.app.db.daohelper.MessageDaoHelper.getInstance().getAllData()) {
            com.evrerel.ercs.app.db.bean.Message m = (com.evrerel.ercs.app.db.bean.Message) o;
            if (text.equals(m.getContent())) return m;
        }
        return null;
    }

    /** How many stored messages have {@code text} as content. */
    public static int storedCount(String text) {
        int n = 0;
        for (Object o : com.evrerel.ercs.app.db.daohelper.MessageDaoHelper.getInstance().getAllData()) {
            if (text.equals(((com.evrerel.ercs.app.db.bean.Message) o).getContent())) n++;
        }
        return n;
    }

    /** A chat message from a plain client to a user or (type groupchat) a group JID. */
    public static void send(XMPPTCPConnection from, String to, org.jivesoftware.smack.packet.Message.Type type, String body) throws Exception {
        org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(to, type);
        m.setBody(body);
        from.sendPacket(m);
    }

    public static String imUser(long userId, long corpId) {
        return userId + "_" + corpId;
    }

    /** The bare JID of an IM user on the stand-in. */
    public static String jid(long userId, long corpId) {
        return imUser(userId, corpId) + "#" + BuildConfig.KEY_CMCC + "@" + XmppServer.DOMAIN;
    }
}
