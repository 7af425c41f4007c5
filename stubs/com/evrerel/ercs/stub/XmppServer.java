/*
 * Stand-in for the IM server (the XMPP server of com.selrilin.sdk, the modified dialect): a small
 * XMPP server on 127.0.0.1 written on plain sockets, for tests and the local start. It does:
 * - stream, SASL PLAIN with user "uid_corp#appkey" and the user's current refresh token (checked
 *   against ApiServer), resource bind (a second login with the same resource ends the first with
 *   the stream error conflict), session, empty roster, presence, ping;
 * - 1:1 chat: every message gets a guid (time-ordered, see SdkUtils.restoreGuidToTime) and a
 *   timestamp, goes to the recipient's sessions, is kept in the history (HMS syncmessage /
 *   selectchat, served by ImApi) and is answered to the sender with
 *   <received xmlns="urn:xmpp:receipts" id="PID" guid="G"/>; a recipient who is offline gets it at
 *   the next login through the history sync; the sender's other terminals get a copy whose forward
 *   attribute names the peer (group copies: the sending terminal);
 * - groups kept by the server (no presence join): create (muc#owner + jabber:x:data form, answer
 *   <uri>gid#appkey</uri>, members told with x roomcreated), group messages from members reflected
 *   to every member (the sender too, same id) from "room/uid nick" with a guid, rename (x
 *   set-natural-name), invite / kick / quit (muc#admin items; muc#user notices newmember, bekicked,
 *   exited with the actor), owner handover (muc#admin item affiliation owner; notice newowner), room name / owner /
 *   properties queries, disco#items of the user's
 *   groups;
 * - pushsilence (set) and jabber:iq:silence (get) lists;
 * - conversation_readed / conversation_delete receipts to conversation@domain are passed to the
 *   user's other sessions and remembered for ImApi's conversation list.
 */
