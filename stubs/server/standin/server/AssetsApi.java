// Stand-in server: the app's API for the member area's assets and services: activation, API binding, instructors, invites, price alerts.
package standin.server;

import static standin.server.StandInServer.fail;
import static standin.server.StandInServer.json;
import static standin.server.StandInServer.obj;
import static standin.server.StandInServer.ok;
import static standin.server.StandInServer.query;
import static standin.server.StandInServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class AssetsApi extends Area {
    private final Map<String, JsonObject> instructors = new HashMap<>(); // id -> instructor record (InstructorBean fields)
    private final List<JsonObject> comments = new ArrayList<>(); // students' comments on instructors (InstructorComment fields)
    private final List<JsonObject> reports = new ArrayList<>(); // reported comments: cmtId, reason, reporter
    private final Map<String, Long> warnLimits = new HashMap<>(); // id -> balance below which the user is warned (USDT)
    private long nextInstructor = 1, nextComment = 1, nextCollection = 1;

    @Override
    MockResponse dispatch(RecordedRequest r, String route, String uid, JsonObject user, JsonObject b) {
        switch (route) {
            // The ledger: the caller's balance movements, newest first. Deposits and withdrawals
            // (transfer_dw) are the coin area's, the sync profit shares SyncApi's; the invite host
            // TradeApi's.
            case "GET /fapi/v1/transfer":
                return "sync_star".equals(query(r, "type")) ? null : transfers(r, uid);
            // The balance reminder: the limit is a whole number above zero; unset, none is stored.
            case "GET /fapi/v1/user/warnLimit":
                return ok(warnLimits.containsKey(uid) ? String.valueOf(warnLimits.get(uid)) : "");
            case "POST /fapi/v1/user/warnLimit": {
                JsonElement limit = b.get("limit");
                if (limit == null || !limit.isJsonPrimitive() || limit.getAsLong() <= 0) {
                    return fail(400, "api.context.invalid_body_param.app_error", "Invalid limit");
                }
                warnLimits.put(uid, limit.getAsLong());
                return ok(null);
            }
            // Price alerts: the symbols a user collects to set alerts on (read through
            // GET /papi/v1/price/symbols/support?isColl=1).
            case "POST /papi/v1/price/symbols/coll":
                return collect(uid, b);
            case "DELETE /papi/v1/price/symbols/coll": {
                List<JsonObject> mine = app.collected.computeIfAbsent(uid, k -> new ArrayList<>());
                for (JsonElement e : array(b, "symbols")) mine.removeIf(c -> str(c, "cid").equals(str(e.getAsJsonObject(), "cid")));
                return ok(null);
            }
            case "POST /papi/v1/price/symbols/coll/sort": {
                List<JsonObject> mine = app.collected.computeIfAbsent(uid, k -> new ArrayList<>());
                for (JsonElement e : array(b, "Sorts")) {
                    for (JsonObject c : mine) {
                        if (str(c, "cid").equals(str(e.getAsJsonObject(), "cid"))) c.addProperty("sort", str(e.getAsJsonObject(), "sort"));
                    }
                }
                mine.sort(BY_SORT);
                return ok(null);
            }
            // Instructors and their students
            case "GET /fapi/v1/instructor":
                return instructorList(r);
            case "POST /fapi/v1/instructor":
                return instructorApply(uid, user, b);
            case "GET /fapi/v1/instructor/detail": {
                JsonObject ins = instructors.get(String.valueOf(query(r, "userId")));
                if (ins == null) return fail(400, "api.instructor.not_found", "Instructor not found");
                JsonObject detail = view(ins);
                JsonArray list = new JsonArray();
                for (JsonObject c : commentsOf(str(ins, "userId"))) list.add(c);
                detail.add("comments", list);
                detail.add("group", null);
                return ok(detail);
            }
            case "GET /fapi/v1/instructor/student": {
                List<JsonObject> out = new ArrayList<>();
                for (String id : studentsOf(uid)) {
                    JsonObject s = app.users.get(id);
                    out.add(obj("userId", id, "nickname", str(s, "nickname"), "imUsername", str(s, "im_username"),
                            "studentJoin", app.activation(id).get("studentTime").getAsLong(), "instructorRate", String.valueOf(rate(uid))));
                }
                out.sort(Comparator.comparingLong((JsonObject s) -> s.get("studentJoin").getAsLong()).reversed());
                return paged(r, out);
            }
            case "POST /fapi/v1/instructor/student_apply":
                return studentApply(uid, b);
            case "POST /fapi/v1/instructor/student_out": {
                JsonObject a = app.activation(uid);
                if (str(a, "instructor") == null || str(a, "instructor").isEmpty()) return fail(400, "api.instructor.student.none", "You have no instructor");
                // A change of instructor uses up one of the joins allowed.
                a.addProperty("instructor", "");
                a.addProperty("canJoinCount", Math.max(0, a.get("canJoinCount").getAsInt() - 1));
                a.addProperty("updateAt", System.currentTimeMillis());
                return ok(null);
            }
            case "GET /fapi/v1/instructor/comment": {
                List<JsonObject> out = new ArrayList<>();
                for (JsonObject c : commentsOf(query(r, "userId"))) {
                    if ((query(r, "star") == null || query(r, "star").equals(str(c, "star")))
                            && (query(r, "cmtUserId") == null || query(r, "cmtUserId").equals(str(c, "userId")))) out.add(c);
                }
                return paged(r, out);
            }
            case "POST /fapi/v1/instructor/comment":
                return comment(uid, user, b);
            case "POST /fapi/v1/instructor/comment_review": {
                boolean found = false;
                for (JsonObject c : comments) found |= str(c, "id").equals(str(b, "cmtId"));
                if (!found) return fail(400, "api.instructor.comment.not_found", "Comment not found");
                reports.add(obj("cmtId", str(b, "cmtId"), "reason", str(b, "reason"), "userId", uid, "created", System.currentTimeMillis()));
                return ok(null);
            }
            case "GET /fapi/v1/instructor/reward_list": {
                List<JsonObject> out = new ArrayList<>();
                BigDecimal sum = BigDecimal.ZERO;
                for (JsonObject t : app.transfers) {
                    if (!uid.equals(str(t, "userId")) || !"instructor".equals(str(t, "type"))) continue;
                    sum = sum.add(new BigDecimal(str(t, "amount")));
                    out.add(obj("id", t.get("id"), "userId", uid, "nickname", str(t, "memNickName"), "amount", str(t, "amount"),
                            "type", str(t, "type"), "time", String.valueOf(t.get("updatedAt")), "updatedAt", t.get("updatedAt")));
                }
                out.sort(Comparator.comparingLong((JsonObject t) -> t.get("updatedAt").getAsLong()).reversed());
                List<JsonObject> slice = slice(r, out);
                JsonArray list = new JsonArray();
                for (JsonObject t : slice) list.add(t);
                return ok(obj("data", obj("totalAmount", sum.toPlainString()), "list", list, "total", out.size()));
            }
            default:
                return null;
        }
    }

    private static final Comparator<JsonObject> BY_SORT =
            Comparator.comparingLong((JsonObject c) -> Long.parseLong(str(c, "sort"))).reversed();

    private static JsonArray array(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** The offset/limit window of a list, as the app pages through it. */
    private static List<JsonObject> slice(RecordedRequest r, List<JsonObject> all) {
        int offset = query(r, "offset") == null ? 0 : Integer.parseInt(query(r, "offset"));
        int limit = query(r, "limit") == null ? all.size() : Integer.parseInt(query(r, "limit"));
        return all.subList(Math.min(offset, all.size()), Math.min(offset + Math.max(limit, 0), all.size()));
    }

    /** The app's list envelope (BaseListResponse) for one page, with the total of the whole list. */
    private static MockResponse paged(RecordedRequest r, List<JsonObject> all) {
        JsonArray list = new JsonArray();
        for (JsonObject o : slice(r, all)) list.add(o);
        return json(200, obj("code", 200, "msg", "success", "data", obj("list", list, "total", all.size()), "total", all.size()));
    }

    /** A valid membership of at least this level: activated and not expired. */
    private boolean member(String uid, int level) {
        JsonObject a = app.activation(uid);
        return a != null && a.get("level").getAsInt() >= level && a.get("expireAt").getAsLong() > System.currentTimeMillis();
    }

    // The ledger

    private MockResponse transfers(RecordedRequest r, String uid) {
        List<String> types = query(r, "type") == null ? null : Arrays.asList(query(r, "type").split(","));
        long min = query(r, "min") == null ? Long.MIN_VALUE : Long.parseLong(query(r, "min"));
        long max = query(r, "max") == null ? Long.MAX_VALUE : Long.parseLong(query(r, "max"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : app.transfers) {
            long at = t.get("updatedAt").getAsLong();
            if (uid.equals(str(t, "userId")) && (types == null || types.contains(str(t, "type"))) && at >= min && at <= max
                    && matches(t, "status", query(r, "status")) && matches(t, "kind", query(r, "kind"))
                    && matches(t, "exchange", query(r, "exchange")) && matches(t, "asset", query(r, "asset"))) out.add(t);
        }
        out.sort(Comparator.comparingLong((JsonObject t) -> t.get("updatedAt").getAsLong()).reversed());
        return paged(r, out);
    }

    private static boolean matches(JsonObject o, String key, String wanted) {
        return wanted == null || wanted.equalsIgnoreCase(str(o, key));
    }

    // Price alerts: collected symbols

    /** Collects the support symbols named by id (as GET /papi/v1/price/symbols/support numbers them), newest on top. */
    private MockResponse collect(String uid, JsonObject b) {
        JsonArray sids = array(b, "sids");
        if (sids.size() == 0) return fail(400, "api.context.invalid_body_param.app_error", "No symbol selected");
        List<JsonObject> mine = app.collected.computeIfAbsent(uid, k -> new ArrayList<>());
        long top = 0;
        for (JsonObject c : mine) top = Math.max(top, Long.parseLong(str(c, "sort")));
        for (JsonElement sid : sids) {
            Exchanges.Ticker t = null;
            int id = 0;
            for (Map<String, Exchanges.Ticker> m : app.exchanges().book.values()) {
                for (Exchanges.Ticker x : m.values()) if (++id == sid.getAsInt()) t = x;
            }
            if (t == null) return fail(400, "api.price.symbol.invalid", "Unknown trading pair");
            boolean had = false;
            for (JsonObject c : mine) had |= t.exchange.equals(str(c, "exchange")) && t.symbol.equals(str(c, "symbol"));
            if (had) continue;
            mine.add(obj("id", sid.getAsInt(), "cid", nextCollection++, "exchange", t.exchange, "symbol", t.symbol, "base", t.base,
                    "quote", t.quote, "logo", t.base.toLowerCase() + ".png", "machine_id", "", "sort", String.valueOf(++top),
                    "status", "open", "type", "spot", "isChecked", false));
        }
        mine.sort(BY_SORT);
        return ok(null);
    }

    // Instructors

    private List<String> studentsOf(String instructor) {
        List<String> out = new ArrayList<>();
        for (String id : app.users.keySet()) {
            JsonObject a = app.activation(id);
            if (a != null && instructor != null && instructor.equals(str(a, "instructor"))) out.add(id);
        }
        return out;
    }

    private List<JsonObject> commentsOf(String instructor) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : comments) if (str(c, "instructor").equals(instructor)) out.add(c);
        out.sort(Comparator.comparingLong((JsonObject c) -> c.get("updated").getAsLong()).reversed());
        return out;
    }

    /** The mean of the stars the instructor's comments give, 0 without comments. */
    private double rate(String instructor) {
        List<JsonObject> mine = commentsOf(instructor);
        double sum = 0;
        for (JsonObject c : mine) sum += c.get("star").getAsInt();
        return mine.isEmpty() ? 0.0 : Math.round(sum / mine.size() * 10) / 10.0;
    }

    /** An instructor as the lists show one: the stored record with its students and rating now. */
    private JsonObject view(JsonObject ins) {
        JsonObject v = ins.deepCopy();
        String id = str(ins, "userId");
        v.addProperty("nickname", str(app.users.get(id), "nickname"));
        v.addProperty("imUsername", str(app.users.get(id), "im_username"));
        v.addProperty("memNum", studentsOf(id).size());
        v.addProperty("rate", rate(id));
        return v;
    }

    private MockResponse instructorList(RecordedRequest r) {
        String search = query(r, "search"), lang = query(r, "lang"), userId = query(r, "userId");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject ins : instructors.values()) {
            JsonObject v = view(ins);
            String nickname = String.valueOf(str(v, "nickname")).toLowerCase();
            if ((userId == null || userId.equals(str(v, "userId"))) && (lang == null || lang.equalsIgnoreCase(str(v, "lang")))
                    && (search == null || search.equals(str(v, "userId")) || nickname.contains(search.toLowerCase()))) out.add(v);
        }
        Comparator<JsonObject> order = "rate".equals(query(r, "orderBy"))
                ? Comparator.comparingDouble((JsonObject v) -> v.get("rate").getAsDouble())
                : Comparator.comparingLong((JsonObject v) -> v.get("memNum").getAsLong());
        out.sort(order.reversed().thenComparingLong(v -> v.get("created").getAsLong()));
        return paged(r, out);
    }

    /**
     * Applying makes the caller an instructor; it needs a valid membership of level 2 or more. An
     * instructor's later posts change the profile (describe) or the language.
     */
    private MockResponse instructorApply(String uid, JsonObject user, JsonObject b) {
        JsonObject ins = instructors.get(uid);
        long now = System.currentTimeMillis();
        if (ins == null) {
            if (!member(uid, 2)) return fail(400, "api.instructor.apply.conditions", "The conditions to apply are not met");
            String lang = str(b, "lang") != null ? str(b, "lang") : str(user.getAsJsonObject("props"), "lang");
            ins = obj("id", nextInstructor++, "userId", uid, "lang", lang, "describe", "", "created", now);
            instructors.put(uid, ins);
        }
        if (str(b, "describe") != null) ins.addProperty("describe", str(b, "describe"));
        if (str(b, "lang") != null) ins.addProperty("lang", str(b, "lang"));
        ins.addProperty("updated", now);
        return ok(view(ins));
    }

    /** Joining an instructor as a student: a valid membership, no instructor yet and a join left. */
    private MockResponse studentApply(String uid, JsonObject b) {
        String instructor = str(b, "instructor");
        if (!member(uid, 1)) return fail(400, "api.user.member.required", "Membership required");
        if (instructor == null || !instructors.containsKey(instructor) || instructor.equals(uid)) {
            return fail(400, "api.instructor.not_found", "Instructor not found");
        }
        JsonObject a = app.activation(uid);
        String mine = str(a, "instructor");
        if (mine != null && !mine.isEmpty()) {
            return fail(400, "api.instructor.student.exist", "You already have an instructor");
        }
        if (a.get("canJoinCount").getAsInt() <= 0) return fail(400, "api.instructor.student.limit", "No instructor changes left");
        long now = System.currentTimeMillis();
        a.addProperty("instructor", instructor);
        a.addProperty("studentTime", now);
        a.addProperty("updateAt", now);
        return ok(null);
    }

    /** A student's one comment on their own instructor: 1 to 5 stars and a text. */
    private MockResponse comment(String uid, JsonObject user, JsonObject b) {
        String instructor = str(app.activation(uid), "instructor");
        if (instructor == null || instructor.isEmpty() || !instructors.containsKey(instructor)) {
            return fail(400, "api.instructor.student.none", "You have no instructor");
        }
        JsonElement star = b.get("star");
        String content = str(b, "content");
        if (star == null || !star.isJsonPrimitive() || star.getAsInt() < 1 || star.getAsInt() > 5 || content == null || content.isEmpty()) {
            return fail(400, "api.context.invalid_body_param.app_error", "A rating and a comment are needed");
        }
        for (JsonObject c : comments) {
            if (str(c, "userId").equals(uid) && str(c, "instructor").equals(instructor)) {
                return fail(400, "api.instructor.comment.exist", "You have already commented on this instructor");
            }
        }
        long now = System.currentTimeMillis();
        comments.add(obj("id", nextComment++, "instructor", instructor, "userId", uid, "nickname", str(user, "nickname"),
                "star", star.getAsInt(), "content", content, "created", now, "updated", now));
        return ok(null);
    }
}
