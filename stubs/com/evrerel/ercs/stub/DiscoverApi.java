/*
 * Part of the stand-in for the company HTTP API (see ApiServer): the discover tab: the corporation's plug-ins
 * (/neas/v1/corps/{corp}/discover), link cards (/neas/v1/url_info), work moments (/workmoment/*: timeline, create,
 * like, comments, likers, notifications, unread counts), the cloud disk (/neas/v1/corps/{corp}/disk/*: list,
 * delete, upload, download location, preview, space: /resources), the picture file host (pafs: /pafs/rest/uploadservices/upload)
 * and a small web page of its own (/web/*) for the in-app browser. In-memory data, real state.
 */
package com.evrerel.ercs.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiscoverApi {
    private final ApiServer api;
    private final AtomicLong ids = new AtomicLong(50000);

    public static class Moment {
        public long id;
        public long corpId;
        public long ownerId;
        public String content;
        public String img;
        public String hyperlink;
        public int isPublic;
        public String createTime;
        /** user id -> like id, in the order given. */
        public final Map<Long, Long> likes = new LinkedHashMap<Long, Long>();
        public final Map<Long, String> likeTimes = new HashMap<Long, String>();
        public final List<Comment> comments = new ArrayList<Comment>();
    }

    public static class Comment {
        public long id;
        public long ownerId;
        public String content;
        public String createTime;
        /** The comment answered ("0" or empty for the moment itself). */
        public String fatherId;
        public String fatherOwnerId;
    }

    /** A notification for one user: type 1-3 carry a comment, 4 a like. */
    private static class Notify {
        long id;
        int type;
        Moment moment;
        Comment comment;
        Comment replyComment;
        long likerId;
        String likeTime;
        boolean read;
    }

    public static class DiskFile {
        public String id;
        public long corpId;
        public String path;
        public boolean isDir;
        public byte[] data = new byte[0];
        public long createTime = System.currentTimeMillis();
        public long creatorId;
        public int version = 1;
        public String taskId;
    }

    public final Map<Long, Moment> moments = new LinkedHashMap<Long, Moment>();
    private final Map<Long, List<Notify>> notifies = new HashMap<Long, List<Notify>>();
    public final Map<String, DiskFile> disk = new LinkedHashMap<String, DiskFile>();
    /** Files on the picture host: id -> bytes. */
    private final Map<String, byte[]> pafs = new HashMap<String, byte[]>();
    /** Web pages served under /web/{name}. */
    private final Map<String, String> pages = new HashMap<String, String>();

    DiscoverApi(ApiServer api) {
        this.api = api;
        api.route("GET", "/neas/v1/corps/{corp}/discover", true, this::discover);
        api.routeUnlocked("GET", "/neas/v1/url_info", true, this::urlInfo);
        api.route("GET", "/web/{name}", false, req -> page(pages.get(req.var(0))));

        api.route("GET", "/workmoment/get_public_timeline", true, this::timeline);
        api.route("POST", "/workmoment/create_moment", true, this::createMoment);
        api.route("POST", "/workmoment/delete_moment", true, this::deleteMoment);
        api.route("POST", "/workmoment/like", true, this::like);
        api.route("GET", "/workmoment/get_like", true, this::likers);
        api.route("POST", "/workmoment/create_comment", true, this::createComment);
        api.route("POST", "/workmoment/delete_comment", true, this::deleteComment);
        api.route("GET", "/workmoment/get_comment", true, this::comments);
        api.route("GET", "/workmoment/get_notify", true, this::notifyList);
        api.route("GET", "/workmoment/get_unread_num", true, this::unreadNum);

        api.route("GET", "/neas/v1/corps/{corp}/disk/files", true, this::diskList);
        api.route("DELETE", "/neas/v1/corps/{corp}/disk/files", true, this::diskDelete);
        api.route("POST", "/neas/v1/corps/{corp}/disk/upload", true, this::diskUpload);
        api.route("GET", "/neas/v1/corps/{corp}/disk/files/{id}/download", true, this::diskDownload);
        api.route("GET", "/neas/v1/corps/{corp}/disk/preview", true, this::diskPreview);
        api.route("GET", "/neas/v1/corps/{corp}/resources", true, this::resources);
        api.route("GET", "/disk_data/{id}/{version}", false, this::diskData);
        api.route("GET", "/disk_preview/{id}/{version}", false, this::diskPreviewPage);

        api.route("POST", "/pafs/rest/uploadservices/upload", false, this::pafsUpload);
        api.route("GET", "/pafs/files/{id}", false, req -> {
            byte[] b = pafs.get(req.var(0));
            return b == null ? ApiServer.Reply.error(404, "not_found", req.path) : binary(b, "image/jpeg");
        });
    }

    // ---------------------------------------------------------------- seeding (tests / start)

    /** A plug-in of the corporation: appId, appName, appLink (null for none) and its unread count. */
    public void addPlug(long corpId, String appId, String appName, String appLink, int unread) {
        synchronized (api) {
            JSONObject app = new JSONObject(true);
            app.put("appId", appId);
            app.put("appName", appName);
            app.put("appImg", "");
            app.put("appLink", appLink);
            app.put("unread", unread);
            api.corps.get(corpId).apps.add(app);
        }
    }

    /** Serves {@code html} at getBaseUrl() + "/web/" + name and returns that address. */
    public String addPage(String name, String html) {
        synchronized (api) {
            pages.put(name, html);
            return api.getBaseUrl() + "/web/" + name;
        }
    }

    /** A moment as another member would publish it. */
    public long addMoment(long corpId, long ownerId, String content) {
        synchronized (api) {
            Moment m = new Moment();
            m.id = ids.incrementAndGet();
            m.corpId = corpId;
            m.ownerId = ownerId;
            m.content = content;
            m.isPublic = 1;
            m.createTime = now();
            moments.put(m.id, m);
            return m.id;
        }
    }

    /** A like and a comment from {@code userId} on a moment, with their notifications. */
    public void addLike(long momentId, long userId) {
        synchronized (api) {
            likeMoment(moments.get(momentId), userId);
        }
    }

    public long addComment(long momentId, long userId, String content) {
        synchronized (api) {
            return comment(moments.get(momentId), userId, content, null, null).id;
        }
    }

    /** A folder (path "/name" or "/a/b") or a file with its bytes on the corporation's disk. */
    public String addDiskFile(long corpId, long creatorId, String path, byte[] data) {
        synchronized (api) {
            DiskFile f = new DiskFile();
            f.id = String.valueOf(ids.incrementAndGet());
            f.corpId = corpId;
            f.path = path;
            f.isDir = data == null;
            f.data = data == null ? new byte[0] : data;
            f.creatorId = creatorId;
            disk.put(f.id, f);
            return f.id;
        }
    }

    public DiskFile findDiskFile(long corpId, String path) {
        synchronized (api) {
            for (DiskFile f : disk.values()) {
                if (f.corpId == corpId && f.path.equals(path)) return f;
            }
            return null;
        }
    }

    // ---------------------------------------------------------------- plug-ins, links, pages

    private ApiServer.Reply discover(ApiServer.Request req) {
        ApiServer.Corp c = api.corps.get(ApiServer.parseLong(req.var(0), -1));
        if (c == null || !c.isMember(req.user.id)) {
            return ApiServer.Reply.error(403, "forbidden", "您不是该团队成员");
        }
        JSONObject o = new JSONObject(true);
        o.put("banners", c.banners);
        o.put("apps", c.apps);
        return ApiServer.Reply.ok(o);
    }

    /** {title, description, image} of a web page, fetched (without the server's lock: the page may be one of ours). */
    private ApiServer.Reply urlInfo(ApiServer.Request req) throws Exception {
        String url = req.param("url");
        String html = null;
        if (url != null && url.startsWith("http")) {
            try (InputStream in = new URL(url).openStream()) {
                html = new String(readAll(in), StandardCharsets.UTF_8);
            } catch (Exception e) {
                html = null;
            }
        }
        if (html == null) {
            return ApiServer.Reply.error(404, "not_found", "无法访问该链接");
        }
        JSONObject o = new JSONObject(true);
        o.put("title", find(html, "<title>([^<]*)</title>"));
        o.put("description", find(html, "<meta name=\"description\" content=\"([^\"]*)\""));
        o.put("image", find(html, "<meta property=\"og:image\" content=\"([^\"]*)\""));
        return ApiServer.Reply.ok(o);
    }

    private static String find(String html, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(html);
        return m.find() ? m.group(1) : null;
    }

    private static ApiServer.Reply page(String html) {
        if (html == null) return ApiServer.Reply.error(404, "not_found", "no such page");
        return new ApiServer.Reply(200, html).header("Content-Type", "text/html;charset=UTF-8");
    }

    // ---------------------------------------------------------------- work moments

    private ApiServer.Corp memberCorp(ApiServer.Request req) {
        ApiServer.Corp c = api.corps.get(ApiServer.parseLong(req.param("gid"), -1));
        return c != null && c.isMember(req.user.id) ? c : null;
    }

    private static ApiServer.Reply result(int code) {
        JSONObject o = new JSONObject(true);
        o.put("result", code);
        return ApiServer.Reply.ok(o);
    }

    private static final ApiServer.Reply NOT_MEMBER = ApiServer.Reply.error(403, "forbidden", "您不是该团队成员");

    private Moment moment(ApiServer.Corp c, String id) {
        Moment m = moments.get(ApiServer.parseLong(id, -1));
        return m != null && m.corpId == c.id ? m : null;
    }

    /** How the app names a member in the moments: "userId_corpId". */
    private static String member(long userId, long corpId) {
        return userId + "_" + corpId;
    }

    private JSONObject userinfo(long userId, long corpId) {
        ApiServer.User u = api.users.get(userId);
        JSONObject o = new JSONObject(true);
        o.put("id", member(userId, corpId));
        o.put("name", u == null ? "" : u.name);
        o.put("avatar", "");
        o.put("gid", String.valueOf(corpId));
        JSONArray org = new JSONArray();
        ApiServer.Corp c = api.corps.get(corpId);
        if (c != null) org.add(c.name);
        o.put("orgname", org);
        return o;
    }

    private JSONObject momentJson(Moment m, long viewer) {
        JSONObject o = new JSONObject(true);
        o.put("moment_id", String.valueOf(m.id));
        o.put("owner_id", member(m.ownerId, m.corpId));
        o.put("content", m.content);
        o.put("img", m.img);
        o.put("hyperlink", m.hyperlink);
        o.put("isPublic", m.isPublic);
        o.put("create_time", m.createTime);
        o.put("comment_num", m.comments.size());
        o.put("like_num", m.likes.size());
        o.put("liked", m.likes.containsKey(viewer) ? 1 : 0);
        o.put("userinfo", userinfo(m.ownerId, m.corpId));
        return o;
    }

    private JSONObject commentJson(Moment m, Comment c) {
        JSONObject o = new JSONObject(true);
        o.put("comment_id", String.valueOf(c.id));
        o.put("moment_id", String.valueOf(m.id));
        o.put("content", c.content);
        o.put("create_time", c.createTime);
        o.put("owner_id", member(c.ownerId, m.corpId));
        o.put("father_id", c.fatherId);
        o.put("father_owner_id", c.fatherOwnerId);
        o.put("userinfo", userinfo(c.ownerId, m.corpId));
        Comment father = findComment(m, c.fatherId);
        if (father != null) {
            o.put("replyUserinfo", userinfo(father.ownerId, m.corpId));
        }
        return o;
    }

    /** Moments of the corp newest first: page -1 gives those older than max_id, else those newer than since_id. */
    private ApiServer.Reply timeline(ApiServer.Request req) {
        ApiServer.Corp c = memberCorp(req);
        if (c == null) return NOT_MEMBER;
        int page = (int) ApiServer.parseLong(req.param("page"), 1);
        int rows = (int) ApiServer.parseLong(req.param("rows"), 20);
        long since = ApiServer.parseLong(req.param("since_id"), 0);
        long max = ApiServer.parseLong(req.param("max_id"), 0);
        List<Moment> list = new ArrayList<Moment>(moments.values());
        JSONArray out = new JSONArray();
        for (int i = list.size() - 1; i >= 0 && out.size() < rows; i--) {
            Moment m = list.get(i);
            if (m.corpId != c.id || (m.isPublic == 0 && m.ownerId != req.user.id)) continue;
            if (page == -1 ? (max > 0 && m.id >= max) : m.id <= since) continue;
            out.add(momentJson(m, req.user.id));
        }
        JSONObject o = new JSONObject(true);
        o.put("result", 1);
        o.put("moments", out);
        return ApiServer.Reply.ok(o);
    }

    private ApiServer.Reply createMoment(ApiServer.Request req) {
        ApiServer.Corp c = memberCorp(req);
        if (c == null) return NOT_MEMBER;
        String content = req.param("content");
        if ((content == null || content.trim().isEmpty()) && req.param("img") == null && req.param("hyperlink") == null) {
            return result(0);
        }
        long id = addMoment(c.id, req.user.id, content == null ? "" : content);
        Moment m = moments.get(id);
        m.isPublic = (int) ApiServer.parseLong(req.param("isPublic"), 1);
        m.img = req.param("img");
        m.hyperlink = req.param("hyperlink");
        return result(1);
    }

    private ApiServer.Reply deleteMoment(ApiServer.Request req) {
        ApiServer.Corp c = memberCorp(req);
        if (c == null) return NOT_MEMBER;
        Moment m = moment(c, req.param("moment_id"));
        if (m == null) return result(1006);
        if (m.ownerId != req.user.id) return result(0);
        moments.remove(m.id);
        for (List<Notify> l : notifies.values()) {
            l.removeIf(n -> n.moment == m);
        }
        return result(1);
    }

    private void likeMoment(Moment m, long userId) {
        if (m.likes.containsKey(userId)) return;
        long likeId = ids.incrementAndGet();
        m.likes.put(userId, likeId);
        m.likeTimes.put(userId, now());
        if (m.ownerId != userId) {
            Notify n = new Notify();
            n.id = likeId;
            n.type = 4;
            n.moment = m;
            n.likerId = userId;
            n.likeTime = m.likeTimes.get(userId);
            notifiesOf(m.ownerId).add(n);
        }
    }

    private ApiServer.Reply like(ApiServer.Request req) {
        ApiServer.Corp c = memberCorp(req);
        if (c == null) return NOT_MEMBER;
        Moment m = moment(c, req.param("moment_id"));
        if (m == null) return result(1006);
        if ("-1".equals(req.param("like"))) {
            Long likeId = m.likes.remove(req.user.id);
            m.likeTimes.remove(req.user.id);
            notifiesOf(m.ownerId).removeIf(n -> likeId != null && n.type == 4 && n.id == likeId);
        } else {
            likeMoment(m, req.user.id);
        }
        return result(1);
    }

    private ApiServer.Reply likers(ApiServer.Request req) {
        ApiServer.Corp c = memberCorp(req);
        if (c == null) return NOT_MEMBER;
        Moment m = moment(c, req.param("moment_id"));
        if (m == null) return result(1006);
        JSONArray out = new JSONArray();
        for (Map.Entry<Long, Long> e : m.likes.entrySet()) {
            JSONObject o = new JSONObject(true);
            o.put("like_id", String.valueOf(e.getValue()));
            o.put("create_time", m.likeTimes.get(e.getKey()));
            o.put("userinfo", userinfo(e.getKey(), m.corpId));
            out.add(o);
        }
        JSONObject o = new JSONObject(true);
        o.put("result", 1);
        o.put("like_num", String.valueOf(m.likes.size()));
        o.put("Likers", out);
        return ApiServer.Reply.ok(o);
    }

    private Comment comment(Moment m, long userId, String content, String fatherId, String fatherOwnerId) {
        Comment c = new Comment();
        c.id = ids.incrementAndGet();
        c.ownerId = userId;
        c.content = content;
        c.createTime = now();
        c.fatherId = fatherId == null || fatherId.isEmpty() ? "0" : fatherId;
        c.fatherOwnerId = fatherOwnerId;
        m.comments.add(c);
        Comment father = findComment(m, c.fatherId);
        long fatherOwner = father == null ? -1 : father.ownerId;
        if (m.ownerId != userId) {
            notifiesOf(m.ownerId).add(notifyOf(father == null ? 1 : 2, m, c, father));
        }
        if (father != null && fatherOwner != userId && fatherOwner != m.ownerId) {
            notifiesOf(fatherOwner).add(notifyOf(3, m, c, father));
        }
        return c;
    }

    private Notify notifyOf(int type, Moment m, Comment c, Comment father) {
        Notify n = new Notify();
        n.id = c.id;
        n.type = type;
        n.moment = m;
        n.comment = c;
        n.replyComment = father;
        return n;
    }

    private static Comment findComment(Moment m, String id) {
        for (Comment c : m.comments) {
            if (String.valueOf(c.id).equals(id)) return c;
        }
        return null;
    }

    private ApiServer.Reply createComment(ApiServer.Request req) {
        ApiServer.Corp c = memberCorp(req);
        if (c == null) return NOT_MEMBER;
        Moment m = moment(c, req.param("moment_id"));
        if (m == null) return result(1006);
        String fatherId = req.param("father_id");
        // father_id is the moment's own id for a comment on the moment, else the comment answered.
        if (fatherId != null && !fatherId.isEmpty() && !"0".equals(fatherId) && !String.valueOf(m.id).equals(fatherId)
                && findComment(m, fatherId) == null) {
            return result(1007);
        }
        String content = req.param("content");
        if (content == null || content.trim().isEmpty()) return result(0);
        comment(m, req.user.id, content, fatherId, req.param("father_owner_id"));
        return result(1);
    }

    private ApiServer.Reply deleteComment(ApiServer.Request req) {
        ApiServer.Corp c = memberCorp(req);
        if (c == null) return NOT_MEMBER;
        Moment m = moment(c, req.param("moment_id"));
        if (m == null) return result(1006);
        Comment cm = findComment(m, req.param("comment_id"));
        if (cm == null) return result(1007);
        if (cm.ownerId != req.user.id && m.ownerId != req.user.id) return result(0);
        m.comments.remove(cm);
        for (List<Notify> l : notifies.values()) {
            l.removeIf(n -> n.comment == cm);
        }
        return result(1);
    }

    /** Comments newest first; with since_id only those newer. */
    private ApiServer.Reply comments(ApiServer.Request req) {
        ApiServer.Corp c = memberCorp(req);
        if (c == null) return NOT_MEMBER;
        Moment m = moment(c, req.param("moment_id"));
        if (m == null) return result(1006);
        long since = ApiServer.parseLong(req.param("since_id"), 0);
        int rows = (int) ApiServer.parseLong(req.param("rows"), 20);
        JSONArray out = new JSONArray();
        for (int i = m.comments.size() - 1; i >= 0 && out.size() < rows; i--) {
            if (m.comments.get(i).id > since) out.add(commentJson(m, m.comments.get(i)));
        }
        JSONObject o = new JSONObject(true);
        o.put("result", 1);
        o.put("like_num", String.valueOf(m.likes.size()));
        o.put("comment_num", String.valueOf(m.comments.size()));
        o.put("comments", out);
        return ApiServer.Reply.ok(o);
    }

    private List<Notify> notifiesOf(long userId) {
        List<Notify> l = notifies.get(userId);
        if (l == null) {
            l = new ArrayList<Notify>();
            notifies.put(userId, l);
        }
        return l;
    }

    /** The user's notifications newest first (paged like the timeline); reading them clears the unread counts. */
    private ApiServer.Reply notifyList(ApiServer.Request req) {
        ApiServer.Corp c = memberCorp(req);
        if (c == null) return NOT_MEMBER;
        int page = (int) ApiServer.parseLong(req.param("page"), 1);
        int rows = (int) ApiServer.parseLong(req.param("rows"), 20);
        long since = ApiServer.parseLong(req.param("since_id"), 0);
        long max = ApiServer.parseLong(req.param("max_id"), 0);
        List<Notify> l = notifiesOf(req.user.id);
        JSONArray out = new JSONArray();
        for (int i = l.size() - 1; i >= 0 && out.size() < rows; i--) {
            Notify n = l.get(i);
            if (n.moment.corpId != c.id) continue;
            if (page == -1 ? (max > 0 && n.id >= max) : n.id <= since) continue;
            n.read = true;
            JSONObject o = new JSONObject(true);
            o.put("notify_type", n.type);
            o.put("moment", momentJson(n.moment, req.user.id));
            if (n.type == 4) {
                JSONObject like = new JSONObject(true);
                like.put("like_id", String.valueOf(n.id));
                like.put("create_time", n.likeTime);
                like.put("userinfo", userinfo(n.likerId, c.id));
                o.put("like", like);
            } else {
                o.put("comment", commentJson(n.moment, n.comment));
                if (n.replyComment != null) o.put("reply_comment", commentJson(n.moment, n.replyComment));
            }
            out.add(o);
        }
        JSONObject o = new JSONObject(true);
        o.put("result", 1);
        o.put("notifyList", out);
        return ApiServer.Reply.ok(o);
    }

    private ApiServer.Reply unreadNum(ApiServer.Request req) {
        ApiServer.Corp c = memberCorp(req);
        if (c == null) return NOT_MEMBER;
        int comments = 0;
        int likes = 0;
        for (Notify n : notifiesOf(req.user.id)) {
            if (n.read || n.moment.corpId != c.id) continue;
            if (n.type == 4) likes++;
            else comments++;
        }
        JSONObject o = new JSONObject(true);
        o.put("result", 1);
        o.put("comment_unread", comments);
        o.put("like_unread", likes);
        return ApiServer.Reply.ok(o);
    }

    // ---------------------------------------------------------------- cloud disk

    private ApiServer.Corp diskCorp(ApiServer.Request req) {
        ApiServer.Corp c = api.corps.get(ApiServer.parseLong(req.var(0), -1));
        return c != null && c.isMember(req.user.id) ? c : null;
    }

    private static String parentOf(String path) {
        int i = path.lastIndexOf('/');
        return i <= 0 ? "/" : path.substring(0, i);
    }

    private static String sizeString(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format("%.1fKB", bytes / 1024.0);
        return String.format("%.1fMB", bytes / 1024.0 / 1024.0);
    }

    private static JSONObject fileJson(DiskFile f) {
        JSONObject o = new JSONObject(true);
        o.put("id", f.id);
        o.put("path", f.path);
        o.put("is_dir", f.isDir);
        o.put("bytes", (long) f.data.length);
        o.put("size_string", sizeString(f.data.length));
        o.put("create_time", f.createTime);
        o.put("creator_id", String.valueOf(f.creatorId));
        o.put("version", String.valueOf(f.version));
        return o;
    }

    /** The entries of one folder (dir_id) or of the root; folders first. */
    private ApiServer.Reply diskList(ApiServer.Request req) {
        ApiServer.Corp c = diskCorp(req);
        if (c == null) return NOT_MEMBER;
        String dir = "/";
        if (req.param("dir_id") != null) {
            DiskFile d = disk.get(req.param("dir_id"));
            if (d == null || d.corpId != c.id || !d.isDir) return ApiServer.Reply.error(404, "file_not_exist", "文件夹不存在");
            dir = d.path;
        }
        JSONArray dirs = new JSONArray();
        JSONArray files = new JSONArray();
        String task = req.param("task_id"); // a task's attachments (TaskAttachmentActivity): the files uploaded with it
        for (DiskFile f : disk.values()) {
            if (f.corpId == c.id && (task == null ? f.taskId == null && parentOf(f.path).equals(dir) : task.equals(f.taskId))) {
                (f.isDir ? dirs : files).add(fileJson(f));
            }
        }
        dirs.addAll(files);
        return ApiServer.Reply.ok(dirs);
    }

    /** pathes=["/a.txt", ...]; a folder goes with everything under it. */
    private ApiServer.Reply diskDelete(ApiServer.Request req) {
        ApiServer.Corp c = diskCorp(req);
        if (c == null) return NOT_MEMBER;
        JSONArray pathes = JSON.parseArray(req.param("pathes"));
        if (pathes == null || pathes.isEmpty()) return ApiServer.Reply.error(400, "invalid_request", "pathes");
        for (Object p : pathes) {
            DiskFile f = findDiskFile(c.id, String.valueOf(p));
            if (f == null) return ApiServer.Reply.error(404, "file_not_exist", "文件不存在");
        }
        for (Object p : pathes) {
            String path = String.valueOf(p);
            for (Iterator<DiskFile> it = disk.values().iterator(); it.hasNext(); ) {
                DiskFile f = it.next();
                if (f.corpId == c.id && (f.path.equals(path) || f.path.startsWith(path + "/"))) it.remove();
            }
        }
        return ApiServer.Reply.empty(204);
    }

    /** Multipart: file, path (folder), task_id; a file of the same path gets a new version. */
    private ApiServer.Reply diskUpload(ApiServer.Request req) {
        ApiServer.Corp c = diskCorp(req);
        if (c == null) return NOT_MEMBER;
        Map<String, Part> parts = multipart(req);
        Part file = parts.get("file");
        if (file == null || file.filename == null) return ApiServer.Reply.error(400, "invalid_request", "file");
        String dir = parts.containsKey("path") ? parts.get("path").text() : "/";
        if (dir.isEmpty()) dir = "/";
        if (!"/".equals(dir) && findDiskFile(c.id, dir) == null) {
            return ApiServer.Reply.error(404, "file_not_exist", "文件夹不存在");
        }
        String path = ("/".equals(dir) ? "" : dir) + "/" + file.filename;
        DiskFile f = findDiskFile(c.id, path);
        if (f == null) {
            f = disk.get(addDiskFile(c.id, req.user.id, path, file.data));
        } else {
            f.data = file.data;
            f.version++;
            f.creatorId = req.user.id;
        }
        if (parts.containsKey("task_id")) f.taskId = parts.get("task_id").text();
        return ApiServer.Reply.ok(fileJson(f));
    }

    /** The disk's space (the picture chooser checks it before an upload): the corp's resources (AccountApi), cloud_used being what its files hold. */
    private ApiServer.Reply resources(ApiServer.Request req) {
        ApiServer.Corp c = diskCorp(req);
        if (c == null) return NOT_MEMBER;
        long used = 0;
        for (DiskFile f : disk.values()) {
            if (f.corpId == c.id) used += f.data.length;
        }
        JSONObject o = new JSONObject(true);
        o.put("resources", api.accounts.resourcesOf(c.id).fluentPut("cloud_used", used));
        return ApiServer.Reply.ok(o);
    }

    private DiskFile diskFile(ApiServer.Corp c, String id) {
        DiskFile f = disk.get(id);
        return f != null && f.corpId == c.id && !f.isDir ? f : null;
    }

    private ApiServer.Reply diskDownload(ApiServer.Request req) {
        ApiServer.Corp c = diskCorp(req);
        if (c == null) return NOT_MEMBER;
        DiskFile f = diskFile(c, req.var(1));
        if (f == null) return ApiServer.Reply.error(404, "file_not_exist", "文件不存在或已被删除");
        JSONObject o = new JSONObject(true);
        o.put("location", api.getBaseUrl() + "/disk_data/" + f.id + "/" + f.version);
        return ApiServer.Reply.ok(o);
    }

    private ApiServer.Reply diskPreview(ApiServer.Request req) {
        ApiServer.Corp c = diskCorp(req);
        if (c == null) return NOT_MEMBER;
        DiskFile f = findDiskFile(c.id, String.valueOf(req.param("path")));
        if (f == null || f.isDir) return ApiServer.Reply.error(404, "file_not_exist", "文件不存在或已被删除");
        JSONObject o = new JSONObject(true);
        o.put("location", api.getBaseUrl() + "/disk_preview/" + f.id + "/" + f.version);
        return ApiServer.Reply.ok(o);
    }

    private ApiServer.Reply diskData(ApiServer.Request req) {
        DiskFile f = disk.get(req.var(0));
        if (f == null || !String.valueOf(f.version).equals(req.var(1))) return ApiServer.Reply.error(404, "file_not_exist", req.path);
        return binary(f.data, "application/octet-stream");
    }

    /** The file shown as a web page (text files as text, others by name and size). */
    private ApiServer.Reply diskPreviewPage(ApiServer.Request req) {
        DiskFile f = disk.get(req.var(0));
        if (f == null) return ApiServer.Reply.error(404, "file_not_exist", req.path);
        String name = f.path.substring(f.path.lastIndexOf('/') + 1);
        String body = name.endsWith(".txt") ? new String(f.data, StandardCharsets.UTF_8) : name + " " + sizeString(f.data.length);
        return page("<html><head><title>" + name + "</title></head><body><pre>" + body.replace("<", "&lt;") + "</pre></body></html>");
    }

    // ---------------------------------------------------------------- picture host (pafs)

    private ApiServer.Reply pafsUpload(ApiServer.Request req) {
        Part file = null;
        for (Part p : multipart(req).values()) {
            if (p.filename != null) file = p;
        }
        if (file == null) return ApiServer.Reply.error(400, "invalid_request", "no file");
        String id = String.valueOf(ids.incrementAndGet());
        pafs.put(id, file.data);
        String link = api.getBaseUrl() + "/pafs/files/" + id;
        JSONObject o = new JSONObject(true);
        o.put("real_link", link);
        o.put("small_link", link);
        o.put("original_link", link);
        return ApiServer.Reply.ok(o);
    }

    // ---------------------------------------------------------------- helpers

    static class Part {
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** Splits a multipart/form-data body into its parts by name. */
    static Map<String, Part> multipart(ApiServer.Request req) {
        Map<String, Part> parts = new LinkedHashMap<String, Part>();
        String type = req.header("Content-Type");
        if (type == null || !type.contains("boundary=") || req.body == null) return parts;
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        for (String chunk : body.split("--" + Pattern.quote(boundary))) {
            int head = chunk.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = new String(chunk.substring(0, head).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String name = find(headers, "name=\"([^\"]*)\"");
            if (name == null) continue;
            String content = chunk.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Part p = new Part();
            p.filename = find(headers, "filename=\"([^\"]*)\"");
            p.data = content.getBytes(StandardCharsets.ISO_8859_1);
            parts.put(name, p);
        }
        return parts;
    }

    private static ApiServer.Reply binary(byte[] data, String type) {
        ApiServer.Reply r = new ApiServer.Reply(200, null);
        r.bytes = data;
        return r.header("Content-Type", type);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
        return bos.toByteArray();
    }
}