package com.evrerel.ercs.stub;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppServer {

    /** The XMPP domain; the SDK learns it from the stream. */
    public static final String DOMAIN = "127.0.0.1";
    public static final String GROUP_DOMAIN = "group." + DOMAIN;

    /** A parsed XML element. */
    public static class El {
        public final String name;
        public String ns;
        public final Map<String, String> attrs = new LinkedHashMap<String, String>();
        public final List<El> children = new ArrayList<El>();
        public String text = "";

        public El(String name, String ns) {
            this.name = name;
            this.ns = ns;
        }

        public String attr(String n) {
            return attrs.get(n);
        }

        public El attr(String n, Object v) {
            if (v != null) attrs.put(n, String.valueOf(v));
            return this;
        }

        public El child(String n) {
            for (El c : children) if (c.name.equals(n)) return c;
            return null;
        }

        public El add(El c) {
            children.add(c);
            return this;
        }

        public El text(String t) {
            text = t == null ? "" : t;
            return this;
        }

        public String childText(String n) {
            El c = child(n);
            return c == null ? null : c.text;
        }

        public String xml(String parentNs) {
            StringBuilder b = new StringBuilder("<").append(name);
            if (ns != null && !ns.equals(parentNs)) b.append(" xmlns=\"").append(esc(ns)).append('"');
            for (Map.Entry<String, String> a : attrs.entrySet()) {
                b.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
            }
            if (children.isEmpty() && text.isEmpty()) return b.append("/>").toString();
            b.append('>').append(esc(text));
            for (El c : children) b.append(c.xml(ns));
            return b.append("</").append(name).append('>').toString();
        }

        @Override
        public String toString() {
            return xml("jabber:client");
        }
    }

    /** A group kept by the server. */
    public static class Room {
        public final String id;
        public String name;
        public String owner;
        /** Bare JID (lower case) -> nick. */
        public final Map<String, String> members = new LinkedHashMap<String, String>();
        public final long created = System.currentTimeMillis();

        Room(String id) {
            this.id = id;
        }

        public String jid() {
            return id + "#" + appKeyOf(owner) + "@" + GROUP_DOMAIN;
        }
    }

    /** One message as kept for the history: the stanza as routed, and who may read it. */
    public static class Stored {
        public final long guid;
        public final String xml;
        public final String from;
        /** The peer user (bare, lower case) for 1:1 messages, or the room id for group messages. */
        public final String to;
        public final boolean group;
        public final Set<String> readers = new LinkedHashSet<String>();

        Stored(long guid, String xml, String from, String to, boolean group) {
            this.guid = guid;
            this.xml = xml;
            this.from = from;
            this.to = to;
            this.group = group;
        }
    }

    private final ApiServer api;
    private final int requestedPort;
    private ServerSocket serverSocket;
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    public final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    public final List<Stored> history = new ArrayList<Stored>();
    /** Bare JID of the user -> silenced JIDs (users or rooms, lower case). */
    public final Map<String, Set<String>> silenced = new HashMap<String, Set<String>>();
    /** User name ("uid_corp#key", lower case) -> conversation -> status (0 hidden, 1 shown, 2 top). */
    public final Map<String, Map<String, Integer>> conversationStatus = new HashMap<String, Map<String, Integer>>();
    /** User name -> conversation -> last read guid. */
    public final Map<String, Map<String, Long>> lastRead = new HashMap<String, Map<String, Long>>();
    private long lastGuidMillis;
    private long guidSeq;
    private long roomIds = 100;

    public XmppServer(ApiServer api) {
        this(api, 0);
    }

    public XmppServer(ApiServer api, int port) {
        this.api = api;
        this.requestedPort = port;
        api.im.xmpp = this;
    }

    // ---------------------------------------------------------------- lifecycle

    public synchronized XmppServer start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread("xmpp-server-accept") {
            @Override
            public void run() {
                ServerSocket ss = serverSocket;
                while (ss != null && !ss.isClosed()) {
                    try {
                        Socket s = ss.accept();
                        Session session = new Session(s);
                        sessions.add(session);
                        Thread r = new Thread(session, "xmpp-server-session");
                        r.setDaemon(true);
                        r.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return this;
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        serverSocket = null;
        for (Session s : sessions) s.close();
        sessions.clear();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** "127.0.0.1:port", the form the imadapter parameters use. */
    public String getAddress() {
        return "127.0.0.1:" + getPort();
    }

    /** Whether the user ("uid_corp") has a bound, available session. */
    public boolean isOnline(String userName) {
        for (Session s : sessions) {
            if (s.available && s.bare != null && s.bare.startsWith(userName.toLowerCase(Locale.US) + "#")) return true;
        }
        return false;
    }

    /**
     * A public-account push (what CMPacketListener reads as a system message): a message from pubacct.DOMAIN whose body
     * is &lt;msg&gt;&lt;msgbiztype&gt;TYPE&lt;/msgbiztype&gt;&lt;msg_content&gt;CONTENT&lt;/msg_content&gt;&lt;/msg&gt;, sent
     * to the bound sessions of the user ("uid_corp"); offline users miss it.
     */
    public synchronized void pushSystem(String userName, String bizType, String content) {
        String body = "<msg><msgbiztype>" + esc(bizType) + "</msgbiztype><msgid>" + nextGuid() + "</msgid><msg_content>"
                + esc(content) + "</msg_content></msg>";
        El out = new El("message", "jabber:client").attr("from", "pubacct." + DOMAIN).attr("type", "chat")
                .attr("timestamp", System.currentTimeMillis());
        out.add(new El("body", null).text(body));
        for (Session s : sessions) {
            if (s.bound && s.bare != null && s.bare.startsWith(userName.toLowerCase(Locale.US) + "#")) {
                s.send(copyTo(out, s.full).toString());
            }
        }
    }

    /**
     * Ends the user's ("uid_corp") sessions with a stream error made of these condition elements (and a text when not
     * null), as the server does for an account disabled or refused while connected: ("reconect", "account-disabled"),
     * ("reconect", "not-authorized"), or ("not-authorized") with the reason.
     */
    public synchronized void endSessions(String userName, String text, String... conditions) {
        StringBuilder b = new StringBuilder("<stream:error>");
        for (String c : conditions) b.append('<').append(c).append(" xmlns='urn:ietf:params:xml:ns:xmpp-streams'/>");
        if (text != null) b.append("<text xmlns='urn:ietf:params:xml:ns:xmpp-streams'>").append(esc(text)).append("</text>");
        b.append("</stream:error></stream:stream>");
        for (Session s : sessions) {
            if (s.bound && s.bare != null && s.bare.startsWith(userName.toLowerCase(Locale.US) + "#")) {
                s.send(b.toString());
                s.close();
            }
        }
    }

    /**
     * A group message that the API sends for a member (a JiMao): body and extra as the app would send them, kept for
     * the history and delivered to the other members (the sender's app stores its copy from the API's answer).
     * Returns its guid.
     */
    public synchronized long groupMessageFrom(String userName, String groupId, String id, String body, String extra) {
        Room room = roomOf(groupId);
        String fromBare = null;
        for (String m : room.members.keySet()) {
            if (userOf(m).equals(userName.toLowerCase(Locale.US))) fromBare = m;
        }
        long guid = nextGuid();
        El out = new El("message", "jabber:client").attr("id", id).attr("from", groupFrom(room, fromBare)).attr("to", room.jid())
                .attr("type", "groupchat").attr("guid", guid).attr("timestamp", System.currentTimeMillis());
        out.add(new El("body", null).text(body));
        out.add(new El("x", "jabber:x:message:extraData").add(new El("extra", null).text(extra)));
        Stored st = new Stored(guid, out.toString(), fromBare, room.id, true);
        st.readers.addAll(room.members.keySet());
        history.add(st);
        for (String m : room.members.keySet()) {
            if (!m.equals(fromBare)) deliver(m, out);
        }
        return guid;
    }

    public synchronized Room room(String id) {
        return rooms.get(id.toLowerCase(Locale.US));
    }

    // ---------------------------------------------------------------- helpers

    static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static String bare(String jid) {
        if (jid == null) return null;
        int slash = jid.indexOf('/');
        return (slash < 0 ? jid : jid.substring(0, slash)).toLowerCase(Locale.US);
    }

    static String node(String jid) {
        String b = bare(jid);
        int at = b.indexOf('@');
        return at < 0 ? b : b.substring(0, at);
    }

    static String appKeyOf(String jid) {
        String n = node(jid);
        int h = n.indexOf('#');
        return h < 0 ? "" : n.substring(h + 1);
    }

    /** "uid_corp" of a JID or user name. */
    static String userOf(String jid) {
        String n = node(jid);
        int h = n.indexOf('#');
        return h < 0 ? n : n.substring(0, h);
    }

    /** A time-ordered id as SdkUtils.restoreGuidToTime reads it: ms since 2013-02-25 above 18 bits. */
    synchronized long nextGuid() {
        long now = System.currentTimeMillis();
        if (now == lastGuidMillis) {
            guidSeq++;
        } else {
            lastGuidMillis = now;
            guidSeq = 0;
        }
        return ((now - 1361753741828L) << 18) | (guidSeq & 0x3ffff);
    }

    private String displayName(String bareJid) {
        String user = userOf(bareJid);
        int us = user.indexOf('_');
        try {
            long uid = Long.parseLong(us < 0 ? user : user.substring(0, us));
            // read without the API's lock: its handlers take this server's lock (ImApi)
            ApiServer.User u = api.users.get(uid);
            if (u != null && u.name != null) return u.name;
        } catch (NumberFormatException ignored) {
        }
        return user;
    }

    private List<Session> sessionsOf(String bareJid) {
        List<Session> list = new ArrayList<Session>();
        for (Session s : sessions) {
            if (s.bound && bareJid.equals(s.bare)) list.add(s);
        }
        return list;
    }

    private void deliver(String bareJid, El stanza) {
        for (Session s : sessionsOf(bareJid)) {
            El copy = copyTo(stanza, s.full);
            s.send(copy.toString());
        }
    }

    private static El copyTo(El stanza, String to) {
        El c = new El(stanza.name, stanza.ns);
        c.attrs.putAll(stanza.attrs);
        c.attrs.put("to", to);
        c.children.addAll(stanza.children);
        c.text = stanza.text;
        return c;
    }

    private boolean checkLogin(String user, String password) {
        // user: uid_corp#appkey
        String name = userOf(user);
        int us = name.indexOf('_');
        if (us < 0 || password == null) return false;
        try {
            long uid = Long.parseLong(name.substring(0, us));
            long corp = Long.parseLong(name.substring(us + 1));
            return api.isImLoginValid(uid, corp, password);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- stanzas

    private synchronized void onMessage(Session from, El msg) {
        String to = msg.attr("to");
        String type = msg.attr("type");
        if (to == null) return;
        String toBare = bare(to);
        El receipt = msg.child("received");
        if (toBare.equals(DOMAIN)) {
            return; // the client's acknowledgements (urn:cmcc:xmpp:receipts)
        }
        if (toBare.startsWith("conversation@")) {
            conversationSync(from, msg, receipt);
            return;
        }
        if (toBare.endsWith("@" + GROUP_DOMAIN)) {
            groupMessage(from, msg);
            return;
        }
        if (toBare.endsWith("@pubacct." + DOMAIN)) {
            return;
        }
        // 1:1
        long guid = nextGuid();
        El out = new El("message", "jabber:client");
        out.attrs.putAll(msg.attrs);
        out.attr("from", from.full).attr("to", toBare).attr("guid", guid).attr("timestamp", System.currentTimeMillis());
        if (out.attr("type") == null) out.attr("type", "chat");
        out.children.addAll(msg.children);
        out.text = msg.text;
        boolean plain = msg.child("body") != null;
        if (plain) {
            Stored st = new Stored(guid, out.toString(), from.bare, toBare, false);
            st.readers.add(from.bare);
            st.readers.add(toBare);
            history.add(st);
        }
        deliver(toBare, out);
        if (plain && msg.attr("id") != null) {
            El ack = new El("message", "jabber:client").attr("from", DOMAIN).attr("to", from.full);
            ack.add(new El("received", "urn:xmpp:receipts").attr("id", msg.attr("id")).attr("guid", guid));
            from.send(ack.toString());
        }
        // a copy to the sender's other terminals; forward names the conversation (the peer) it belongs to
        if (plain) {
            for (Session s : sessionsOf(from.bare)) {
                if (s == from) continue;
                El copy = copyTo(out, s.full);
                copy.attrs.put("forward", toBare);
                s.send(copy.toString());
            }
        }
    }

    private void conversationSync(Session from, El msg, El receipt) {
        if (receipt == null) return;
        String rtype = receipt.attr("type");
        String conv = receipt.attr("conversation_id");
        if (conv == null) return;
        String user = userOf(from.bare);
        String key = conv.toLowerCase(Locale.US);
        if (key.indexOf('#') >= 0) key = key.substring(0, key.indexOf('#'));
        if ("conversation_readed".equals(rtype)) {
            long max = 0;
            for (Stored st : history) {
                if (st.readers.contains(from.bare) && key.equals(st.group ? st.to : userOf(st.from.equals(from.bare) ? st.to : st.from))) {
                    max = Math.max(max, st.guid);
                }
            }
            map(lastRead, user).put(key, max);
        } else if ("conversation_delete".equals(rtype)) {
            map(conversationStatus, user).put(key, 0);
        } else {
            return;
        }
        for (Session s : sessionsOf(from.bare)) {
            if (s == from) continue;
            El out = new El("message", "jabber:client").attr("from", DOMAIN).attr("to", s.full).attr("type", "chat");
            out.add(new El("received", "urn:xmpp:receipts").attr("type", rtype).attr("conversation_id", conv));
            s.send(out.toString());
        }
    }

    static <V> Map<String, V> map(Map<String, Map<String, V>> maps, String key) {
        Map<String, V> m = maps.get(key);
        if (m == null) {
            m = new LinkedHashMap<String, V>();
            maps.put(key, m);
        }
        return m;
    }

    private Room roomOf(String jid) {
        String n = node(jid);
        int h = n.indexOf('#');
        return rooms.get(h < 0 ? n : n.substring(0, h));
    }

    private String groupFrom(Room room, String memberBare) {
        String nick = room.members.get(memberBare);
        return room.jid() + "/" + userOf(memberBare) + " " + (nick == null ? displayName(memberBare) : nick);
    }

    private void groupMessage(Session from, El msg) {
        Room room = roomOf(msg.attr("to"));
        if (room == null || !room.members.containsKey(from.bare)) {
            El err = new El("message", "jabber:client").attr("from", msg.attr("to")).attr("to", from.full)
                    .attr("id", msg.attr("id")).attr("type", "error");
            err.add(new El("error", null).attr("type", "cancel")
                    .add(new El("forbidden", "urn:ietf:params:xml:ns:xmpp-stanzas"))
                    .add(new El("text", "urn:ietf:params:xml:ns:xmpp-stanzas").text(room == null ? "1003:group not available" : "1001:destination not in group")));
            from.send(err.toString());
            return;
        }
        if (msg.child("body") == null) {
            return; // accept/decline of invitations: nothing to keep
        }
        long guid = nextGuid();
        El out = new El("message", "jabber:client");
        out.attrs.putAll(msg.attrs);
        out.attr("from", groupFrom(room, from.bare)).attr("to", room.jid()).attr("type", "groupchat")
                .attr("guid", guid).attr("timestamp", System.currentTimeMillis());
        out.children.addAll(msg.children);
        Stored st = new Stored(guid, out.toString(), from.bare, room.id, true);
        st.readers.addAll(room.members.keySet());
        history.add(st);
        for (String m : room.members.keySet()) {
            for (Session s : sessionsOf(m)) {
                El copy = copyTo(out, s.full);
                if (m.equals(from.bare) && s != from) {
                    // the sender's other terminals: forward names the terminal it was sent from
                    copy.attrs.put("forward", from.full);
                }
                s.send(copy.toString());
            }
        }
    }

    private void notice(Room room, Iterable<String> to, El x, long guid) {
        El out = new El("message", "jabber:client").attr("from", room.jid()).attr("type", "groupchat")
                .attr("guid", guid).attr("timestamp", System.currentTimeMillis());
        out.add(x);
        for (String m : to) deliver(m, out);
    }

    private synchronized void onIq(Session from, El iq) {
        String type = iq.attr("type");
        String to = iq.attr("to");
        El q = iq.children.isEmpty() ? null : iq.children.get(0);
        if ("result".equals(type) || "error".equals(type) || q == null) return;
        String ns = q.ns == null ? "" : q.ns;
        try {
            if ("bind".equals(q.name)) {
                String res = q.childText("resource");
                from.bind(res == null || res.isEmpty() ? "Smack" : res);
                El jid = new El("jid", null).text(from.full);
                from.send(result(iq).add(new El("bind", "urn:ietf:params:xml:ns:xmpp-bind").add(jid)).toString());
            } else if ("session".equals(q.name) || "urn:xmpp:ping".equals(ns) || "urn:cmcc:xmpp:receipts".equals(ns)) {
                from.send(result(iq).toString());
            } else if ("jabber:iq:roster".equals(ns)) {
                from.send(result(iq).add(new El("query", ns)).toString());
            } else if ("http://jabber.org/protocol/disco#items".equals(ns) && to != null && bare(to).equals(GROUP_DOMAIN)) {
                El items = new El("query", ns);
                for (Room r : rooms.values()) {
                    if (r.members.containsKey(from.bare)) items.add(new El("item", null).attr("jid", r.jid()).attr("name", r.name));
                }
                from.send(result(iq).add(items).toString());
            } else if ("http://jabber.org/protocol/disco#info".equals(ns) && (to == null || bare(to).equals(DOMAIN))) {
                from.send(result(iq).add(new El("query", ns).add(new El("identity", null).attr("category", "server").attr("type", "im"))).toString());
            } else if ("jabber:iq:silence".equals(ns)) {
                El list = new El("query", ns);
                Set<String> set = silenced.get(from.bare);
                if (set != null) for (String j : set) list.add(new El("item", null).attr("jid", j).attr("name", userOf(j)));
                from.send(result(iq).add(list).toString());
            } else if ("http://jabber.org/protocol/pushsilence".equals(ns)) {
                El item = q.child("item");
                Set<String> set = silenced.get(from.bare);
                if (set == null) silenced.put(from.bare, set = new LinkedHashSet<String>());
                String target = to != null && bare(to).endsWith("@" + GROUP_DOMAIN) ? bare(to) : bare(item.attr("jid"));
                if ("1".equals(item.attr("silent"))) set.add(target); else set.remove(target);
                from.send(result(iq).toString());
            } else if ("http://jabber.org/protocol/muc#owner".equals(ns) && to != null && bare(to).equals(GROUP_DOMAIN)) {
                createGroup(from, iq, q);
            } else if (to != null && bare(to).endsWith("@" + GROUP_DOMAIN)) {
                groupIq(from, iq, q, ns);
            } else {
                from.send(error(iq, "cancel", "feature-not-implemented", null).toString());
            }
        } catch (RuntimeException e) {
            from.send(error(iq, "modify", "bad-request", String.valueOf(e)).toString());
        }
    }

    private static El result(El iq) {
        El r = new El("iq", "jabber:client").attr("type", "result").attr("id", iq.attr("id"));
        if (iq.attr("to") != null) r.attr("from", iq.attr("to"));
        return r;
    }

    private static El error(El iq, String type, String condition, String text) {
        El r = result(iq);
        r.attrs.put("type", "error");
        El e = new El("error", null).attr("type", type).add(new El(condition, "urn:ietf:params:xml:ns:xmpp-stanzas"));
        if (text != null) e.add(new El("text", "urn:ietf:params:xml:ns:xmpp-stanzas").text(text));
        return r.add(e);
    }

    private void createGroup(Session from, El iq, El q) {
        El form = q.child("x");
        Map<String, List<String>> fields = new HashMap<String, List<String>>();
        for (El f : form.children) {
            List<String> vs = new ArrayList<String>();
            for (El v : f.children) if (v.name.equals("value")) vs.add(v.text);
            fields.put(f.attr("var"), vs);
        }
        Room room = new Room("g" + (++roomIds));
        room.name = first(fields.get("roomName"));
        room.owner = from.bare;
        String ownerValue = first(fields.get("owner"));
        String ownerNick = ownerValue != null && ownerValue.indexOf('/') >= 0 ? ownerValue.substring(ownerValue.indexOf('/') + 1) : displayName(from.bare);
        room.members.put(from.bare, ownerNick);
        List<String> all = new ArrayList<String>();
        if (fields.get("members") != null) all.addAll(fields.get("members"));
        if (fields.get("invitees") != null) all.addAll(fields.get("invitees"));
        for (String v : all) {
            room.members.put(bare(v), memberNick(v));
        }
        rooms.put(room.id, room);
        long guid = nextGuid();
        El r = result(iq).attr("guid", guid).add(new El("uri", null).text(room.id + "#" + appKeyOf(from.bare)));
        from.send(r.toString());
        El x = new El("x", "roomcreated").add(new El("roomName", null).text(room.name))
                .add(new El("actor", null).attr("jid", from.bare).attr("nick", ownerNick));
        for (Map.Entry<String, String> m : room.members.entrySet()) {
            x.add(new El("item", null).attr("jid", m.getKey()).attr("nick", m.getValue()));
        }
        notice(room, room.members.keySet(), x, guid);
    }

    /** "jid/uid nick" -> nick. */
    private String memberNick(String value) {
        int slash = value.indexOf('/');
        if (slash < 0) return displayName(value);
        String res = value.substring(slash + 1);
        int sp = res.indexOf(' ');
        return sp < 0 ? res : res.substring(sp + 1);
    }

    private static String first(List<String> l) {
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    private void groupIq(Session from, El iq, El q, String ns) {
        Room room = roomOf(iq.attr("to"));
        if (room == null) {
            from.send(error(iq, "cancel", "item-not-found", "group not active").toString());
            return;
        }
        boolean member = room.members.containsKey(from.bare);
        if ("getroomname".equals(ns) || "getroomowner".equals(ns) || "getroomproperties".equals(ns)) {
            El a = new El("query", ns);
            if (!"getroomowner".equals(ns)) a.add(new El("roomName", null).text(room.name));
            if ("getroomproperties".equals(ns)) {
                a.add(new El("roomType", null).text("0")).add(new El("maxNum", null).text("100"))
                        .add(new El("createDate", null).text(String.valueOf(room.created)));
                for (Map.Entry<String, String> m : room.members.entrySet()) {
                    a.add(new El("item", null).attr("jid", m.getKey()).attr("nick", m.getValue())
                            .attr("affiliation", m.getKey().equals(room.owner) ? "owner" : "member"));
                }
            }
            if ("getroomowner".equals(ns)) a.add(new El("item", null).attr("jid", room.owner).attr("nick", room.members.get(room.owner)).attr("affiliation", "owner"));
            from.send(result(iq).add(a).toString());
            return;
        }
        if (!member) {
            from.send(error(iq, "auth", "forbidden", "Originator not in group").toString());
            return;
        }
        String actorNick = room.members.get(from.bare);
        long guid = nextGuid();
        if ("http://jabber.org/protocol/muc#owner".equals(ns)) {
            El setName = q.child("x");
            if (setName != null && "set-natural-name".equals(setName.ns)) {
                room.name = setName.childText("newNaturalName");
                from.send(result(iq).attr("guid", guid).toString());
                El x = new El("x", "set-natural-name").add(new El("newNaturalName", null).text(room.name))
                        .add(new El("actor", null).attr("jid", from.bare).attr("nick", actorNick));
                notice(room, room.members.keySet(), x, guid);
                return;
            }
            from.send(error(iq, "cancel", "feature-not-implemented", null).toString());
            return;
        }
        if (!"http://jabber.org/protocol/muc#admin".equals(ns)) {
            from.send(error(iq, "cancel", "feature-not-implemented", null).toString());
            return;
        }
        List<El> added = new ArrayList<El>();
        List<El> removed = new ArrayList<El>();
        El owner = null;
        boolean exit = false;
        for (El item : q.children) {
            String jid = bare(item.attr("jid"));
            String aff = item.attr("affiliation");
            El actor = new El("actor", null).attr("jid", from.bare).attr("nick", actorNick);
            if ("member".equals(aff)) {
                String nick = item.attr("nick") == null ? displayName(jid) : item.attr("nick");
                room.members.put(jid, nick);
                added.add(new El("item", null).attr("jid", jid).attr("nick", nick).attr("affiliation", "member").add(actor));
            } else if ("none".equals(aff)) {
                if (jid.equals(from.bare)) {
                    exit = true;
                } else if (!from.bare.equals(room.owner)) {
                    from.send(error(iq, "auth", "forbidden", "forbidden").toString());
                    return;
                }
                removed.add(new El("item", null).attr("jid", jid).attr("nick", room.members.get(jid)).attr("affiliation", "none").add(actor));
            } else if ("owner".equals(aff)) {
                // the owner hands the group over to a member
                if (!from.bare.equals(room.owner) || !room.members.containsKey(jid)) {
                    from.send(error(iq, "auth", "forbidden", "forbidden").toString());
                    return;
                }
                room.owner = jid;
                owner = new El("item", null).attr("jid", jid).attr("nick", room.members.get(jid)).attr("affiliation", "owner").add(actor);
            }
        }
        from.send(result(iq).attr("guid", guid).toString());
        if (owner != null) {
            notice(room, room.members.keySet(), new El("x", "http://jabber.org/protocol/muc#user").attr("type", "newowner").add(owner), guid);
        }
        if (!added.isEmpty()) {
            El x = new El("x", "http://jabber.org/protocol/muc#user").attr("type", "newmember");
            x.children.addAll(added);
            notice(room, room.members.keySet(), x, guid);
        }
        if (!removed.isEmpty()) {
            El x = new El("x", "http://jabber.org/protocol/muc#user").attr("type", exit ? "exited" : "bekicked");
            x.children.addAll(removed);
            notice(room, new ArrayList<String>(room.members.keySet()), x, guid);
            for (El r : removed) room.members.remove(r.attr("jid"));
            if (exit && from.bare.equals(room.owner) && !room.members.isEmpty()) {
                room.owner = room.members.keySet().iterator().next();
            }
        }
    }

    private synchronized void onPresence(Session from, El p) {
        if (p.attr("to") != null) return;
        from.available = !"unavailable".equals(p.attr("type"));
    }

    // ---------------------------------------------------------------- one connection

    private class Session implements Runnable {
        final Socket socket;
        final OutputStream out;
        String user;
        String bare;
        String full;
        boolean bound;
        volatile boolean available;
        volatile boolean closed;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(String xml) {
            if (closed) return;
            try {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            closed = true;
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void bind(String resource) {
            String newFull = bare + "/" + resource;
            for (Session s : sessions) {
                if (s != this && s.bound && newFull.equalsIgnoreCase(s.full)) {
                    s.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                    s.close();
                }
            }
            full = newFull;
            bound = true;
        }

        private void openStream(boolean authed) {
            StringBuilder b = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client' "
                    + "xmlns:stream='http://etherx.jabber.org/streams' from='" + DOMAIN + "' id='" + Long.toHexString(nextGuid())
                    + "' version='1.0'><stream:features>");
            if (authed) {
                b.append("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>");
            } else {
                b.append("<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>");
            }
            send(b.append("</stream:features>").toString());
        }

        @Override
        public void run() {
            try {
                Reader reader = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
                boolean authed = false;
                while (!closed) {
                    XmlPullParser parser = new MXParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    parser.setInput(reader);
                    // the stream header
                    int ev = parser.next();
                    while (ev != XmlPullParser.START_TAG) {
                        if (ev == XmlPullParser.END_DOCUMENT) return;
                        ev = parser.next();
                    }
                    openStream(authed);
                    boolean restart = false;
                    while (!closed && !restart) {
                        ev = parser.next();
                        if (ev == XmlPullParser.END_TAG || ev == XmlPullParser.END_DOCUMENT) {
                            send("</stream:stream>");
                            close();
                            return;
                        }
                        if (ev != XmlPullParser.START_TAG) continue;
                        El el = read(parser);
                        if (!authed) {
                            if ("auth".equals(el.name)) {
                                String[] parts = new String(Base64.getDecoder().decode(el.text.trim()), StandardCharsets.UTF_8).split("\u0000", -1);
                                String u = parts.length >= 2 ? parts[parts.length - 2] : null;
                                String p = parts.length >= 2 ? parts[parts.length - 1] : null;
                                if (u != null && u.indexOf('@') > 0) u = u.substring(0, u.indexOf('@'));
                                if (u != null && checkLogin(u, p)) {
                                    user = u.toLowerCase(Locale.US);
                                    bare = user + "@" + DOMAIN;
                                    authed = true;
                                    restart = true;
                                    send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
                                } else {
                                    send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
                                }
                            }
                            continue;
                        }
                        if ("iq".equals(el.name)) {
                            onIq(this, el);
                        } else if ("message".equals(el.name) && bound) {
                            onMessage(this, el);
                        } else if ("presence".equals(el.name) && bound) {
                            onPresence(this, el);
                        }
                    }
                }
            } catch (Exception e) {
                // the client went away; anything else is a fault of this stand-in
                if (!(e instanceof IOException) && !(e instanceof org.xmlpull.v1.XmlPullParserException)) {
                    e.printStackTrace();
                }
            } finally {
                close();
            }
        }
    }

    /** Reads the element the parser stands on, up to its end tag. */
    static El read(XmlPullParser parser) throws Exception {
        El el = new El(parser.getName(), parser.getNamespace());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String prefix = parser.getAttributePrefix(i);
            if (prefix != null && !prefix.isEmpty()) continue;
            el.attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        while (true) {
            int ev = parser.next();
            if (ev == XmlPullParser.START_TAG) {
                el.children.add(read(parser));
            } else if (ev == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (ev == XmlPullParser.END_TAG || ev == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        el.text = el.children.isEmpty() ? text.toString() : text.toString().trim();
        return el;
    }
}
