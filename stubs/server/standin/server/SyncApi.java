// Stand-in server: the app's API for leaderboards, rankings, a strategy's home and strategy sync.
package standin.server;

import static standin.server.StandInServer.fail;
import static standin.server.StandInServer.obj;
import static standin.server.StandInServer.ok;
import static standin.server.StandInServer.page;
import static standin.server.StandInServer.query;
import static standin.server.StandInServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class SyncApi extends Area {
    /** Share of the month's profit shares set aside for the monthly leaderboard rewards. */
    private static final BigDecimal POOL_SHARE = new BigDecimal("0.1");
    /** Sync settings (SyncSetBean): a circle owner's ("star": profit share rate) and each follower's ("fan": what it copies from whom). */
    final List<JsonObject> sets = new ArrayList<>();
    private long nextId = 1;

    @Override
    MockResponse dispatch(RecordedRequest r, String route, String uid, JsonObject user, JsonObject b) {
        switch (route) {
            case "GET /fapi/v1/sync/set": {
                JsonArray out = new JsonArray();
                for (JsonObject s : sets) {
                    if (str(s, "userId").equals(query(r, "userId")) && (query(r, "exchange") == null || query(r, "exchange").equals(str(s, "exchange")))) {
                        out.add(view(s));
                    }
                }
                return page(out);
            }
            case "POST /fapi/v1/sync/set":
                return "star".equals(str(b, "role")) ? setStar(uid, b) : setFan(uid, b);
            case "GET /fapi/v1/sync/fan":
                return fans(r);
            case "GET /fapi/v1/sync/fan_count":
                return fanCount(query(r, "star"));
            case "GET /fapi/v1/transfer": // the ledger's profit shares (the other movements are AssetsApi's)
                return "sync_star".equals(query(r, "type")) ? shareList(r, uid) : null;
            case "GET /fapi/v1/transfer/sync_profit_rank":
                return rank(byStar(monthStart(0), Long.MAX_VALUE), false);
            case "GET /fapi/v1/transfer/order_profit_rank":
                return rank(byFan(monthStart(0), Long.MAX_VALUE), false);
            case "GET /fapi/v1/transfer/sync_reward_amount_last_month":
                return rank(byStar(monthStart(-1), monthStart(0)), true);
            case "GET /fapi/v1/transfer/profit_reward_amount_last_month":
                return rank(byFan(monthStart(-1), monthStart(0)), true);
            case "GET /fapi/v1/transfer/rank_reward_pool":
                return ok(obj("amount", pool(monthStart(0), Long.MAX_VALUE).toPlainString()));
            case "GET /fapi/v1/trade/reward": {
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(Integer.parseInt(query(r, "year")), Integer.parseInt(query(r, "month")) - 1, 1);
                long from = c.getTimeInMillis();
                c.add(Calendar.MONTH, 1);
                return ok(obj("amount", pool(from, c.getTimeInMillis()).toPlainString(), "year", query(r, "year"), "month", query(r, "month")));
            }
            case "GET /fapi/v1/group/star/rank":
                return starRankTotal(query(r, "type"));
            case "GET /fapi/v1/group/star/rank/month":
                return starRankPeriod(query(r, "type"), monthStart(0), "month");
            case "GET /fapi/v1/group/star/rank/week":
                return starRankPeriod(query(r, "type"), weekStart(), "week");
            default:
                return null;
        }
    }

    /** Profit shares paid to stars by their followers' synced strategies: the ledger's "sync_star" movements (TransferBean). */
    private List<JsonObject> shares() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : app.transfers) if ("sync_star".equals(str(t, "type")) && "finish".equals(str(t, "status"))) out.add(t);
        return out;
    }

    /**
     * A follower's sale on an exchange where they sync a star (their strategies there run under the sync): of a profit the star
     * takes their rate, paid from the follower's balance to the star's in the ledger ("sync_fan" out, "sync_star" in).
     */
    void share(String uid, String exchange, BigDecimal profit, String orderId) {
        JsonObject fan = find(uid, "fan", exchange);
        if (fan == null || !"open".equals(str(fan, "status")) || profit.signum() <= 0) return;
        JsonObject starSet = find(str(fan, "star"), "star", exchange), star = app.users.get(str(fan, "star")), me = app.users.get(uid);
        if (starSet == null || star == null) return;
        String rate = str(starSet, "rate");
        BigDecimal amount = profit.multiply(new BigDecimal(rate)).setScale(8, RoundingMode.DOWN).stripTrailingZeros();
        if (amount.signum() <= 0) return;
        for (String[] side : new String[][] {{uid, "sync_fan", amount.negate().toPlainString()}, {str(fan, "star"), "sync_star", amount.toPlainString()}}) {
            long now = System.currentTimeMillis();
            app.transfers.add(obj("id", java.util.UUID.randomUUID().toString(), "userId", side[0], "type", side[1], "kind", "account", "status", "finish",
                    "asset", "USDT", "amount", side[2], "oriAmount", amount.toPlainString(), "exchange", exchange, "orderId", orderId, "tranId", orderId,
                    "rate", rate, "memUid", uid, "memNickName", str(me, "nickname"), "memAmount", profit.stripTrailingZeros().toPlainString(),
                    "starUid", str(fan, "star"), "starNickName", str(star, "nickname"), "starAmount", amount.toPlainString(),
                    "leaderUid", "", "leaderNickName", "", "leaderAmount", "0", "salesmanUid", "", "salesmanNickName", "", "salesmanAmount", "0",
                    "sysAmount", "0", "opUid", "", "oppoNickName", "", "opposite", "", "name", "", "account", "", "balance", null, "preBalance", null,
                    "extraMoney", null, "flowRate", null, "chain", "", "fromAddress", "", "toAddress", "", "txHash", "", "fee", "0",
                    "fromUserName", null, "to", null, "toUserName", null, "createdAt", now, "updatedAt", now));
        }
    }

    /** The caller's profit shares, newest first, by exchange and time (min, max) when asked. */
    private MockResponse shareList(RecordedRequest r, String uid) {
        long min = query(r, "min") == null ? Long.MIN_VALUE : Long.parseLong(query(r, "min"));
        long max = query(r, "max") == null ? Long.MAX_VALUE : Long.parseLong(query(r, "max"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : shares()) {
            long at = t.get("createdAt").getAsLong();
            if (uid.equals(str(t, "userId")) && at >= min && at <= max
                    && (query(r, "exchange") == null || query(r, "exchange").equalsIgnoreCase(str(t, "exchange")))) out.add(t);
        }
        out.sort((x, y) -> Long.compare(y.get("createdAt").getAsLong(), x.get("createdAt").getAsLong()));
        return slice(out, query(r, "offset"), query(r, "limit"));
    }

    private JsonObject find(String uid, String role, String exchange) {
        for (JsonObject s : sets) {
            if (str(s, "userId").equals(uid) && str(s, "role").equals(role) && str(s, "exchange").equals(exchange)) return s;
        }
        return null;
    }

    /** The record as the app reads it, with the star's rate and nickname of the moment. */
    private JsonObject view(JsonObject s) {
        JsonObject v = s.deepCopy();
        JsonObject star = app.users.get(str(s, "star"));
        v.addProperty("star_nickname", star == null ? "" : str(star, "nickname"));
        JsonObject starSet = find(str(s, "star"), "star", str(s, "exchange"));
        if (str(s, "role").equals("fan")) v.addProperty("rate", starSet == null ? "0" : str(starSet, "rate"));
        return v;
    }

    private JsonObject newSet(String uid, String role, String exchange) {
        long now = System.currentTimeMillis();
        JsonObject s = obj("id", String.valueOf(nextId++), "userId", uid, "role", role, "exchange", exchange, "star", role.equals("star") ? uid : "",
                "status", "close", "rate", "0", "firstAmount", "0", "num", "0", "syncOpenDouble", false, "blacklist", null, "quoteOption", null,
                "createdAt", now, "updatedAt", now, "joinAt", 0L);
        sets.add(s);
        return s;
    }

    /** A circle owner opens or closes syncing of their strategies, with the share of followers' profit they take. */
    private MockResponse setStar(String uid, JsonObject b) {
        String exchange = str(b, "exchange");
        if (!Exchanges.NAMES.contains(exchange)) return fail(400, "api.exchange.invalid", "Unknown exchange");
        BigDecimal rate = b.has("rate") ? b.get("rate").getAsBigDecimal() : BigDecimal.ZERO;
        if (rate.signum() < 0 || rate.compareTo(new BigDecimal("0.5")) > 0) return fail(400, "api.sync.rate.invalid", "The profit share rate must be between 0 and 50 percent");
        JsonObject s = find(uid, "star", exchange);
        if (s == null) s = newSet(uid, "star", exchange);
        s.addProperty("rate", rate.stripTrailingZeros().toPlainString());
        s.addProperty("status", "open".equals(str(b, "status")) ? "open" : "close");
        s.addProperty("updatedAt", System.currentTimeMillis());
        return ok(view(s));
    }

    /** A follower starts or stops copying a star's strategies; starting needs an active membership and the star's open sync. */
    private MockResponse setFan(String uid, JsonObject b) {
        String exchange = str(b, "exchange"), starId = str(b, "star");
        boolean open = "open".equals(str(b, "status"));
        if (!Exchanges.NAMES.contains(exchange)) return fail(400, "api.exchange.invalid", "Unknown exchange");
        JsonObject s = find(uid, "fan", exchange);
        if (!open) {
            if (s == null) return fail(400, "api.sync.missing", "Not syncing");
            s.addProperty("status", "close");
            s.addProperty("updatedAt", System.currentTimeMillis());
            return ok(view(s));
        }
        JsonObject a = app.activations.get(uid);
        if (a.get("level").getAsInt() <= 0 || a.get("expireAt").getAsLong() <= System.currentTimeMillis()) {
            return fail(400, "api.user.member.required", "Membership required");
        }
        JsonObject starSet = starId == null ? null : find(starId, "star", exchange);
        if (starSet == null || !"open".equals(str(starSet, "status"))) return fail(400, "api.sync.star.closed", "This strategy is not open for syncing");
        if (starId.equals(uid)) return fail(400, "api.sync.self", "You cannot sync your own strategies");
        if (!b.has("num") || b.get("num").getAsInt() <= 0) return fail(400, "api.sync.num.invalid", "The strategy count must be greater than 0");
        if (s == null) s = newSet(uid, "fan", exchange);
        long now = System.currentTimeMillis();
        if (!"open".equals(str(s, "status")) || !starId.equals(str(s, "star"))) s.addProperty("joinAt", now);
        s.addProperty("star", starId);
        s.addProperty("status", "open");
        s.addProperty("firstAmount", b.has("firstAmount") ? b.get("firstAmount").getAsBigDecimal().stripTrailingZeros().toPlainString() : "0");
        s.addProperty("num", b.get("num").getAsString());
        s.addProperty("syncOpenDouble", b.has("syncOpenDouble") && b.get("syncOpenDouble").getAsBoolean());
        s.add("blacklist", b.get("blacklist"));
        JsonArray options = null;
        if (b.has("quoteOption") && b.get("quoteOption").isJsonArray()) {
            options = new JsonArray();
            for (JsonElement e : b.getAsJsonArray("quoteOption")) {
                JsonObject q = e.getAsJsonObject();
                options.add(obj("quote", str(q, "quote"), "firstAmount", q.get("firstAmount").getAsBigDecimal().stripTrailingZeros().toPlainString()));
            }
        }
        s.add("quoteOption", options);
        s.addProperty("updatedAt", now);
        return ok(view(s));
    }

    private MockResponse fans(RecordedRequest r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : sets) {
            if (str(s, "role").equals("fan") && "open".equals(str(s, "status")) && str(s, "star").equals(query(r, "star"))
                    && str(s, "exchange").equals(query(r, "exchange"))) {
                JsonObject v = view(s);
                JsonObject u = app.users.get(str(s, "userId"));
                v.addProperty("nickname", str(u, "nickname"));
                v.addProperty("username", str(u, "username"));
                list.add(v);
            }
        }
        return slice(list, query(r, "offset"), query(r, "limit"));
    }

    /** The star's total profit share and, per exchange, how many follow now and how many joined today. */
    private MockResponse fanCount(String star) {
        BigDecimal amount = BigDecimal.ZERO;
        for (JsonObject t : shares()) if (str(t, "userId").equals(star)) amount = amount.add(new BigDecimal(str(t, "amount")));
        long today = dayStart();
        JsonArray counts = new JsonArray();
        for (String ex : Exchanges.NAMES) {
            int total = 0, joined = 0;
            for (JsonObject s : sets) {
                if (!str(s, "role").equals("fan") || !"open".equals(str(s, "status")) || !str(s, "star").equals(star) || !str(s, "exchange").equals(ex)) continue;
                total++;
                if (s.get("joinAt").getAsLong() >= today) joined++;
            }
            counts.add(obj("exchange", ex, "today", String.valueOf(joined), "total", String.valueOf(total)));
        }
        return ok(obj("amount", amount.toPlainString(), "fans_count", counts));
    }

    private static MockResponse slice(List<JsonObject> list, String offset, String limit) {
        int from = offset == null ? 0 : Integer.parseInt(offset), n = limit == null ? list.size() : Integer.parseInt(limit);
        JsonArray out = new JsonArray();
        for (int i = from; i < Math.min(list.size(), from + n); i++) out.add(list.get(i));
        JsonObject body = obj("code", 200, "msg", "success", "data", obj("list", out, "total", list.size()), "total", list.size());
        return StandInServer.json(200, body);
    }

    // Leaderboards: stars by the profit share they received, followers by the profit their synced strategies made

    private Map<String, BigDecimal> byStar(long from, long to) {
        Map<String, BigDecimal> m = new LinkedHashMap<>();
        for (JsonObject t : shares()) {
            long at = t.get("createdAt").getAsLong();
            if (at >= from && at < to) m.merge(str(t, "userId"), new BigDecimal(str(t, "amount")), BigDecimal::add);
        }
        return m;
    }

    private Map<String, BigDecimal> byFan(long from, long to) {
        Map<String, BigDecimal> m = new LinkedHashMap<>();
        for (JsonObject t : shares()) {
            long at = t.get("createdAt").getAsLong();
            if (at >= from && at < to) m.merge(str(t, "memUid"), new BigDecimal(str(t, "memAmount")), BigDecimal::add);
        }
        return m;
    }

    private BigDecimal pool(long from, long to) {
        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal v : byStar(from, to).values()) sum = sum.add(v);
        return sum.multiply(POOL_SHARE).setScale(2, RoundingMode.DOWN);
    }

    /** Highest first; with prizes, the pool is split 50/30/20 among the first three. */
    private MockResponse rank(Map<String, BigDecimal> amounts, boolean prizes) {
        List<Map.Entry<String, BigDecimal>> order = new ArrayList<>(amounts.entrySet());
        order.sort((x, y) -> y.getValue().compareTo(x.getValue()));
        BigDecimal pool = BigDecimal.ZERO;
        if (prizes) for (BigDecimal v : amounts.values()) pool = pool.add(v);
        pool = pool.multiply(POOL_SHARE);
        String[] split = {"0.5", "0.3", "0.2"};
        JsonArray out = new JsonArray();
        for (int i = 0; i < order.size(); i++) {
            String id = order.get(i).getKey();
            JsonObject u = app.users.get(id), row = obj("userId", id, "nickname", u == null ? "" : str(u, "nickname"),
                    "amount", order.get(i).getValue().toPlainString(), "gid", null, "status", null);
            if (prizes) row.addProperty("prize", i < 3 ? pool.multiply(new BigDecimal(split[i])).setScale(2, RoundingMode.DOWN).toPlainString() : "0");
            out.add(row);
        }
        return page(out);
    }

    // Star rankings: 1 total profit share, 3 open syncers, 4 profit share rate (2, the hot ranking, is the circle area's)

    private Map<String, BigDecimal> starValues(String type, long since) {
        Map<String, BigDecimal> m = new LinkedHashMap<>();
        for (JsonObject s : sets) {
            if (!str(s, "role").equals("star")) continue;
            String star = str(s, "userId");
            m.putIfAbsent(star, BigDecimal.ZERO);
            if (type.equals("4") || type.startsWith("star_profit_rate")) m.merge(star, new BigDecimal(str(s, "rate")), BigDecimal::max);
        }
        for (JsonObject s : sets) {
            if (str(s, "role").equals("fan") && "open".equals(str(s, "status")) && s.get("joinAt").getAsLong() >= since
                    && (type.equals("3") || type.equals("group_sync_rank") || type.equals("sync_num"))) {
                m.merge(str(s, "star"), BigDecimal.ONE, BigDecimal::add);
            }
        }
        for (JsonObject t : shares()) {
            if (t.get("createdAt").getAsLong() < since) continue;
            if (type.equals("1")) m.merge(str(t, "userId"), new BigDecimal(str(t, "amount")), BigDecimal::add);
        }
        return m;
    }

    private MockResponse starRankTotal(String type) {
        if (type == null) return fail(400, "api.context.invalid_body_param.app_error", "type is needed");
        JsonArray out = new JsonArray();
        for (Map.Entry<String, BigDecimal> e : sorted(starValues(type, 0))) {
            JsonObject u = app.users.get(e.getKey());
            out.add(obj("data", e.getValue().toPlainString(), "gid", null, "name", u == null ? "" : str(u, "nickname"), "pictures", null,
                    "userId", e.getKey(), "status", null));
        }
        return ok(out);
    }

    private MockResponse starRankPeriod(String type, long since, String time) {
        if (type == null) return fail(400, "api.context.invalid_body_param.app_error", "type is needed");
        JsonArray out = new JsonArray();
        for (Map.Entry<String, BigDecimal> e : sorted(starValues(type, since))) {
            JsonObject u = app.users.get(e.getKey());
            out.add(obj("amount", e.getValue().toPlainString(), "groups", new JsonArray(), "nickname", u == null ? "" : str(u, "nickname"),
                    "time", time, "type", type, "updatedAt", System.currentTimeMillis(), "userId", e.getKey()));
        }
        return page(out);
    }

    private static List<Map.Entry<String, BigDecimal>> sorted(Map<String, BigDecimal> m) {
        List<Map.Entry<String, BigDecimal>> order = new ArrayList<>(m.entrySet());
        order.sort((x, y) -> y.getValue().compareTo(x.getValue()));
        return order;
    }

    static long monthStart(int add) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, add);
        return startOfDay(c);
    }

    static long weekStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        return startOfDay(c);
    }

    private static long dayStart() {
        return startOfDay(Calendar.getInstance());
    }

    private static long startOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
