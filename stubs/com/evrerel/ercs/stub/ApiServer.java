/*
 * Stand-in for the company HTTP API (HttpEqClient / BuildConfig.API_HOST: /login/oauth/token,
 * /neas/v1/..., /attendance/...), for tests and the local start. A JDK com.sun.net.httpserver on
 * 127.0.0.1 with in-memory data. Requests are routed through a plain table (method + path
 * pattern -> handler), so more paths can be added with route(...). Tokens are issued by
 * /login/oauth/token and checked on every route that needs a login (401 invalid_token otherwise).
 */
package com.evrerel.ercs.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.common.utils.DESEncrypt_iv;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    /** A route handler. Runs while the server's data lock is held, unless added by routeUnlocked. */
    public interface Handler {
        Reply handle(Request req) throws Exception;
    }

    public static class Request {
        public String method;
        public String path;
        /** Query and url-encoded form parameters together. */
        public final Map<String, String> params = new HashMap<String, String>();
        public final Map<String, List<String>> headers = new HashMap<String, List<String>>();
        public byte[] body;
        /** Path variables ({name} parts of the pattern), in order. */
        public final List<String> vars = new ArrayList<String>();
        /** The session of the Bearer token, or null. */
        public Session session;
        public User user;

        public String param(String name) {
            return params.get(name);
        }

        public String var(int i) {
            return vars.get(i);
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            }
            return null;
        }

        public String bodyText() {
            return body == null ? "" : new String(body, StandardCharsets.UTF_8);
        }
    }

    public static class Reply {
        public int status;
        public String body;
        /** Raw bytes sent instead of body when set (files). */
        public byte[] bytes;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();

        public Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, json instanceof String ? (String) json : com.alibaba.fastjson.JSON.toJSONString(json));
        }

        public static Reply ok(Object json) {
            return json(200, json);
        }

        public static Reply empty(int status) {
            return new Reply(status, null);
        }

        public static Reply error(int status, String error, String description) {
            JSONObject o = new JSONObject(true);
            o.put("error", error);
            o.put("error_description", description);
            return json(status, o);
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public static class User {
        public final long id;
        public String phone;
        /** null until the user sets one (a user made by registration). */
        public String password;
        public String name;
        public String email = "";
        public long avatarTime = 0;
        public long lastCorpId = -1;

        User(long id) {
            this.id = id;
        }
    }

    public static class Corp {
        public final long id;
        public String name;
        public String logo = "";
        public String city = "";
        public String province = "";
        public int rootDeptId;
        /** FREE, ACTIVE or EXPIRED. */
        public String status = "ACTIVE";
        public long licenseStart = System.currentTimeMillis();
        public long licenseEnd = System.currentTimeMillis() + 365L * 24 * 3600 * 1000;
        public int licenseUsers = 100;
        public int authed = 0;
        /** user id -> user_state bits (1 member, 32 admin, 64 refused). */
        public final Map<Long, Integer> members = new LinkedHashMap<Long, Integer>();
        /** Sent as "config"; HttpEqClient's callers read switches, pafs, more, portal, ... */
        public final JSONObject config = new JSONObject(true);
        public final JSONArray banners = new JSONArray();
        public final JSONArray apps = new JSONArray();
        /** Entries {user_id, start_time, end_time, state}. */
        public final JSONArray leaves = new JSONArray();

        Corp(long id) {
            this.id = id;
        }

        public int stateOf(long userId) {
            Integer s = members.get(userId);
            return s == null ? 0 : s;
        }

        public boolean isMember(long userId) {
            return (stateOf(userId) & 1) == 1;
        }
    }

    public static class Session {
        public final long userId;
        public long corpId = -1;
        public String accessToken;
        public String refreshToken;

        Session(long userId) {
            this.userId = userId;
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;
        boolean locked = true;

        Route(String method, Pattern pattern, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.auth = auth;
            this.handler = handler;
        }
    }

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private final List<Route> routes = new ArrayList<Route>();
    private final AtomicLong ids = new AtomicLong(10000);

    public final Map<Long, User> users = new LinkedHashMap<Long, User>();
    public final Map<Long, Corp> corps = new LinkedHashMap<Long, Corp>();
    private final Map<String, Session> byAccess = new HashMap<String, Session>();
    private final Map<String, Session> byRefresh = new HashMap<String, Session>();
    /** phone -> {code, expiry millis}. */
    private final Map<String, Object[]> verifyCodes = new HashMap<String, Object[]>();
    private JSONObject appVersion;

    /** The parts of the API that each area of the app calls; each registers its routes and keeps its data. */
    public final AccountApi accounts = new AccountApi(this);
    public final ImApi im = new ImApi(this);
    public final ContactApi contacts = new ContactApi(this);
    public final TaskApi tasks = new TaskApi(this);
    public final DiscoverApi discover = new DiscoverApi(this);
    public final AttendanceApi attendance = new AttendanceApi(this);
    public final ConferenceApi conferences = new ConferenceApi(this);

    public ApiServer() {
        this(0);
    }

    public ApiServer(int port) {
        this.requestedPort = port;
        route("POST", "/login/oauth/token", false, this::token);
        route("GET", "/neas/v1/versions", false, req -> appVersion == null ? Reply.empty(204) : Reply.ok(appVersion));
        route("POST", "/neas/v1/msgs/verify_code", false, this::sendVerifyCode);
        route("GET", "/neas/v1/msgs/verify_code", false, this::checkVerifyCode);
        route("GET", "/neas/v1/users/phone/{tel}", false, this::registered);
        route("POST", "/neas/v1/users", false, this::register);
        route("PUT", "/neas/v1/user", true, this::updateUser);
        route("GET", "/neas/v1/user/corps", true, this::corpList);
        route("POST", "/neas/v1/user/login_corp", true, req -> loginCorp(req, true));
        route("GET", "/neas/v1/user/login_corp", true, req -> loginCorp(req, false));
        route("GET", "/attendance/leave/list", true, this::leaveList);
    }

    // ---------------------------------------------------------------- lifecycle

    public synchronized ApiServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** e.g. "http://127.0.0.1:40123" (no trailing slash), the value for the ercs.api.host property. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Adds a route; {name} parts of the path match one segment and land in Request.vars. */
    public synchronized void route(String method, String path, boolean auth, Handler handler) {
        String regex = "^" + path.replaceAll("\\{[^/}]+\\}", "([^/]+)") + "/?$";
        routes.add(new Route(method, Pattern.compile(regex), auth, handler));
    }

    /** A route whose handler runs without the data lock: one that waits on a host, which may be this server. */
    public synchronized void routeUnlocked(String method, String path, boolean auth, Handler handler) {
        route(method, path, auth, handler);
        routes.get(routes.size() - 1).locked = false;
    }

    // ---------------------------------------------------------------- seeding (for tests / start)

    public synchronized long addUser(String phone, String password, String name) {
        User u = new User(ids.incrementAndGet());
        u.phone = phone;
        u.password = password;
        u.name = name;
        users.put(u.id, u);
        return u.id;
    }

    /** A corp with the admin (state 33) and the given plain members (state 1). */
    public synchronized long addCorp(String name, long adminUserId, long... memberIds) {
        Corp c = new Corp(ids.incrementAndGet());
        c.name = name;
        c.rootDeptId = (int) ids.incrementAndGet();
        c.config.put("switches", "11111111111111");
        c.config.put("more", new JSONObject(true));
        corps.put(c.id, c);
        c.members.put(adminUserId, 1 | 32);
        for (long m : memberIds) {
            c.members.put(m, 1);
        }
        return c.id;
    }

    public synchronized void addMember(long corpId, long userId, int userState) {
        corps.get(corpId).members.put(userId, userState);
    }

    public synchronized void addLeave(long corpId, long userId, String startTime, String endTime, String state) {
        JSONObject o = new JSONObject(true);
        o.put("user_id", userId);
        o.put("start_time", startTime);
        o.put("end_time", endTime);
        o.put("state", state);
        corps.get(corpId).leaves.add(o);
    }

    /** Makes GET /neas/v1/versions offer this version (otherwise it answers 204). */
    public synchronized void setAppVersion(String version, String build, boolean force, String description, String fileUrl, long size) {
        JSONObject o = new JSONObject(true);
        o.put("version", version);
        o.put("build", build);
        o.put("is_force", force);
        o.put("description", description);
        o.put("file_url", fileUrl);
        o.put("size", size);
        appVersion = o;
    }

    /** The last code sent to this phone (what the SMS would carry), or null. */
    public synchronized String getVerifyCode(String phone) {
        Object[] c = verifyCodes.get(phone);
        return c == null ? null : (String) c[0];
    }

    /** Ends every access token; the client then gets 401 and has to use its refresh token. */
    public synchronized void expireAccessTokens() {
        byAccess.clear();
    }

    /** The IM login check of the XMPP stand-in: the user is in the corp and the password is their current refresh token. */
    public synchronized boolean isImLoginValid(long userId, long corpId, String refreshToken) {
        Session s = byRefresh.get(refreshToken);
        Corp c = corps.get(corpId);
        return s != null && s.userId == userId && c != null && c.isMember(userId);
    }

    public synchronized User findUserByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone != null && u.phone.equals(phone)) return u;
        }
        return null;
    }

    // ---------------------------------------------------------------- handlers

    private Reply token(Request req) throws Exception {
        String grant = req.param("grant_type");
        Session s;
        if ("password".equals(grant) || "verify_code".equals(grant)) {
            String phone = decrypt(req.param("username"));
            String secret = decrypt(req.param("password"));
            if (phone == null || secret == null) {
                return Reply.error(400, "invalid_request", "参数错误");
            }
            User u = findUserByPhone(phone);
            if ("password".equals(grant)) {
                if (u == null || u.password == null || !u.password.equals(secret)) {
                    return Reply.error(400, "invalid_grant", "用户名或密码错误");
                }
            } else {
                if (!takeVerifyCode(phone, secret)) {
                    return Reply.error(400, "invalid_grant", "验证码错误");
                }
                if (u == null) {
                    return Reply.error(400, "invalid_grant", "该手机号未注册");
                }
            }
            s = newSession(u.id);
        } else if ("refresh_token".equals(grant)) {
            Session old = byRefresh.remove(req.param("refresh_token"));
            if (old == null) {
                return Reply.error(400, "invalid_grant", "refresh_token 无效");
            }
            byAccess.remove(old.accessToken);
            s = newSession(old.userId);
            s.corpId = old.corpId;
        } else {
            return Reply.error(400, "unsupported_grant_type", "不支持的登录方式");
        }
        return Reply.ok(tokenJson(s));
    }

    private Reply sendVerifyCode(Request req) {
        String to = req.param("to");
        if (to == null || to.isEmpty()) {
            return Reply.error(400, "invalid_request", "手机号不能为空");
        }
        long expiresIn = parseLong(req.param("expires_in"), 600);
        String code = String.format("%06d", (int) (Math.random() * 1000000));
        verifyCodes.put(to, new Object[]{code, System.currentTimeMillis() + expiresIn * 1000});
        JSONObject o = new JSONObject(true);
        o.put("to", to);
        o.put("expires_in", expiresIn);
        return Reply.ok(o);
    }

    private Reply checkVerifyCode(Request req) throws Exception {
        String to = decrypt(req.param("to"));
        String code = decrypt(req.param("code"));
        Object[] c = to == null ? null : verifyCodes.get(to);
        if (c == null || !c[0].equals(code) || (Long) c[1] < System.currentTimeMillis()) {
            return Reply.error(400, "invalid_verify_code", "验证码错误");
        }
        JSONObject o = new JSONObject(true);
        o.put("to", to);
        return Reply.ok(o);
    }

    private Reply registered(Request req) {
        User u = findUserByPhone(req.var(0));
        if (u == null) {
            return Reply.error(404, "not_found", "该手机号未注册");
        }
        JSONObject o = new JSONObject(true);
        o.put("user_id", u.id);
        o.put("phone", u.phone);
        return Reply.ok(o);
    }

    private Reply register(Request req) throws Exception {
        String phone = req.param("phone");
        String name = req.param("name");
        if (phone == null || phone.isEmpty() || name == null || name.isEmpty()) {
            return Reply.error(400, "invalid_request", "姓名和手机号不能为空");
        }
        if (!takeVerifyCode(phone, decrypt(req.param("verify_code")))) {
            return Reply.error(400, "invalid_verify_code", "验证码错误");
        }
        if (findUserByPhone(phone) != null) {
            return Reply.error(400, "phone_exists", "该手机号已注册");
        }
        User u = users.get(addUser(phone, null, name));
        JSONObject o = userJson(u);
        o.put("token_info", tokenJson(newSession(u.id)));
        return Reply.ok(o);
    }

    private Reply updateUser(Request req) throws Exception {
        User u = req.user;
        if (req.param("name") != null) {
            u.name = req.param("name");
        }
        if (req.param("password") != null) {
            String pwd = decrypt(req.param("password"));
            if (pwd == null || pwd.isEmpty()) {
                return Reply.error(400, "invalid_request", "密码不能为空");
            }
            u.password = pwd;
        }
        if (req.param("phone") != null) {
            String phone = req.param("phone");
            if (!takeVerifyCode(phone, decrypt(req.param("verify_code")))) {
                return Reply.error(400, "invalid_verify_code", "验证码错误");
            }
            User other = findUserByPhone(phone);
            if (other != null && other != u) {
                return Reply.error(400, "phone_exists", "该手机号已注册");
            }
            u.phone = phone;
        }
        if (req.param("email") != null) {
            u.email = req.param("email");
        }
        return Reply.ok(userJson(u));
    }

    private Reply corpList(Request req) {
        int mask = (int) parseLong(req.param("user_state"), 1);
        JSONArray list = new JSONArray();
        for (Corp c : corps.values()) {
            if ((c.stateOf(req.user.id) & mask) != 0) {
                list.add(corpJson(c, req.user));
            }
        }
        return Reply.ok(list);
    }

    private Reply loginCorp(Request req, boolean login) {
        long corpId = parseLong(req.param("corp_id"), req.session.corpId);
        Corp c = corps.get(corpId);
        if (c == null) {
            return Reply.error(404, "not_found", "团队不存在");
        }
        if (!c.isMember(req.user.id)) {
            return Reply.error(403, "forbidden", "您不是该团队成员");
        }
        if (login) {
            req.user.lastCorpId = c.id;
        }
        req.session.corpId = c.id;
        return Reply.ok(corpJson(c, req.user));
    }

    private Reply leaveList(Request req) {
        Corp c = corps.get(parseLong(req.param("corp_id"), -1));
        if (c == null || !c.isMember(req.user.id)) {
            return Reply.error(403, "forbidden", "您不是该团队成员");
        }
        JSONObject o = new JSONObject(true);
        o.put("list", c.leaves);
        return Reply.ok(o);
    }

    // ---------------------------------------------------------------- JSON shapes

    /** {access_token, refresh_token, token_type, expires_in, user_id} */
    private JSONObject tokenJson(Session s) {
        JSONObject o = new JSONObject(true);
        o.put("access_token", s.accessToken);
        o.put("refresh_token", s.refreshToken);
        o.put("token_type", "bearer");
        o.put("expires_in", 7200);
        o.put("user_id", s.userId);
        return o;
    }

    /** {user_id, name, phone, email, avatar_update_time} */
    private JSONObject userJson(User u) {
        JSONObject o = new JSONObject(true);
        o.put("user_id", u.id);
        o.put("name", u.name);
        o.put("phone", u.phone);
        o.put("email", u.email);
        o.put("avatar_update_time", u.avatarTime);
        return o;
    }

    /** The corporation as the login code reads it (LoginManager / Corporation bean). */
    public synchronized JSONObject corpJson(Corp c, User u) {
        JSONObject o = new JSONObject(true);
        o.put("corp_id", c.id);
        o.put("corp_name", c.name);
        o.put("corp_logo", c.logo);
        o.put("city", c.city);
        o.put("province", c.province);
        o.put("root_dept_id", c.rootDeptId);
        o.put("user_state", c.stateOf(u.id));
        o.put("last_login", u.lastCorpId == c.id);
        o.put("status", c.status);
        JSONObject license = new JSONObject(true);
        license.put("start", c.licenseStart);
        license.put("end", c.licenseEnd);
        license.put("users", c.licenseUsers);
        o.put("license", license);
        JSONArray admins = new JSONArray();
        int count = 0;
        for (Map.Entry<Long, Integer> m : c.members.entrySet()) {
            if ((m.getValue() & 1) == 1) count++;
            if ((m.getValue() & 33) == 33) admins.add(String.valueOf(m.getKey()));
        }
        o.put("admins", admins);
        o.put("users_cnt", count);
        JSONObject config = c.config.clone();
        if (!config.containsKey("pafs") && server != null) {
            config.put("pafs", getBaseUrl() + "/pafs/");
        }
        o.put("config", config);
        o.put("authed", c.authed);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    private Session newSession(long userId) {
        Session s = new Session(userId);
        s.accessToken = UUID.randomUUID().toString().replace("-", "");
        s.refreshToken = UUID.randomUUID().toString().replace("-", "");
        byAccess.put(s.accessToken, s);
        byRefresh.put(s.refreshToken, s);
        return s;
    }

    private boolean takeVerifyCode(String phone, String code) {
        Object[] c = phone == null ? null : verifyCodes.get(phone);
        if (c == null || code == null || !c[0].equals(code) || (Long) c[1] < System.currentTimeMillis()) {
            return false;
        }
        verifyCodes.remove(phone);
        return true;
    }

    private static String decrypt(String value) {
        if (value == null) return null;
        try {
            return DESEncrypt_iv.decrypt(value);
        } catch (Exception e) {
            return null;
        }
    }

    static long parseLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.put(k, v);
            } catch (Exception ignored) {
            }
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request req = new Request();
            req.method = ex.getRequestMethod().toUpperCase();
            req.path = ex.getRequestURI().getPath();
            req.headers.putAll(ex.getRequestHeaders());
            req.body = readAll(ex.getRequestBody());
            parseForm(ex.getRequestURI().getRawQuery(), req.params);
            String type = req.header("Content-Type");
            if (type != null && type.contains("application/x-www-form-urlencoded")) {
                parseForm(req.bodyText(), req.params);
            }
            reply = handle(req);
        } catch (Exception e) {
            reply = Reply.error(500, "server_error", String.valueOf(e));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            setExact(ex.getResponseHeaders(), h.getKey(), h.getValue());
        }
        if (reply.body == null && reply.bytes == null) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            byte[] bytes = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
            if (!reply.headers.containsKey("Content-Type")) {
                ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            }
            ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        }
        ex.close();
    }

    private Reply handle(Request req) throws Exception {
        Route unlocked = null;
        synchronized (this) {
            boolean pathKnown = false;
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(req.path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!r.method.equals(req.method)) continue;
                for (int i = 1; i <= m.groupCount(); i++) {
                    req.vars.add(URLDecoder.decode(m.group(i), "UTF-8"));
                }
                String auth = req.header("Authorization");
                if (auth != null && auth.startsWith("Bearer ")) {
                    req.session = byAccess.get(auth.substring(7).trim());
                    req.user = req.session == null ? null : users.get(req.session.userId);
                }
                if (r.auth && req.user == null) {
                    return Reply.error(401, "invalid_token", "access token 无效或已过期");
                }
                if (!r.locked) {
                    unlocked = r;
                    break;
                }
                return r.handler.handle(req);
            }
            if (unlocked == null) {
                return pathKnown ? Reply.error(405, "method_not_allowed", req.method + " " + req.path)
                        : Reply.error(404, "not_found", req.path);
            }
        }
        return unlocked.handler.handle(req);
    }

    /**
     * Sets a reply header under exactly this name. The JDK server's Headers would send "Last-modified" for
     * "Last-Modified", but the app matches the real server's names case by case (ContactIncreResHandler, TaskMgr).
     */
    @SuppressWarnings("unchecked")
    private static void setExact(com.sun.net.httpserver.Headers headers, String name, String value) {
        try {
            java.lang.reflect.Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            f.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
            long offset = unsafe.objectFieldOffset(com.sun.net.httpserver.Headers.class.getDeclaredField("map"));
            headers.remove(name);
            ((Map<String, List<String>>) unsafe.getObject(headers, offset)).put(name, new ArrayList<String>(java.util.Collections.singletonList(value)));
        } catch (Exception e) {
            headers.set(name, value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
