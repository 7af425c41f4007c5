/*
 * Part of the stand-in for the company HTTP API (see ApiServer): the HTTP side of IM: imadapter client parameters
 * (where the SDK finds the XMPP stand-in and the history service), conversation sync (list, status, last read), the
 * user's saved groups, and the history service (HMS syncmessage / selectchat / selectgroup) over the messages that the
 * XMPP stand-in (XmppServer) routed.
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
}
