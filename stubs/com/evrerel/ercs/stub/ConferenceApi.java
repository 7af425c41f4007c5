/*
 * Part of the stand-in for the company HTTP API (see ApiServer): conferences. The VoIP conference server's HTTP API
 * (/conference/api/*.action at the imadapter's "cmcc-im-service-conference" address; accounts are phone_corp+appkey,
 * sent Base64-encoded) and the IM server's conference SMS invitation (/plugins/pushnotification/confnotify). The
 * tele-conference service
 * (/neas/v1/teleconfs/..., HttpEqClient.TeleConference), where the server dials members' phones and tells the app
 * through XMPP pushes (module "teleconf", actions PICKUP / HANGUP / END, as MessageReceiver reads them), and the
 * statistics of each corporation's tele-conference minutes (kept by AccountApi with its other resources; useMinutes
 * spends them and pushes "admin_teleconf" to the admins when few are left). The phone network's side (a member answers, hangs up) is played by the
 * methods pickUp / hangUp, which tests call.
 */
package com.evrerel.ercs.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConferenceApi {
    /** Member states as the tele-conference screen reads them: "1" in the call, "2" being called, "3" left. */
    public static final String IN_CALL = "1";
    public static final String CALLING = "2";
    public static final String LEFT = "3";

    public static class TeleConf {
        public final String id;
        public final long corpId;
        public final String creator;
        public final String confPhone;
        /** number -> state; removed members are dropped. */
        public final Map<String, String> members = new LinkedHashMap<String, String>();
        public boolean ended;

        TeleConf(String id, long corpId, String creator, String confPhone) {
            this.id = id;
            this.corpId = corpId;
            this.creator = creator;
            this.confPhone = confPhone;
        }
    }

    /** A VoIP conference (MCU meeting). Members are accounts (phone_corp+appkey), the creator first. */
    public static class Meet {
        public final String accessCode;
        public final String confId;
        public final String creator;
        public final String subject;
        public final int video;
        public int lock;
        /** As the app's own start times read ("yyyy-MM-dd HH:mm", what the SDK sends for a reserved meeting). */
        public final String startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        /** account -> {status as ConferenceControlActivity reads it ("1" being called, "3" in the call, "4" no answer), mute (0/1)}. */
        public final Map<String, String[]> members = new LinkedHashMap<String, String[]>();

        Meet(String accessCode, String creator, String subject, int video) {
            this.accessCode = accessCode;
            this.confId = "conf" + accessCode;
            this.creator = creator;
            this.subject = subject;
            this.video = video;
        }
    }

    private final ApiServer api;
    /** Open VoIP conferences by access code; close_Meet removes them. */
    public final Map<String, Meet> meets = new LinkedHashMap<String, Meet>();
    /** SMS invitations sent through confnotify: {inviter, invitee, subject}. */
    public final List<String[]> smsInvites = new ArrayList<String[]>();
    /** Handlers run under the ApiServer's lock; the methods that tests call take the same lock. */
    private long ids = 7000;
    public final Map<String, TeleConf> teleconfs = new LinkedHashMap<String, TeleConf>();

    ConferenceApi(ApiServer api) {
        this.api = api;
        // the bridge follows the calls of the engine stand-in: the caller is in the meeting while its call to the access code (+appkey) lasts;
        // a caller who is not a member joins as a new one, which a locked meeting refuses
        com.fentara.sip.android.SipJni.watch((account, peer, inCall) -> {
            synchronized (api) {
                for (Meet m : meets.values()) {
                    if (!peer.startsWith(m.accessCode)) continue;
                    if (m.members.containsKey(account)) m.members.get(account)[0] = inCall ? "3" : "9";
                    else if (inCall && m.lock == 1) return false;
                    else if (inCall) m.members.put(account, new String[]{"3", "0"});
                }
                return true;
            }
        });
        api.route("POST", "/conference/api/joinConf.action", false, this::joinConf);
        api.route("GET", "/conference/api/getMyMeetInfo.action", false, this::myMeets);
        api.route("GET", "/conference/api/getMeetInfo.action", false, this::meetInfo);
        api.route("GET", "/conference/api/operate_SetMember.action", false, req -> operate(req, "creator", (m, r) -> {
            String[] member = m.members.get(b64(r.param("members")));
            if (member == null) return code(-1002);
            member[1] = "1".equals(r.param("mute")) ? "1" : "0";
            return code(0);
        }));
        api.route("GET", "/conference/api/operate_delMembers.action", false, req -> operate(req, "creator", (m, r) ->
                code(m.members.remove(b64(r.param("members"))) == null ? -1002 : 0)));
        api.route("GET", "/conference/api/operate_addMembers.action", false, req -> operate(req, "inviteMember", (m, r) -> {
            for (String a : b64(r.param("members")).split("\\|")) {
                if (!a.isEmpty()) m.members.put(a, new String[]{"1", "0"});
            }
            return code(0);
        }));
        api.route("GET", "/conference/api/operate_lock.action", false, req -> operate(req, "creator", (m, r) -> {
            m.lock = "1".equals(r.param("lock")) ? 1 : 0;
            return code(0);
        }));
        api.route("GET", "/conference/api/close_Meet.action", false, req -> operate(req, "creator", (m, r) -> {
            meets.remove(m.accessCode);
            return code(0);
        }));
        api.route("POST", "/plugins/pushnotification/confnotify", false, this::smsInvite);
        api.route("GET", "/neas/v1/teleconfs/{id}", true, this::detail);
        api.route("DELETE", "/neas/v1/teleconfs/{id}", true, req -> {
            TeleConf c = teleconfs.get(req.var(0));
            if (c == null) return ApiServer.Reply.error(404, "not_found", "会议不存在");
            end(c.id);
            return ApiServer.Reply.ok(new JSONObject());
        });
        api.route("POST", "/neas/v1/teleconfs/{id}/members/{callees}", true, this::addMembers);
        api.route("DELETE", "/neas/v1/teleconfs/{id}/members/{number}", true, this::removeMember);
        api.route("GET", "/neas/v1/corps/{corp}/teleconfs/statistics", true, req -> {
            // the corporation's minutes are kept with its other resources (AccountApi)
            JSONObject r = api.accounts.resourcesOf(ApiServer.parseLong(req.var(0), -1));
            JSONObject o = new JSONObject(true);
            for (String k : new String[]{"teleconf_free", "teleconf_paid", "teleconf_used"}) o.put(k, r.get(k));
            return ApiServer.Reply.ok(o);
        });
    }

    // ---------------------------------------------------------------- the server's and phone network's side

    /** A tele-conference the host started: the server dials every number (state "2"); the host is in the call. */
    public String startTele(long corpId, String hostPhone, String... phones) {
        synchronized (api) {
            TeleConf c = new TeleConf(String.valueOf(++ids), corpId, hostPhone, "9501373" + ids);
            c.members.put(hostPhone, IN_CALL);
            for (String p : phones) c.members.put(p, CALLING);
            teleconfs.put(c.id, c);
            return c.id;
        }
    }

    /** The member answers the server's call: state "1", and the member's app gets a PICKUP push. */
    public void pickUp(String id, String phone) {
        synchronized (api) {
            TeleConf c = teleconfs.get(id);
            c.members.put(phone, IN_CALL);
            push(c, phone, "PICKUP");
        }
    }

    /** The member hangs up: state "3", and the member's app gets a HANGUP push. */
    public void hangUp(String id, String phone) {
        synchronized (api) {
            TeleConf c = teleconfs.get(id);
            c.members.put(phone, LEFT);
            push(c, phone, "HANGUP");
        }
    }

    /** The conference ends: every member left, and the apps of those still in it get an END push. */
    public void end(String id) {
        synchronized (api) {
            TeleConf c = teleconfs.get(id);
            c.ended = true;
            for (Map.Entry<String, String> m : c.members.entrySet()) {
                if (IN_CALL.equals(m.getValue())) push(c, m.getKey(), "END");
            }
            c.members.clear();
        }
    }

    /** The corporation's tele-conferences used minutes; when fewer than 10 are left its admins get an "admin_teleconf" push. */
    public void useMinutes(long corpId, int minutes) {
        synchronized (api) {
            JSONObject r = api.accounts.resourcesOf(corpId);
            r.put("teleconf_used", r.getIntValue("teleconf_used") + minutes);
            if (r.getIntValue("teleconf_free") + r.getIntValue("teleconf_paid") - r.getIntValue("teleconf_used") >= 10 || api.im.xmpp == null) return;
            JSONObject o = new JSONObject(true);
            o.put("module", "admin_teleconf");
            for (Map.Entry<Long, Integer> m : api.corps.get(corpId).members.entrySet()) {
                if ((m.getValue() & 33) == 33) api.im.xmpp.pushSystem(m.getKey() + "_" + corpId, "TASKGROUP_NOTIFY_PUSH", o.toJSONString());
            }
        }
    }

    private void push(TeleConf c, String phone, String action) {
        ApiServer.User u = api.findUserByPhone(phone);
        if (u == null || api.im.xmpp == null) return;
        JSONObject o = new JSONObject(true);
        o.put("module", "teleconf");
        o.put("action", action);
        o.put("res_id", c.id);
        api.im.xmpp.pushSystem(u.id + "_" + c.corpId, "TASKGROUP_NOTIFY_PUSH", o.toJSONString());
    }

    // ---------------------------------------------------------------- VoIP conference side

    /** A meeting that the creator made earlier (joinConf without the app); members invited. Returns the access code. */
    public String open(String creator, String subject, String... members) {
        return open(0, creator, subject, members);
    }

    /** The same as a video meeting (video 1): the MCU gives each member a video SSRC. */
    public String openVideo(String creator, String subject, String... members) {
        return open(1, creator, subject, members);
    }

    private String open(int video, String creator, String subject, String... members) {
        synchronized (api) {
            Meet m = new Meet(String.valueOf(8800000 + (++ids)), creator, subject, video);
            m.members.put(creator, new String[]{"1", "0"});
            for (String a : members) m.members.put(a, new String[]{"1", "0"});
            meets.put(m.accessCode, m);
            return m.accessCode;
        }
    }

    /** Another member's call changed, as the MCU sees it: "3" joined, "4" no answer, "9" hung up (the app's own user's follows its engine calls). */
    public void status(String accessCode, String account, String status) {
        synchronized (api) {
            meets.get(accessCode).members.get(account)[0] = status;
        }
    }

    /** The SSRC of the member's video stream in a video meeting (the MCU numbers them in joining order). */
    public long videoSsrc(String accessCode, String account) {
        synchronized (api) {
            return videoSsrc(meets.get(accessCode), account);
        }
    }

    private static long videoSsrc(Meet m, String account) {
        return 0x10000 + new ArrayList<String>(m.members.keySet()).indexOf(account);
    }

    private interface Operation {
        ApiServer.Reply run(Meet m, ApiServer.Request req);
    }

    /** An operation on the meeting named by the (Base64 or plain) accessCode, allowed to its creator only. */
    private ApiServer.Reply operate(ApiServer.Request req, String creatorParam, Operation op) {
        String code = req.param("accessCode");
        Meet m = meets.containsKey(code) ? meets.get(code) : meets.get(b64(code));
        if (m == null) return code(-1002);
        if (!m.creator.equals(b64(req.param(creatorParam)))) return code(-1003);
        return op.run(m, req);
    }

    /** POST joinConf.action {creator, subject, member ("a|b|"), type, startTime, video}: a new meeting. */
    private ApiServer.Reply joinConf(ApiServer.Request req) {
        String creator = b64(req.param("creator"));
        if (creator.isEmpty()) return code(5);
        String subject = req.param("subject");
        if (subject == null || subject.isEmpty()) return code(6);
        Meet m = new Meet(String.valueOf(8800000 + (++ids)), creator, subject, "1".equals(req.param("video")) ? 1 : 0);
        m.members.put(creator, new String[]{"3", "0"});
        for (String a : b64(req.param("member")).split("\\|")) {
            if (!a.isEmpty()) m.members.put(a, new String[]{"1", "0"});
        }
        meets.put(m.accessCode, m);
        JSONObject o = new JSONObject(true);
        o.put("code", 0);
        o.put("cs_time", 0);
        o.put("accessCode", enc(m.accessCode));
        o.put("confId", m.confId);
        return ApiServer.Reply.ok(o);
    }

    /** getMyMeetInfo.action?members=: the open meetings the account belongs to, or code -1002 when none. */
    private ApiServer.Reply myMeets(ApiServer.Request req) {
        String me = b64(req.param("members"));
        JSONArray content = new JSONArray();
        for (Meet m : meets.values()) {
            if (!m.members.containsKey(me)) continue;
            JSONObject o = new JSONObject(true);
            o.put("subject", m.subject);
            o.put("accessCode", enc(m.accessCode));
            o.put("creator", enc(m.creator));
            o.put("startTime", m.startTime);
            o.put("lock", m.lock);
            o.put("video", m.video);
            content.add(o);
        }
        if (content.isEmpty()) return code(-1002);
        JSONObject o = new JSONObject(true);
        o.put("code", 0);
        o.put("content", content);
        return ApiServer.Reply.ok(o);
    }

    /** getMeetInfo.action?member=&accessCode=: the meeting with its members' status, mute and video SSRC. */
    private ApiServer.Reply meetInfo(ApiServer.Request req) {
        Meet m = meets.get(b64(req.param("accessCode")));
        if (m == null) return code(-1002);
        JSONArray members = new JSONArray();
        for (Map.Entry<String, String[]> e : m.members.entrySet()) {
            JSONObject o = new JSONObject(true);
            o.put("phone", enc(e.getKey()));
            o.put("status", e.getValue()[0]);
            o.put("mute", Integer.parseInt(e.getValue()[1]));
            o.put("cs_call", 0);
            o.put("videossrc", m.video == 1 ? "0x" + Long.toHexString(videoSsrc(m, e.getKey())) : "");
            members.add(o);
        }
        JSONObject o = new JSONObject(true);
        o.put("code", 0);
        o.put("accessCode", enc(m.accessCode));
        o.put("creator", enc(m.creator));
        o.put("subject", m.subject);
        o.put("startTime", m.startTime);
        o.put("lock", m.lock);
        o.put("video", m.video);
        o.put("members", members);
        return ApiServer.Reply.ok(o);
    }

    /** confnotify?appkey=&inviter=&renotify= with {conftheme, inviteeinfos: [{invitee}]}: an SMS to each invitee. */
    private ApiServer.Reply smsInvite(ApiServer.Request req) {
        JSONObject o = new JSONObject(true);
        if (req.param("appkey") == null || req.param("appkey").isEmpty()) {
            o.put("errcode", 10003);
            return ApiServer.Reply.ok(o);
        }
        JSONObject body = com.alibaba.fastjson.JSON.parseObject(req.bodyText());
        JSONArray invitees = body.getJSONArray("inviteeinfos");
        for (int i = 0; i < invitees.size(); i++) {
            smsInvites.add(new String[]{b64(req.param("inviter")), b64(invitees.getJSONObject(i).getString("invitee")), body.getString("conftheme")});
        }
        o.put("errcode", 0);
        o.put("msg", "ok");
        return ApiServer.Reply.ok(o);
    }

    private static ApiServer.Reply code(int code) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        return ApiServer.Reply.ok(o);
    }

    static String b64(String s) {
        if (s == null) return "";
        try {
            // the app puts Base64 into query strings unescaped, so a '+' arrives as a space
            return new String(Base64.getMimeDecoder().decode(s.replace(' ', '+')), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    static String enc(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- tele-conference routes

    /** {crop_id, conf_id, phone, conf_phone, creator, members: [{number, state}]}; an ended conference has no members. */
    private ApiServer.Reply detail(ApiServer.Request req) {
        TeleConf c = teleconfs.get(req.var(0));
        if (c == null) return ApiServer.Reply.error(404, "not_found", "会议不存在");
        JSONArray members = new JSONArray();
        for (Map.Entry<String, String> m : c.members.entrySet()) {
            JSONObject o = new JSONObject(true);
            o.put("number", m.getKey());
            o.put("state", m.getValue());
            members.add(o);
        }
        JSONObject o = new JSONObject(true);
        o.put("crop_id", c.corpId);
        o.put("conf_id", c.id);
        o.put("phone", c.creator);
        o.put("conf_phone", c.confPhone);
        o.put("creator", c.creator);
        o.put("members", members);
        return ApiServer.Reply.ok(o);
    }

    /** POST .../members/{a,b,...}: the server dials the new numbers. */
    private ApiServer.Reply addMembers(ApiServer.Request req) {
        TeleConf c = teleconfs.get(req.var(0));
        if (c == null || c.ended) return ApiServer.Reply.error(404, "not_found", "会议不存在");
        if (!c.creator.equals(req.user.phone)) return ApiServer.Reply.error(403, "forbidden", "只有主持人可以添加成员");
        for (String p : req.var(1).split(",")) {
            if (!p.trim().isEmpty()) c.members.put(p.trim(), CALLING);
        }
        return ApiServer.Reply.ok(new JSONObject());
    }

    /** DELETE .../members/{number}: the server hangs up that member's call. */
    private ApiServer.Reply removeMember(ApiServer.Request req) {
        TeleConf c = teleconfs.get(req.var(0));
        if (c == null || c.ended) return ApiServer.Reply.error(404, "not_found", "会议不存在");
        if (!c.creator.equals(req.user.phone)) return ApiServer.Reply.error(403, "forbidden", "只有主持人可以移出成员");
        if (c.members.remove(req.var(1)) == null) return ApiServer.Reply.error(404, "not_found", "不是会议成员");
        return ApiServer.Reply.ok(new JSONObject());
    }
}
