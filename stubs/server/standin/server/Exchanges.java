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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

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
    }

    public static final List<String> NAMES = Arrays.asList("binance", "huobi", "coinbasepro", "indodax", "kraken");
    private final StandInServer server;
    private final Random random = new Random();
    /** exchange -> SYMBOL -> ticker */
    final Map<String, Map<String, Ticker>> book = new LinkedHashMap<>();
    /** open Binance stream sockets -> their stream names ("btcusdt@miniticker"); raw sockets get unwrapped frames */
    private final Map<WebSocket, Set<String>> binanceSockets = new ConcurrentHashMap<>();
    private final Set<WebSocket> rawSockets = ConcurrentHashMap.newKeySet();

    Exchanges(StandInServer server) {
        this.server = server;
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
                    if (t == null || !stream.endsWith("@miniticker")) continue;
                    JsonObject data = obj("e", "24hrMiniTicker", "E", System.currentTimeMillis(), "s", t.symbol,
                            "c", t.p(t.last), "o", t.p(t.open), "h", t.p(t.high), "l", t.p(t.low),
                            "v", t.p(t.volume), "q", t.p(t.quoteVolume));
                    String name = t.symbol.toLowerCase() + "@miniTicker";
                    e.getKey().send(GSON.toJson(rawSockets.contains(e.getKey()) ? data : obj("stream", name, "data", data)));
                }
            }
        }
    }

    /** Answers requests meant for an exchange, or null when the request is the app's own. */
    MockResponse dispatch(RecordedRequest r, String host, String path) {
        if (host.contains("binance") || host.contains("proxy-mirror") || host.contains("yshyqxx") || path.startsWith("/bianceapi/")) {
            return binance(r, path.replaceFirst("^/bianceapi/coin", ""));
        }
        if (host.contains("huobi") || host.contains("coinbase") || host.contains("kraken") || host.contains("indodax")
                || path.startsWith("/kraken/") || path.startsWith("/coinbase/")) {
            return json(404, obj("error", "not served by the stand-in yet: " + host + path));
        }
        return null;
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
}
