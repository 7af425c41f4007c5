/*
 * Part of the stand-in for the company HTTP API (see ApiServer): attendance: rules, sign-in, records and statistics.
 * Rules, sign-in records and their states are kept per corp in memory; statistics are counted from them.
 * Record states (as the app's statistics tabs name them): 1 normal, 2 field work (outside), 3 late, 4 early,
 * 5 absent, 7 leave, 8 business trip.
 */
package com.evrerel.ercs.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AttendanceApi {
    private static final int PAGE = 20;

    private final ApiServer api;
    /** corp id -> rules {time:{begin,end,time_details:[{week_day}]}, location_wifis:[{id,...}]}. */
    private final Map<Long, JSONObject> rules = new HashMap<Long, JSONObject>();
    /** corp id -> records {id, user_id, millis, day, location_name, state, time, signin_type, address}, oldest first. */
    private final Map<Long, List<JSONObject>> records = new HashMap<Long, List<JSONObject>>();
    private int nextId = 1;
    /** Place ids lie above the ids that ViewUtil.generateViewId gives (1 to 0x00FFFFFF). */
    private int nextPlaceId = 0x01000000;

    AttendanceApi(ApiServer api) {
        this.api = api;
        api.route("GET", "/attendance/rule/get", true, this::getRules);
        api.route("POST", "/attendance/rule/set", true, this::setRules);
        api.route("POST", "/attendance/signin", true, this::signIn);
        api.route("GET", "/attendance/record/list", true, this::recordList);
        api.route("GET", "/attendance/statistics/my", true, this::myStatistics);
        api.route("GET", "/attendance/statistics/team", true, this::teamStatistics);
        api.route("GET", "/attendance/state/list", true, this::stateList);
    }

    // ---------------------------------------------------------------- seeding (for tests / start)

    /** Sets a corp's rules (the JSON the app's AttendanceRulesBean reads); each place gets the server's id. */
    public void setRules(long corpId, String json) {
        synchronized (api) {
            store(corpId, JSON.parseObject(json));
        }
    }

    public JSONObject rules(long corpId) {
        synchronized (api) {
            return rules.get(corpId);
        }
    }

    /** The corp's records, oldest first (copies). */
    public List<JSONObject> records(long corpId) {
        synchronized (api) {
            return new ArrayList<JSONObject>(recordsOf(corpId));
        }
    }

    /** A record made at the given time, as a sign-in then would have made it. */
    public void addRecord(long corpId, long userId, long millis, int type, String placeId, String address) {
        synchronized (api) {
            record(corpId, userId, millis, type, findPlace(corpId, placeId), address);
        }
    }

    // ---------------------------------------------------------------- handlers

    private ApiServer.Corp memberCorp(ApiServer.Request req) {
        ApiServer.Corp c = api.corps.get(parseLong(req.param("corp_id")));
        return c != null && c.isMember(req.user.id) ? c : null;
    }

    private static ApiServer.Reply result(int code, String msg) {
        JSONObject o = new JSONObject(true);
        o.put("res_code", code);
        o.put("res_msg", msg);
        return ApiServer.Reply.ok(o);
    }

    private ApiServer.Reply getRules(ApiServer.Request req) {
        ApiServer.Corp c = memberCorp(req);
        if (c == null) {
            return ApiServer.Reply.error(403, "forbidden", "您不是该团队成员");
        }
        JSONObject o = new JSONObject(true);
        o.put("res_code", 200);
        JSONObject r = rules.get(c.id);
        if (r != null) {
            o.put("time", r.get("time"));
            o.put("location_wifis", r.get("location_wifis"));
        }
        return ApiServer.Reply.ok(o);
    }

    private ApiServer.Reply setRules(ApiServer.Request req) {
        ApiServer.Corp c = memberCorp(req);
        if (c == null || (c.stateOf(req.user.id) & 32) == 0) {
            return ApiServer.Reply.error(403, "forbidden", "只有管理员可以设置考勤规则");
        }
        String rule = req.param("rule");
        if (rule == null) {
            return ApiServer.Reply.error(400, "invalid_request", "rule 不能为空");
        }
        JSONObject r = JSON.parseObject(new String(Base64.getMimeDecoder().decode(rule), StandardCharsets.UTF_8));
        store(c.id, r);
        return result(200, "ok");
    }

    private void store(long corpId, JSONObject r) {
        JSONArray places = r.getJSONArray("location_wifis");
        if (places == null) {
            places = new JSONArray();
            r.put("location_wifis", places);
        }
        // The app gives a new place an id of its own (ViewUtil.generateViewId), which may be one that the server
        // gave an existing place: an id that the server does not hold is a new place and gets the server's own id.
        Set<Integer> held = new HashSet<Integer>();
        JSONObject before = rules.get(corpId);
        if (before != null && before.getJSONArray("location_wifis") != null) {
            for (Object o : before.getJSONArray("location_wifis")) {
                held.add(((JSONObject) o).getIntValue("id"));
            }
        }
        for (int i = 0; i < places.size(); i++) {
            JSONObject p = places.getJSONObject(i);
            if (!held.remove(p.getIntValue("id"))) {
                p.put("id", nextPlaceId++);
            }
        }
        rules.put(corpId, r);
    }

    private JSONObject findPlace(long corpId, String id) {
        JSONObject r = rules.get(corpId);
        if (r == null || id == null || r.getJSONArray("location_wifis") == null) {
            return null;
        }
        for (Object o : r.getJSONArray("location_wifis")) {
            JSONObject p = (JSONObject) o;
            if (id.equals(p.getString("id"))) {
                return p;
            }
        }
        return null;
    }

    /**
     * Sign-in types: 1 a sign-in place (geofence / position), 13 a rule's Wi-Fi, 11/12 automatic (Wi-Fi / place),
     * 2 field work with the street address. An entry of the rules is a place, and may also name the place's Wi-Fi;
     * an entry that the rules do not hold, or a Wi-Fi sign-in on an entry without Wi-Fi, is refused.
     */
    private ApiServer.Reply signIn(ApiServer.Request req) {
        ApiServer.Corp c = memberCorp(req);
        if (c == null) {
            return ApiServer.Reply.error(403, "forbidden", "您不是该团队成员");
        }
        int type = (int) parseLong(req.param("signin_type"));
        String address = req.param("address");
        JSONObject place = findPlace(c.id, req.param("location_wifi_id"));
        boolean wifi = type == 13 || type == 11;
        if (type == 2) {
            if (address == null || address.isEmpty()) {
                return result(400, "外勤签到需要地址");
            }
        } else if (type == 1 || type == 12 || wifi) {
            if (place == null) {
                return result(400, "不在考勤范围内");
            }
            String wifiName = place.getString("wifi_name");
            boolean hasWifi = wifiName != null && !wifiName.isEmpty();
            boolean hasPosition = place.getDoubleValue("latitude") != 0 || place.getDoubleValue("longitude") != 0;
            if (wifi ? !hasWifi : !hasPosition) {
                return result(400, "不在考勤范围内");
            }
        } else {
            return result(400, "未知的签到方式");
        }
        record(c.id, req.user.id, System.currentTimeMillis(), type, place, address);
        return result(200, "签到成功");
    }

    private void record(long corpId, long userId, long millis, int type, JSONObject place, String address) {
        JSONObject rec = new JSONObject(true);
        rec.put("id", nextId++);
        rec.put("user_id", userId);
        rec.put("millis", millis);
        rec.put("day", format(millis, "yyyy-MM-dd"));
        rec.put("time", format(millis, "yyyy-MM-dd HH:mm"));
        rec.put("signin_type", type);
        rec.put("location_name", place == null ? null : place.getString("location_name"));
        rec.put("address", address != null ? address : place == null ? null : place.getString("address"));
        rec.put("state", type == 2 ? "2" : onTimeState(corpId, userId, millis));
        recordsOf(corpId).add(rec);
    }

    /** The first sign-in of a day after the rules' begin is late; a later one before the end is early. */
    private String onTimeState(long corpId, long userId, long millis) {
        JSONObject r = rules.get(corpId);
        JSONObject time = r == null ? null : r.getJSONObject("time");
        if (time == null || time.getString("begin") == null || time.getString("end") == null) {
            return "1";
        }
        String hm = format(millis, "HH:mm");
        boolean first = dayRecords(corpId, userId, format(millis, "yyyy-MM-dd")).isEmpty();
        if (first) {
            return hm.compareTo(time.getString("begin")) > 0 ? "3" : "1";
        }
        return hm.compareTo(time.getString("end")) < 0 ? "4" : "1";
    }

    private ApiServer.Reply recordList(ApiServer.Request req) {
        ApiServer.Corp c = memberCorp(req);
        if (c == null) {
            return ApiServer.Reply.error(403, "forbidden", "您不是该团队成员");
        }
        long userId = parseLong(req.param("user_id"));
        String recordId = req.param("record_id");
        boolean newer = "1".equals(req.param("direction"));
        String type = req.param("signin_type");
        String day = req.param("day");
        List<JSONObject> all = recordsOf(c.id);
        JSONArray page = new JSONArray();
        boolean more = false;
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject rec = all.get(i);
            int id = rec.getIntValue("id");
            if (rec.getLongValue("user_id") != userId
                    || (type != null && !type.equals(rec.getString("signin_type")))
                    || (day != null && !day.equals(rec.getString("day")))
                    || (recordId != null && (newer ? id <= parseLong(recordId) : id >= parseLong(recordId)))) {
                continue;
            }
            if (page.size() == PAGE) {
                more = true;
                break;
            }
            JSONObject o = new JSONObject(true);
            for (String k : new String[]{"id", "location_name", "state", "time", "signin_type", "address"}) {
                o.put(k, rec.get(k));
            }
            page.add(o);
        }
        JSONObject o = new JSONObject(true);
        o.put("res_code", 200);
        o.put("res_time", format(System.currentTimeMillis(), "yyyy-MM-dd"));
        o.put("has_more", more ? 1 : 0);
        o.put("signin_records", page);
        JSONObject out = runningLeave(c, userId, format(System.currentTimeMillis(), "yyyy-MM-dd"));
        if (out != null) {
            o.put("out", out);
        }
        return ApiServer.Reply.ok(o);
    }

    private ApiServer.Reply myStatistics(ApiServer.Request req) {
        ApiServer.Corp c = memberCorp(req);
        if (c == null) {
            return ApiServer.Reply.error(403, "forbidden", "您不是该团队成员");
        }
        String month = req.param("month") != null ? req.param("month") : format(System.currentTimeMillis(), "yyyy-MM");
        Calendar cal = Calendar.getInstance();
        cal.setTime(parse(month + "-01"));
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        String today = format(System.currentTimeMillis(), "yyyy-MM-dd");
        JSONArray states = new JSONArray();
        for (int d = 1; d <= days; d++) {
            String day = String.format("%s-%02d", month, d);
            states.add(day.compareTo(today) > 0 ? 0 : Integer.parseInt(dayState(c, req.user.id, day)));
        }
        JSONObject o = new JSONObject(true);
        o.put("res_code", 200);
        o.put("states", states);
        return ApiServer.Reply.ok(o);
    }

    private ApiServer.Reply teamStatistics(ApiServer.Request req) {
        ApiServer.Corp c = memberCorp(req);
        if (c == null) {
            return ApiServer.Reply.error(403, "forbidden", "您不是该团队成员");
        }
        String day = req.param("day") != null ? req.param("day") : format(System.currentTimeMillis(), "yyyy-MM-dd");
        Map<String, Integer> counts = new HashMap<String, Integer>();
        int total = 0;
        for (Map.Entry<Long, Integer> m : c.members.entrySet()) {
            if ((m.getValue() & 1) == 1) {
                total++;
                String s = dayState(c, m.getKey(), day);
                counts.put(s, counts.containsKey(s) ? counts.get(s) + 1 : 1);
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("res_code", 200);
        String[][] names = {{"normal", "1"}, {"outside", "2"}, {"late", "3"}, {"early", "4"}, {"absent", "5"},
                {"leave", "7"}, {"business", "8"}};
        for (String[] n : names) {
            o.put(n[0], counts.containsKey(n[1]) ? counts.get(n[1]) : 0);
        }
        o.put("total_num", total);
        return ApiServer.Reply.ok(o);
    }

    private ApiServer.Reply stateList(ApiServer.Request req) {
        ApiServer.Corp c = memberCorp(req);
        if (c == null) {
            return ApiServer.Reply.error(403, "forbidden", "您不是该团队成员");
        }
        String day = req.param("day");
        String state = req.param("state");
        if (day == null || state == null) {
            return ApiServer.Reply.error(400, "invalid_request", "day 和 state 不能为空");
        }
        JSONArray ids = new JSONArray();
        for (Map.Entry<Long, Integer> m : c.members.entrySet()) {
            if ((m.getValue() & 1) == 1 && state.equals(dayState(c, m.getKey(), day))) {
                ids.add(String.valueOf(m.getKey()));
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("res_code", 200);
        o.put("user_ids", ids);
        return ApiServer.Reply.ok(o);
    }

    // ---------------------------------------------------------------- helpers

    /** One state for a member's day: leave/business trip, else absent without records, else the worst record. */
    private String dayState(ApiServer.Corp c, long userId, String day) {
        JSONObject leave = runningLeave(c, userId, day);
        if (leave != null) {
            return leave.getString("state");
        }
        List<JSONObject> list = dayRecords(c.id, userId, day);
        if (list.isEmpty()) {
            return "5";
        }
        Set<String> states = new LinkedHashSet<String>();
        for (JSONObject rec : list) {
            states.add(rec.getString("state"));
        }
        for (String s : new String[]{"3", "4", "2"}) {
            if (states.contains(s)) {
                return s;
            }
        }
        return "1";
    }

    private JSONObject runningLeave(ApiServer.Corp c, long userId, String day) {
        for (Object o : c.leaves) {
            JSONObject l = (JSONObject) o;
            if (l.getLongValue("user_id") == userId && day.compareTo(l.getString("start_time").substring(0, 10)) >= 0
                    && day.compareTo(l.getString("end_time").substring(0, 10)) <= 0) {
                return l;
            }
        }
        return null;
    }

    private List<JSONObject> dayRecords(long corpId, long userId, String day) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject rec : recordsOf(corpId)) {
            if (rec.getLongValue("user_id") == userId && day.equals(rec.getString("day"))) {
                out.add(rec);
            }
        }
        return out;
    }

    private List<JSONObject> recordsOf(long corpId) {
        List<JSONObject> list = records.get(corpId);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            records.put(corpId, list);
        }
        return list;
    }

    private static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    private static Date parse(String day) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(day);
        } catch (Exception e) {
            throw new IllegalArgumentException(day);
        }
    }

    private static long parseLong(String s) {
        try {
            return s == null ? -1 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
