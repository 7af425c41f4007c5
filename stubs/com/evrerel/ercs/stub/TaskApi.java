/*
 * Part of the stand-in for the company HTTP API (see ApiServer): tasks, their dynamics and attachments.
 * Serves the paths of HttpEqClient.Task (user task list with If-Modified-Since / Last-Modified as epoch
 * millis and 304, save, update, delete, dynamics) with the JSON fields TaskMgr parses. Shared task data
 * (name, comment, deadline, members, completion, dynamics) lives here; star and mute bits and the last read
 * dynamic are per user. Changes of the task add type-1 dynamics whose content is the code of the change,
 * the codes of task.adapter.TaskTabAdapter (STATUS_CREATE "1" .. STATUS_EXIT "9").
 */
package com.evrerel.ercs.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.stub.ApiServer.Reply;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TaskApi {
    private final ApiServer api;

    public static class TaskRec {
        public final long id;
        public final long corpId;
        public String name;
        public String comment = "";
        public long creator;
        public long createTime;
        public long deadline;
        public String quote;
        public boolean complete;
        /** Stamp of the last shared change (see TaskApi.stamp). */
        public long modified;
        public final List<Long> members = new ArrayList<Long>();
        /** user -> star (1) / mute (2) bits. */
        public final Map<Long, Integer> personal = new LinkedHashMap<Long, Integer>();
        /** user -> stamp of the last personal change. */
        public final Map<Long, Long> personalModified = new LinkedHashMap<Long, Long>();
        /** user -> last read status_id. */
        public final Map<Long, Long> lastRead = new LinkedHashMap<Long, Long>();
        /** Users no longer in the task (exited, removed, deleted) -> stamp of the removal. */
        public final Map<Long, Long> gone = new LinkedHashMap<Long, Long>();
        public final List<JSONObject> dynamics = new java.util.concurrent.CopyOnWriteArrayList<JSONObject>(); // tests read it while the server adds

        TaskRec(long id, long corpId) {
            this.id = id;
            this.corpId = corpId;
        }
    }

    public final Map<Long, TaskRec> tasks = new LinkedHashMap<Long, TaskRec>();
    private long ids = 5000;
    private long lastStamp = 0;

    TaskApi(ApiServer api) {
        this.api = api;
        String corp = "/neas/v1/corps/{corp}";
        api.route("GET", corp + "/user/tasks", true, this::userTasks);
        api.route("POST", corp + "/tasks", true, this::saveTask);
        api.route("PUT", corp + "/tasks/{task}", true, this::updateTask);
        api.route("DELETE", corp + "/tasks/{task}", true, this::deleteTask);
        api.route("GET", corp + "/tasks/{task}/dynamics", true, this::dynamics);
        api.route("POST", corp + "/tasks/{task}/dynamics", true, this::postDynamic);
    }

    /** A strictly growing clock in epoch millis: every change gets its own Last-Modified value. */
    private long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    // ---------------------------------------------------------------- seeding (for tests / start)

    /** A task made by {@code creator} with these members (the creator is always one). */
    public long addTask(long corpId, long creator, String name, long... members) {
        synchronized (api) {
            TaskRec t = newTask(corpId, creator, name, null);
            for (long m : members) {
                if (!t.members.contains(m)) t.members.add(m);
            }
            push(t, creator, "task", t.members);
            return t.id;
        }
    }

    /** A text (or other content_type) dynamic posted by {@code userId}, as if sent from another device. */
    public long addDynamic(long taskId, long userId, String contentType, String content) {
        synchronized (api) {
            TaskRec t = tasks.get(taskId);
            JSONObject d = dynamic(t, userId, 0, contentType, content);
            return d.getLongValue("status_id");
        }
    }

    /** Sets the star (1) / mute (2) bits of one user. */
    public void setPersonal(long taskId, long userId, int bits) {
        synchronized (api) {
            TaskRec t = tasks.get(taskId);
            t.personal.put(userId, bits);
            t.personalModified.put(userId, stamp());
        }
    }

    /** What DELETE of the task does when {@code userId} sends it: the creator deletes it, others leave it. */
    public void deleteAs(long taskId, long userId) {
        synchronized (api) {
            remove(tasks.get(taskId), userId);
        }
    }

    /** What PUT of the task's members does when {@code userId} sends it (see changeMembers). */
    public void changeMembersAs(long taskId, long userId, Long... members) {
        synchronized (api) {
            changeMembers(tasks.get(taskId), userId, java.util.Arrays.asList(members));
        }
    }

    public TaskRec task(long taskId) {
        synchronized (api) {
            return tasks.get(taskId);
        }
    }

    // ---------------------------------------------------------------- handlers

    private Reply userTasks(ApiServer.Request req) {
        long corpId = Long.parseLong(req.var(0));
        long uid = req.user.id;
        long since = parseLong(req.header("If-Modified-Since"));
        String category = req.param("category");
        JSONArray out = new JSONArray();
        for (TaskRec t : tasks.values()) {
            if (t.corpId != corpId) continue;
            if (t.members.contains(uid)) {
                if (since > 0 && Math.max(t.modified, personalStamp(t, uid)) <= since) continue;
                int cat = category(t, uid);
                if ("stared".equals(category) && ((cat & 1) == 0 || t.complete)) continue;
                if ("archived".equals(category) && !t.complete) continue;
                if ("active".equals(category) && t.complete) continue;
                out.add(taskJson(t, uid, true));
            } else if (since > 0 && t.gone.containsKey(uid) && t.gone.get(uid) > since) {
                JSONObject o = new JSONObject(true);
                o.put("task_id", t.id);
                o.put("action_type", 2);
                out.add(o);
            }
        }
        if (since > 0 && out.isEmpty()) {
            return Reply.empty(304);
        }
        return Reply.ok(out).header("Last-Modified", String.valueOf(lastStamp));
    }

    private Reply saveTask(ApiServer.Request req) {
        String name = req.param("name");
        if (name == null || name.trim().isEmpty()) {
            return Reply.error(400, "invalid_request", "name is required");
        }
        TaskRec t = newTask(Long.parseLong(req.var(0)), req.user.id, name, req.param("quote"));
        return Reply.ok(taskJson(t, req.user.id, false));
    }

    private Reply updateTask(ApiServer.Request req) {
        TaskRec t = find(req);
        long uid = req.user.id;
        if (t == null || !t.members.contains(uid)) {
            return Reply.error(404, "not_found", "task not found");
        }
        if (req.param("name") != null && !req.param("name").equals(t.name)) {
            t.name = req.param("name");
            dynamic(t, uid, 1, "text", "2");
        }
        if (req.param("comment") != null && !req.param("comment").equals(t.comment)) {
            t.comment = req.param("comment");
            dynamic(t, uid, 1, "text", "4");
        }
        if (req.param("deadline") != null) {
            long deadline = parseLong(req.param("deadline"));
            if (deadline != t.deadline) {
                t.deadline = deadline;
                dynamic(t, uid, 1, "text", "5");
            }
        }
        if (req.param("members") != null) {
            // The app sends only the people picked: SelectContactActivity's invite (4) sends those to add, its
            // removal (6) those to remove. So a list that names someone outside the task adds the outsiders, and a
            // list of members only removes them.
            List<Long> given = new ArrayList<Long>();
            for (String m : JSON.parseArray(req.param("members"), String.class)) {
                given.add(Long.parseLong(m));
            }
            changeMembers(t, uid, given);
        }
        if (req.param("category") != null) {
            int cat = (int) parseLong(req.param("category"));
            t.personal.put(uid, cat & 3);
            t.personalModified.put(uid, stamp());
            boolean complete = (cat & 4) != 0;
            if (complete != t.complete) {
                t.complete = complete;
                dynamic(t, uid, 1, "text", complete ? "6" : "7");
            }
        }
        return Reply.ok(taskJson(t, uid, false));
    }

    /** Adds the outsiders among {@code given}, or (when all are members) removes them, as {@code uid} asked. */
    private void changeMembers(TaskRec t, long uid, List<Long> given) {
        boolean adding = false;
        for (Long m : given) {
            if (!t.members.contains(m)) adding = true;
        }
        List<Long> removed = new ArrayList<Long>();
        for (Long m : given) {
            if (adding && !t.members.contains(m)) {
                t.members.add(m);
                t.gone.remove(m);
            } else if (!adding && m != t.creator && t.members.remove(m)) {
                t.gone.put(m, stamp());
                removed.add(m);
            }
        }
        if (!given.isEmpty()) dynamic(t, uid, 1, "text", adding ? "3" : "8");
        // the dynamic's push goes to members only: the removed get their own, so their app drops the task
        push(t, uid, "task", removed);
    }

    /** The creator deletes the task for everyone; any other member leaves it. */
    private Reply deleteTask(ApiServer.Request req) {
        TaskRec t = find(req);
        long uid = req.user.id;
        if (t == null || !t.members.contains(uid)) {
            return Reply.error(404, "not_found", "task not found");
        }
        remove(t, uid);
        return Reply.empty(204);
    }

    private void remove(TaskRec t, long uid) {
        if (t.creator == uid) {
            long s = stamp();
            for (Long m : t.members) {
                t.gone.put(m, s);
            }
            push(t, uid, "task", t.members);
            t.members.clear();
        } else {
            t.members.remove(uid);
            t.gone.put(uid, stamp());
            dynamic(t, uid, 1, "text", "9");
        }
    }

    private Reply dynamics(ApiServer.Request req) {
        TaskRec t = find(req);
        long uid = req.user.id;
        if (t == null || !t.members.contains(uid)) {
            return Reply.error(404, "not_found", "task not found");
        }
        long since = parseLong(req.header("If-Modified-Since"));
        if ("true".equals(req.param("read")) && !t.dynamics.isEmpty()) {
            t.lastRead.put(uid, t.dynamics.get(t.dynamics.size() - 1).getLongValue("status_id"));
        }
        JSONArray out = new JSONArray();
        for (JSONObject d : t.dynamics) {
            if (d.getLongValue("stamp") > since) out.add(publicDynamic(d));
        }
        if (since > 0 && out.isEmpty()) {
            return Reply.empty(304);
        }
        long last = t.dynamics.isEmpty() ? t.modified : t.dynamics.get(t.dynamics.size() - 1).getLongValue("stamp");
        return Reply.ok(out).header("Last-Modified", String.valueOf(last))
                .header("X-Status-Cnt", String.valueOf(t.dynamics.size()))
                .header("X-Unread-Num", String.valueOf(unread(t, uid, 0)))
                .header("X-Notice-Num", String.valueOf(unread(t, uid, 1)));
    }

    private Reply postDynamic(ApiServer.Request req) {
        TaskRec t = find(req);
        long uid = req.user.id;
        if (t == null || !t.members.contains(uid)) {
            return Reply.error(404, "not_found", "task not found");
        }
        if (t.complete) {
            return Reply.error(400, "invalid_request", "task is complete");
        }
        String content = req.param("content");
        String type = req.param("content_type");
        if (content == null || content.isEmpty() || type == null) {
            return Reply.error(400, "invalid_request", "content and content_type are required");
        }
        JSONObject d = dynamic(t, uid, 0, type, content);
        d.put("packet_id", req.param("packet_id"));
        t.lastRead.put(uid, d.getLongValue("status_id"));
        return Reply.ok(publicDynamic(d));
    }

    // ---------------------------------------------------------------- helpers

    private TaskRec newTask(long corpId, long creator, String name, String quote) {
        TaskRec t = new TaskRec(++ids, corpId);
        t.name = name;
        t.quote = quote;
        t.creator = creator;
        t.createTime = System.currentTimeMillis();
        t.members.add(creator);
        tasks.put(t.id, t);
        dynamic(t, creator, 1, "text", "1");
        t.lastRead.put(creator, t.dynamics.get(0).getLongValue("status_id"));
        return t;
    }

    private JSONObject dynamic(TaskRec t, long creator, int statusType, String contentType, String content) {
        JSONObject d = new JSONObject(true);
        d.put("status_id", ++ids);
        d.put("task_id", t.id);
        d.put("create_time", System.currentTimeMillis());
        d.put("content", content);
        d.put("content_type", contentType);
        d.put("creator_id", String.valueOf(creator));
        d.put("status_type", statusType);
        t.modified = stamp();
        d.put("stamp", t.modified);
        t.dynamics.add(d);
        push(t, creator, statusType == 1 ? "task" : "task_status", t.members);
        return d;
    }

    /** Tells these users over IM (TASKGROUP_NOTIFY_PUSH, read by TaskMgr.receivePullInfo) that the task changed. */
    private void push(TaskRec t, long actor, String module, Iterable<Long> users) {
        XmppServer xmpp = api.im.xmpp;
        if (xmpp == null) return;
        JSONObject o = new JSONObject(true);
        o.put("module", module);
        o.put("res_id", t.id);
        o.put("from", String.valueOf(actor));
        for (Long u : users) {
            xmpp.pushSystem(u + "_" + t.corpId, "TASKGROUP_NOTIFY_PUSH", o.toJSONString());
        }
    }

    private static JSONObject publicDynamic(JSONObject d) {
        JSONObject o = d.clone();
        o.remove("stamp");
        return o;
    }

    private TaskRec find(ApiServer.Request req) {
        TaskRec t = tasks.get(parseLong(req.var(1)));
        return t != null && t.corpId == parseLong(req.var(0)) ? t : null;
    }

    private long personalStamp(TaskRec t, long uid) {
        Long s = t.personalModified.get(uid);
        return s == null ? 0 : s;
    }

    private int category(TaskRec t, long uid) {
        Integer p = t.personal.get(uid);
        return (p == null ? 0 : p) | (t.complete ? 4 : 0);
    }

    /** Dynamics of this status_type newer than the user's last read, not the user's own. */
    private int unread(TaskRec t, long uid, int statusType) {
        Long read = t.lastRead.get(uid);
        int n = 0;
        for (JSONObject d : t.dynamics) {
            if (d.getIntValue("status_type") == statusType && d.getLongValue("status_id") > (read == null ? 0 : read)
                    && !String.valueOf(uid).equals(d.getString("creator_id"))) n++;
        }
        return n;
    }

    private JSONObject taskJson(TaskRec t, long uid, boolean withLatest) {
        JSONObject o = new JSONObject(true);
        o.put("task_id", t.id);
        o.put("name", t.name);
        o.put("creator_id", String.valueOf(t.creator));
        o.put("comment", t.comment);
        o.put("create_time", t.createTime);
        o.put("deadline", t.deadline);
        o.put("update_time", Math.max(t.modified, personalStamp(t, uid)));
        o.put("category", category(t, uid));
        o.put("status_cnt", t.dynamics.size());
        Long read = t.lastRead.get(uid);
        o.put("last_read", read == null ? 0 : read);
        JSONArray members = new JSONArray();
        for (Long m : t.members) {
            members.add(String.valueOf(m));
        }
        o.put("members", members.toJSONString());
        o.put("quote", t.quote);
        int files = 0;
        for (DiscoverApi.DiskFile f : api.discover.disk.values()) {
            if (String.valueOf(t.id).equals(f.taskId)) files++;
        }
        o.put("attachnum", files);
        o.put("unread_num", unread(t, uid, 0));
        o.put("notice_num", unread(t, uid, 1));
        if (withLatest) {
            JSONArray latest = new JSONArray();
            for (int i = Math.max(0, t.dynamics.size() - 3); i < t.dynamics.size(); i++) {
                latest.add(publicDynamic(t.dynamics.get(i)));
            }
            o.put("latest_status", latest);
        }
        return o;
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
