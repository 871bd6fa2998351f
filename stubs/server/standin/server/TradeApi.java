// Stand-in server: the app's API for strategies' details and settings, bills, records, convert.
// Strategies trade on the stand-in's moving prices: a started strategy buys its first amount,
// covers as the price falls by each cover rate and sells at its take-profit, and the manual
// orders fill when the price reaches them; each fill is an order, a log entry and, for a sell,
// a realised profit that the bills add up. The pair's strategy record (its status, position and
// average price) is the one the area that lists the symbols keeps.
package standin.server;

import static standin.server.StandInServer.fail;
import static standin.server.StandInServer.obj;
import static standin.server.StandInServer.ok;
import static standin.server.StandInServer.query;
import static standin.server.StandInServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class TradeApi extends Area {
    /** user id -> "exchange:SYMBOL" -> the pair's trade settings (TradeSetBean fields). */
    final Map<String, Map<String, JsonObject>> sets = new HashMap<>();
    /** user id -> "exchange:SYMBOL" -> the strategy's run: filled layers, watch prices, manual orders. */
    private final Map<String, Map<String, JsonObject>> runs = new HashMap<>();
    /** user id -> the user's own templates (TradeSetBean fields with type and remark). */
    private final Map<String, List<JsonObject>> templates = new HashMap<>();
    /** The service's three risk templates, seeded; no request changes them. */
    private final List<JsonObject> systemTemplates = new ArrayList<>();
    /** user id -> orders (OrderBean fields), profits (OrderProfitBean fields) and log (LogV2Bean fields), oldest first. */
    final Map<String, List<JsonObject>> orders = new HashMap<>(), profits = new HashMap<>(), logs = new HashMap<>();
    private long nextId = 1;

    TradeApi() {
        // Cover rates grow with each cover and the amounts double; the risk sets the first rate and the take-profit.
        Object[][] risks = {{"lowRisk", 0.04, 0.011}, {"mediumRisk", 0.035, 0.013}, {"highRisk", 0.03, 0.016}};
        double[] steps = {0, 0.005, 0.01, 0.017, 0.045, 0.065, 0.085};
        for (Object[] risk : risks) {
            JsonArray cover = new JsonArray();
            for (int i = 0; i < steps.length; i++) {
                double mut = Math.pow(2, i + 1);
                cover.add(obj("amount", n(15 * mut), "back", "0.005", "rate", n((Double) risk[1] + steps[i]), "mut", n(mut),
                        "takeProfitRate", n((Double) risk[2]), "takeProfitBack", "0.003"));
            }
            JsonObject t = obj("id", nextId++, "type", risk[0], "cover", cover, "firstAmount", "15", "loop", 0,
                    "takeProfitRate", n((Double) risk[2]), "takeProfitBack", "0.003", "remark", null, "ext", obj("openDouble", "0"));
            systemTemplates.add(t);
        }
    }

    @Override
    MockResponse dispatch(RecordedRequest r, String route, String uid, JsonObject user, JsonObject b) {
        switch (route) {
            case "GET /fapi/v1/trade/set":
                return getSets(r, query(r, "userId") != null ? query(r, "userId") : uid);
            case "POST /fapi/v1/trade/set": {
                JsonArray one = new JsonArray();
                one.add(obj("exchange", str(b, "exchange"), "symbol", str(b, "symbol")));
                return setPairs(uid, b, one);
            }
            case "POST /fapi/v1/trade/set/batch":
                return setPairs(uid, b.has("set") && b.get("set").isJsonObject() ? b.getAsJsonObject("set") : null, list(b, "symbols"));
            case "GET /fapi/v1/trade/temp/set":
                return ok(templates.getOrDefault(uid, new ArrayList<>()));
            case "GET /fapi/v1/trade/temp/set/system":
                return ok(systemTemplates);
            case "POST /fapi/v1/trade/temp/set":
                return saveTemplate(uid, b);
            case "DELETE /fapi/v1/trade/temp/set":
                templates.getOrDefault(uid, new ArrayList<>()).removeIf(t -> str(t, "id").equals(str(b, "id")));
                return ok(null);
            case "POST /fapi/v1/trade/departLimit": {
                JsonObject set = set(uid, str(b, "exchange"), str(b, "symbol"));
                if (set == null) return fail(400, "api.trade.set.missing", "Complete the trade settings first");
                set.add("departLimit", b.get("departLimit"));
                set.add("settleMode", b.get("settleMode"));
                return ok(null);
            }
            case "GET /fapi/v1/trade/status":
                return status(uid, query(r, "exchange"), query(r, "symbol"));
            case "GET /fapi/v1/trade/stgyStatus":
                return strategyStatus(uid, query(r, "exchange"), query(r, "symbol"));
            case "POST /fapi/v1/trade/start":
                return start(uid, str(b, "exchange"), str(b, "symbol"));
            case "POST /fapi/v1/trade/stop": {
                JsonObject s = pair(uid, str(b, "exchange"), str(b, "symbol"));
                if (s == null) return fail(400, "api.trade.symbol.invalid", "Unknown trading pair");
                s.addProperty("setStatus", "stop");
                s.addProperty("updatedAt", System.currentTimeMillis());
                log(uid, s, "stgy", "stop", null);
                return ok(null);
            }
            case "POST /fapi/v1/trade/coverStatus": {
                JsonObject s = pair(uid, str(b, "exchange"), str(b, "symbol"));
                if (s == null) return fail(400, "api.trade.symbol.invalid", "Unknown trading pair");
                s.add("coverStatus", b.get("coverStatus"));
                return ok(null);
            }
            case "POST /fapi/v1/trade/mCover":
                return manual(uid, b, true);
            case "POST /fapi/v1/trade/mProfit":
                return manual(uid, b, false);
            case "POST /fapi/v1/order/sell/dust":
                return sellDust(uid, b);
            case "GET /fapi/v1/order":
                return orders(r, uid);
            case "GET /fapi/v1/order/profit":
                return profits(r, uid);
            case "GET /fapi/v1/trade/count/day":
                return countDay(r, uid);
            case "GET /fapi/v1/trade/count/exchange_day":
                return countExchangeDay(r, uid);
            case "GET /fapi/v1/log/v2":
                return log(r, uid);
            case "GET /fapi/v1/transfer/count":
                return team(uid);
            default:
                return null;
        }
    }

    // Settings

    private static String key(String exchange, String symbol) {
        return exchange + ":" + String.valueOf(symbol).toUpperCase();
    }

    private static String n(double v) {
        return BigDecimal.valueOf(v).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static String n(JsonObject o, String key) {
        String v = str(o, key);
        return v == null || v.isEmpty() ? "0" : new BigDecimal(v).stripTrailingZeros().toPlainString();
    }

    private static double d(JsonObject o, String key) {
        String v = str(o, key);
        return v == null || v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    private static JsonArray list(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private JsonObject set(String uid, String exchange, String symbol) {
        return sets.getOrDefault(uid, Collections.emptyMap()).get(key(exchange, symbol));
    }

    /** The pair's strategy record, kept by the area that lists the symbols. */
    private JsonObject pair(String uid, String exchange, String symbol) {
        if (exchange == null || symbol == null) return null;
        for (Area area : app.areas) {
            JsonObject s = area.strategy(uid, exchange, symbol);
            if (s != null) return s;
        }
        return null;
    }

    private JsonObject run(String uid, String key) {
        return runs.computeIfAbsent(uid, k -> new HashMap<>()).computeIfAbsent(key, k -> obj("layers", new JsonArray(), "runs", 0));
    }

    /** A TradeSetRequest stored as the TradeSetBean the app reads back: numbers as text, the strategy's own fields kept. */
    private JsonObject toSet(JsonObject req, JsonObject old) {
        JsonArray cover = new JsonArray();
        for (JsonElement e : list(req, "cover")) {
            JsonObject c = e.getAsJsonObject();
            cover.add(obj("amount", n(c, "amount"), "back", n(c, "back"), "rate", n(c, "rate"), "mut", n(c, "mut"),
                    "takeProfitRate", n(c, "takeProfitRate"), "takeProfitBack", n(c, "takeProfitBack")));
        }
        long now = System.currentTimeMillis();
        return obj("id", old != null ? old.get("id") : nextId++, "cover", cover, "firstAmount", n(req, "firstAmount"),
                "loop", req.has("loop") ? req.get("loop").getAsInt() : 0, "takeProfitRate", n(req, "takeProfitRate"),
                "takeProfitBack", n(req, "takeProfitBack"), "firstPrice", n(req, "firstPrice"),
                "stopPrice", str(req, "stopPrice") == null ? null : n(req, "stopPrice"), "firstRate", str(req, "firstRate"),
                "ext", req.has("ext") && !req.get("ext").isJsonNull() ? req.get("ext") : obj("openDouble", "0"),
                "type", str(req, "type"), "remark", str(req, "remark"),
                "departLimit", old != null ? old.get("departLimit") : null, "settleMode", old != null ? str(old, "settleMode") : null,
                "createAt", old != null ? old.get("createAt").getAsLong() : now, "updateAt", now);
    }

    /** Stores the settings for each pair ({exchange, symbol}); nothing is stored unless every pair is known and the settings complete. */
    private MockResponse setPairs(String uid, JsonObject req, JsonArray pairs) {
        if (req == null || list(req, "cover").size() == 0 || d(req, "firstAmount") <= 0 || d(req, "takeProfitRate") <= 0) {
            return fail(400, "api.context.invalid_body_param.app_error", "Incomplete trade settings");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : pairs) {
            JsonObject s = pair(uid, str(e.getAsJsonObject(), "exchange"), str(e.getAsJsonObject(), "symbol"));
            if (s == null) return fail(400, "api.trade.symbol.invalid", "Unknown trading pair");
            found.add(s);
        }
        Map<String, JsonObject> mine = sets.computeIfAbsent(uid, x -> new LinkedHashMap<>());
        for (JsonObject s : found) {
            String k = key(str(s, "exchange"), str(s, "symbol"));
            JsonObject set = toSet(req, mine.get(k));
            set.addProperty("exchange", str(s, "exchange"));
            set.addProperty("symbol", str(s, "symbol"));
            set.addProperty("userId", uid);
            mine.put(k, set);
            s.add("loop", set.get("loop"));
            if (str(s, "setStatus") == null) s.addProperty("setStatus", "stop");
            s.addProperty("updatedAt", System.currentTimeMillis());
            log(uid, s, "stgy", "update", null);
        }
        return ok(null);
    }

    /** A user's settings on an exchange (one pair when asked), each with what its strategy has made so far. */
    private MockResponse getSets(RecordedRequest r, String uid) {
        String exchange = query(r, "exchange"), symbol = query(r, "symbol");
        JsonArray out = new JsonArray();
        for (JsonObject set : sets.getOrDefault(uid, Collections.emptyMap()).values()) {
            if (exchange != null && !exchange.equals(str(set, "exchange"))) continue;
            if (symbol != null && !symbol.equalsIgnoreCase(str(set, "symbol"))) continue;
            JsonObject v = set.deepCopy();
            BigDecimal total = BigDecimal.ZERO;
            for (JsonObject p : profits.getOrDefault(uid, Collections.emptyList())) {
                if (str(p, "exchange").equals(str(set, "exchange")) && str(p, "symbol").equals(str(set, "symbol"))) total = total.add(new BigDecimal(str(p, "profit")));
            }
            JsonObject s = pair(uid, str(set, "exchange"), str(set, "symbol"));
            v.addProperty("totalProfit", total.toPlainString());
            v.addProperty("profitRate", total.divide(new BigDecimal(str(set, "firstAmount")), 4, RoundingMode.DOWN).toPlainString());
            v.addProperty("runs", String.valueOf(run(uid, key(str(set, "exchange"), str(set, "symbol"))).get("runs").getAsInt()));
            v.addProperty("status", s == null ? null : str(s, "setStatus"));
            v.addProperty("logo", s == null ? null : str(s, "logo"));
            out.add(v);
        }
        return ok(out);
    }

    private MockResponse saveTemplate(String uid, JsonObject b) {
        if (list(b, "cover").size() == 0 || d(b, "firstAmount") <= 0) return fail(400, "api.context.invalid_body_param.app_error", "Incomplete trade settings");
        List<JsonObject> mine = templates.computeIfAbsent(uid, k -> new ArrayList<>());
        JsonObject old = null;
        for (JsonObject t : mine) if (str(t, "id").equals(str(b, "id"))) old = t;
        JsonObject t = toSet(b, old);
        t.addProperty("userId", uid);
        if (old != null) mine.set(mine.indexOf(old), t);
        else mine.add(t);
        return ok(t);
    }

    // Running strategies

    /** Starting needs a valid membership, a key bound for the exchange and the pair's settings. */
    private MockResponse start(String uid, String exchange, String symbol) {
        JsonObject a = app.activations.get(uid);
        if (a.get("level").getAsInt() <= 0 || a.get("expireAt").getAsLong() <= System.currentTimeMillis()) {
            return fail(400, "api.user.member.required", "Membership required");
        }
        JsonObject s = pair(uid, exchange, symbol);
        if (s == null) return fail(400, "api.trade.symbol.invalid", "Unknown trading pair");
        if (!hasKey(uid, exchange)) return fail(400, "api.user.api.missing", "Bind an API key for " + exchange);
        if (set(uid, exchange, symbol) == null) return fail(400, "api.trade.set.missing", "Complete the trade settings of " + str(s, "symbol"));
        s.addProperty("setStatus", "start");
        s.addProperty("updatedAt", System.currentTimeMillis());
        log(uid, s, "stgy", "start", null);
        return ok(null);
    }

    private boolean hasKey(String uid, String exchange) {
        for (JsonObject k : app.apiKeys.getOrDefault(uid, new ArrayList<>())) if (String.valueOf(exchange).equals(str(k, "exchange"))) return true;
        return false;
    }

    /** Manual cover (buy for an amount) or take-profit (sell a quantity, the whole position when profitFull is 1): price 0 fills now, zero amount cancels. */
    private MockResponse manual(String uid, JsonObject b, boolean cover) {
        String exchange = str(b, "exchange");
        JsonObject s = pair(uid, exchange, str(b, "symbol"));
        if (s == null) return fail(400, "api.trade.symbol.invalid", "Unknown trading pair");
        if (!hasKey(uid, exchange)) return fail(400, "api.user.api.missing", "Bind an API key for " + exchange);
        JsonObject run = run(uid, key(exchange, str(s, "symbol")));
        String price = n(b, cover ? "coverPrice" : "profitPrice"), size = n(b, cover ? "coverAmount" : "qty");
        String direct = str(b, cover ? "coverDirect" : "profitDirect");
        if (new BigDecimal(size).signum() == 0) {
            run.remove(cover ? "mCover" : "mProfit");
            return ok(null);
        }
        if (new BigDecimal(str(s, "tradeQty")).signum() == 0) return fail(400, "api.trade.position.none", "No position held");
        JsonObject order = obj("price", price, "size", size, "direct", direct, "full", str(b, "profitFull"));
        Exchanges.Ticker t = app.server.exchanges.ticker(exchange, str(s, "symbol"));
        if (new BigDecimal(price).signum() == 0) {
            if (cover) buy(uid, s, t, new BigDecimal(size), "sd", true);
            else sell(uid, s, t, "1".equals(str(b, "profitFull")) ? new BigDecimal(str(s, "tradeQty")) : new BigDecimal(size), "sd");
        } else {
            run.add(cover ? "mCover" : "mProfit", order);
        }
        return ok(null);
    }

    @Override
    void onPrice(Exchanges.Ticker t, double prev) {
        for (Map.Entry<String, Map<String, JsonObject>> e : sets.entrySet()) {
            JsonObject set = e.getValue().get(key(t.exchange, t.symbol));
            JsonObject s = set == null ? null : pair(e.getKey(), t.exchange, t.symbol);
            if (s != null) step(e.getKey(), set, s, t, prev);
        }
    }

    /** Whether the price reached a manual order's price: direct 0 at or below it for a cover (at or above for a sell), 1 the other way, else on crossing it. */
    private static boolean reached(JsonObject o, double last, double prev, boolean cover) {
        double p = d(o, "price");
        String direct = str(o, "direct");
        if ("0".equals(direct)) return cover ? last <= p : last >= p;
        if ("1".equals(direct)) return cover ? last >= p : last <= p;
        return (prev - p) * (last - p) <= 0;
    }

    private void step(String uid, JsonObject set, JsonObject s, Exchanges.Ticker t, double prev) {
        JsonObject run = run(uid, key(t.exchange, t.symbol));
        double last = t.last();
        BigDecimal held = new BigDecimal(str(s, "tradeQty"));
        if (run.has("mCover") && held.signum() > 0 && reached(run.getAsJsonObject("mCover"), last, prev, true)) {
            buy(uid, s, t, new BigDecimal(str(run.getAsJsonObject("mCover"), "size")), "sd", true);
            run.remove("mCover");
        }
        if (run.has("mProfit") && held.signum() > 0 && reached(run.getAsJsonObject("mProfit"), last, prev, false)) {
            JsonObject mp = run.getAsJsonObject("mProfit");
            sell(uid, s, t, "1".equals(str(mp, "full")) ? held : new BigDecimal(str(mp, "size")), "sd");
            run.remove("mProfit");
        }
        if (!"start".equals(str(s, "setStatus"))) return;
        JsonArray layers = layersOf(uid, s);
        JsonArray covers = list(set, "cover");
        held = new BigDecimal(str(s, "tradeQty"));
        if (held.signum() == 0) {
            double first = d(set, "firstPrice"), stop = d(set, "stopPrice");
            if (first > 0 && last > first || stop > 0 && last > stop) return;
            layers.add(buy(uid, s, t, new BigDecimal(str(set, "firstAmount")), "0", false));
            run.remove("low");
            run.remove("high");
            return;
        }
        // Sub-position mode: from the fifth cover on, each layer is sold alone at its own take-profit.
        if (d(set, "departLimit") > 4) {
            for (int i = layers.size() - 1; i >= 5; i--) {
                if (i - 1 >= covers.size()) continue;
                JsonObject layer = layers.get(i).getAsJsonObject();
                if (last >= d(layer, "price") * (1 + d(covers.get(i - 1).getAsJsonObject(), "takeProfitRate"))) {
                    sell(uid, s, t, new BigDecimal(str(layer, "qty")), String.valueOf(i));
                    layers.remove(i);
                }
            }
        }
        double avg = d(s, "avgPrice");
        double target = avg * (1 + d(set, "takeProfitRate"));
        if (last >= target || run.has("high")) {
            double high = Math.max(last, run.has("high") ? d(run, "high") : last);
            run.addProperty("high", high);
            if (last <= high * (1 - d(set, "takeProfitBack")) && last > avg) {
                sell(uid, s, t, new BigDecimal(str(s, "tradeQty")), String.valueOf(layers.size()));
                run.remove("high");
                run.addProperty("runs", run.get("runs").getAsInt() + 1);
                // Loop 1 is a one-shot strategy: it stops after its first round.
                if (d(set, "loop") == 1) {
                    s.addProperty("setStatus", "stop");
                    log(uid, s, "stgy", "stop", null);
                }
            }
            return;
        }
        int done = layers.size() - 1;
        if ("stop".equals(str(s, "coverStatus")) || done >= covers.size()) return;
        JsonObject c = covers.get(done).getAsJsonObject();
        double trigger = d(layers.get(done).getAsJsonObject(), "price") * (1 - d(c, "rate"));
        if (last <= trigger || run.has("low")) {
            double low = Math.min(last, run.has("low") ? d(run, "low") : last);
            run.addProperty("low", low);
            if (last >= low * (1 + d(c, "back"))) {
                layers.add(buy(uid, s, t, new BigDecimal(str(c, "amount")), String.valueOf(done + 1), false));
                run.remove("low");
            }
        }
    }

    /** The filled layers; none once the position is gone, whoever sold it. */
    private JsonArray layersOf(String uid, JsonObject s) {
        JsonArray layers = run(uid, key(str(s, "exchange"), str(s, "symbol"))).getAsJsonArray("layers");
        if (new BigDecimal(str(s, "tradeQty")).signum() == 0) while (layers.size() > 0) layers.remove(0);
        return layers;
    }

    /** Buys for an amount of the quote asset at the last price; the position's average moves with it. */
    private JsonObject buy(String uid, JsonObject s, Exchanges.Ticker t, BigDecimal amount, String layer, boolean manual) {
        BigDecimal price = BigDecimal.valueOf(t.last()), qty = amount.divide(price, 8, RoundingMode.DOWN);
        BigDecimal held = new BigDecimal(str(s, "tradeQty")), total = held.add(qty);
        BigDecimal avg = new BigDecimal(str(s, "avgPrice")).multiply(held).add(amount).divide(total, 8, RoundingMode.HALF_UP);
        s.addProperty("tradeQty", total.stripTrailingZeros().toPlainString());
        s.addProperty("avgPrice", avg.stripTrailingZeros().toPlainString());
        s.addProperty("updatedAt", System.currentTimeMillis());
        JsonObject layerRow = obj("price", price.toPlainString(), "qty", qty.toPlainString());
        if (manual) layersOf(uid, s).add(layerRow);
        fill(uid, s, "BUY", price, qty, BigDecimal.ZERO, layer);
        return layerRow;
    }

    /** Sells up to the held quantity at the last price; the profit is against the position's average price. */
    private void sell(String uid, JsonObject s, Exchanges.Ticker t, BigDecimal qty, String layer) {
        BigDecimal held = new BigDecimal(str(s, "tradeQty"));
        qty = qty.min(held);
        if (qty.signum() <= 0) return;
        BigDecimal price = BigDecimal.valueOf(t.last()), avg = new BigDecimal(str(s, "avgPrice"));
        BigDecimal left = held.subtract(qty), profit = price.subtract(avg).multiply(qty).setScale(8, RoundingMode.HALF_UP);
        s.addProperty("tradeQty", left.stripTrailingZeros().toPlainString());
        if (left.signum() == 0) s.addProperty("avgPrice", "0");
        s.addProperty("updatedAt", System.currentTimeMillis());
        JsonObject order = fill(uid, s, "SELL", price, qty, profit, layer);
        long now = System.currentTimeMillis();
        profits.computeIfAbsent(uid, k -> new ArrayList<>()).add(obj("id", String.valueOf(nextId++), "orderId", str(order, "orderId"),
                "exchange", str(s, "exchange"), "symbol", str(s, "symbol"), "userId", uid, "profit", profit.stripTrailingZeros().toPlainString(),
                "profitRate", avg.signum() == 0 ? "0" : price.subtract(avg).divide(avg, 4, RoundingMode.DOWN).toPlainString(),
                "createdAt", now, "orderUpdateAt", now));
        for (Area a : app.areas) if (a instanceof SyncApi) ((SyncApi) a).share(uid, str(s, "exchange"), profit, str(order, "orderId"));
    }

    private JsonObject fill(String uid, JsonObject s, String side, BigDecimal price, BigDecimal qty, BigDecimal profit, String layer) {
        long now = System.currentTimeMillis();
        String id = String.valueOf(nextId++), orderId = ("sd".equals(layer) ? "sd" : "") + id;
        JsonObject o = obj("id", id, "orderId", orderId, "algoId", "", "clientOrderId", orderId, "closeOrderId", "", "userId", uid,
                "exchange", str(s, "exchange"), "symbol", str(s, "symbol"), "side", side, "type", "MARKET", "orderType", "MARKET",
                "timeInForce", "GTC", "status", "FILLED", "price", price.toPlainString(), "avgPrice", price.toPlainString(),
                "origQty", qty.toPlainString(), "executedQty", qty.toPlainString(), "stopPrice", "0", "fee", "0", "gas", "0",
                "profit", profit.stripTrailingZeros().toPlainString(), "profitStatus", side.equals("SELL") ? "1" : "0",
                "layer", layer, "coverNum", String.valueOf(layersOf(uid, s).size()), "setId", s.get("id").getAsLong(),
                "errorCode", "", "errorInfo", "", "star", str(s, "star"), "createdAt", now, "updatedAt", now, "timestamp", now);
        orders.computeIfAbsent(uid, k -> new ArrayList<>()).add(o);
        log(uid, s, "trade", side.toLowerCase(), o);
        return o;
    }

    private void log(String uid, JsonObject s, String style, String action, JsonObject order) {
        String now = String.valueOf(System.currentTimeMillis());
        JsonObject set = set(uid, str(s, "exchange"), str(s, "symbol")), run = run(uid, key(str(s, "exchange"), str(s, "symbol")));
        JsonObject mc = run.has("mCover") ? run.getAsJsonObject("mCover") : null, mp = run.has("mProfit") ? run.getAsJsonObject("mProfit") : null;
        JsonObject info = obj("exchange", str(s, "exchange"), "symbol", str(s, "symbol"), "userId", uid, "timestamp", now,
                "side", order == null ? null : str(order, "side"), "ltype", order == null ? null : "trade",
                "price", order == null ? null : str(order, "avgPrice"), "qty", order == null ? null : str(order, "executedQty"),
                "amount", order == null ? null : new BigDecimal(str(order, "avgPrice")).multiply(new BigDecimal(str(order, "executedQty"))).stripTrailingZeros().toPlainString(),
                "cengshu", order == null ? null : str(order, "layer"), "orderId", order == null ? null : str(order, "orderId"),
                "code", "0", "msg", null, "status", str(s, "setStatus"), "coverStatus", str(s, "coverStatus") == null ? "start" : str(s, "coverStatus"),
                "departLimit", set == null || str(set, "departLimit") == null ? "0" : str(set, "departLimit"), "settleMode", set == null ? null : str(set, "settleMode"),
                "mCoverAmount", mc == null ? null : str(mc, "size"), "mCoverPrice", mc == null ? null : str(mc, "price"),
                "mProfitPrice", mp == null ? null : str(mp, "price"), "mProfitQty", mp == null ? null : str(mp, "size"));
        logs.computeIfAbsent(uid, k -> new ArrayList<>()).add(obj("style", style, "action", action, "symbol", str(s, "symbol"),
                "timestamp", now, "content", style + " " + action, "info", info));
    }

    /** The filled layers: cengshu counts them, price_N and qty_N are the Nth. */
    private MockResponse status(String uid, String exchange, String symbol) {
        JsonObject s = pair(uid, exchange, symbol);
        if (s == null) return fail(400, "api.trade.symbol.invalid", "Unknown trading pair");
        JsonArray layers = layersOf(uid, s);
        JsonObject u = obj("exchange", str(s, "exchange"), "symbol", str(s, "symbol"), "cengshu", String.valueOf(layers.size()));
        for (int i = 0; i < layers.size(); i++) {
            u.addProperty("price_" + (i + 1), str(layers.get(i).getAsJsonObject(), "price"));
            u.addProperty("qty_" + (i + 1), str(layers.get(i).getAsJsonObject(), "qty"));
        }
        return ok(obj("user", u));
    }

    /** Where the strategy stands: the prices that trigger its next take-profit and cover, and its manual orders. */
    private MockResponse strategyStatus(String uid, String exchange, String symbol) {
        JsonObject s = pair(uid, exchange, symbol), set = set(uid, exchange, symbol);
        if (s == null) return fail(400, "api.trade.symbol.invalid", "Unknown trading pair");
        JsonObject run = run(uid, key(str(s, "exchange"), str(s, "symbol")));
        JsonArray layers = layersOf(uid, s);
        String profitPrice = null, profitBack = null, coverPrice = null, coverBack = null, status;
        if (set == null || !"start".equals(str(s, "setStatus"))) {
            status = "finish";
        } else if (layers.size() == 0) {
            status = "start";
        } else {
            profitPrice = n(d(s, "avgPrice") * (1 + d(set, "takeProfitRate")));
            if (run.has("high")) profitBack = n(d(run, "high") * (1 - d(set, "takeProfitBack")));
            JsonArray covers = list(set, "cover");
            int done = layers.size() - 1;
            if (done < covers.size()) {
                JsonObject c = covers.get(done).getAsJsonObject();
                coverPrice = n(d(layers.get(done).getAsJsonObject(), "price") * (1 - d(c, "rate")));
                if (run.has("low")) coverBack = n(d(run, "low") * (1 + d(c, "back")));
            }
            status = run.has("high") ? "profitwatching" : "stop".equals(str(s, "coverStatus")) ? "coverstop" : run.has("low") ? "coverwatching" : "nottrigger";
        }
        JsonObject mc = run.has("mCover") ? run.getAsJsonObject("mCover") : null, mp = run.has("mProfit") ? run.getAsJsonObject("mProfit") : null;
        JsonObject config = obj("coverStatus", str(s, "coverStatus"), "mCoverPrice", mc == null ? null : str(mc, "price"),
                "mCoverAmount", mc == null ? null : str(mc, "size"), "mCoverDirect", mc == null ? null : str(mc, "direct"),
                "mProfitPrice", mp == null ? null : str(mp, "price"), "mProfitQty", mp == null ? null : str(mp, "size"),
                "mProfitDirect", mp == null ? null : str(mp, "direct"));
        return ok(obj("profitPrice", profitPrice, "profitBackPrice", profitBack, "coverPrice", coverPrice, "coverBackPrice", coverBack,
                "status", status, "config", config));
    }

    /** Converts small balances: the quantities asked of the coins the exchange account holds (at most those) sold at the last price into the quote asset. */
    private MockResponse sellDust(String uid, JsonObject b) {
        String exchange = str(b, "exchange");
        if (!hasKey(uid, exchange)) return fail(400, "api.user.api.missing", "Bind an API key for " + exchange);
        JsonObject coins = app.server.exchanges.balances(app.apiKeys.get(uid), exchange);
        for (JsonElement e : list(b, "data")) {
            Exchanges.Ticker t = app.server.exchanges.ticker(exchange, String.valueOf(str(e.getAsJsonObject(), "symbol")));
            if (t == null) return fail(400, "api.trade.symbol.invalid", "Unknown trading pair");
            BigDecimal held = coins.has(t.base) ? coins.get(t.base).getAsBigDecimal() : BigDecimal.ZERO, qty = held.min(new BigDecimal(n(e.getAsJsonObject(), "qty")));
            if (qty.signum() <= 0) continue;
            coins.addProperty(t.base, held.subtract(qty).stripTrailingZeros().toPlainString());
            BigDecimal quote = coins.has(t.quote) ? coins.get(t.quote).getAsBigDecimal() : BigDecimal.ZERO;
            coins.addProperty(t.quote, quote.add(qty.multiply(BigDecimal.valueOf(t.last()))).setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString());
        }
        return ok(null);
    }

    // Records and bills

    /** Epoch-millisecond bounds from "start-end", "start-" or "$-end"; null for no bound. */
    private static long[] range(String date) {
        long[] r = {Long.MIN_VALUE, Long.MAX_VALUE};
        if (date == null || !date.contains("-")) return r;
        String[] p = date.split("-", 2);
        if (!p[0].isEmpty() && !p[0].equals("$")) r[0] = Long.parseLong(p[0]);
        if (!p[1].isEmpty()) r[1] = Long.parseLong(p[1]);
        return r;
    }

    private static int num(RecordedRequest r, String name, int def) {
        String v = query(r, name);
        return v == null ? def : Integer.parseInt(v);
    }

    /** Newest first, one page of limit from offset; the total counts every row that matched. */
    private static MockResponse pageOf(RecordedRequest r, List<JsonObject> rows) {
        List<JsonObject> newest = new ArrayList<>(rows);
        Collections.reverse(newest);
        int offset = num(r, "offset", 0), limit = num(r, "limit", newest.size());
        JsonArray out = new JsonArray();
        for (int i = offset; i < Math.min(newest.size(), offset + limit); i++) out.add(newest.get(i));
        return StandInServer.json(200, obj("code", 200, "msg", "success", "data", obj("list", out, "total", newest.size()), "total", newest.size()));
    }

    private MockResponse orders(RecordedRequest r, String uid) {
        String exchange = query(r, "exchange"), symbol = query(r, "symbol"), side = query(r, "side"), status = query(r, "status");
        String profitStatus = query(r, "profitStatus"), profit = query(r, "profit"), executed = query(r, "executed");
        long[] range = range(query(r, "date"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject o : orders.getOrDefault(uid, Collections.emptyList())) {
            long at = o.get("createdAt").getAsLong();
            if (exchange != null && !exchange.equals(str(o, "exchange")) || symbol != null && !symbol.equalsIgnoreCase(str(o, "symbol"))) continue;
            if (side != null && !side.equalsIgnoreCase(str(o, "side")) || status != null && !Arrays.asList(status.split(",")).contains(str(o, "status"))) continue;
            if (profitStatus != null && !profitStatus.equals(str(o, "profitStatus")) || at < range[0] || at > range[1]) continue;
            if (profit != null && new BigDecimal(str(o, "profit")).signum() == 0 || "1".equals(executed) && new BigDecimal(str(o, "executedQty")).signum() == 0) continue;
            rows.add(o);
        }
        return pageOf(r, rows);
    }

    private MockResponse profits(RecordedRequest r, String uid) {
        long[] range = range(query(r, "date"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject p : profits.getOrDefault(uid, Collections.emptyList())) {
            long at = p.get("createdAt").getAsLong();
            if (at >= range[0] && at <= range[1]) rows.add(p);
        }
        return pageOf(r, rows);
    }

    /** The bills' day: the calendar day in GMT+08:00, as "yyyy/MM/dd". */
    private static String day(long at) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
        f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return f.format(at);
    }

    /** Profit per day, newest day first, for one exchange or all. */
    private Map<String, BigDecimal> byDay(String uid, String exchange) {
        Map<String, BigDecimal> days = new LinkedHashMap<>();
        List<JsonObject> newest = new ArrayList<>(profits.getOrDefault(uid, Collections.emptyList()));
        Collections.reverse(newest);
        for (JsonObject p : newest) {
            if (exchange == null || exchange.equals(str(p, "exchange"))) days.merge(day(p.get("createdAt").getAsLong()), new BigDecimal(str(p, "profit")), BigDecimal::add);
        }
        return days;
    }

    private MockResponse countDay(RecordedRequest r, String uid) {
        Map<String, BigDecimal> days = byDay(uid, query(r, "exchange"));
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal v : days.values()) total = total.add(v);
        List<String> keys = new ArrayList<>(days.keySet());
        int offset = num(r, "offset", 0), limit = num(r, "limit", keys.size());
        JsonArray list = new JsonArray();
        for (int i = offset; i < Math.min(keys.size(), offset + limit); i++) list.add(obj("time", keys.get(i), "total", days.get(keys.get(i)).toPlainString()));
        String today = days.getOrDefault(day(System.currentTimeMillis()), BigDecimal.ZERO).toPlainString();
        return ok(obj("data", obj("today", today, "total", total.toPlainString()), "list", list, "total", keys.size()));
    }

    /** Each exchange's profit per day over the last limit days. */
    private MockResponse countExchangeDay(RecordedRequest r, String uid) {
        int limit = num(r, "limit", 30);
        JsonObject out = new JsonObject();
        for (String ex : Exchanges.NAMES) {
            Map<String, BigDecimal> days = byDay(uid, ex);
            JsonArray list = new JsonArray();
            for (int i = 0; i < limit; i++) {
                String d = day(System.currentTimeMillis() - i * 24 * 3600 * 1000L);
                if (days.containsKey(d)) list.add(obj("time", d, "total", days.get(d).toPlainString()));
            }
            out.add(ex, obj("list", list, "total", list.size()));
        }
        return ok(out);
    }

    /**
     * The team: who the user invited (directly, then down the line), counted by active membership. Rewards come only from
     * members' paid activations, which the stand-in refuses, so no reward is ever booked and every reward sum is zero.
     */
    private MockResponse team(String uid) {
        int inviteActive = 0, inviteIdle = 0, teamActive = 0, teamIdle = 0;
        List<String> level = new ArrayList<>(Collections.singletonList(uid));
        for (int depth = 0; !level.isEmpty(); depth++) {
            List<String> next = new ArrayList<>();
            for (JsonObject u : app.users.values()) {
                if (!level.contains(str(u, "inviter")) || str(u, "id").equals(uid)) continue;
                JsonObject a = app.activations.get(str(u, "id"));
                boolean active = a.get("level").getAsInt() > 0 && a.get("expireAt").getAsLong() > System.currentTimeMillis();
                if (depth == 0) {
                    if (active) inviteActive++;
                    else inviteIdle++;
                }
                if (active) teamActive++;
                else teamIdle++;
                next.add(str(u, "id"));
            }
            level = next;
        }
        BigDecimal none = BigDecimal.ZERO;
        JsonObject data = obj("id", uid, "userId", uid, "UpdatedAt", String.valueOf(System.currentTimeMillis()),
                "inviteActivate", String.valueOf(inviteActive), "inviteNoActivate", String.valueOf(inviteIdle),
                "teamActivate", String.valueOf(teamActive), "teamNoActivate", String.valueOf(teamIdle),
                "inviteProfit", none.toPlainString(), "inviteTodayProfit", none.toPlainString(), "teamProfit", none.toPlainString(),
                "teamTodayProfit", none.toPlainString(), "teamInviteIProfit", none.toPlainString(), "teamInviteTodayProfit", none.toPlainString());
        return ok(obj("data", data, "list", new JsonArray(), "total", 0));
    }

    private MockResponse log(RecordedRequest r, String uid) {
        String exchange = query(r, "exchange"), symbol = query(r, "symbol");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject l : logs.getOrDefault(uid, Collections.emptyList())) {
            JsonObject info = l.getAsJsonObject("info");
            if (exchange != null && !exchange.equals(str(info, "exchange")) || symbol != null && !symbol.equalsIgnoreCase(str(l, "symbol"))) continue;
            rows.add(l);
        }
        return pageOf(r, rows);
    }
}
