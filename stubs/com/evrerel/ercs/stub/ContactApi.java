/*
 * Part of the stand-in for the company HTTP API (see ApiServer): contacts and the organisation tree.
 * Keeps, per corp, the departments and each member's posts (user-department links) with the time of
 * their last change, and serves them as ContactMgr / ContactIncreResHandler read them:
 *   GET    /neas/v1/corps/{corp}/contacts      incremental sync; If-Modified-Since and Last-Modified carry
 *                                              plain milliseconds, no header = full list with X-Reload: true,
 *                                              nothing changed = 304
 *   GET    /neas/v1/corps/{corp}/users/{ids}   user info of comma-separated ids; user_state=2 answers only for
 *                                              those who left the corp (user_state "2")
 *   POST   /neas/v1/corps/{corp}/users         action=invite, users=[{name,phone}]: adds them to the corp
 *                                              (AccountApi owns this route and hands action=invite here)
 * Changes made through other parts (AccountApi removes, approves and renames members; ApiServer changes a
 * user's name or mail) are found by comparing each member with what the last sync saw. A member added, changed or
 * removed here or in AccountApi pushes the members a contact update over the XMPP stand-in (pushUpdate).
 */
package com.evrerel.ercs.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.common.utils.PinYinUtility;
import com.evrerel.ercs.stub.ApiServer.Corp;
import com.evrerel.ercs.stub.ApiServer.Reply;
import com.evrerel.ercs.stub.ApiServer.Request;
import com.evrerel.ercs.stub.ApiServer.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactApi {
    /** action_type values of the sync: 1 added, 2 removed, 3 changed. */
    static final int ADDED = 1, REMOVED = 2, CHANGED = 3;

    public static class Dept {
        public final int id;
        public String name;
        /** 0 for the root department. */
        public int parentId;
        public int priority;
        long modified;
        int action = ADDED;

        Dept(int id) {
            this.id = id;
        }
    }

    public static class Post {
        public int deptId;
        public String duty = "";
        public String position = "";
        public long priority;
    }

    public static class Member {
        public final long userId;
        public String shortNum = "";
        public final List<Post> posts = new ArrayList<Post>();
        long modified;
        int action = ADDED;
        /** The member's user data as the last look saw it. */
        String seen;

        Member(long userId) {
            this.userId = userId;
        }
    }

    private final ApiServer api;
    private final Map<Long, Map<Integer, Dept>> depts = new HashMap<Long, Map<Integer, Dept>>();
    private final Map<Long, Map<Long, Member>> members = new HashMap<Long, Map<Long, Member>>();
    private long clock;
    private int deptIds = 500;

    ContactApi(ApiServer api) {
        this.api = api;
        api.route("GET", "/neas/v1/corps/{corp}/contacts", true, this::contacts);
        api.route("GET", "/neas/v1/corps/{corp}/users/{ids}", true, this::userInfo);
    }

    // ---------------------------------------------------------------- seeding / changes (for tests)

    /** A department under {@code parentId} (the corp's root_dept_id for the top level); returns its id. */
    public int addDept(long corpId, String name, int parentId) {
        synchronized (api) {
            Dept d = new Dept(++deptIds);
            d.name = name;
            d.parentId = parentId;
            d.priority = deptsOf(corpId).size();
            d.modified = tick();
            deptsOf(corpId).put(d.id, d);
            return d.id;
        }
    }

    public void renameDept(long corpId, int deptId, String name) {
        synchronized (api) {
            Dept d = deptsOf(corpId).get(deptId);
            d.name = name;
            d.action = CHANGED;
            d.modified = tick();
        }
    }

    /** Puts the member in {@code deptId} with this post, in place of the posts held so far. */
    public void setPost(long corpId, long userId, int deptId, String duty, String position) {
        synchronized (api) {
            Member m = member(corpId, userId);
            m.posts.clear();
            Post p = new Post();
            p.deptId = deptId;
            p.duty = duty;
            p.position = position;
            m.posts.add(p);
            if (m.action != ADDED) m.action = CHANGED;
            m.modified = tick();
            pushUpdate(corpId);
        }
    }

    /** Marks the member's data as changed (e.g. after its name was changed in api.users). */
    public void touch(long corpId, long userId) {
        synchronized (api) {
            Member m = member(corpId, userId);
            m.action = CHANGED;
            m.modified = tick();
            pushUpdate(corpId);
        }
    }

    /** The member leaves the corp (as when an admin removes it); the next sync reports it removed. */
    public void removeMember(long corpId, long userId) {
        synchronized (api) {
            member(corpId, userId);
            api.corps.get(corpId).members.remove(userId);
            membersOf(corpId);
            pushUpdate(corpId);
        }
    }

    /**
     * Tells the corp's members over the XMPP stand-in, when one runs, that its contacts changed (TASKGROUP_NOTIFY_PUSH,
     * module contact, action UPDATE: MessageReceiver starts ContactMgr's incremental sync).
     */
    void pushUpdate(long corpId) {
        JSONObject o = new JSONObject(true);
        o.put("module", "contact");
        o.put("action", "UPDATE");
        for (Map.Entry<Long, Integer> e : api.corps.get(corpId).members.entrySet()) {
            if ((e.getValue() & 1) == 1) api.accounts.push(e.getKey() + "_" + corpId, o);
        }
    }

    // ---------------------------------------------------------------- handlers

    private Reply contacts(Request req) {
        Corp c = memberCorp(req);
        if (c == null) return Reply.error(403, "forbidden", "您不是该团队成员");
        long since = 0;
        try {
            String h = req.header("If-Modified-Since");
            since = h == null ? 0 : Long.parseLong(h.trim());
        } catch (NumberFormatException ignored) {
        }
        boolean reload = since <= 0;
        JSONArray deptList = new JSONArray();
        long last = 0;
        for (Dept d : deptsOf(c.id).values()) {
            last = Math.max(last, d.modified);
            if (reload ? d.action == REMOVED : d.modified <= since) continue;
            JSONObject o = new JSONObject(true);
            o.put("dept_id", String.valueOf(d.id));
            o.put("dept_name", d.name);
            o.put("belong_dept_id", String.valueOf(d.parentId));
            o.put("priority", d.priority);
            o.put("action_type", d.action);
            deptList.add(o);
        }
        JSONArray userList = new JSONArray();
        for (Member m : membersOf(c.id).values()) {
            last = Math.max(last, m.modified);
            if (reload ? m.action == REMOVED : m.modified <= since) continue;
            JSONObject o = userJson(c, m);
            o.put("action_type", m.action);
            userList.add(o);
        }
        if (!reload && deptList.isEmpty() && userList.isEmpty()) {
            return Reply.empty(304).header("Last-Modified", String.valueOf(since));
        }
        JSONObject o = new JSONObject(true);
        o.put("depts", deptList);
        o.put("users", userList);
        Reply r = Reply.ok(o).header("Last-Modified", String.valueOf(last));
        return reload ? r.header("X-Reload", "true") : r;
    }

    private Reply userInfo(Request req) {
        Corp c = memberCorp(req);
        if (c == null) return Reply.error(403, "forbidden", "您不是该团队成员");
        membersOf(c.id);
        JSONArray list = new JSONArray();
        for (String id : req.var(1).split(",")) {
            try {
                Member m = members.get(c.id).get(Long.parseLong(id.trim()));
                JSONObject o = m == null ? null : userJson(c, m);
                // user_state picks whom to answer for: ContactMgr asks with 2 for people who left the corp
                if (o != null && (req.param("user_state") == null || req.param("user_state").equals(o.getString("user_state")))) {
                    list.add(o);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return Reply.ok(list);
    }

    Reply invite(Request req) {
        Corp c = memberCorp(req);
        if (c == null) return Reply.error(403, "forbidden", "您不是该团队成员");
        if (!"invite".equals(req.param("action"))) return Reply.error(400, "invalid_request", "参数错误");
        JSONArray asked;
        try {
            asked = JSON.parseArray(req.param("users"));
        } catch (Exception e) {
            asked = null;
        }
        if (asked == null || asked.isEmpty()) return Reply.error(400, "invalid_request", "参数错误");
        JSONArray added = new JSONArray();
        for (int i = 0; i < asked.size(); i++) {
            JSONObject a = asked.getJSONObject(i);
            String phone = a.getString("phone");
            if (phone == null || phone.isEmpty()) return Reply.error(400, "invalid_request", "手机号不能为空");
            User u = api.findUserByPhone(phone);
            if (u != null && c.isMember(u.id)) return Reply.error(400, "member_exists", phone + " 已是团队成员");
            if (u == null) u = api.users.get(api.addUser(phone, null, a.getString("name")));
            c.members.put(u.id, 1);
            Member m = membersOf(c.id).get(u.id);
            if (m == null) {
                m = member(c.id, u.id);
            } else {
                m.action = ADDED;
                m.modified = tick();
            }
            added.add(userJson(c, m));
        }
        pushUpdate(c.id);
        return Reply.ok(added);
    }

    // ---------------------------------------------------------------- data

    private Corp memberCorp(Request req) {
        try {
            Corp c = api.corps.get(Long.parseLong(req.var(0)));
            return c != null && c.isMember(req.user.id) ? c : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** {user_id, name, email, phone, short_num, pinyin, user_state, avatar_update_time, user_dept_info} */
    private JSONObject userJson(Corp c, Member m) {
        User u = api.users.get(m.userId);
        JSONObject o = new JSONObject(true);
        o.put("user_id", String.valueOf(u.id));
        o.put("name", u.name);
        o.put("email", u.email);
        o.put("phone", u.phone);
        o.put("short_num", m.shortNum);
        o.put("pinyin", u.name == null ? "" : PinYinUtility.converterToPinYin(u.name));
        o.put("user_state", m.action == REMOVED ? "2" : String.valueOf(c.stateOf(u.id)));
        o.put("avatar_update_time", u.avatarTime);
        JSONArray posts = new JSONArray();
        for (Post p : m.posts) {
            JSONObject po = new JSONObject(true);
            po.put("belong_dept_id", String.valueOf(p.deptId));
            po.put("corp_id", c.id);
            po.put("duty", p.duty);
            po.put("position", p.position);
            po.put("priority", p.priority);
            posts.add(po);
        }
        o.put("user_dept_info", posts);
        return o;
    }

    private Map<Integer, Dept> deptsOf(long corpId) {
        Map<Integer, Dept> map = depts.get(corpId);
        if (map == null) {
            Corp c = api.corps.get(corpId);
            map = new LinkedHashMap<Integer, Dept>();
            Dept root = new Dept(c.rootDeptId);
            root.name = c.name;
            root.parentId = 0;
            root.modified = tick();
            map.put(root.id, root);
            depts.put(corpId, map);
        }
        return map;
    }

    /**
     * The corp's members, brought up to date with ApiServer's data: new members join the root department,
     * members that left are marked removed, and a changed name, phone, mail, avatar or state marks a change.
     */
    private Map<Long, Member> membersOf(long corpId) {
        Map<Long, Member> map = members.get(corpId);
        if (map == null) {
            map = new LinkedHashMap<Long, Member>();
            members.put(corpId, map);
        }
        Corp c = api.corps.get(corpId);
        for (Map.Entry<Long, Integer> e : c.members.entrySet()) {
            if ((e.getValue() & 1) == 1 && !map.containsKey(e.getKey())) {
                member(corpId, e.getKey());
            }
        }
        for (Member m : map.values()) {
            User u = api.users.get(m.userId);
            String now = c.isMember(m.userId) ? u.name + "|" + u.phone + "|" + u.email + "|" + u.avatarTime + "|" + c.stateOf(m.userId) : null;
            boolean left = now == null && m.action != REMOVED;
            boolean back = now != null && m.action == REMOVED;
            if (left || back || now != null && m.seen != null && !now.equals(m.seen)) {
                m.action = left ? REMOVED : back ? ADDED : CHANGED;
                m.modified = tick();
            }
            m.seen = now;
        }
        return map;
    }

    private Member member(long corpId, long userId) {
        Map<Long, Member> map = members.get(corpId);
        if (map == null) {
            map = new LinkedHashMap<Long, Member>();
            members.put(corpId, map);
        }
        Member m = map.get(userId);
        if (m == null) {
            m = new Member(userId);
            Post p = new Post();
            p.deptId = deptsOf(corpId).values().iterator().next().id;
            m.posts.add(p);
            m.modified = tick();
            map.put(userId, m);
        }
        return m;
    }

    /** A strictly increasing modification time in milliseconds. */
    private long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }
}
