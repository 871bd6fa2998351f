// Stand-in for the exchanges' REST and websocket ticker feeds, in each exchange's own format,
// from prices kept here and moved every second; not the exchanges themselves.
package standin.server;

import static standin.server.StandInServer.GSON;
import static standin.server.StandInServer.json;
import static standin.server.StandInServer.obj;
import static standin.server.StandInServer.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * Serves a fixed set of markets for five exchanges over REST and websockets, each in that
 * exchange's own wire format. Prices start from seeds and take random steps every second, so they
 * do not follow the live markets. The ticker book is shared state: tick moves it and pushes frames
 * to the open sockets, while dispatch, the REST handlers and subscribe read it. tick and the
 * socket message handlers lock on the server while they touch it. Account calls are checked
 * against keys registered through checkKey, and those keys start with empty balances.
 */
public final class Exchanges {
    /** One market of one exchange: 24h open, high, low, last and volumes. */
    public static final class Ticker {
        public final String exchange, symbol, base, quote;
        final int decimals;
        double open, high, low, last, volume, quoteVolume;

        Ticker(String exchange, String base, String quote, double price, int decimals) {
            this.exchange = exchange;
            this.base = base;
            this.quote = quote;
            this.symbol = base + quote;
            this.decimals = decimals;
            open = high = low = last = price;
        }

        String p(double v) {
            return BigDecimal.valueOf(v).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
        }

        public double last() {
            return last;
        }

        BigDecimal n(double v) {
            return new BigDecimal(p(v));
        }

        String step(int sign) {
            return p(last + sign * Math.pow(10, -decimals));
        }

        /** Kraken's names: XBT for BTC, XDG for DOGE; the older assets carry an X in front. */
        String kraken(String asset, boolean prefixed) {
            String k = asset.equals("BTC") ? "XBT" : asset.equals("DOGE") ? "XDG" : asset;
            return prefixed && Arrays.asList("BTC", "ETH", "XRP", "DOGE").contains(asset) ? "X" + k : k;
        }
    }

    public static final List<String> NAMES = Arrays.asList("binance", "huobi", "coinbasepro", "indodax", "kraken");
    private final StandInServer server;
    private final Random random = new Random();
    /** exchange -> SYMBOL -> ticker */
    final Map<String, Map<String, Ticker>> book = new LinkedHashMap<>();
    /** open Binance stream sockets -> their stream names ("btcusdt@miniticker"); raw sockets get unwrapped frames */
    private final Map<WebSocket, Set<String>> binanceSockets = new ConcurrentHashMap<>();
    private final Set<WebSocket> rawSockets = ConcurrentHashMap.newKeySet();
    /** open Huobi, Coinbase, Kraken and Indodax sockets -> exchange, then the book symbols followed ("*": Indodax's 24h summary) */
    private final Map<WebSocket, List<Object>> feeds = new ConcurrentHashMap<>();
    private long seq;

    Exchanges(StandInServer server) {
        this.server = server;
        // Each exchange here lists only these few markets, with Binance adding BNB and ETHBTC,
        // whereas the real exchanges list hundreds of pairs. A symbol outside this set gets the
        // exchange's unknown-symbol error.
        Object[][] seed = {{"BTC", 60000.0, 2}, {"ETH", 3000.0, 2}, {"BNB", 550.0, 1}, {"DOGE", 0.15, 5}, {"XRP", 0.6, 4}, {"SOL", 150.0, 2}};
        for (String ex : NAMES) {
            Map<String, Ticker> m = new LinkedHashMap<>();
            for (Object[] s : seed) {
                if (s[0].equals("BNB") && !ex.equals("binance")) continue;
                boolean idr = ex.equals("indodax");
                double price = (Double) s[1] * (idr ? 16000 : 1) * (1 + 0.001 * NAMES.indexOf(ex));
                Ticker t = new Ticker(ex, (String) s[0], idr ? "IDR" : "USDT", price, idr ? 0 : (Integer) s[2]);
                m.put(t.symbol, t);
            }
            // Binance also lists a pair quoted in another coin (ETH/BTC), whose assets cross those of the USDT pairs.
            if (ex.equals("binance")) m.put("ETHBTC", new Ticker(ex, "ETH", "BTC", 0.05, 5));
            book.put(ex, m);
        }
    }

    public Ticker ticker(String exchange, String symbol) {
        Map<String, Ticker> m = book.get(exchange);
        return m == null ? null : m.get(symbol.toUpperCase());
    }

