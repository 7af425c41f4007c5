/*
 * Part of the stand-in for the company HTTP API (see ApiServer): the HTTP side of IM: imadapter client parameters
 * (where the SDK finds the XMPP stand-in and the history service), conversation sync (list, status, last read), the
 * user's saved groups, and the history service (HMS syncmessage / selectchat / selectgroup) over the messages that the
 * XMPP stand-in (XmppServer) routed; the IM file host (pafs uploadfile) for pictures and voice; JiMao (urgent letters:
 * create, which sends the letter into the group, and read status), mass texting and approval actions.
 */
package com.evrerel.ercs.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ImApi {
    private final ApiServer api;
    /** Set by the XmppServer made for this API server. */
    XmppServer xmpp;
    /** The IM file host: id -> bytes. */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** JiMao id -> its JSON (jid, uuid, msgid, content, unread_members, action). */
    public final Map<Long, JSONObject> jimaos = new HashMap<Long, JSONObject>();
    /** JiMao id -> its sender ("uid_corp"). */
    private final Map<Long, String> jimaoSenders = new HashMap<Long, String>();
    /** Mass texts as sent: {from, to: [uid], content, send_time}. */
    public final List<JSONObject> massTexts = new ArrayList<JSONObject>();
    /** Approval id -> action taken (tongyi, jujue, cexiao). */
    public final Map<String, String> approvals = new HashMap<String, String>();
    /** "uid_corp" -> saved group ids. */
    private final Map<String, Set<String>> savedGroups = new HashMap<String, Set<String>>();

    ImApi(ApiServer api) {
        this.api = api;
        api.route("GET", "/imadapter/client/params", false, this::params);
        api.route("POST", "/neas/v1/conversations/list", true, this::conversationList);
        api.route("POST", "/neas/v1/conversations/status", true, this::conversationStatus);
        api.route("POST", "/neas/v1/conversations/last_read", true, this::lastRead);
        api.route("GET", "/neas/v1/corps/{corp}/user/groups", true, req -> ApiServer.Reply.ok(new JSONArray(new ArrayList<Object>(groups(req)))));
        api.route("POST", "/neas/v1/corps/{corp}/user/groups/{gid}", true, req -> {
            groups(req).add(req.var(1));
            return ApiServer.Reply.ok(new JSONObject());
        });
        api.route("DELETE", "/neas/v1/corps/{corp}/user/groups/{gid}", true, req -> {
            groups(req).remove(req.var(1));
            return ApiServer.Reply.ok(new JSONObject());
        });
        api.route("POST", "/pafs/rest/uploadservices/uploadfile", false, this::upload);
        api.route("GET", "/pafs/im/{id}", false, req -> {
            byte[] b = files.get(req.var(0));
            if (b == null) return ApiServer.Reply.error(404, "not_found", req.path);
            ApiServer.Reply r = new ApiServer.Reply(200, null);
            r.bytes = b;
            return r.header("Content-Type", "application/octet-stream");
        });
        api.route("POST", "/neas/v1/jimaos", true, this::createJimao);
        api.route("GET", "/neas/v1/jimaos/{jid}", true, this::jimao);
        api.route("POST", "/neas/v1/corps/{corp}/mass_texting", true, this::massTexting);
        api.route("POST", "/neas/v1/approves/{id}/{type}", true, req -> {
            synchronized (api) {
                approvals.put(req.var(0), req.var(1));
            }
            return ApiServer.Reply.ok(new JSONObject());
        });
        api.route("POST", "/hms/manage/syncmessage", false, this::sync);
        api.route("POST", "/hms/manage/selectchat", false, req -> select(req, false));
        api.route("POST", "/hms/manage/selectgroup", false, req -> select(req, true));
    }

    private Set<String> groups(ApiServer.Request req) {
        String key = req.user.id + "_" + req.var(0);
        Set<String> set = savedGroups.get(key);
        if (set == null) savedGroups.put(key, set = new LinkedHashSet<String>());
        return set;
    }

    private ApiServer.Reply params(ApiServer.Request req) {
        if (xmpp == null) {
            return ApiServer.Reply.error(503, "unavailable", "no IM server");
        }
        String http = "127.0.0.1:" + api.getPort();
        JSONObject o = new JSONObject(true);
        o.put("activate", "1");
        o.put("cmcc-im-service-mrs", xmpp.getAddress());
        o.put("cmcc-im-service-hms", http);
        o.put("cmcc-im-service-pafs", http);
        o.put("cmcc-im-service-auth", http);
        o.put("cmcc-openfire-service-mrs", xmpp.getAddress());
        // the VoIP SDK's servers: the registrar lives in the engine stand-in (VoipEngineStandIn), conferences here
        o.put("cmcc-im-service-voip", "127.0.0.1:5061");
        o.put("cmcc-im-service-conference", http);
        return ApiServer.Reply.ok(o);
    }

    private static String plain(String address) {
        if (address == null) return "";
        int h = address.indexOf('#');
        return (h < 0 ? address : address.substring(0, h)).toLowerCase(Locale.US);
    }

    private ApiServer.Reply conversationList(ApiServer.Request req) {
        JSONObject body = JSON.parseObject(req.bodyText());
        String user = plain(body.getString("username"));
        JSONArray list = new JSONArray();
        synchronized (xmpp) {
            Map<String, Integer> status = XmppServer.map(xmpp.conversationStatus, user);
            Map<String, Long> read = XmppServer.map(xmpp.lastRead, user);
            Set<String> keys = new LinkedHashSet<String>(status.keySet());
            keys.addAll(read.keySet());
            for (String k : keys) {
                JSONObject c = new JSONObject(true);
                c.put("conver", k);
                c.put("lastRead", read.containsKey(k) ? read.get(k) : 0L);
                c.put("status", status.containsKey(k) ? status.get(k) : 1);
                c.put("updateTime", System.currentTimeMillis());
                list.add(c);
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("convers", list);
        o.put("modified", System.currentTimeMillis());
        return ApiServer.Reply.ok(o);
    }

    private ApiServer.Reply conversationStatus(ApiServer.Request req) {
        JSONObject body = JSON.parseObject(req.bodyText());
        synchronized (xmpp) {
            XmppServer.map(xmpp.conversationStatus, plain(body.getString("username"))).put(plain(body.getString("conver")), body.getIntValue("status"));
        }
        return ApiServer.Reply.ok(new JSONObject());
    }

    private ApiServer.Reply lastRead(ApiServer.Request req) {
        JSONObject body = JSON.parseObject(req.bodyText());
        synchronized (xmpp) {
            XmppServer.map(xmpp.lastRead, plain(body.getString("username"))).put(plain(body.getString("conver")), body.getLongValue("lastRead"));
        }
        return ApiServer.Reply.ok(new JSONObject());
    }

    /** {client-guid, username, limit} -> {message: [stanza XML, oldest first], reached}. */
    private ApiServer.Reply sync(ApiServer.Request req) {
        JSONObject body = JSON.parseObject(req.bodyText());
        long after = body.getLongValue("client-guid");
        String reader = body.getString("username").toLowerCase(Locale.US) + "@" + XmppServer.DOMAIN;
        int limit = body.containsKey("limit") ? body.getIntValue("limit") : Integer.MAX_VALUE;
        JSONArray list = new JSONArray();
        synchronized (xmpp) {
            for (XmppServer.Stored st : xmpp.history) {
                if (st.guid > after && st.readers.contains(reader) && list.size() < limit) list.add(st.xml);
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("message", list);
        o.put("reached", true);
        return ApiServer.Reply.ok(o);
    }

    /** selectchat {to, from, begin, end, limit, direction 0 older / 1 newer, includebegin}; selectgroup with group. */
    private ApiServer.Reply select(ApiServer.Request req, boolean group) {
        JSONObject body = JSON.parseObject(req.bodyText());
        String me = body.getString("from").toLowerCase(Locale.US) + "@" + XmppServer.DOMAIN;
        String other = plain(body.getString(group ? "group" : "to"));
        long begin = body.containsKey("begin") ? body.getLongValue("begin") : -1;
        long end = body.containsKey("end") ? body.getLongValue("end") : -1;
        boolean newer = "1".equals(body.getString("direction"));
        boolean include = "1".equals(body.getString("includebegin"));
        int limit = body.containsKey("limit") ? body.getIntValue("limit") : 20;
        List<XmppServer.Stored> hits = new ArrayList<XmppServer.Stored>();
        synchronized (xmpp) {
            for (XmppServer.Stored st : xmpp.history) {
                if (st.group != group || !st.readers.contains(me)) continue;
                String conv = group ? st.to : plain(XmppServer.node(st.from.equals(me) ? st.to : st.from));
                if (!conv.equals(other)) continue;
                if (begin > 0 && (newer ? (include ? st.guid < begin : st.guid <= begin) : (include ? st.guid > begin : st.guid >= begin))) continue;
                if (end > 0 && (newer ? st.guid > end : st.guid < end)) continue;
                hits.add(st);
            }
        }
        JSONArray list = new JSONArray();
        if (newer) {
            for (int i = 0; i < hits.size() && list.size() < limit; i++) list.add(hits.get(i).xml);
        } else {
            for (int i = Math.max(0, hits.size() - limit); i < hits.size(); i++) list.add(hits.get(i).xml);
        }
        return ApiServer.Reply.ok(list);
    }

    /** multipart {fileName, file} -> the links the SDK reads (one stored copy serves every size). */
    private ApiServer.Reply upload(ApiServer.Request req) {
        DiscoverApi.Part file = null;
        for (DiscoverApi.Part p : DiscoverApi.multipart(req).values()) {
            if (p.filename != null) file = p;
        }
        if (file == null) return ApiServer.Reply.error(400, "invalid_request", "no file");
        String link;
        synchronized (files) {
            String id = String.valueOf(files.size() + 1);
            files.put(id, file.data);
            link = api.getBaseUrl() + "/pafs/im/" + id;
        }
        JSONObject o = new JSONObject(true);
        for (String k : new String[]{"original_link", "large_link", "middle_link", "small_link"}) o.put(k, link);
        return ApiServer.Reply.ok(o);
    }

    /**
     * {members: [uid], group_id, group_name, module, content: {type, content, duration}} -> the letter's JSON; the
     * letter goes into the group as a message with extra "jimao" whose body is that JSON.
     */
    private ApiServer.Reply createJimao(ApiServer.Request req) {
        return ApiServer.Reply.ok(jimao(req.user.id, req.user.lastCorpId, req.param("members"), req.param("group_id"), JSON.parseObject(req.param("content"))));
    }

    /** A letter from the user (uid in the corp) to the members ("[uid,...]") of the group; see createJimao. */
    public JSONObject jimao(long uid, long corpId, String members, String groupId, JSONObject content) {
        JSONObject j = new JSONObject(true);
        synchronized (api) {
            long jid = jimaos.size() + 1;
            JSONArray unread = new JSONArray();
            for (Object m : JSON.parseArray(members)) {
                if (!String.valueOf(m).equals(String.valueOf(uid))) unread.add(String.valueOf(m));
            }
            j.put("jid", jid);
            j.put("msgid", "jimao" + jid);
            j.put("content", content);
            j.put("unread_members", unread);
            j.put("action", 0);
            jimaos.put(jid, j);
            jimaoSenders.put(jid, uid + "_" + corpId);
        }
        j.put("uuid", xmpp.groupMessageFrom(uid + "_" + corpId, groupId, j.getString("msgid"), j.toJSONString(), "jimao"));
        return j;
    }

    /** The letter's JSON; action=read takes the caller off its unread members (see readJimao). */
    private ApiServer.Reply jimao(ApiServer.Request req) {
        long jid = Long.parseLong(req.var(0));
        if (!jimaos.containsKey(jid)) return ApiServer.Reply.error(404, "not_found", "no such jimao");
        if ("read".equals(req.param("action"))) readJimao(jid, req.user.id);
        synchronized (api) {
            return ApiServer.Reply.ok(jimaos.get(jid));
        }
    }

    /** A member read the letter: off its unread members, and its sender is told (im_jimao push, res_id = jid). */
    public void readJimao(long jid, long uid) {
        String sender;
        synchronized (api) {
            jimaos.get(jid).getJSONArray("unread_members").remove(String.valueOf(uid));
            sender = jimaoSenders.get(jid);
        }
        JSONObject o = new JSONObject(true);
        o.put("module", "im_jimao");
        o.put("res_id", jid);
        o.put("from", String.valueOf(uid));
        xmpp.pushSystem(sender, "TASKGROUP_NOTIFY_PUSH", o.toJSONString());
    }

    /** {to: DES("uid,uid,"), content, send_time?}; the answer's x-timestamp is the server time. */
    private ApiServer.Reply massTexting(ApiServer.Request req) throws Exception {
        JSONObject t = new JSONObject(true);
        t.put("from", req.user.id);
        JSONArray to = new JSONArray();
        for (String uid : com.evrerel.ercs.common.utils.DESEncrypt_iv.decrypt(req.param("to")).split(",")) {
            if (!uid.isEmpty()) to.add(uid);
        }
        t.put("to", to);
        t.put("content", req.param("content"));
        t.put("send_time", req.param("send_time"));
        synchronized (api) {
            massTexts.add(t);
        }
        return ApiServer.Reply.ok(new JSONObject()).header("x-timestamp", String.valueOf(System.currentTimeMillis()));
    }
}
