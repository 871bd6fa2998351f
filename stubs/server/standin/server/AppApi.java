// Stand-in for the app's own API (member /sso, trading /fapi, /papi, /oapi) and its push socket,
// answering from accounts, tokens, settings and keys kept in memory; not the real backend.
package standin.server;

import static standin.server.StandInServer.GSON;
import static standin.server.StandInServer.body;
import static standin.server.StandInServer.fail;
import static standin.server.StandInServer.obj;
import static standin.server.StandInServer.ok;
import static standin.server.StandInServer.page;
import static standin.server.StandInServer.query;
import static standin.server.StandInServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class AppApi {
    static final String EMAIL = "^[a-zA-Z0-9]+([._\\-]*[a-z0-9])*@([a-z0-9]+[-a-z0-9]*[a-z0-9]+.){1,63}[a-z0-9]+$";
    final StandInServer server;
    private final SecureRandom random = new SecureRandom();
    final Map<String, JsonObject> users = new HashMap<>(); // id -> user record (UserBean fields)
    final Map<String, String> logins = new HashMap<>(); // email / username -> id
    final Map<String, String> passwords = new HashMap<>(); // id -> password
    final Map<String, String> secrets = new HashMap<>(); // id -> pending security-question secret
    final Map<String, JsonObject> answers = new HashMap<>(); // id -> question code -> answer
    final Map<String, JsonObject> activations = new HashMap<>(); // id -> ActivateBean fields
    final Map<String, List<JsonObject>> apiKeys = new HashMap<>(); // id -> bound exchange keys
    private final Map<String, JsonObject> noticeConf = new HashMap<>(); // id -> price notice settings
    private final List<JsonObject> subscriptions = new ArrayList<>(); // price notices of every user
    private final Map<String, String> tokens = new HashMap<>(); // token -> id
    private final Map<String, Integer> captchas = new HashMap<>(); // key -> piece offset x (dp)
    final Map<String, String> codes = new HashMap<>(); // email -> verification code sent
    private final Map<String, String> fcmTokens = new HashMap<>(); // id -> FCM token
    private final Map<WebSocket, String> pushSockets = new ConcurrentHashMap<>(); // push socket -> id
    // Seeded settings of the service, changed only by the requests that own them.
    public final JsonObject version = obj("version", "1.0", "min", "1.0", "force", false, "url", null, "apkUrl", null, "h5", null, "en-US", "");
    public final JsonObject config = obj("activate_cost", "120", "customConfig", "{}");
    public final JsonObject questions = obj("q1", "What was the name of your first school?", "q2", "What is your favourite food?",
            "q3", "In which city were you born?", "q4", "What was the name of your first pet?", "q5", "What is your mother's maiden name?");
    private final JsonArray countries = new JsonArray();
    final JsonArray ads = new JsonArray(); // the operator's ads (BannerBean fields and the place type they show in)
    private int nextId = 100001, nextSub = 1;
    // The rest of the API, a file an area of the app; each answers the routes it serves.
    final List<Area> areas = new ArrayList<>();

    AppApi(StandInServer server) {
        this.server = server;
        for (Area area : new Area[] {new LoginApi(), new HomeApi(), new TradeApi(), new AccountApi(), new AssetsApi(), new CircleApi(), new SyncApi(), new CoinApi()}) {
            area.app = this;
            areas.add(area);
        }
        // the last column: whether the country asks for the identity check (real name)
        Object[][] c = {{1, "1", "US", "United States", "1", 0}, {44, "44", "GB", "United Kingdom", "1", 0}, {62, "62", "ID", "Indonesia", "1", 0},
                {81, "81", "JP", "Japan", "1", 1}, {82, "82", "KR", "Korea", "0", 0}, {999, "-1", "OT", "Other", "1", 0}};
        for (Object[] x : c) {
            countries.add(obj("id", x[0], "area_code", x[1], "name_ab", x[2], "name_en", x[3], "name_cn", x[3], "sort", x[1],
                    "status", x[4], "picture", "", "certification", x[5]));
        }
        // The stand-in's own account, ready to sign in with: its password is new at each start.
        JsonObject root = newUser("root@quantapp.example", "RQ0001", null, 1);
        String password = UUID.randomUUID().toString().substring(0, 12);
        passwords.put(str(root, "id"), password);
        answers.put(str(root, "id"), obj("q1", "Riverside", "q2", "Rice", "q3", "Surabaya"));
        root.addProperty("is_verify_question", true);
        System.out.println("stand-in account root@quantapp.example: password " + password);
    }

    MockResponse dispatch(RecordedRequest r, String path) {
        String uid = tokens.get(String.valueOf(r.getHeader("Authorization")).replaceFirst("^Bearer ", ""));
        JsonObject b = body(r);
        String route = r.getMethod() + " " + path;
        switch (route) {
            // Open to everyone
            case "GET /sso/versions/android":
                return ok(version);
            case "GET /sso/captcha":
                return captcha();
            case "POST /sso/users/email/exist": {
                String email = String.valueOf(query(r, "email")).toLowerCase();
                if (!email.matches(EMAIL)) return ok(obj("status", "true", "id", "api.context.invalid_body_param.app_error"));
                return ok(logins.containsKey(email) ? obj("status", "true", "id", "api.user.email.exist") : obj("status", "false"));
            }
            case "POST /sso/users/verify/code/send": {
                String account = str(b, "account");
                if (account == null) account = uid == null ? null : str(users.get(uid), "email");
                if (account == null || !account.toLowerCase().matches(EMAIL)) return fail(400, "api.context.invalid_body_param.app_error", "Invalid email");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(account.toLowerCase(), code);
                System.out.println("stand-in mail to " + account + ": verification code " + code);
                return ok(null);
            }
            case "POST /sso/users/signup":
                return signup(b);
            case "POST /sso/users/login":
                return login(r, b);
            case "GET /sso/users/problem/all":
                return ok(obj("problems", questions));
            case "GET /sso/country":
                return page(countries);
            case "GET /sso/ads":
                JsonArray list = new JsonArray();
                for (JsonElement a : ads) if (String.valueOf(query(r, "type")).equals(str(a.getAsJsonObject(), "type"))) list.add(a);
                return ok(list);
            case "GET /fapi/v1/config":
                String name = String.valueOf(query(r, "name"));
                return ok(config.has(name) ? config.get(name) : GSON.toJsonTree(""));
            case "GET /fapi/v1/exchange":
                JsonArray exchanges = new JsonArray();
                for (String ex : Exchanges.NAMES) {
                    exchanges.add(obj("id", Exchanges.NAMES.indexOf(ex) + 1, "exchange", ex, "icon", ex + ".png", "sort", Exchanges.NAMES.indexOf(ex),
                            "created", 0, "updated", 0, "priceBtn", "open"));
                }
                return page(exchanges);
            case "GET /oapi/v1/currency/rate": {
                // Each currency's units per US dollar (CurrencyRateObserver keeps the map).
                Exchanges.Ticker idr = server.exchanges.ticker("indodax", "BTCIDR"), usd = server.exchanges.ticker("binance", "BTCUSDT");
                return StandInServer.json(200, obj("code", 200, "rates", obj("USD", 1.0, "USDT", 1.0, "USDC", 1.0, "IDR", idr.last() / usd.last())));
            }
            case "GET /stream/v1/market_change":
                return pushSocket();
            default:
                for (Area area : areas) {
                    MockResponse res = area.open(r, route, b);
                    if (res != null) return res;
                }
                break;
        }
        if (uid == null) return fail(600, "api.context.session_expired.app_error", "Please log in again");
        JsonObject user = users.get(uid);
        switch (route) {
            case "POST /sso/users/problem":
                return setQuestions(uid, b);
            case "GET /sso/users/problem": {
                JsonObject mine = new JsonObject();
                if (answers.containsKey(uid)) for (String q : answers.get(uid).keySet()) mine.add(q, questions.get(q));
                return ok(obj("problems", mine));
            }
            case "GET /sso/user/me":
                return ok(view(uid, null));
            case "POST /sso/users/setting":
                return settings(user, b);
            case "GET /sso/users/invite/code":
                JsonObject a = activations.get(uid);
                if (a.get("level").getAsInt() <= 0 || a.get("expireAt").getAsLong() <= System.currentTimeMillis()) {
                    return fail(400, "api.user.member.required", "Membership required");
                }
                return ok(obj("invite_code", str(user, "invite_code")));
            case "GET /fapi/v1/user/activate":
                return ok(activations.get(uid));
            case "POST /fapi/v1/user/activate":
                return fail(400, "api.activate.code.invalid", "This activation code is not valid");
            case "POST /fapi/v1/user/autoRenew":
                activations.get(uid).add("autoRenew", b.get("autoRenew"));
                return ok(null);
            case "GET /fapi/v1/user": {
                JsonArray keys = new JsonArray();
                for (JsonObject k : apiKeys.getOrDefault(uid, new ArrayList<>())) {
                    if (query(r, "exchange") == null || query(r, "exchange").equals(str(k, "exchange"))) keys.add(k);
                }
                return ok(keys);
            }
            case "POST /fapi/v2/user":
                return bindKey(uid, b);
            case "POST /fapi/v1/user":
                apiKeys.getOrDefault(uid, new ArrayList<>()).removeIf(k -> str(k, "exchange").equals(str(b, "exchange")));
                return ok(null);
            case "GET /papi/v1/price/symbols/support": {
                JsonArray out = new JsonArray();
                if ("1".equals(query(r, "isColl"))) { // the symbols the caller collected for price alerts (AssetsApi)
                    for (JsonObject c : collected.getOrDefault(uid, new ArrayList<>())) if (matches(c, "exchange", query(r, "exchange"))) out.add(c);
                    return page(out);
                }
                int id = 0;
                for (Map<String, Exchanges.Ticker> m : server.exchanges.book.values()) {
                    for (Exchanges.Ticker t : m.values()) {
                        id++;
                        if (query(r, "exchange") != null && !query(r, "exchange").equals(t.exchange)) continue;
                        out.add(obj("id", id, "cid", id, "exchange", t.exchange, "symbol", t.symbol, "base", t.base, "quote", t.quote,
                                "logo", t.base.toLowerCase() + ".png", "machine_id", "", "sort", String.valueOf(id), "status", "open",
                                "type", "spot", "isChecked", false));
                    }
                }
                return page(out);
            }
            case "GET /fapi/v1/symbols/quotes": {
                JsonArray out = new JsonArray();
                for (String ex : Exchanges.NAMES) {
                    if (query(r, "exchange") != null && !query(r, "exchange").equals(ex)) continue;
                    Set<String> quotes = new LinkedHashSet<>(); // each quote the exchange's pairs use, the first listed first
                    for (Exchanges.Ticker t : server.exchanges.book.get(ex).values()) quotes.add(t.quote);
                    for (String quote : quotes) {
                        out.add(obj("quote", quote, "exchange", ex, "firstAmountSgt", quote.equals("IDR") ? "200000" : quote.equals("BTC") ? "0.0003" : "15", "icon", null));
                    }
                }
                return page(out);
            }
            case "POST /papi/v1/price/fcmToken":
                fcmTokens.put(uid, str(b, "fcmToken"));
                return ok(obj("fcmToken", str(b, "fcmToken")));
            case "DELETE /papi/v1/price/fcmToken":
                fcmTokens.remove(uid);
                return ok(null);
            case "GET /papi/v1/price/global_conf":
                return ok(noticeConf.computeIfAbsent(uid, k -> obj("id", Integer.parseInt(k), "userId", k, "notifyClose", false,
                        "created", System.currentTimeMillis(), "updated", System.currentTimeMillis())));
            case "POST /papi/v1/price/global_conf": {
                JsonObject c = noticeConf.computeIfAbsent(uid, k -> obj("id", Integer.parseInt(k), "userId", k, "created", System.currentTimeMillis()));
                c.add("notifyClose", b.get("notifyClose"));
                c.addProperty("updated", System.currentTimeMillis());
                return ok(c);
            }
            case "POST /papi/v1/price/subscribe":
                return subscribe(uid, b);
            case "GET /papi/v1/price/subscribe": {
                JsonArray out = new JsonArray();
                for (JsonObject s : subscriptions) {
                    if (str(s, "userId").equals(uid) && matches(s, "exchange", query(r, "exchange")) && matches(s, "symbol", query(r, "symbol"))
                            && matches(s, "type", query(r, "type"))) out.add(s);
                }
                return page(out);
            }
            case "DELETE /papi/v1/price/subscribe":
                subscriptions.removeIf(s -> str(s, "userId").equals(uid) && str(s, "id").equals(str(b, "id")));
                return ok(null);
            default:
                for (Area area : areas) {
                    MockResponse res = area.dispatch(r, route, uid, user, b);
                    if (res != null) return res;
                }
                return StandInServer.json(404, obj("code", 404, "data", "api.not_found", "msg", "Not served by the stand-in: " + route));
        }
    }

    private static boolean matches(JsonObject o, String key, String wanted) {
        return wanted == null || wanted.equals(str(o, key));
    }

    // Accounts

    private JsonObject newUser(String email, String inviteCode, JsonObject inviter, Object country) {
        String id = String.valueOf(nextId++);
        long now = System.currentTimeMillis();
        JsonObject u = obj("id", id, "username", "u" + id, "email", email, "email_name", email, "nickname", email.replaceFirst("@.*", ""),
                "mobile", null, "props", obj("country", country, "lang", null, "currency", null, "info", new JsonObject()),
                "create_at", now, "update_at", now, "delete_at", 0, "roles", "system_user", "allow_marketing", 0,
                "certification_verified", 0, "email_verified", 1, "custom_code", "", "open_id", "", "placer", "", "position", "",
                "notify_props", null, "invite_code", inviteCode, "inviter", inviter == null ? "" : str(inviter, "id"), "inviter_is_def", inviter == null,
                "invite_username", inviter == null ? null : str(inviter, "username"), "invite_nickname", inviter == null ? null : str(inviter, "nickname"),
                "invite_imusername", inviter == null ? null : str(inviter, "im_username"), "invite_code_forbidden", 0,
                "im_username", "royal" + id, "im_token", UUID.randomUUID().toString().replace("-", ""),
                "fund_pwd_set", false, "is_verify_question", false, "google_bind", false, "missReward", 0.0, "autoRenew", false, "canJoinCount", null);
        users.put(id, u);
        logins.put(email.toLowerCase(), id);
        logins.put("u" + id, id);
        activations.put(id, obj("id", Long.parseLong(id), "userId", id, "code", "", "level", 0, "expireAt", 0L, "createAt", now, "updateAt", now,
                "inviter", str(u, "inviter"), "team", "", "autoRenew", false, "missReward", 0.0, "instructor", "", "studentTime", 0L, "canJoinCount", 3));
        return u;
    }

    /** The user as the app reads it (UserBean), with a token and a secret when given. */
    JsonObject view(String id, String token) {
        JsonObject v = users.get(id).deepCopy();
        v.addProperty("token", token);
        if (secrets.containsKey(id)) {
            v.addProperty("signupSecret", secrets.get(id));
            v.addProperty("loginSecret", secrets.get(id));
        }
        return v;
    }

    String issueToken(String id) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, id);
        return token;
    }

    // For the account area (AccountApi): passwords, sessions, security answers and secrets, dialling codes.
    String password(String id) {
        return passwords.get(id);
    }

    void setPassword(String id, String password) {
        passwords.put(id, password);
    }

    void endSessions(String id) {
        tokens.values().removeIf(id::equals);
    }

    JsonObject answersOf(String id) {
        return answers.get(id);
    }

    void newSecret(String id) {
        secrets.put(id, UUID.randomUUID().toString());
    }

    JsonArray countries() {
        return countries;
    }

    AccountApi account() {
        for (Area area : areas) if (area instanceof AccountApi) return (AccountApi) area;
        throw new IllegalStateException("no AccountApi");
    }

    /** Checks and uses up a captcha: the piece must land within 6 dp of the gap. */
    private boolean captchaPasses(JsonObject b) {
        Integer x = captchas.get(str(b, "captcha_key"));
        String sent = str(b, "captcha_x");
        if (x == null || sent == null || Math.abs(Double.parseDouble(sent) - x) > 6) return false;
        captchas.remove(str(b, "captcha_key"));
        return true;
    }

    boolean codePasses(String email, String code) {
        if (email == null || code == null || !code.equals(codes.get(email.toLowerCase()))) return false;
        codes.remove(email.toLowerCase());
        return true;
    }

    private MockResponse signup(JsonObject b) {
        String email = String.valueOf(str(b, "email")).toLowerCase();
        if (!captchaPasses(b)) return fail(400, "captcha.error", "captcha.error");
        if (!email.matches(EMAIL)) return fail(400, "api.context.invalid_body_param.app_error", "Invalid email");
        if (logins.containsKey(email)) return fail(400, "api.user.email.exist", "This email is already registered");
        JsonObject inviter = inviter(str(b, "invite_code"));
        if (inviter == null) return fail(400, "api.sql.missing.invite_user", "Invite code not found");
        for (JsonElement c : countries) {
            if (str(c.getAsJsonObject(), "id").equals(str(b, "country")) && !"1".equals(str(c.getAsJsonObject(), "status"))) {
                return fail(416, "api.user.country.not_open", "Registration is not open in this region");
            }
        }
        String password = str(b, "password");
        if (password == null || password.length() < 6) return fail(400, "api.user.password.invalid", "Password too short");
        if (!codePasses(email, str(b, "verification_code"))) return fail(400, "api.user.verified_email_code.error", "Verification code error");
        String code;
        do code = Integer.toString(60466176 + random.nextInt(1000000000), 36).toUpperCase(); while (inviter(code) != null);
        JsonObject u = newUser(email, code, inviter, b.get("country") == null || b.get("country").isJsonNull() ? 0 : b.get("country").getAsInt());
        String id = str(u, "id");
        passwords.put(id, password);
        secrets.put(id, UUID.randomUUID().toString());
        return ok(view(id, issueToken(id)));
    }

    private JsonObject inviter(String inviteCode) {
        for (JsonObject u : users.values()) if (str(u, "invite_code").equalsIgnoreCase(String.valueOf(inviteCode))) return u;
        return null;
    }

    private MockResponse login(RecordedRequest r, JsonObject b) {
        if (!captchaPasses(b)) return fail(400, "captcha.error", "captcha.error");
        String id = logins.get(String.valueOf(str(b, "login_id")).toLowerCase());
        if (id == null || !passwords.get(id).equals(str(b, "password"))) {
            return fail(400, "api.user.login.invalid_credentials.app_error", "Incorrect account or password");
        }
        MockResponse secondStep = account().loginStep(r, id); // a bound Google Authenticator asks for its code first
        if (secondStep != null) return secondStep;
        if (!users.get(id).get("is_verify_question").getAsBoolean()) secrets.put(id, UUID.randomUUID().toString());
        return ok(view(id, issueToken(id)));
    }

    /** Security questions: first set with the secret from signup or login, later changed with an email code. */
    private MockResponse setQuestions(String uid, JsonObject b) {
        String secret = str(b, "secret");
        if (secret != null ? !secret.equals(secrets.get(uid)) : !codePasses(str(users.get(uid), "email"), str(b, "email_code"))) {
            return fail(400, secret != null ? "api.invalid.secret.err" : "api.user.verified_email_code.error",
                    secret != null ? "The secret is no longer valid" : "Verification code error");
        }
        JsonObject contents = b.has("contents") ? b.getAsJsonObject("contents") : new JsonObject();
        if (contents.size() < 3 || !questions.keySet().containsAll(contents.keySet())) {
            return fail(400, "api.context.invalid_body_param.app_error", "Three questions are needed");
        }
        answers.put(uid, contents);
        secrets.remove(uid);
        users.get(uid).addProperty("is_verify_question", true);
        return ok(null);
    }

    private MockResponse settings(JsonObject user, JsonObject b) {
        JsonObject props = user.getAsJsonObject("props");
        if (b.has("info") && b.getAsJsonObject("info").has("white") && !codePasses(str(user, "email"), str(b, "email_code"))) {
            return fail(400, "api.user.verified_email_code.error", "Verification code error"); // the withdrawal whitelist switches with a mailed code
        }
        for (String key : new String[] {"lang", "currency", "country"}) if (b.has(key)) props.add(key, b.get(key));
        if (b.has("info")) {
            for (Map.Entry<String, JsonElement> e : b.getAsJsonObject("info").entrySet()) props.getAsJsonObject("info").add(e.getKey(), e.getValue());
        }
        user.addProperty("update_at", System.currentTimeMillis());
        return ok(view(str(user, "id"), null));
    }

    private MockResponse bindKey(String uid, JsonObject b) {
        if (!codePasses(str(users.get(uid), "email"), str(b, "emailCode"))) {
            return fail(400, "api.user.verified_email_code.error", "Verification code error");
        }
        String exchange = str(b, "exchange");
        if (!Exchanges.NAMES.contains(exchange) || str(b, "apiKey") == null || str(b, "secretKey") == null) {
            return fail(400, "api.context.invalid_body_param.app_error", "Invalid API key");
        }
        String refused = server.exchanges.checkKey(exchange, str(b, "apiKey"), str(b, "secretKey"), str(b, "passphrase"));
        if (refused != null) return fail(400, "api.user.api.invalid", "API binding error: " + refused);
        List<JsonObject> keys = apiKeys.computeIfAbsent(uid, k -> new ArrayList<>());
        keys.removeIf(k -> str(k, "exchange").equals(exchange));
        JsonObject key = obj("id", UUID.randomUUID().toString(), "userId", uid, "exchange", exchange, "apiKey", str(b, "apiKey"),
                "secretKey", str(b, "secretKey"), "passphrase", str(b, "passphrase"), "status", "1", "role", "user",
                "agentGroup", str(b, "agentGroup"), "openAt", System.currentTimeMillis(), "updatedAt", System.currentTimeMillis());
        keys.add(key);
        return ok(key);
    }

    /** A slider captcha: a wall with a gap at a random x, and the piece that fills it. */
    private MockResponse captcha() {
        int x = 60 + random.nextInt(180), y = 10 + random.nextInt(80), size = 50;
        BufferedImage wall = new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB), piece = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = wall.createGraphics();
        for (int i = 0; i < 30; i++) {
            g.setColor(new Color(random.nextInt(0xffffff)));
            g.fillRect(random.nextInt(300), random.nextInt(150), 20 + random.nextInt(80), 20 + random.nextInt(60));
        }
        piece.getGraphics().drawImage(wall.getSubimage(x, y, size, size), 0, 0, null);
        g.setColor(new Color(0, 0, 0, 160));
        g.fillRect(x, y, size, size);
        String key = UUID.randomUUID().toString();
        captchas.put(key, x);
        System.out.println("stand-in captcha " + key + ": gap at x=" + x);
        return StandInServer.json(200, obj("key", key, "offsetY", String.valueOf(y), "wall", png(wall), "piece", png(piece)));
    }

    private static String png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }

    // Price notices and the push socket

    private MockResponse subscribe(String uid, JsonObject b) {
        JsonObject c = b.has("Config") ? b.getAsJsonObject("Config") : b.getAsJsonObject("config");
        String id = str(b, "id");
        JsonObject s = null;
        for (JsonObject o : subscriptions) if (str(o, "userId").equals(uid) && str(o, "id").equals(id)) s = o;
        if (id != null && s == null) return fail(400, "api.price.subscribe.missing", "Price notice not found");
        if (server.exchanges.ticker(String.valueOf(str(b, "exchange")), String.valueOf(str(b, "symbol"))) == null) {
            return fail(400, "api.price.symbol.invalid", "Unknown trading pair");
        }
        long now = System.currentTimeMillis();
        if (s == null) {
            s = obj("id", nextSub++, "userId", uid, "exchange", str(b, "exchange"), "symbol", str(b, "symbol"), "type", str(b, "type"),
                    "created", now, "process", obj("LastA", 0));
            subscriptions.add(s);
        }
        if (c != null) {
            s.add("config", obj("type", str(c, "type"), "price", str(c, "price"), "priceDiff", str(c, "priceDiff"),
                    "priceTrigConf", c.has("priceTrigConf") ? str(c, "priceTrigConf") : "", "rapidClose", flag(c, "rapidClose"),
                    "wideChangeClose", flag(c, "wideChangeClose"), "lowHigh48hClose", flag(c, "lowHigh48hClose")));
        }
        s.addProperty("status", str(b, "status"));
        s.addProperty("updated", now);
        return ok(s);
    }

    /** Called on each price move: open price lines that the move reaches are pushed once, then closed. */
    void onPrice(Exchanges.Ticker t, double prev) {
        for (Area area : areas) area.onPrice(t, prev);
        for (JsonObject s : subscriptions) {
            JsonObject c = s.getAsJsonObject("config");
            if (c == null || !"priceLine".equals(str(s, "type")) || !"open".equals(str(s, "status")) || !t.exchange.equals(str(s, "exchange"))
                    || !t.symbol.equalsIgnoreCase(str(s, "symbol"))) continue;
            double base = Double.parseDouble(str(c, "price")), diff = Double.parseDouble(str(c, "priceDiff"));
            boolean percent = "diffPercent".equals(str(c, "type"));
            double target = percent ? base * (1 + Math.signum(t.last - base) * Math.abs(diff)) : base + diff;
            boolean reached = percent ? Math.abs(t.last - base) >= Math.abs(diff) * base
                    : (prev < target && t.last >= target) || (prev > target && t.last <= target);
            JsonObject conf = noticeConf.get(str(s, "userId"));
            if (!reached || conf != null && conf.get("notifyClose").getAsBoolean()) continue;
            long now = System.currentTimeMillis();
            s.addProperty("status", "close");
            s.getAsJsonObject("process").addProperty("LastA", now);
            push(str(s, "userId"), obj("type", "priceLine", "cType", str(c, "type"), "id", s.get("id"), "exchange", t.exchange,
                    "symbol", t.symbol, "price", base, "triVal", t.last, "diff", percent ? diff : t.last - base, "created", now));
            account().noticeFired(s, str(c, "type"), t, base, percent ? diff : t.last - base, now);
        }
    }

    /** Sends a message to every push socket that authenticated as this user. */
    void push(String uid, JsonObject message) {
        for (Map.Entry<WebSocket, String> e : pushSockets.entrySet()) if (e.getValue().equals(uid)) e.getKey().send(GSON.toJson(message));
    }

    private MockResponse pushSocket() {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket ws, String text) {
                synchronized (server) {
                    JsonObject m = JsonParser.parseString(text).getAsJsonObject();
                    if (!"auth".equals(str(m, "type"))) return;
                    String uid = tokens.get(String.valueOf(str(m, "token")));
                    if (uid == null) {
                        ws.send(GSON.toJson(obj("type", "auth", "status", "fail")));
                        ws.close(4001, "unauthorized");
                        return;
                    }
                    if (str(m, "fcmToken") != null) fcmTokens.put(uid, str(m, "fcmToken"));
                    pushSockets.put(ws, uid);
                    ws.send(GSON.toJson(obj("type", "auth", "status", "ok")));
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(code, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                pushSockets.remove(ws);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                pushSockets.remove(ws);
            }
        });
    }

    // Shared with the areas (AssetsApi): the collected price-alert symbols, the ledger, activations
    // and the exchanges' symbols.
    final Map<String, List<JsonObject>> collected = new HashMap<>(); // id -> collected symbols (SupportSymbolBean fields, cid), highest sort first
    final List<JsonObject> transfers = new ArrayList<>(); // ledger: balance movements of every user (TransferBean fields)

    JsonObject activation(String uid) {
        return activations.get(uid);
    }

    Exchanges exchanges() {
        return server.exchanges;
    }

    private static boolean flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }
}