    void startMoving() {
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in prices");
            t.setDaemon(true);
            return t;
        }).scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    /** Moves every price by a small random step, then sends the frames and price notices. */
    private void tick() {
        synchronized (server) {
            for (Map<String, Ticker> m : book.values()) {
                for (Ticker t : m.values()) {
                    double prev = t.last;
                    t.last = Double.parseDouble(t.p(t.last * Math.exp(random.nextGaussian() * 0.002)));
                    // open is set once in the constructor and never moves again, and the two
                    // volumes only grow. Change and volume therefore run from server start, unlike
                    // the exchanges, which report over a rolling 24-hour window.
                    t.high = Math.max(t.high, t.last);
                    t.low = Math.min(t.low, t.last);
                    double qty = random.nextDouble() * 10;
                    t.volume += qty;
                    t.quoteVolume += qty * t.last;
                    server.app.onPrice(t, prev);
                }
            }
            for (Map.Entry<WebSocket, Set<String>> e : binanceSockets.entrySet()) {
                for (String stream : e.getValue()) {
                    Ticker t = ticker("binance", stream.replaceFirst("@.*", ""));
                    // Only miniticker streams ever get frames here. Binance also pushes trade,
                    // kline, depth and other streams a client subscribes to, but here those names
                    // stay in the set and receive nothing.
                    if (t == null || !stream.endsWith("@miniticker")) continue;
                    JsonObject data = obj("e", "24hrMiniTicker", "E", System.currentTimeMillis(), "s", t.symbol,
                            "c", t.p(t.last), "o", t.p(t.open), "h", t.p(t.high), "l", t.p(t.low),
                            "v", t.p(t.volume), "q", t.p(t.quoteVolume));
                    String name = t.symbol.toLowerCase() + "@miniTicker";
                    e.getKey().send(GSON.toJson(rawSockets.contains(e.getKey()) ? data : obj("stream", name, "data", data)));
                }
            }
            seq++;
            for (Map.Entry<WebSocket, List<Object>> e : feeds.entrySet()) {
                String ex = (String) e.getValue().get(0);
                // Huobi's ping goes out every fifth tick, but the pong the client sends back is
                // only skipped in subscribe. Huobi itself drops connections that leave its pings
                // unanswered.
                if (ex.equals("huobi") && seq % 5 == 0) send(e.getKey(), ex, obj("ping", System.currentTimeMillis()));
                for (Object s : (Set<?>) e.getValue().get(1)) {
                    Object f = s.equals("*") ? summary() : frame(ex, book.get(ex).get(s));
                    send(e.getKey(), ex, f);
                }
            }
        }
    }

    /** Answers requests meant for an exchange, or null when the request is the app's own. */
    MockResponse dispatch(RecordedRequest r, String host, String path) {
        if (host.contains("binance") || host.contains("proxy-mirror") || host.contains("yshyqxx") || path.startsWith("/bianceapi/")) {
            if (path.equals(ACCOUNT_PATHS.get("binance"))) return account("binance", call(r, host, path));
            return binance(r, path.replaceFirst("^/bianceapi/coin", ""));
        }
        for (String ex : NAMES.subList(1, NAMES.size())) {
            String proxy = "/" + ex.replace("pro", "").replace("huobi", "huobiapi") + "/";
            if (!host.contains(ex.replace("pro", "")) && !path.startsWith(proxy)) continue;
            if ("websocket".equalsIgnoreCase(r.getHeader("Upgrade"))) return feed(ex);
            String p = path.startsWith(proxy) ? path.substring(proxy.length() - 1) : path;
            if (p.equals(ACCOUNT_PATHS.get(ex))) return account(ex, call(r, host, p));
            return ex.equals("huobi") ? huobi(p) : ex.equals("kraken") ? kraken(r, p) : ex.equals("indodax") ? indodax(p) : coinbase(p);
        }
        return null;
    }

    /** The ticker of the exchange's own market name (btcusdt, BTC-USDT, btc_idr, XBT/USDT, XBTUSDT), or null. */
    private Ticker find(String ex, String name) {
        for (Ticker t : book.get(ex).values()) {
            if (name.replaceAll("[-_/]", "").equalsIgnoreCase(t.symbol) || ex.equals("kraken")
                    && (name.equals(t.kraken(t.base, false) + t.kraken(t.quote, false)) || name.equals(t.kraken(t.base, false) + "/" + t.kraken(t.quote, false)))) return t;
        }
        return null;
    }

    // Huobi (api.huobi.pro; symbols through the app host's /huobiapi/; stream at /ws, gzip frames)

    private MockResponse huobi(String path) {
        JsonArray out = new JsonArray();
        for (Ticker t : book.get("huobi").values()) {
            String s = t.symbol.toLowerCase();
            out.add(path.equals("/v1/common/symbols") ? obj("base-currency", t.base.toLowerCase(), "quote-currency", t.quote.toLowerCase(),
                    "price-precision", t.decimals, "amount-precision", 6, "symbol-partition", "main", "symbol", s, "state", "online",
                    "value-precision", 8, "min-order-amt", new BigDecimal("0.0001"), "max-order-amt", 1000, "min-order-value", 5) : obj("symbol", s,
                    "open", t.n(t.open), "high", t.n(t.high), "low", t.n(t.low), "close", t.n(t.last), "amount", t.n(t.volume),
                    "vol", t.n(t.quoteVolume), "count", seq, "bid", new BigDecimal(t.step(-1)), "bidSize", 1, "ask", new BigDecimal(t.step(1)), "askSize", 1));
        }
        if (path.equals("/v1/common/symbols")) return json(200, obj("status", "ok", "data", out));
        if (path.equals("/market/tickers")) return json(200, obj("status", "ok", "ts", System.currentTimeMillis(), "data", out));
        return json(200, obj("status", "error", "err-code", "invalid-parameter", "err-msg", "invalid path " + path));
    }

    // Coinbase (api.exchange.coinbase.com, its sandbox, the app host's /coinbase/; ws-feed)

    private MockResponse coinbase(String path) {
        JsonArray list = new JsonArray();
        JsonObject stats = new JsonObject();
        for (Ticker t : book.get("coinbasepro").values()) {
            String id = t.base + "-" + t.quote, tick = BigDecimal.ONE.movePointLeft(t.decimals).toPlainString();
            list.add(obj("id", id, "base_currency", t.base, "quote_currency", t.quote, "quote_increment", tick, "base_increment", "0.00000001",
                    "display_name", t.base + "/" + t.quote, "min_market_funds", "1", "max_market_funds", "1000000", "base_min_size", "0.00000001",
                    "base_max_size", "1000000", "margin_enabled", false, "fx_stablecoin", false, "max_slippage_percentage", "0.10000000",
                    "post_only", false, "limit_only", false, "cancel_only", false, "trading_disabled", false, "status", "online",
                    "status_message", "", "auction_mode", false));
            stats.add(id, obj("stats_30day", obj("volume", t.p(t.volume)), "stats_24hour", obj("open", t.p(t.open), "high", t.p(t.high),
                    "low", t.p(t.low), "volume", t.p(t.volume), "last", t.p(t.last), "volume_30day", t.p(t.volume))));
        }
        if (path.equals("/products")) return json(200, list);
        if (path.equals("/products/stats")) return json(200, stats);
        return json(404, obj("message", "NotFound"));
    }

    // Kraken (api.kraken.com, the app host's /kraken/api/AssetPairs; ws.kraken.com)

    private MockResponse kraken(RecordedRequest r, String path) {
        JsonObject result = new JsonObject();
        if (path.endsWith("/AssetPairs")) {
            for (Ticker t : book.get("kraken").values()) {
                String alt = t.kraken(t.base, false) + t.kraken(t.quote, false);
                result.add(alt, obj("altname", alt, "wsname", t.kraken(t.base, false) + "/" + t.kraken(t.quote, false), "aclass_base", "currency",
                        "base", t.kraken(t.base, true), "aclass_quote", "currency", "quote", t.kraken(t.quote, true), "lot", "unit",
                        "pair_decimals", t.decimals, "lot_decimals", 8, "lot_multiplier", 1, "leverage_buy", new int[0], "leverage_sell", new int[0],
                        "fees", new double[][] {{0, 0.26}}, "fees_maker", new double[][] {{0, 0.16}}, "fee_volume_currency", "ZUSD",
                        "margin_call", 80, "margin_stop", 40, "ordermin", "0.0001"));
            }
        } else if (path.endsWith("/Ticker")) {
            for (String name : String.valueOf(query(r, "pair")).split(",")) {
                Ticker t = find("kraken", name);
                if (t == null) return json(200, obj("error", Arrays.asList("EQuery:Unknown asset pair")));
                result.add(t.kraken(t.base, false) + t.kraken(t.quote, false), frame("kraken-rest", t));
            }
        } else {
            return json(404, obj("error", Arrays.asList("EGeneral:Unknown method")));
        }
        return json(200, obj("error", new JsonArray(), "result", result));
    }

    // Indodax (indodax.com; ws3.indodax.com/ws/)

    private MockResponse indodax(String path) {
        JsonArray pairs = new JsonArray();
        JsonObject tickers = new JsonObject(), open = new JsonObject();
        for (Ticker t : book.get("indodax").values()) {
            String b = t.base.toLowerCase(), q = t.quote.toLowerCase();
            pairs.add(obj("id", b + q, "symbol", t.symbol, "base_currency", q, "traded_currency", b, "traded_currency_unit", t.base,
                    "description", t.base + "/" + t.quote, "ticker_id", b + "_" + q, "volume_precision", 0, "price_precision", 1,
                    "price_round", 8, "pricescale", 1, "trade_min_base_currency", 10000, "trade_min_traded_currency", new BigDecimal("0.0001"),
                    "has_memo", false, "memo_name", false, "trade_fee_percent", 0.3, "url_logo", "", "url_logo_png", "", "is_maintenance", 0));
            tickers.add(b + "_" + q, obj("high", t.p(t.high), "low", t.p(t.low), "vol_" + b, t.p(t.volume), "vol_" + q, t.p(t.quoteVolume),
                    "last", t.p(t.last), "buy", t.step(-1), "sell", t.step(1), "server_time", System.currentTimeMillis() / 1000, "name", t.base));
            open.addProperty(b + q, t.p(t.open));
        }
        if (path.equals("/api/pairs")) return json(200, pairs);
        if (path.equals("/api/summaries")) return json(200, obj("tickers", tickers, "prices_24h", open, "prices_7d", open));
        return json(404, obj("error", "bad_request", "error_description", "Not found"));
    }

    /** One ticker frame in the exchange's stream format ("kraken-rest": Kraken's REST ticker). */
    private com.google.gson.JsonElement frame(String ex, Ticker t) {
        long now = System.currentTimeMillis();
        switch (ex) {
            case "huobi":
                return obj("ch", "market." + t.symbol.toLowerCase() + ".detail", "ts", now, "tick", obj("id", seq, "low", t.n(t.low),
                        "high", t.n(t.high), "open", t.n(t.open), "close", t.n(t.last), "vol", t.n(t.quoteVolume), "amount", t.n(t.volume),
                        "version", seq, "count", seq));
            case "coinbasepro":
                return obj("type", "ticker", "sequence", seq, "product_id", t.base + "-" + t.quote, "price", t.p(t.last), "open_24h", t.p(t.open),
                        "volume_24h", t.p(t.volume), "low_24h", t.p(t.low), "high_24h", t.p(t.high), "volume_30d", t.p(t.volume),
                        "best_bid", t.step(-1), "best_ask", t.step(1), "side", "buy", "time", java.time.Instant.ofEpochMilli(now).toString(),
                        "trade_id", seq, "last_size", "0.01");
            case "indodax":
                return obj("result", obj("channel", "chart:tick-" + t.symbol.toLowerCase(), "data", obj("data",
                        Arrays.asList(Arrays.asList(now / 1000, seq, t.n(t.last), "0.01")), "offset", seq)));
            default:
                boolean ws = ex.equals("kraken");
                JsonObject k = obj("a", Arrays.asList(t.step(1), ws ? 1 : "1", "1.000"), "b", Arrays.asList(t.step(-1), ws ? 1 : "1", "1.000"),
                        "c", Arrays.asList(t.p(t.last), "0.01"), "v", Arrays.asList(t.p(t.volume), t.p(t.volume)), "p", Arrays.asList(t.p(t.last), t.p(t.last)),
                        "t", Arrays.asList(seq, seq), "l", Arrays.asList(t.p(t.low), t.p(t.low)), "h", Arrays.asList(t.p(t.high), t.p(t.high)),
                        "o", ws ? Arrays.asList(t.p(t.open), t.p(t.open)) : t.p(t.open));
                if (!ws) return k;
                JsonArray a = new JsonArray();
                a.add(new ArrayList<>(book.get(ex).values()).indexOf(t) + 100);
                a.add(k);
                a.add("ticker");
                a.add(t.kraken(t.base, false) + "/" + t.kraken(t.quote, false));
                return a;
        }
    }

    /** Indodax's market:summary-24h push: [pair, time, last, low, high, price 24h ago, quote volume, base volume] rows. */
    private JsonObject summary() {
        List<Object> rows = new ArrayList<>();
        for (Ticker t : book.get("indodax").values()) {
            rows.add(Arrays.asList(t.symbol.toLowerCase(), System.currentTimeMillis() / 1000, t.n(t.last), t.n(t.low), t.n(t.high),
                    t.n(t.open), t.p(t.quoteVolume), t.p(t.volume)));
        }
        return obj("result", obj("channel", "market:summary-24h", "data", obj("data", rows, "offset", seq)));
    }

    /** Sends a frame; Huobi's are gzip-compressed binary. */
    private static void send(WebSocket ws, String ex, Object frame) {
        if (!ex.equals("huobi")) {
            ws.send(GSON.toJson(frame));
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) {
            z.write(GSON.toJson(frame).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ws.send(ByteString.of(out.toByteArray()));
    }

    /** A Huobi, Coinbase, Kraken or Indodax stream socket; its subscribe messages choose the markets. */
    private MockResponse feed(String ex) {
        Set<String> symbols = ConcurrentHashMap.newKeySet();
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                feeds.put(ws, Arrays.asList(ex, symbols));
                // After this status event the socket carries only subscription replies and ticker
                // frames. Kraken's own feed also sends heartbeat events while a connection is
                // otherwise idle.
                if (ex.equals("kraken")) send(ws, ex, obj("connectionID", ws.hashCode(), "event", "systemStatus", "status", "online", "version", "1.9.0"));
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                JsonObject m = JsonParser.parseString(text).getAsJsonObject();
                synchronized (server) {
                    for (Object reply : subscribe(ex, m, symbols)) send(ws, ex, reply);
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(code, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                feeds.remove(ws);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                feeds.remove(ws);
            }
        });
    }

    /** Applies one client message of a feed socket to its symbols; returns the exchange's replies. */
    private List<Object> subscribe(String ex, JsonObject m, Set<String> symbols) {
        List<Object> replies = new ArrayList<>();
        long now = System.currentTimeMillis();
        switch (ex) {
            case "huobi": {
                String topic = StandInServer.str(m, m.has("sub") ? "sub" : "unsub");
                if (topic == null) break; // {"pong": ts}
                String[] parts = topic.split("\\.");
                Ticker t = parts.length == 3 && parts[2].equals("detail") ? find(ex, parts[1]) : null;
                if (t == null) {
                    replies.add(obj("id", m.get("id"), "status", "error", "err-code", "bad-request", "err-msg", "invalid topic " + topic, "ts", now));
                } else {
                    if (m.has("sub")) symbols.add(t.symbol);
                    else symbols.remove(t.symbol);
                    replies.add(obj("id", m.get("id"), "status", "ok", m.has("sub") ? "subbed" : "unsubbed", topic, "ts", now));
                }
                break;
            }
            case "coinbasepro": {
                // The message's channels field is ignored, and every product named is added to or
                // removed from the ticker channel. Coinbase's feed honours the channels asked for,
                // such as heartbeat or level2.
                boolean sub = "subscribe".equals(StandInServer.str(m, "type"));
                for (com.google.gson.JsonElement id : m.getAsJsonArray("product_ids")) {
                    Ticker t = find(ex, id.getAsString());
                    if (t == null) return Arrays.asList(obj("type", "error", "message", "Failed to subscribe", "reason", id.getAsString() + " is not a valid product"));
                    if (sub) symbols.add(t.symbol);
                    else symbols.remove(t.symbol);
                }
                List<String> ids = new ArrayList<>();
                for (String s : symbols) ids.add(book.get(ex).get(s).base + "-" + book.get(ex).get(s).quote);
                replies.add(obj("type", "subscriptions", "channels", Arrays.asList(obj("name", "ticker", "product_ids", ids))));
                break;
            }
            case "kraken": {
                String event = StandInServer.str(m, "event");
                if ("ping".equals(event)) return Arrays.asList(obj("event", "pong", "reqid", m.get("reqid")));
                for (com.google.gson.JsonElement p : m.getAsJsonArray("pair")) {
                    Ticker t = find(ex, p.getAsString());
                    JsonObject r = obj("event", "subscriptionStatus", "pair", p.getAsString(), "subscription", m.get("subscription"));
                    if (t == null) {
                        r.addProperty("status", "error");
                        r.addProperty("errorMessage", "Currency pair not supported " + p.getAsString());
                    } else {
                        if ("subscribe".equals(event)) symbols.add(t.symbol);
                        else symbols.remove(t.symbol);
                        r.addProperty("channelID", new ArrayList<>(book.get(ex).keySet()).indexOf(t.symbol) + 100);
                        r.addProperty("channelName", "ticker");
                        r.addProperty("status", "subscribe".equals(event) ? "subscribed" : "unsubscribed");
                    }
                    replies.add(r);
                }
                break;
            }
            default: { // indodax: {"params":{"token"},"id":1}, then {"method":1 (2 = unsubscribe),"params":{"channel"},"id":n}
                String channel = StandInServer.str(m.getAsJsonObject("params"), "channel");
                if (channel == null) return Arrays.asList(obj("id", m.get("id"), "result", obj("client", java.util.UUID.randomUUID().toString(), "version", "2.8.6", "expires", false, "ttl", 0)));
                Ticker t = find(ex, channel.replaceFirst("^chart:tick-", ""));
                String key = channel.equals("market:summary-24h") ? "*" : t != null ? t.symbol : null;
                if (key == null) return Arrays.asList(obj("id", m.get("id"), "error", obj("code", 102, "message", "unknown channel")));
                if (m.get("method").getAsInt() == 2) symbols.remove(key);
                else symbols.add(key);
                replies.add(obj("id", m.get("id"), "result", new JsonObject()));
            }
        }
        return replies;
    }

    // Binance (api.binance.com, its mirror, the testnet; streams on :9443 and the mirror)

    private MockResponse binance(RecordedRequest r, String path) {
        Map<String, Ticker> m = book.get("binance");
        String symbol = query(r, "symbol");
        if (symbol != null && !m.containsKey(symbol)) return json(400, obj("code", -1121, "msg", "Invalid symbol."));
        List<Ticker> list = symbol != null ? Arrays.asList(m.get(symbol)) : new ArrayList<>(m.values());
        switch (path) {
            case "/api/v3/ping":
                return json(200, new JsonObject());
            case "/api/v3/time":
                return json(200, obj("serverTime", System.currentTimeMillis()));
            case "/api/v3/exchangeInfo":
                JsonArray symbols = new JsonArray();
                for (Ticker t : list) {
                    String tick = BigDecimal.ONE.movePointLeft(t.decimals).toPlainString();
                    JsonArray filters = new JsonArray();
                    filters.add(obj("filterType", "PRICE_FILTER", "minPrice", tick, "maxPrice", "1000000.00000000", "tickSize", tick));
                    filters.add(obj("filterType", "LOT_SIZE", "minQty", "0.00001000", "maxQty", "9000.00000000", "stepSize", "0.00001000"));
                    filters.add(obj("filterType", "MIN_NOTIONAL", "minNotional", "10.00000000", "applyToMarket", true, "avgPriceMins", 5));
                    symbols.add(obj("symbol", t.symbol, "status", "TRADING", "baseAsset", t.base, "baseAssetPrecision", 8,
                            "quoteAsset", t.quote, "quotePrecision", 8, "orderTypes", Arrays.asList("LIMIT", "MARKET"), "filters", filters));
                }
                JsonArray limits = new JsonArray();
                limits.add(obj("rateLimitType", "REQUEST_WEIGHT", "interval", "MINUTE", "intervalNum", 1, "limit", 1200));
                return json(200, obj("timezone", "UTC", "serverTime", System.currentTimeMillis(), "rateLimits", limits,
                        "exchangeFilters", new JsonArray(), "symbols", symbols));
            case "/api/v3/ticker/price":
            case "/api/v3/ticker/24hr":
                // The 24hr answer here lacks several of Binance's fields, including
                // weightedAvgPrice, lastQty, bidPrice, askPrice and count. Clients reading those
                // fields get nothing.
                JsonArray out = new JsonArray();
                for (Ticker t : list) {
                    out.add(path.endsWith("price") ? obj("symbol", t.symbol, "price", t.p(t.last)) : obj("symbol", t.symbol,
                            "priceChange", t.p(t.last - t.open), "priceChangePercent", BigDecimal.valueOf((t.last - t.open) / t.open * 100).setScale(3, RoundingMode.HALF_UP).toPlainString(),
                            "prevClosePrice", t.p(t.open), "lastPrice", t.p(t.last), "openPrice", t.p(t.open), "highPrice", t.p(t.high),
                            "lowPrice", t.p(t.low), "volume", t.p(t.volume), "quoteVolume", t.p(t.quoteVolume),
                            "openTime", System.currentTimeMillis() - 86400000L, "closeTime", System.currentTimeMillis()));
                }
                return json(200, symbol != null ? out.get(0) : out);
            case "/stream":
                return socket(new LinkedHashSet<>(Arrays.asList(String.valueOf(query(r, "streams")).toLowerCase().split("/"))), false);
            default:
                if (path.startsWith("/ws/")) return socket(new LinkedHashSet<>(Arrays.asList(path.substring(4).toLowerCase().split("/"))), true);
                return json(404, obj("code", -1000, "msg", "Unknown path " + path));
        }
    }

    /** A Binance stream socket; SUBSCRIBE and UNSUBSCRIBE messages change its streams. */
    private MockResponse socket(Set<String> streams, boolean raw) {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                if (raw) rawSockets.add(ws);
                binanceSockets.put(ws, streams);
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                JsonObject m = JsonParser.parseString(text).getAsJsonObject();
                synchronized (server) {
                    for (com.google.gson.JsonElement p : m.getAsJsonArray("params")) {
                        // Any method other than SUBSCRIBE is handled as an unsubscribe of its
                        // params. Binance also answers LIST_SUBSCRIPTIONS with the streams
                        // currently held, which this handler does not do.
                        if ("SUBSCRIBE".equals(StandInServer.str(m, "method"))) streams.add(p.getAsString().toLowerCase());
                        else streams.remove(p.getAsString().toLowerCase());
                    }
                    ws.send(GSON.toJson(obj("result", null, "id", m.get("id"))));
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(code, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                binanceSockets.remove(ws);
                rawSockets.remove(ws);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                onClosed(ws, 0, null);
            }
        });
    }

    // Accounts, by API key: each exchange's signed account call, in its own format

    /** Where each exchange answers its account call. */
    static final Map<String, String> ACCOUNT_PATHS = new LinkedHashMap<>();

    static {
        ACCOUNT_PATHS.put("binance", "/api/v3/account");
        ACCOUNT_PATHS.put("huobi", "/v1/account/accounts");
        ACCOUNT_PATHS.put("coinbasepro", "/accounts");
        ACCOUNT_PATHS.put("kraken", "/0/private/Balance");
        ACCOUNT_PATHS.put("indodax", "/tapi");
    }

    /** exchange -> API key -> the secret (and Coinbase's passphrase) the key signs with, and balances by asset (none deposited here). */
    final Map<String, Map<String, JsonObject>> accounts = new LinkedHashMap<>();

    /** One account call as it reaches the exchange: method, host, path, headers, query and form parameters, body. */
    static final class Call {
        String method, host, path, body = "";
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, String> params = new TreeMap<>();
    }

    private static Call call(RecordedRequest r, String host, String path) {
        Call c = new Call();
        c.method = r.getMethod();
        c.host = host;
        c.path = path;
        for (String name : r.getHeaders().names()) c.headers.put(name, r.getHeader(name));
        for (String name : r.getRequestUrl().queryParameterNames()) c.params.put(name, r.getRequestUrl().queryParameter(name));
        c.body = r.getBody().clone().readUtf8();
        if (c.method.equals("POST")) c.params.putAll(form(c.body));
        return c;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> m = new TreeMap<>();
        for (String kv : body.split("&")) {
            if (kv.isEmpty()) continue;
            String[] p = kv.split("=", 2);
            m.put(decode(p[0]), p.length > 1 ? decode(p[1]) : "");
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(String algorithm, byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            for (byte[] p : parts) mac.update(p);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Coinbase's and Kraken's secrets are base64; null when the secret is not. */
    private static byte[] base64(String s) {
        try {
            return Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The key the call names, in the header or parameter the exchange reads it from. */
    private static String keyOf(String ex, Call c) {
        switch (ex) {
            case "binance": return c.headers.get("X-MBX-APIKEY");
            case "huobi": return c.params.get("AccessKeyId");
            case "coinbasepro": return c.headers.get("CB-ACCESS-KEY");
            case "kraken": return c.headers.get("API-Key");
            default: return c.headers.get("Key");
        }
    }

    /** The signature each exchange expects of this call under secret, or null when the secret cannot sign (not base64 where it must be). */
    private static String signature(String ex, Call c, String secret) {
        switch (ex) {
            case "binance": {
                StringBuilder q = new StringBuilder();
                for (Map.Entry<String, String> e : c.params.entrySet()) {
                    if (e.getKey().equals("signature")) continue;
                    q.append(q.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(encode(e.getValue()));
                }
                return hex(hmac("HmacSHA256", utf8(secret), utf8(q.toString())));
            }
            case "huobi": {
                StringBuilder q = new StringBuilder();
                for (Map.Entry<String, String> e : c.params.entrySet()) {
                    if (e.getKey().equals("Signature")) continue;
                    q.append(q.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(encode(e.getValue()));
                }
                String payload = c.method + "\n" + c.host + "\n" + c.path + "\n" + q;
                return Base64.getEncoder().encodeToString(hmac("HmacSHA256", utf8(secret), utf8(payload)));
            }
            case "coinbasepro": {
                byte[] key = base64(secret);
                if (key == null) return null;
                String what = c.headers.get("CB-ACCESS-TIMESTAMP") + c.method + c.path + c.body;
                return Base64.getEncoder().encodeToString(hmac("HmacSHA256", key, utf8(what)));
            }
            case "kraken": {
                byte[] key = base64(secret);
                if (key == null) return null;
                byte[] digest;
                try {
                    digest = MessageDigest.getInstance("SHA-256").digest(utf8(c.params.get("nonce") + c.body));
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
                return Base64.getEncoder().encodeToString(hmac("HmacSHA512", key, utf8(c.path), digest));
            }
            default:
                return hex(hmac("HmacSHA512", utf8(secret), utf8(c.body)));
        }
    }

    private static String signatureOf(String ex, Call c) {
        switch (ex) {
            case "binance": return c.params.get("signature");
            case "huobi": return c.params.get("Signature");
            case "coinbasepro": return c.headers.get("CB-ACCESS-SIGN");
            case "kraken": return c.headers.get("API-Sign");
            default: return c.headers.get("Sign");
        }
    }

    /** The balances by asset on the exchange account of a user's key bound for ex (keys as the service keeps them); null when none is bound. */
    JsonObject balances(List<JsonObject> keys, String ex) {
        for (JsonObject k : keys) {
            JsonObject a = ex.equals(StandInServer.str(k, "exchange")) ? accounts.getOrDefault(ex, new LinkedHashMap<>()).get(StandInServer.str(k, "apiKey")) : null;
            if (a != null) return a.getAsJsonObject("balances");
        }
        return null;
    }

    /** Answers an account call: the key must be known, the signature made with its secret (and Coinbase's passphrase the one set). */
    MockResponse account(String ex, Call c) {
        // Only the key, the signature and Coinbase's passphrase are checked. The exchanges also
        // refuse stale requests: Binance checks timestamp and recvWindow, Huobi and Coinbase check
        // how old the timestamp is, and Kraken and Indodax require a nonce that rises with each
        // call. None of that is checked here.
        JsonObject a = accounts.getOrDefault(ex, new LinkedHashMap<>()).get(String.valueOf(keyOf(ex, c)));
        String expected = a == null ? null : signature(ex, c, a.get("secret").getAsString());
        String refused = a == null ? "key" : expected == null || !expected.equals(signatureOf(ex, c)) ? "signature"
                : ex.equals("coinbasepro") && !a.get("passphrase").getAsString().equals(c.headers.get("CB-ACCESS-PASSPHRASE")) ? "passphrase" : null;
        JsonObject balances = a == null ? new JsonObject() : a.getAsJsonObject("balances");
        switch (ex) {
            case "binance": {
                if (refused != null) return json(refused.equals("key") ? 401 : 400, refused.equals("key")
                        ? obj("code", -2015, "msg", "Invalid API-key, IP, or permissions for action.") : obj("code", -1022, "msg", "Signature for this request is not valid."));
                JsonArray list = new JsonArray();
                for (String asset : balances.keySet()) list.add(obj("asset", asset, "free", balances.get(asset).getAsString(), "locked", "0.00000000"));
                return json(200, obj("makerCommission", 10, "takerCommission", 10, "buyerCommission", 0, "sellerCommission", 0, "canTrade", true,
                        "canWithdraw", false, "canDeposit", true, "updateTime", System.currentTimeMillis(), "accountType", "SPOT", "balances", list,
                        "permissions", Arrays.asList("SPOT")));
            }
            case "huobi": {
                if (refused != null) return json(200, obj("status", "error", "err-code", refused.equals("key") ? "api-signature-check-failed" : "api-signature-not-valid",
                        "err-msg", refused.equals("key") ? "Signature not valid: Incorrect Access key" : "Signature not valid: Verification failure", "data", null));
                JsonArray list = new JsonArray();
                list.add(obj("id", a.get("id").getAsLong(), "type", "spot", "subtype", "", "state", "working"));
                return json(200, obj("status", "ok", "data", list));
            }
            case "coinbasepro": {
                if (refused != null) return json(401, obj("message", refused.equals("key") ? "Invalid API Key" : refused.equals("passphrase") ? "Invalid Passphrase" : "invalid signature"));
                JsonArray list = new JsonArray();
                for (String asset : balances.keySet()) {
                    String v = balances.get(asset).getAsString();
                    list.add(obj("id", asset.toLowerCase() + "-" + a.get("id").getAsLong(), "currency", asset, "balance", v, "hold", "0", "available", v,
                            "profile_id", String.valueOf(a.get("id").getAsLong()), "trading_enabled", true));
                }
                return json(200, list);
            }
            case "kraken": {
                if (refused != null) return json(200, obj("error", Arrays.asList(refused.equals("key") ? "EAPI:Invalid key" : "EAPI:Invalid signature")));
                JsonObject result = new JsonObject();
                for (String asset : balances.keySet()) result.addProperty(asset, balances.get(asset).getAsString());
                return json(200, obj("error", new JsonArray(), "result", result));
            }
            default: {
                // Of Indodax's private methods only getInfo is answered; trade, order and history
                // methods all get the invalid-method error.
                if (refused != null || !"getInfo".equals(c.params.get("method"))) {
                    return json(200, obj("success", 0, "error", refused == null ? "Invalid method" : "Invalid credentials. API not found or session has expired.",
                            "error_code", refused == null ? "invalid_method" : "invalid_credentials"));
                }
                JsonObject balance = new JsonObject(), hold = new JsonObject();
                for (String asset : balances.keySet()) {
                    balance.addProperty(asset.toLowerCase(), balances.get(asset).getAsString());
                    hold.addProperty(asset.toLowerCase(), "0");
                }
                return json(200, obj("success", 1, "return", obj("server_time", System.currentTimeMillis() / 1000, "balance", balance,
                        "balance_hold", hold, "user_id", String.valueOf(a.get("id").getAsLong()), "name", "", "email", "", "verification_status", "verified")));
            }
        }
    }

    /**
     * What the service does before it keeps a user's key: it signs the exchange's account call with the key and secret it was given and
     * reads the answer. A key the exchange has not seen is opened with that secret (and passphrase); a known key must sign with its own.
     * Returns the exchange's refusal, or null when the account answered.
     */
    String checkKey(String ex, String apiKey, String secret, String passphrase) {
        if (apiKey.trim().isEmpty() || !apiKey.equals(apiKey.trim()) || secret.trim().isEmpty()) return "Invalid API key";
        if (ex.equals("coinbasepro") && (passphrase == null || passphrase.isEmpty())) return "Invalid Passphrase";
        Map<String, JsonObject> keys = accounts.computeIfAbsent(ex, k -> new LinkedHashMap<>());
        boolean base64Secret = ex.equals("coinbasepro") || ex.equals("kraken");
        // An unseen key is registered with whatever secret is given, and its balances start empty.
        // A real exchange refuses a key it never issued. The one exception is Coinbase or Kraken,
        // where a secret that is not valid base64 leaves the key unregistered.
        if (!keys.containsKey(apiKey) && (!base64Secret || base64(secret) != null)) {
            keys.put(apiKey, obj("id", 10000 + keys.size(), "secret", secret, "passphrase", passphrase == null ? "" : passphrase, "balances", new JsonObject()));
        }
        Call c = new Call();
        long now = System.currentTimeMillis();
        c.path = ACCOUNT_PATHS.get(ex);
        switch (ex) {
            case "binance":
                c.method = "GET";
                c.headers.put("X-MBX-APIKEY", apiKey);
                c.params.put("timestamp", String.valueOf(now));
                c.params.put("signature", signature(ex, c, secret));
                break;
            case "huobi":
                c.method = "GET";
                c.host = "api.huobi.pro";
                c.params.put("AccessKeyId", apiKey);
                c.params.put("SignatureMethod", "HmacSHA256");
                c.params.put("SignatureVersion", "2");
                c.params.put("Timestamp", java.time.Instant.ofEpochMilli(now).toString().substring(0, 19));
                c.params.put("Signature", signature(ex, c, secret));
                break;
            case "coinbasepro":
                c.method = "GET";
                c.headers.put("CB-ACCESS-KEY", apiKey);
                c.headers.put("CB-ACCESS-TIMESTAMP", String.valueOf(now / 1000));
                c.headers.put("CB-ACCESS-PASSPHRASE", passphrase);
                c.headers.put("CB-ACCESS-SIGN", String.valueOf(signature(ex, c, secret)));
                break;
            case "kraken":
                c.method = "POST";
                c.body = "nonce=" + now;
                c.params.put("nonce", String.valueOf(now));
                c.headers.put("API-Key", apiKey);
                c.headers.put("API-Sign", String.valueOf(signature(ex, c, secret)));
                break;
            default:
                c.method = "POST";
                c.body = "method=getInfo&nonce=" + now;
                c.params.putAll(form(c.body));
                c.headers.put("Key", apiKey);
                c.headers.put("Sign", signature(ex, c, secret));
        }
        com.google.gson.JsonElement reply = JsonParser.parseString(account(ex, c).getBody().readUtf8());
        if (!reply.isJsonObject()) return null; // Coinbase answers its list of accounts
        JsonObject answer = reply.getAsJsonObject();
        if (answer.has("msg")) return answer.get("msg").getAsString();
        if (answer.has("err-msg")) return answer.get("err-msg").getAsString();
        if (answer.has("message")) return answer.get("message").getAsString();
        if (answer.has("error") && answer.get("error").isJsonArray() && answer.getAsJsonArray("error").size() > 0) return answer.getAsJsonArray("error").get(0).getAsString();
        if (answer.has("success") && answer.get("success").getAsInt() == 0) return answer.get("error").getAsString();
        return null;
    }
}
