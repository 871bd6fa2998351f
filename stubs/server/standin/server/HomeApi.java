// Stand-in server: the app's API for the home tab: symbols, strategies, rankings, announcements, required steps.
package standin.server;

import static standin.server.StandInServer.fail;
import static standin.server.StandInServer.json;
import static standin.server.StandInServer.obj;
import static standin.server.StandInServer.ok;
import static standin.server.StandInServer.page;
import static standin.server.StandInServer.query;
import static standin.server.StandInServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class HomeApi extends Area {
    /** user id -> "exchange:SYMBOL" -> the user's strategy on that pair (SymbolsBean fields). */
    final Map<String, Map<String, JsonObject>> strategies = new HashMap<>();
    /** The docs service's menus: id -> {menuid, fatherid, level, content, createtime, sort, popup, title, body}. */
    private final Map<Integer, JsonObject> docs = new LinkedHashMap<>();
    private long nextStrategy = 1;

    HomeApi() {
        // The two menus the app opens (announcements 391, help 360); their documents are published by the operator.
        docs.put(391, doc(391, 0, 1, "Announcements"));
        docs.put(360, doc(360, 0, 1, "Help"));
    }

    @Override
    MockResponse dispatch(RecordedRequest r, String route, String uid, JsonObject user, JsonObject b) {
        switch (route) {
            case "GET /fapi/v1/symbols":
                return symbols(r, uid);
            // The batch actions are the trade area's actions on one pair, taken for each pair in turn.
            case "POST /fapi/v1/trade/start/batch":
                return each(r, "POST /fapi/v1/trade/start", uid, user, array(r), null, null);
            case "POST /fapi/v1/trade/stop/batch":
                return each(r, "POST /fapi/v1/trade/stop", uid, user, array(r), null, null);
            case "POST /fapi/v1/trade/mProfit/batch":
                return each(r, "POST /fapi/v1/trade/mProfit", uid, user, array(r), null, null);
            case "POST /fapi/v1/trade/coverStatus/batch":
                return each(r, "POST /fapi/v1/trade/coverStatus", uid, user, b.getAsJsonArray("symbols"), "coverStatus", b.get("coverStatus"));
            case "POST /fapi/v1/trade/changeLoop/batch":
                for (JsonElement e : b.getAsJsonArray("symbols")) {
                    JsonObject s = strategy(uid, str(e.getAsJsonObject(), "exchange"), str(e.getAsJsonObject(), "symbol"));
                    if (s == null) return fail(400, "api.trade.symbol.invalid", "Unknown trading pair");
                    s.add("loop", b.get("loop"));
                    JsonObject set = tradeSet(uid, s);
                    if (set != null) set.add("loop", b.get("loop"));
                }
                return ok(null);
            case "POST /fapi/v1/trade/changeFirstPrice/batch":
                for (JsonElement e : array(r)) {
                    JsonObject s = strategy(uid, str(e.getAsJsonObject(), "exchange"), str(e.getAsJsonObject(), "symbol"));
                    if (s == null) return fail(400, "api.trade.symbol.invalid", "Unknown trading pair");
                    JsonObject set = tradeSet(uid, s);
                    if (set == null) return fail(400, "api.trade.set.missing", "Complete the trade settings of " + str(s, "symbol"));
                    set.addProperty("firstPrice", new BigDecimal(str(e.getAsJsonObject(), "firstPrice")).stripTrailingZeros().toPlainString());
                }
                return ok(null);
            case "GET /fapi/v1/trade/balance/free":
                return balance(r, uid);
            case "GET /fapi/v1/trade/num/count":
                return ranking(r, false);
            case "GET /fapi/v1/trade/24hAmount":
                return ranking(r, true);
            case "GET /api/doc/getdocsmenu":
                return menu(r);
            case "GET /api/doc/getdocsdetails":
                return details(r);
            default:
                if (route.startsWith("GET /sso/user/") && !route.equals("GET /sso/user/me")) {
                    JsonObject other = app.users.get(route.substring("GET /sso/user/".length()));
                    return other == null ? fail(400, "api.user.get.missing.app_error", "User not found") : ok(publicView(other));
                }
                return null;
        }
    }

    // Symbols and strategies

    private Map<String, JsonObject> mine(String uid) {
        return strategies.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }

    /** The user's strategy on a pair the exchange lists, made (stopped, no trade settings yet) on first use; null for unknown pairs. */
    @Override
    JsonObject strategy(String uid, String exchange, String symbol) {
        Exchanges.Ticker t = ticker(exchange, symbol);
        if (t == null) return null;
        return mine(uid).computeIfAbsent(t.exchange + ":" + t.symbol, k -> {
            long now = System.currentTimeMillis();
            long id = nextStrategy++;
            return obj("id", id, "exchange", t.exchange, "symbol", t.symbol, "avgPrice", "0", "tradeQty", "0", "digits", String.valueOf(t.decimals),
                    "loop", 0, "setStatus", null, "coverStatus", "start", "sort", String.valueOf(id), "status", "open", "tactics", "martin",
                    "logo", t.base.toLowerCase() + ".png", "star", null, "type", "ordinary", "createdAt", now, "updatedAt", now);
        });
    }

    private Exchanges.Ticker ticker(String exchange, String symbol) {
        if (exchange == null || symbol == null) return null;
        Map<String, Exchanges.Ticker> m = app.server.exchanges.book.get(exchange);
        if (m == null) return null;
        for (Exchanges.Ticker t : m.values()) if (t.symbol.equalsIgnoreCase(symbol)) return t;
        return null;
    }

    /** Every pair of the exchange (or of all) with the user's strategy on it, filtered as the query asks. */
    private MockResponse symbols(RecordedRequest r, String uid) {
        String exchange = query(r, "exchange"), symbol = query(r, "symbol"), quote = query(r, "quote"), setStatus = query(r, "setStatus");
        JsonArray out = new JsonArray();
        for (Map.Entry<String, Map<String, Exchanges.Ticker>> ex : app.server.exchanges.book.entrySet()) {
            if (exchange != null && !exchange.equals(ex.getKey())) continue;
            for (Exchanges.Ticker t : ex.getValue().values()) {
                if (symbol != null && !symbol.equalsIgnoreCase(t.symbol)) continue;
                if (quote != null && !"all".equalsIgnoreCase(quote) && !quote.equalsIgnoreCase(t.quote)) continue;
                JsonObject s = strategy(uid, t.exchange, t.symbol);
                if (setStatus != null && !setStatus.equals(str(s, "setStatus"))) continue;
                out.add(s);
            }
        }
        return page(out);
    }

    private TradeApi trade() {
        for (Area area : app.areas) if (area instanceof TradeApi) return (TradeApi) area;
        throw new IllegalStateException("no trade area");
    }

    /** The trade settings the trade area keeps for the user's pair, or null. */
    private JsonObject tradeSet(String uid, JsonObject s) {
        Map<String, JsonObject> sets = trade().sets.get(uid);
        return sets == null ? null : sets.get(str(s, "exchange") + ":" + str(s, "symbol").toUpperCase());
    }

    /** Takes the trade area's route for each pair ({exchange, symbol, ...}, with key/value added when given); stops at the first refusal. */
    private MockResponse each(RecordedRequest r, String route, String uid, JsonObject user, JsonArray list, String key, JsonElement value) {
        if (list == null) return fail(400, "api.context.invalid_body_param.app_error", "No trading pairs");
        for (JsonElement e : list) {
            JsonObject one = e.getAsJsonObject().deepCopy();
            if (key != null) one.add(key, value);
            MockResponse res = trade().dispatch(r, route, uid, user, one);
            JsonElement code = JsonParser.parseString(res.getBody().clone().readUtf8()).getAsJsonObject().get("code");
            if (code == null || code.getAsInt() != 200) return res;
        }
        return ok(null);
    }

    private JsonArray array(RecordedRequest r) {
        String s = r.getBody().clone().readUtf8();
        JsonElement e = s.isEmpty() ? null : JsonParser.parseString(s);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private boolean hasKey(String uid, String exchange) {
        for (JsonObject k : app.apiKeys.getOrDefault(uid, new ArrayList<>())) if (exchange.equals(str(k, "exchange"))) return true;
        return false;
    }

    /** The free balances on the exchange account (of the assets asked): the positions the user's strategies hold there and the coins the account holds besides. */
    private MockResponse balance(RecordedRequest r, String uid) {
        String exchange = query(r, "exchange"), asset = query(r, "asset");
        if (exchange == null || !hasKey(uid, exchange)) return fail(400, "api.user.api.missing", "Bind an API key for " + exchange);
        Map<String, BigDecimal> held = new LinkedHashMap<>();
        for (JsonObject s : mine(uid).values()) {
            if (!exchange.equals(str(s, "exchange"))) continue;
            Exchanges.Ticker t = ticker(exchange, str(s, "symbol"));
            held.merge(t.base, new BigDecimal(str(s, "tradeQty")), BigDecimal::add);
        }
        JsonObject coins = app.server.exchanges.balances(app.apiKeys.get(uid), exchange); // what the user holds there besides
        for (String coin : coins == null ? new ArrayList<String>() : coins.keySet()) held.merge(coin, coins.get(coin).getAsBigDecimal(), BigDecimal::add);
        JsonArray all = new JsonArray();
        for (Map.Entry<String, BigDecimal> e : held.entrySet()) {
            if (e.getValue().signum() > 0 && (asset == null || java.util.Arrays.asList(asset.split(",")).contains(e.getKey()))) all.add(obj("Asset", e.getKey(), "Free", e.getValue().toPlainString(), "Locked", "0"));
        }
        BigDecimal free = asset == null ? BigDecimal.ZERO : held.getOrDefault(asset, BigDecimal.ZERO);
        return ok(obj("all", all, "free", free.toPlainString()));
    }

    /** Pairs ranked by the last 24 hours' filled orders of every user: by amount (volume) or by share of the orders (hot). */
    private MockResponse ranking(RecordedRequest r, boolean byAmount) {
        String exchange = query(r, "exchange"), quote = query(r, "quote");
        long since = System.currentTimeMillis() - 24 * 3600 * 1000L;
        Map<String, BigDecimal> amount = new LinkedHashMap<>();
        Map<String, Integer> count = new LinkedHashMap<>();
        int total = 0;
        for (List<JsonObject> orders : trade().orders.values()) {
            for (JsonObject o : orders) {
                if (o.get("createdAt").getAsLong() < since || !str(o, "exchange").equals(exchange)) continue;
                Exchanges.Ticker t = ticker(exchange, str(o, "symbol"));
                if (t == null || quote != null && !"all".equalsIgnoreCase(quote) && !quote.equalsIgnoreCase(t.quote)) continue;
                amount.merge(t.symbol, new BigDecimal(str(o, "avgPrice")).multiply(new BigDecimal(str(o, "executedQty"))), BigDecimal::add);
                count.merge(t.symbol, 1, Integer::sum);
                total++;
            }
        }
        List<String> order = new ArrayList<>(amount.keySet());
        if (byAmount) order.sort((x, y) -> amount.get(y).compareTo(amount.get(x)));
        else order.sort((x, y) -> count.get(y) - count.get(x));
        JsonArray out = new JsonArray();
        for (String symbol : order) {
            out.add(byAmount ? obj("symbol", symbol, "amount", amount.get(symbol).stripTrailingZeros().toPlainString())
                    : obj("symbol", symbol, "rate", BigDecimal.valueOf(count.get(symbol)).divide(BigDecimal.valueOf(total), 4, RoundingMode.DOWN).toPlainString()));
        }
        return page(out);
    }

    // Other users, as the app shows an inviter

    private static JsonObject publicView(JsonObject u) {
        JsonObject v = new JsonObject();
        for (String k : new String[] {"id", "username", "nickname", "email", "invite_code", "im_username", "create_at", "update_at", "props"}) {
            if (u.has(k)) v.add(k, u.get(k));
        }
        return v;
    }

    // The docs service (announcements and help): a menu tree, answered outside the app's envelope.

    private static JsonObject doc(int menuid, int fatherid, int level, String title) {
        return obj("menuid", menuid, "fatherid", fatherid, "level", level, "content", title, "createtime", null, "sort", menuid,
                "popup", 0, "title", title, "body", null);
    }

    private JsonObject node(JsonObject d, int depth) {
        JsonArray children = new JsonArray();
        if (depth > 0) {
            for (JsonObject c : docs.values()) if (c.get("fatherid").getAsInt() == d.get("menuid").getAsInt()) children.add(node(c, depth - 1));
        }
        return obj("menuid", d.get("menuid"), "fatherid", d.get("fatherid"), "fathername", parentName(d), "level", d.get("level"),
                "content", str(d, "content"), "createtime", str(d, "createtime"), "sort", d.get("sort"), "popup", d.get("popup"), "children", children);
    }

    private String parentName(JsonObject d) {
        JsonObject p = docs.get(d.get("fatherid").getAsInt());
        return p == null ? null : str(p, "title");
    }

    /** The menu itself with its children, each with its own children down to the level asked (the screens look the menu up by its id). */
    private MockResponse menu(RecordedRequest r) {
        JsonObject d = docs.get(Integer.parseInt(String.valueOf(query(r, "menuid"))));
        JsonArray data = new JsonArray();
        int depth = query(r, "level") == null ? 1 : Math.max(1, Integer.parseInt(query(r, "level")) - 1);
        if (d != null) data.add(node(d, depth));
        return json(200, obj("result", "ok", "data", data));
    }

    /** A document the operator publishes under a menu (outside the app). */
    JsonObject publish(int fatherid, String title, String body, int popup) {
        int menuid = docs.keySet().stream().max(Integer::compare).orElse(0) + 1;
        JsonObject d = doc(menuid, fatherid, docs.get(fatherid).get("level").getAsInt() + 1, title);
        d.addProperty("body", body);
        d.addProperty("popup", popup);
        d.addProperty("createtime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        docs.put(menuid, d);
        return d;
    }

    private MockResponse details(RecordedRequest r) {
        JsonObject d = docs.get(Integer.parseInt(String.valueOf(query(r, "menuid"))));
        if (d == null) return json(200, obj("result", "ok", "data", null));
        JsonArray siblings = new JsonArray();
        for (JsonObject c : docs.values()) {
            if (c.get("fatherid").equals(d.get("fatherid")) && c != d) siblings.add(obj("menuid", c.get("menuid"), "content", str(c, "content"), "createtime", str(c, "createtime")));
        }
        JsonObject parent = docs.get(d.get("fatherid").getAsInt());
        JsonObject grand = parent == null ? null : docs.get(parent.get("fatherid").getAsInt());
        return json(200, obj("result", "ok", "data", obj(
                "docdet", obj("menuid", d.get("menuid"), "title", str(d, "title"), "content", str(d, "body"), "createtime", str(d, "createtime"), "showtime", str(d, "createtime")),
                "docml", siblings,
                "fmenu", obj("ffid", grand == null ? 0 : grand.get("menuid").getAsInt(), "ffname", grand == null ? null : str(grand, "title"),
                        "fid", parent == null ? 0 : parent.get("menuid").getAsInt(), "fname", parent == null ? null : str(parent, "title")))));
    }
}
