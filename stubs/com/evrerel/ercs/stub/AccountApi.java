/*
 * Part of the stand-in for the company HTTP API (see ApiServer): accounts, teams, members, profile, settings, licences and purchases.
 * Join applications and removed members are pushed over the XMPP stand-in as the app's IM notices; member changes push a contact update (ContactApi).
 */
package com.evrerel.ercs.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AccountApi {
    /** user_state bit of a person who asked to join and waits for the admin. */
    public static final int APPLIED = 4;
    public static final int REFUSED = 64;

    private final ApiServer api;
    /** Licence packages offered: {license_id, duration (months), sale_price, old_price, is_default, best_price}. */
    public final JSONArray licenses = new JSONArray();
    /** Orders placed through /grants: {order_id, corp_id, license_id, number, paid}; nothing here ever pays them. */
    public final JSONArray orders = new JSONArray();
    /** corp id -> the invite code given when the team was created. */
    public final Map<Long, String> inviteCodes = new HashMap<Long, String>();
    /** "corpId:userId" -> {ruleId, sign}: the work card (signature) of a China Mobile number in a team. */
    public final Map<String, String[]> cards = new HashMap<String, String[]>();
    /** corp id -> {teleconf_*, sms_* (100 free of each at first), cloud_* (1 GB free; DiscoverApi's disk writes cloud_used)}: _free, _paid, _used. */
    public final Map<Long, JSONObject> resources = new HashMap<Long, JSONObject>();
    /** corp id -> {corp_id, id, state (0 none, 1 submitted, 2 certified, 3 refused), license_pic_big, license_pic_small, QRCode}. */
    public final Map<Long, JSONObject> authorizations = new HashMap<Long, JSONObject>();
    /** user id -> the avatar picture last uploaded. */
    public final Map<Long, byte[]> avatars = new HashMap<Long, byte[]>();

    AccountApi(ApiServer api) {
        this.api = api;
        api.route("POST", "/neas/v1/users/grouping", true, this::grouping);
        api.route("POST", "/neas/v1/user/corps", true, this::createCorp);
        api.route("POST", "/neas/v1/user/corps/{id}", true, this::applyToJoin);
        api.route("GET", "/neas/v1/corps/{id}/applies", true, this::applies);
        api.route("POST", "/neas/v1/corps/{id}/users", true, this::answerApplies);
        api.route("PUT", "/neas/v1/corps/{id}", true, this::renameCorp);
        api.route("DELETE", "/neas/v1/corps/{id}", true, this::deleteCorp);
        api.route("DELETE", "/neas/v1/user/corps/{id}", true, this::quitCorp);
        api.route("DELETE", "/neas/v1/corps/{id}/users/{uid}", true, this::removeMember);
        api.route("PUT", "/neas/v1/users", true, this::renameMembers);
        api.route("GET", "/neas/v1/user/psd_status", true, req -> errorCode(req.user.password == null ? 1 : 0));
        api.route("GET", "/neas/v1/user/password", true, this::checkPassword);
        api.route("GET", "/neas/v1/licenses", true, req -> ApiServer.Reply.ok(licenses));
        api.route("POST", "/neas/v1/corps/{id}/grants", true, this::order);
        api.route("POST", "/neas/v1/corps/{id}/user/sms_forward", true, this::smsForward);
        api.route("PUT", "/neas/v1/user/avatar", true, this::uploadAvatar);
        api.route("GET", "/neas/v1/users/{uid}/avatar", false, this::avatar);
        api.route("GET", "/neas/v1/cards", true, req -> cardReply(req, "查询成功"));
        api.route("POST", "/neas/v1/cards", true, req -> saveCard(req, String.valueOf(cards.size() + 1), "添加成功"));
        api.route("PUT", "/neas/v1/cards", true, req -> saveCard(req, req.param("ruleId"), "更新成功"));
        api.route("DELETE", "/neas/v1/cards", true, req -> {
            cards.remove(req.param("corpId") + ":" + req.user.id);
            return cardReply(req, "删除成功");
        });
        api.route("GET", "/neas/v1/corps/{id}/resources/consume", true, this::resourceUse);
        api.route("POST", "/neas/v1/corps/{id}/resources/consume", true, this::buyResources);
        api.route("GET", "/neas/v1/corps/{id}/authorize", true, this::authState);
        api.route("POST", "/neas/v1/corps/{id}/authorize", true, this::authorize);
        addLicense(1, 12, 3.0f, 4.0f, true);
        addLicense(2, 24, 2.5f, 4.0f, false);
    }

    /** The teams that people in the phone's contacts belong to: [{corp_id, corp_name, count, user_state}]. */
    private ApiServer.Reply grouping(ApiServer.Request req) {
        JSONArray phones = JSON.parseArray(req.param("phones") == null ? "[]" : req.param("phones"));
        JSONArray list = new JSONArray();
        for (ApiServer.Corp c : api.corps.values()) {
            int count = 0;
            for (Map.Entry<Long, Integer> m : c.members.entrySet()) {
                ApiServer.User u = api.users.get(m.getKey());
                if ((m.getValue() & 1) == 1 && u != null && phones.contains(u.phone)) count++;
            }
            if (count > 0) {
                JSONObject o = new JSONObject(true);
                o.put("corp_id", c.id);
                o.put("corp_name", c.name);
                o.put("count", count);
                o.put("user_state", c.stateOf(req.user.id));
                list.add(o);
            }
        }
        return ApiServer.Reply.ok(list);
    }

    private ApiServer.Reply createCorp(ApiServer.Request req) {
        String name = req.param("corp_name");
        if (name == null || name.trim().isEmpty()) {
            return ApiServer.Reply.error(400, "invalid_request", "团队名称不能为空");
        }
        ApiServer.Corp c = api.corps.get(api.addCorp(name.trim(), req.user.id));
        if (req.param("code") != null && !req.param("code").isEmpty()) {
            inviteCodes.put(c.id, req.param("code"));
        }
        return ApiServer.Reply.ok(api.corpJson(c, req.user));
    }

    private ApiServer.Reply applyToJoin(ApiServer.Request req) {
        ApiServer.Corp c = api.corps.get(ApiServer.parseLong(req.var(0), -1));
        if (c == null) {
            return ApiServer.Reply.error(404, "not_found", "团队不存在");
        }
        if (!c.isMember(req.user.id)) {
            apply(c.id, req.user.id);
        }
        return ApiServer.Reply.ok(api.corpJson(c, req.user));
    }

    /** The user asks to join the corp; its admins are told over IM (module admin: AdminApproveActivity's notice). */
    public void apply(long corpId, long userId) {
        synchronized (api) {
            ApiServer.Corp c = api.corps.get(corpId);
            c.members.put(userId, APPLIED);
            JSONObject o = new JSONObject(true);
            o.put("module", "admin");
            o.put("name", api.users.get(userId).name);
            for (Map.Entry<Long, Integer> m : c.members.entrySet()) {
                if ((m.getValue() & 33) == 33) push(m.getKey() + "_" + c.id, o);
            }
        }
    }

    /** Sends the app a TASKGROUP_NOTIFY_PUSH (read by MessageReceiver) over the XMPP stand-in, when one runs. */
    void push(String imUser, JSONObject content) {
        XmppServer xmpp = api.im.xmpp;
        if (xmpp != null) xmpp.pushSystem(imUser, "TASKGROUP_NOTIFY_PUSH", content.toJSONString());
    }

    private ApiServer.Corp adminCorp(ApiServer.Request req) {
        ApiServer.Corp c = api.corps.get(ApiServer.parseLong(req.var(0), -1));
        return c != null && (c.stateOf(req.user.id) & 33) == 33 ? c : null;
    }

    /** [{user_id, name, phone, user_dept_info: [{user_state}]}] of those waiting to join (AdminApproveActivity). */
    private ApiServer.Reply applies(ApiServer.Request req) {
        ApiServer.Corp c = adminCorp(req);
        if (c == null) {
            return ApiServer.Reply.error(403, "forbidden", "只有管理员可以审核");
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<Long, Integer> m : c.members.entrySet()) {
            ApiServer.User u = api.users.get(m.getKey());
            if (m.getValue() == APPLIED && u != null) {
                JSONObject o = new JSONObject(true);
                o.put("user_id", u.id);
                o.put("name", u.name);
                o.put("phone", u.phone);
                JSONObject dept = new JSONObject(true);
                dept.put("user_state", m.getValue());
                JSONArray depts = new JSONArray();
                depts.add(dept);
                o.put("user_dept_info", depts);
                list.add(o);
            }
        }
        return ApiServer.Reply.ok(list);
    }

    /** action=approve|deny, users=[{user_id}]; approving past the licence's number of users is refused (corp_limit_exceed). */
    private ApiServer.Reply answerApplies(ApiServer.Request req) {
        if ("invite".equals(req.param("action"))) {
            return api.contacts.invite(req); // the same path invites people (AddPhoneContactActivity); see ContactApi
        }
        ApiServer.Corp c = adminCorp(req);
        if (c == null) {
            return ApiServer.Reply.error(403, "forbidden", "只有管理员可以审核");
        }
        String action = req.param("action");
        if (!"approve".equals(action) && !"deny".equals(action)) {
            return ApiServer.Reply.error(400, "invalid_request", "action 无效");
        }
        JSONArray users = JSON.parseArray(req.param("users") == null ? "[]" : req.param("users"));
        long count = c.members.values().stream().filter(s -> (s & 1) == 1).count();
        if ("approve".equals(action) && count + users.size() > c.licenseUsers) {
            return ApiServer.Reply.error(403, "corp_limit_exceed", "团队人数已达授权人数上限" + c.licenseUsers + "人");
        }
        for (int i = 0; i < users.size(); i++) {
            long uid = users.getJSONObject(i).getLongValue("user_id");
            if (c.stateOf(uid) == APPLIED) {
                c.members.put(uid, "approve".equals(action) ? 1 : REFUSED);
            }
        }
        if ("approve".equals(action)) api.contacts.pushUpdate(c.id);
        return ApiServer.Reply.ok(new JSONObject());
    }

    private ApiServer.Reply renameCorp(ApiServer.Request req) {
        ApiServer.Corp c = adminCorp(req);
        if (c == null) {
            return ApiServer.Reply.error(403, "forbidden", "只有管理员可以修改团队名称");
        }
        String name = req.param("corp_name");
        if (name == null || name.trim().isEmpty()) {
            return ApiServer.Reply.error(400, "invalid_request", "团队名称不能为空");
        }
        c.name = name.trim();
        return ApiServer.Reply.ok(api.corpJson(c, req.user));
    }

    private ApiServer.Reply deleteCorp(ApiServer.Request req) {
        ApiServer.Corp c = adminCorp(req);
        if (c == null) {
            return ApiServer.Reply.error(403, "forbidden", "只有管理员可以删除团队");
        }
        api.corps.remove(c.id);
        return ApiServer.Reply.empty(204);
    }

    private ApiServer.Reply quitCorp(ApiServer.Request req) {
        ApiServer.Corp c = api.corps.get(ApiServer.parseLong(req.var(0), -1));
        if (c == null || !c.isMember(req.user.id)) {
            return ApiServer.Reply.error(404, "not_found", "您不是该团队成员");
        }
        c.members.remove(req.user.id);
        api.contacts.pushUpdate(c.id);
        return ApiServer.Reply.empty(204);
    }

    private ApiServer.Reply removeMember(ApiServer.Request req) {
        ApiServer.Corp c = adminCorp(req);
        long uid = ApiServer.parseLong(req.var(1), -1);
        if (c == null) {
            return ApiServer.Reply.error(403, "forbidden", "只有管理员可以移除成员");
        }
        if (!c.isMember(uid)) {
            return ApiServer.Reply.error(404, "not_found", "该成员不在团队中");
        }
        removeMember(c.id, uid, req.user.id);
        return ApiServer.Reply.empty(204);
    }

    /** {@code by} takes the member out: the member is told over IM (contact_user DELETE: KickOutActivity), the rest get a contact update. */
    public void removeMember(long corpId, long userId, long by) {
        synchronized (api) {
            api.corps.get(corpId).members.remove(userId);
            JSONObject o = new JSONObject(true);
            o.put("module", "contact_user");
            o.put("action", "DELETE");
            o.put("res_id", String.valueOf(userId));
            o.put("from", String.valueOf(by));
            push(userId + "_" + corpId, o);
            api.contacts.pushUpdate(corpId);
        }
    }

    /** users=[{user_id, name}] renamed by an admin of the login team; answers [{user_id, name}]. */
    private ApiServer.Reply renameMembers(ApiServer.Request req) {
        ApiServer.Corp c = req.session.corpId < 0 ? null : api.corps.get(req.session.corpId);
        if (c == null || (c.stateOf(req.user.id) & 33) != 33) {
            return ApiServer.Reply.error(403, "forbidden", "只有管理员可以修改成员");
        }
        JSONArray users = JSON.parseArray(req.param("users") == null ? "[]" : req.param("users"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < users.size(); i++) {
            JSONObject one = users.getJSONObject(i);
            ApiServer.User u = api.users.get(one.getLongValue("user_id"));
            if (u == null || !c.isMember(u.id)) {
                return ApiServer.Reply.error(404, "not_found", "该成员不在团队中");
            }
            if (one.getString("name") != null && !one.getString("name").trim().isEmpty()) {
                u.name = one.getString("name").trim();
            }
            JSONObject o = new JSONObject(true);
            o.put("user_id", u.id);
            o.put("name", u.name);
            out.add(o);
        }
        api.contacts.pushUpdate(c.id);
        return ApiServer.Reply.ok(out);
    }

    /** content=Y|N: messages forwarded by SMS; N sets user_state bit 512 (NotifySetActivity); answers {user_state}. */
    private ApiServer.Reply smsForward(ApiServer.Request req) {
        ApiServer.Corp c = api.corps.get(ApiServer.parseLong(req.var(0), -1));
        if (c == null || !c.isMember(req.user.id) || !("Y".equals(req.param("content")) || "N".equals(req.param("content")))) {
            return ApiServer.Reply.error(400, "invalid_request", "参数错误");
        }
        c.members.put(req.user.id, "Y".equals(req.param("content")) ? c.stateOf(req.user.id) & ~512 : c.stateOf(req.user.id) | 512);
        JSONObject o = new JSONObject(true);
        o.put("user_state", c.stateOf(req.user.id));
        return ApiServer.Reply.ok(o);
    }

    /** {resultCode, resultDesc, setRules: [{ruleID, sign}]} as BusinessCardActivity reads it; corpId must be a team of the user. */
    private ApiServer.Reply cardReply(ApiServer.Request req, String desc) {
        ApiServer.Corp c = api.corps.get(ApiServer.parseLong(req.param("corpId"), -1));
        JSONObject o = new JSONObject(true);
        if (c == null || !c.isMember(req.user.id)) {
            o.put("resultCode", "HY0002");
            o.put("resultDesc", "您不是该团队成员");
            return ApiServer.Reply.ok(o);
        }
        String[] card = cards.get(c.id + ":" + req.user.id);
        o.put("resultCode", "000000");
        o.put("resultDesc", desc);
        JSONArray rules = new JSONArray();
        if (card != null) {
            JSONObject rule = new JSONObject(true);
            rule.put("ruleID", card[0]);
            rule.put("sign", card[1]);
            rules.add(rule);
            o.put("ruleId", card[0]);
        }
        o.put("setRules", rules);
        return ApiServer.Reply.ok(o);
    }

    /** corpId, cyContent (and ruleId for an update). */
    private ApiServer.Reply saveCard(ApiServer.Request req, String ruleId, String desc) {
        String content = req.param("cyContent");
        if (content == null || content.trim().isEmpty() || ruleId == null) {
            return ApiServer.Reply.error(400, "invalid_request", "名片内容不能为空");
        }
        if (api.corps.get(ApiServer.parseLong(req.param("corpId"), -1)) != null) {
            cards.put(req.param("corpId") + ":" + req.user.id, new String[]{ruleId, content});
        }
        return cardReply(req, desc);
    }

    public synchronized JSONObject resourcesOf(long corpId) {
        JSONObject r = resources.get(corpId);
        if (r == null) {
            r = JSON.parseObject("{\"teleconf_free\":100,\"teleconf_paid\":0,\"teleconf_used\":0,\"sms_free\":100,\"sms_paid\":0,\"sms_used\":0,\"cloud_free\":1073741824,\"cloud_paid\":0,\"cloud_used\":0}");
            resources.put(corpId, r);
        }
        return r;
    }

    /** {resources, active (prices in fen for a certified team, with its free gift), free (prices otherwise)}. */
    private ApiServer.Reply resourceUse(ApiServer.Request req) {
        ApiServer.Corp c = api.corps.get(ApiServer.parseLong(req.var(0), -1));
        if (c == null || !c.isMember(req.user.id)) {
            return ApiServer.Reply.error(403, "forbidden", "您不是该团队成员");
        }
        JSONObject o = new JSONObject(true);
        o.put("resources", resourcesOf(c.id));
        o.put("active", JSON.parseObject("{\"teleconf_free\":300,\"sms_free\":300,\"teleconf_price\":15,\"sms_price\":5}"));
        o.put("free", JSON.parseObject("{\"teleconf_price\":20,\"sms_price\":8}"));
        return ApiServer.Reply.ok(o);
    }

    /** resources=[{resource_id: teleconf|sms, number (blocks of 100)}]: an unpaid order and its {pay_url}. */
    private ApiServer.Reply buyResources(ApiServer.Request req) {
        ApiServer.Corp c = adminCorp(req);
        if (c == null) {
            return ApiServer.Reply.error(403, "forbidden", "只有管理员可以购买");
        }
        JSONArray items = JSON.parseArray(req.param("resources") == null ? "[]" : req.param("resources"));
        if (items.isEmpty()) {
            return ApiServer.Reply.error(400, "invalid_request", "请选择购买的资源");
        }
        JSONObject o = new JSONObject(true);
        o.put("order_id", orders.size() + 1);
        o.put("corp_id", c.id);
        o.put("resources", items);
        o.put("paid", false);
        orders.add(o);
        JSONObject reply = new JSONObject(true);
        reply.put("pay_url", api.getBaseUrl() + "/pay/" + o.getIntValue("order_id"));
        return ApiServer.Reply.ok(reply);
    }

    private JSONObject authorizationOf(long corpId) {
        JSONObject a = authorizations.get(corpId);
        if (a == null) {
            a = new JSONObject(true);
            a.put("corp_id", corpId);
            a.put("id", authorizations.size() + 1);
            a.put("state", 0);
            authorizations.put(corpId, a);
        }
        return a;
    }

    /** {active, free (benefits of a certified / uncertified team), authorize, note} (AuthInfoActivity). */
    private ApiServer.Reply authState(ApiServer.Request req) {
        ApiServer.Corp c = api.corps.get(ApiServer.parseLong(req.var(0), -1));
        if (c == null || !c.isMember(req.user.id)) {
            return ApiServer.Reply.error(403, "forbidden", "您不是该团队成员");
        }
        JSONObject o = new JSONObject(true);
        o.put("active", JSON.parseObject("{\"sms_price\":5,\"teleconf_price\":15,\"sms_free\":300,\"teleconf_free\":300,\"cloud_free\":10737418240}"));
        o.put("authorize", authorizationOf(c.id));
        o.put("free", JSON.parseObject("{\"sms_price\":8,\"teleconf_price\":20,\"sms_free\":100,\"teleconf_free\":100,\"cloud_free\":1073741824}"));
        o.put("note", "未认证团队体验期为60天");
        return ApiServer.Reply.ok(o);
    }

    /** license_pic_big / license_pic_small (pictures on the file host) or QRCode: the admin submits the team for certification. */
    private ApiServer.Reply authorize(ApiServer.Request req) {
        ApiServer.Corp c = adminCorp(req);
        if (c == null) {
            return ApiServer.Reply.error(403, "forbidden", "只有管理员可以认证团队");
        }
        if (req.param("license_pic_big") == null && req.param("license_pic_small") == null && req.param("QRCode") == null) {
            return ApiServer.Reply.error(400, "invalid_request", "请上传营业执照");
        }
        JSONObject a = authorizationOf(c.id);
        for (String key : new String[]{"license_pic_big", "license_pic_small", "QRCode"}) {
            a.put(key, req.param(key));
        }
        a.put("state", 1);
        c.authed = 2;
        return ApiServer.Reply.ok(a);
    }

    /** Multipart part "file" (PortraitClipActivity); answers {avatar_update_time}. */
    private ApiServer.Reply uploadAvatar(ApiServer.Request req) {
        DiscoverApi.Part file = DiscoverApi.multipart(req).get("file");
        if (file == null || file.data.length == 0) {
            return ApiServer.Reply.error(400, "invalid_request", "没有图片");
        }
        avatars.put(req.user.id, file.data);
        req.user.avatarTime = System.currentTimeMillis();
        JSONObject o = new JSONObject(true);
        o.put("avatar_update_time", req.user.avatarTime);
        return ApiServer.Reply.ok(o);
    }

    /** The picture itself, whatever size= asks for; 404 when the user has none. */
    private ApiServer.Reply avatar(ApiServer.Request req) {
        byte[] data = avatars.get(ApiServer.parseLong(req.var(0), -1));
        if (data == null) {
            return ApiServer.Reply.error(404, "not_found", "没有头像");
        }
        ApiServer.Reply r = new ApiServer.Reply(200, null);
        r.bytes = data;
        return r.header("Content-Type", "image/jpeg");
    }

    /** {error: 0} when it holds, else {error: 1}: how the password screens read their answers. */
    private static ApiServer.Reply errorCode(int error) {
        JSONObject o = new JSONObject(true);
        o.put("error", error);
        return ApiServer.Reply.ok(o);
    }

    /** key = the current password, DESEncrypt_iv-encrypted. */
    private ApiServer.Reply checkPassword(ApiServer.Request req) {
        String key;
        try {
            key = com.evrerel.ercs.common.utils.DESEncrypt_iv.decrypt(req.param("key"));
        } catch (Exception e) {
            key = null;
        }
        return errorCode(key != null && key.equals(req.user.password) ? 0 : 1);
    }

    public synchronized void addLicense(int id, int months, float salePrice, float oldPrice, boolean isDefault) {
        JSONObject o = new JSONObject(true);
        o.put("license_id", id);
        o.put("duration", months);
        o.put("sale_price", salePrice);
        o.put("old_price", oldPrice);
        o.put("is_default", isDefault);
        o.put("best_price", false);
        licenses.add(o);
    }

    /** license_id and/or number; answers {alipay_param, number, end}: the order string goes to Alipay (PayTask). */
    private ApiServer.Reply order(ApiServer.Request req) {
        ApiServer.Corp c = adminCorp(req);
        if (c == null) {
            return ApiServer.Reply.error(403, "forbidden", "只有管理员可以购买");
        }
        JSONObject license = null;
        for (int i = 0; i < licenses.size(); i++) {
            if (String.valueOf(licenses.getJSONObject(i).getIntValue("license_id")).equals(req.param("license_id"))) {
                license = licenses.getJSONObject(i);
            }
        }
        if (req.param("license_id") != null && license == null) {
            return ApiServer.Reply.error(400, "invalid_request", "套餐不存在");
        }
        long number = ApiServer.parseLong(req.param("number"), c.licenseUsers);
        if (number <= 0) {
            return ApiServer.Reply.error(400, "invalid_request", "请输入授权人数");
        }
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(Math.max(c.licenseEnd, System.currentTimeMillis()));
        end.add(Calendar.MONTH, license == null ? 0 : license.getIntValue("duration"));
        JSONObject o = new JSONObject(true);
        o.put("order_id", orders.size() + 1);
        o.put("corp_id", c.id);
        o.put("license_id", license == null ? null : license.getIntValue("license_id"));
        o.put("number", number);
        o.put("paid", false);
        orders.add(o);
        JSONObject reply = new JSONObject(true);
        reply.put("alipay_param", "out_trade_no=\"" + o.getIntValue("order_id") + "\"&subject=\"licence\"&total_fee=\"" + number + "\"");
        reply.put("number", String.valueOf(number));
        reply.put("end", end.getTimeInMillis());
        return ApiServer.Reply.ok(reply);
    }
}
