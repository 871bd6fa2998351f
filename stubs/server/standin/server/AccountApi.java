// Stand-in server: the app's API for the member area's account and security: settings, verification, devices, logs, profile.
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
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Serves the app's account and security requests from in-memory maps, most of them keyed by user
 * id: `open` takes the routes reached before sign-in (the second login step and pictures), and
 * `dispatch` takes signed-in routes by their "METHOD path" string, returning null for any route it
 * does not know. Changes to the password, the fund password and the mobile number go through
 * `codesRefused`, which checks the mailed code first and then the Google code when a secret is
 * bound. SMS codes are removed once they pass, so each can be used only once. Binding needs the
 * secret from GET google/secret to be pending first, and at login `loginStep` hands out a login
 * code that `codeCheck` later consumes before the session is issued. Trusted devices are built
 * from the recorded logins, and one `nextId` counter numbers logins, log lines, images, identity
 * checks and notices alike.
 */
final class AccountApi extends Area {
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> smsCodes = new HashMap<>(); // mobile ("area_number") -> SMS code sent
    private final Map<String, Integer> smsCounts = new HashMap<>(); // id -> SMS codes sent
    private final Map<String, String> pendingSecrets = new HashMap<>(); // id -> Google secret handed out, not yet bound
    private final Map<String, String> googleSecrets = new HashMap<>(); // id -> bound Google secret
    private final Map<String, String> loginCodes = new HashMap<>(); // login code -> id, waiting for the second login step
    final Map<String, String> fundPasswords = new HashMap<>(); // id -> fund password (CoinApi checks withdrawals against it)
    private final List<JsonObject> logins = new ArrayList<>(); // every granted login (TrustDeviceBean fields), oldest first
    private final Map<String, List<JsonObject>> logs = new HashMap<>(); // id -> security log (SecurityLogBean fields), oldest first
    private final Map<String, List<JsonObject>> certifications = new HashMap<>(); // id -> identity checks (CertificationBean fields)
    private final Map<String, byte[]> images = new HashMap<>(); // image id -> uploaded picture
    private final Map<String, byte[]> avatars = new HashMap<>(); // id -> avatar picture
    private final List<JsonObject> notices = new ArrayList<>(); // price notices fired (SubscribeMsgBean fields), oldest first
    // Seeded settings of the service: the currencies shown beside USD prices, with their display digits.
    private final JsonArray currencies = new JsonArray();
    private int nextId = 1;

    AccountApi() {
        Object[][] c = {{1, "USD", "US Dollar", 2}, {2, "IDR", "Indonesian Rupiah", 0}};
        for (Object[] x : c) {
            currencies.add(obj("id", x[0], "currency_symbol", x[1], "currency_name", x[2], "digits", x[3], "DefaultRate", "1",
                    "sort", String.valueOf(x[0]), "status", "1", "create_at", 0L, "update_at", 0L));
        }
    }

    /** Routes open before sign-in: the second login step and pictures that image loaders fetch without a token. */
    @Override
    MockResponse open(RecordedRequest r, String route, JsonObject b) {
        if (route.equals("POST /sso/users/login/codeCheck")) return codeCheck(r, b);
        if (route.startsWith("GET /sso/image/")) return picture(images.get(route.substring("GET /sso/image/".length())));
        if (route.equals("GET /sso/users/image")) return picture(avatars.get(String.valueOf(query(r, "user_id"))));
        return null;
    }

    @Override
    MockResponse dispatch(RecordedRequest r, String route, String uid, JsonObject user, JsonObject b) {
        switch (route) {
            // SMS verification
            case "POST /sso/users/mobile/code/send": {
                String mobile = str(b, "account");
                if (mobile == null || !mobile.matches("\\d+_\\d{4,}")) return fail(400, "api.context.invalid_body_param.app_error", "Invalid mobile number");
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(mobile, code);
                smsCounts.merge(uid, 1, Integer::sum);
                System.out.println("stand-in SMS to " + mobile + ": verification code " + code);
                return ok(null);
            }
            case "GET /sso/users/focusInfo":
                return ok(obj("SendSmsCount", smsCounts.getOrDefault(uid, 0)));
            case "GET /sso/users/moblie/suppore/area": {
                JsonArray areas = new JsonArray();
                for (JsonElement e : app.countries()) {
                    JsonObject c = e.getAsJsonObject();
                    if ("-1".equals(str(c, "area_code"))) continue;
                    areas.add(obj("ab", str(c, "name_ab"), "country_code", str(c, "area_code"), "country_name_en", str(c, "name_en"),
                            "country_name_cn", str(c, "name_cn"), "fee", "0"));
                }
                return ok(areas);
            }
            case "POST /sso/users/mobile/update":
                return updateMobile(uid, user, b);
            case "POST /sso/users/mobile/cancel": {
                // the answers first: wrong answers leave the SMS code for the next try
                if (str(user, "mobile") != null && !answersPass(uid, b.get("answer"))) return fail(400, "api.answer.verify.error", "The answers are not correct");
                if (str(user, "mobile") == null || !smsPasses(str(user, "mobile"), str(b, "mobile_code"))) {
                    return fail(400, "api.user.verified_mobile_code.error", "SMS verification code error");
                }
                user.add("mobile", null);
                log(uid, "changeMobile", null);
                return ok(null);
            }
            // Google Authenticator
            case "GET /sso/users/google/secret": {
                StringBuilder secret = new StringBuilder();
                for (int i = 0; i < 16; i++) secret.append(BASE32.charAt(random.nextInt(32)));
                pendingSecrets.put(uid, secret.toString());
                return ok(secret.toString());
            }
            case "POST /sso/users/google/bind2": {
                // The Google code first: a wrong one leaves the mailed code for the user's next try.
                String secret = str(b, "secret");
                if (secret == null || !secret.equals(pendingSecrets.get(uid)) || !totpPasses(secret, str(b, "code"))) {
                    return fail(400, "api.user.verified_google_code.error", "Google verification code error");
                }
                if (!app.codePasses(str(user, "email"), str(b, "email_code"))) {
                    return fail(400, "api.user.verified_email_code.error", "Verification code error");
                }
                pendingSecrets.remove(uid);
                googleSecrets.put(uid, secret);
                user.addProperty("google_bind", true);
                log(uid, "googleBind", null);
                return ok(null);
            }
            case "POST /sso/users/google/cancel": {
                if (!answersPass(uid, b.get("answer"))) return fail(400, "api.answer.verify.error", "The answers are not correct");
                if (!googlePasses(uid, str(b, "code"))) return fail(400, "api.user.verified_google_code.error", "Google verification code error");
                googleSecrets.remove(uid);
                user.addProperty("google_bind", false);
                log(uid, "googleCancel", null);
                return ok(null);
            }
            // Passwords
            case "POST /sso/users/pwd/update": {
                if (!String.valueOf(str(b, "old_password")).equals(app.password(uid))) {
                    return fail(400, "api.user.login.blank_pwd.error", "The current password is not correct");
                }
                MockResponse refused = codesRefused(uid, user, str(b, "email_code"), str(b, "google_code"));
                if (refused != null) return refused;
                String password = str(b, "new_password");
                if (password == null || password.length() < 6) return fail(400, "api.user.password.invalid", "Password too short");
                app.setPassword(uid, password);
                app.endSessions(uid); // every session signs in again
                log(uid, "changePwd", null);
                return ok(null);
            }
            case "POST /sso/users/fund_pwd/reset": {
                MockResponse refused = codesRefused(uid, user, str(b, "verification_code"), str(b, "google_code"));
                if (refused != null) return refused;
                if (str(b, "new_password") == null) return fail(400, "api.context.invalid_body_param.app_error", "Fund password missing");
                fundPasswords.put(uid, str(b, "new_password"));
                user.addProperty("fund_pwd_set", true);
                log(uid, "changeFundPwd", null);
                return ok(null);
            }
            // Trusted devices and the security log
            case "GET /sso/users/device/trust/group": {
                Map<String, JsonObject> devices = new HashMap<>();
                for (JsonObject l : logins) {
                    if (!uid.equals(str(l, "userId"))) continue;
                    JsonObject d = devices.get(str(l, "deviceId"));
                    if (d == null) devices.put(str(l, "deviceId"), l.deepCopy());
                    else for (String k : new String[] {"updated", "ip", "geoIp", "device"}) d.add(k, l.get(k));
                }
                List<JsonObject> list = new ArrayList<>(devices.values());
                list.sort((x, y) -> Long.compare(y.get("updated").getAsLong(), x.get("updated").getAsLong()));
                return slice(list, r, true);
            }
            case "GET /sso/users/device/trust": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject l : logins) if (uid.equals(str(l, "userId")) && str(l, "deviceId").equals(query(r, "deviceId"))) list.add(0, l);
                return slice(list, r, true);
            }
            case "DELETE /sso/users/device/trust":
                logins.removeIf(l -> uid.equals(str(l, "userId")));
                app.endSessions(uid); // no device stays trusted, this one included
                return ok(null);
            case "GET /sso/log/action": {
                List<JsonObject> list = new ArrayList<>(logs.getOrDefault(uid, new ArrayList<>()));
                java.util.Collections.reverse(list);
                return slice(list, r, false);
            }
            case "POST /sso/log/action/read": {
                JsonElement ids = b.get("ids");
                for (JsonObject l : logs.getOrDefault(uid, new ArrayList<>())) {
                    if (ids == null || ids.isJsonNull() || ids.getAsJsonArray().contains(l.get("id"))) l.addProperty("is_read", true);
                }
                return ok(null);
            }
            // Profile and identity check
            case "POST /sso/users/nickname/update": {
                String nickname = query(r, "nick_name");
                if (nickname == null || nickname.trim().isEmpty()) return fail(400, "api.context.invalid_body_param.app_error", "Nickname missing");
                user.addProperty("nickname", nickname);
                return ok(null);
            }
            case "POST /sso/users/image": {
                byte[] picture = part(r, "image");
                if (picture == null) return fail(400, "api.context.invalid_body_param.app_error", "Picture missing");
                avatars.put(uid, picture);
                return ok(null);
            }
            case "POST /sso/image": {
                byte[] picture = part(r, "file");
                if (picture == null) return fail(400, "api.context.invalid_body_param.app_error", "Picture missing");
                String id = String.valueOf(nextId++); // a number: the circle screens read image_id as a long
                images.put(id, picture);
                return json(200, obj("code", 200, "msg", "success", "image_id", id));
            }
            case "GET /sso/users/certification": {
                JsonArray list = new JsonArray();
                List<JsonObject> mine = certifications.getOrDefault(uid, new ArrayList<>());
                for (int i = mine.size() - 1; i >= 0; i--) list.add(mine.get(i));
                return page(list);
            }
            case "POST /sso/users/certification": {
                List<JsonObject> mine = certifications.computeIfAbsent(uid, k -> new ArrayList<>());
                for (JsonObject c : mine) {
                    if (!"NOPASS".equals(str(c, "status"))) return fail(400, "api.user.certification.exist", "Identity check already submitted");
                }
                long now = System.currentTimeMillis();
                JsonObject c = obj("id", (long) nextId++, "user_id", uid, "approval_uid", 0L, "create_at", now, "remark", "");
                mine.add(certify(c, b, now));
                return ok(null);
            }
            case "PUT /sso/users/certification": {
                for (JsonObject c : certifications.getOrDefault(uid, new ArrayList<>())) {
                    if (str(c, "id").equals(str(b, "id"))) {
                        certify(c, b, System.currentTimeMillis());
                        return ok(null);
                    }
                }
                return fail(400, "api.user.certification.missing", "Identity check not found");
            }
            // Settings and notices
            case "GET /sso/currencys":
                return page(currencies);
            case "GET /papi/v1/price/subscribe/tigMsg": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject n : notices) if (uid.equals(str(n, "userId"))) list.add(0, n);
                int offset = intQuery(r, "offset", 0), limit = intQuery(r, "limit", list.size());
                JsonArray out = new JsonArray();
                for (int i = offset; i < Math.min(list.size(), offset + limit); i++) out.add(list.get(i));
                return ok(out);
            }
            default:
                return null;
        }
    }

    // The login path (AppApi asks these)

    /** At login: with Google Authenticator bound, a login code for the second step instead of a session. */
    MockResponse loginStep(RecordedRequest r, String uid) {
        if (!googleSecrets.containsKey(uid)) {
            loggedIn(r, uid);
            return null;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        loginCodes.put(code, uid);
        JsonObject v = app.view(uid, null);
        v.addProperty("login_code", code);
        v.addProperty("isGoogleCode", true);
        v.addProperty("isEmailCode", false);
        return ok(v);
    }

    private MockResponse codeCheck(RecordedRequest r, JsonObject b) {
        String uid = loginCodes.get(String.valueOf(str(b, "login_code")));
        if (uid == null) return fail(400, "api.invalid.secret.err", "The login code is no longer valid");
        if (!googlePasses(uid, str(b, "google_code"))) return fail(400, "api.user.verified_google_code.error", "Google verification code error");
        loginCodes.remove(str(b, "login_code"));
        loggedIn(r, uid);
        if (!app.users.get(uid).get("is_verify_question").getAsBoolean()) app.newSecret(uid);
        return ok(app.view(uid, app.issueToken(uid)));
    }

    /** Records a granted login: the device it came from and a log line that tells a device never seen before. */
    private void loggedIn(RecordedRequest r, String uid) {
        String deviceId = String.valueOf(r.getHeader("device_id"));
        boolean seenAny = false, seenHere = false;
        for (JsonObject l : logins) {
            if (!uid.equals(str(l, "userId"))) continue;
            seenAny = true;
            if (deviceId.equals(str(l, "deviceId"))) seenHere = true;
        }
        boolean known = !seenAny || seenHere; // the first device of an account is not a change
        long now = System.currentTimeMillis();
        String ip = r.getHeader("X-Forwarded-For") == null ? "" : r.getHeader("X-Forwarded-For");
        String device = r.getHeader("device") == null ? "" : r.getHeader("device");
        logins.add(obj("id", String.valueOf(nextId++), "userId", uid, "device", device, "deviceId", deviceId, "ip", ip, "geoIp", "",
                "created", now, "updated", now));
        log(uid, "login", obj("device", device, "geoIp", "", "isDeviceId", known, "isGeoIp", true));
    }

    /** A price notice pushed to its owner; kept for the notice history. */
    void noticeFired(JsonObject subscription, String cType, Exchanges.Ticker t, double base, double diff, long now) {
        notices.add(obj("id", nextId++, "userId", str(subscription, "userId"), "exchange", t.exchange, "symbol", t.symbol, "type", "priceLine",
                "created", now, "msg", obj("created", now, "exchange", t.exchange, "symbol", t.symbol, "scene", "", "type", "priceLine",
                        "cType", cType, "price", base, "triVal", t.last, "triRate", (t.last - base) / base, "diff", diff)));
    }

    // Checks

    private MockResponse updateMobile(String uid, JsonObject user, JsonObject b) {
        String mobile = str(b, "new_mobile");
        if (mobile == null || !smsPasses(mobile, str(b, "new_mobile_code"))) {
            return fail(400, "api.user.verified_mobile_code.error", "SMS verification code error");
        }
        String old = str(user, "mobile");
        if (old != null && !smsPasses(old, str(b, "old_mobile_code"))) {
            return fail(400, "api.user.verified_mobile_code.error", "SMS verification code error");
        }
        MockResponse refused = codesRefused(uid, user, str(b, "email_code"), str(b, "google_code"));
        if (refused != null) return refused;
        user.addProperty("mobile", mobile);
        log(uid, old == null ? "setMobile" : "changeMobile", null);
        return ok(null);
    }

    /** The email code, then the Google code when one is bound; null when both pass. */
    private MockResponse codesRefused(String uid, JsonObject user, String emailCode, String googleCode) {
        if (!app.codePasses(str(user, "email"), emailCode)) return fail(400, "api.user.verified_email_code.error", "Verification code error");
        if (!googlePasses(uid, googleCode)) return fail(400, "api.user.verified_google_code.error", "Google verification code error");
        return null;
    }

    private boolean smsPasses(String mobile, String code) {
        if (code == null || !code.equals(smsCodes.get(mobile))) return false;
        smsCodes.remove(mobile);
        return true;
    }

    /** The security questions' answers, when the user has set them; every one must match. */
    private boolean answersPass(String uid, JsonElement given) {
        JsonObject mine = app.answersOf(uid);
        if (mine == null) return true;
        if (given == null || !given.isJsonObject()) return false;
        for (Map.Entry<String, JsonElement> e : mine.entrySet()) {
            String a = str(given.getAsJsonObject(), e.getKey());
            if (a == null || !a.trim().equalsIgnoreCase(e.getValue().getAsString().trim())) return false;
        }
        return true;
    }

    private boolean googlePasses(String uid, String code) {
        String secret = googleSecrets.get(uid);
        return secret == null || totpPasses(secret, code);
    }

    /** RFC 6238: HMAC-SHA1 over 30-second steps, 6 digits, one step of drift either way. */
    static boolean totpPasses(String secret, String code) {
        if (code == null || !code.trim().matches("\\d{6}")) return false;
        long step = System.currentTimeMillis() / 30000;
        for (long s = step - 1; s <= step + 1; s++) if (totp(secret, s).equals(code.trim())) return true;
        return false;
    }

    static String totp(String secret, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32(secret), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1000000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] base32(String s) {
        ByteBuffer out = ByteBuffer.allocate(s.length() * 5 / 8);
        int buffer = 0, bits = 0;
        for (char c : s.toUpperCase().toCharArray()) {
            buffer = (buffer << 5) | BASE32.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        return out.array();
    }

    // Helpers

    private void log(String uid, String type, JsonObject props) {
        logs.computeIfAbsent(uid, k -> new ArrayList<>()).add(obj("id", nextId++, "type", type, "createAt", System.currentTimeMillis(),
                "ip", "", "is_read", false, "props", props));
    }

    private static JsonObject certify(JsonObject c, JsonObject b, long now) {
        for (String k : new String[] {"name", "id_number", "pictures"}) c.addProperty(k, String.valueOf(str(b, k)));
        c.addProperty("status", "APPLY");
        c.addProperty("update_at", now);
        return c;
    }

    /** One page (offset, limit) with the whole count: in a list envelope, or as a plain list with the count beside it. */
    private static MockResponse slice(List<JsonObject> all, RecordedRequest r, boolean listEnvelope) {
        int offset = intQuery(r, "offset", 0), limit = intQuery(r, "limit", all.size());
        JsonArray out = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) out.add(all.get(i));
        Object data = listEnvelope ? obj("list", out, "total", all.size()) : out;
        return json(200, obj("code", 200, "msg", "success", "data", data, "total", all.size()));
    }

    private static int intQuery(RecordedRequest r, String name, int otherwise) {
        String v = query(r, name);
        return v == null ? otherwise : Integer.parseInt(v);
    }

    private static MockResponse picture(byte[] bytes) {
        if (bytes == null) return json(404, obj("code", 404, "data", "api.not_found", "msg", "No such picture"));
        return new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(bytes));
    }

    /** The bytes of a multipart/form-data part by its field name, or null. */
    static byte[] part(RecordedRequest r, String name) {
        String type = String.valueOf(r.getHeader("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) return null;
        byte[] body = r.getBody().clone().readByteArray();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(at + "boundary=".length()).replace("\"", "").trim();
        for (int start = text.indexOf(boundary); start >= 0; ) {
            int next = text.indexOf(boundary, start + boundary.length());
            if (next < 0) break;
            String chunk = text.substring(start + boundary.length(), next);
            int headEnd = chunk.indexOf("\r\n\r\n");
            if (headEnd >= 0 && chunk.substring(0, headEnd).contains("name=\"" + name + "\"")) {
                int from = start + boundary.length() + headEnd + 4, to = next - 2; // the part ends with CRLF before the boundary
                byte[] out = new byte[Math.max(0, to - from)];
                System.arraycopy(body, from, out, 0, out.length);
                return out;
            }
            start = next;
        }
        return null;
    }
}
