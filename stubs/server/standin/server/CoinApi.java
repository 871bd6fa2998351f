// Stand-in server: the app's API for deposits, withdrawals, transfers, addresses.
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
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Answers the app's wallet routes from in-memory state. dispatch maps a "METHOD path" string to a
 * handler, and any route it does not know gives null. Balances are never stored: they are summed
 * each time from the shared app.transfers ledger. withdraw appends to that ledger, so a withdrawal
 * lowers the next balance it reports. A transfer to a member's email also adds a finished deposit
 * for that member. Deposit addresses are built from random bytes on first request and then kept
 * per user and chain. Address-book entries, and the time of the last small-balance conversion, are
 * also kept per user.
 */
final class CoinApi extends Area {
    private static final String EMAIL = "^[a-zA-Z0-9]+([._\\-]*[a-z0-9])*@([a-z0-9]+[-a-z0-9]*[a-z0-9]+.){1,63}[a-z0-9]+$";
    private static final long WHITE_DELAY = 48 * 3600 * 1000L; // a whitelisted address is usable 48 hours after it was set
    private final SecureRandom random = new SecureRandom();
    /** The chains USDT moves on (AssetBean): fees, minimum, whitelist limit; seeded settings of the service. */
    private final JsonArray assets = new JsonArray();
    private final Map<String, Map<String, JsonObject>> depositAddresses = new HashMap<>(); // user id -> chain -> CoinAddressBean
    private final Map<String, List<JsonObject>> addressBooks = new HashMap<>(); // user id -> AddressBean
    private final Map<String, Long> dustAt = new HashMap<>(); // user id + exchange -> time of the last small-balance conversion
    private long nextAddressId = 1;

    CoinApi() {
        Object[][] seed = {{1, "tron", "1", "0", "10", "1000"}, {2, "eth", "5", "0", "20", "1000"}};
        for (Object[] a : seed) {
            assets.add(obj("id", a[0], "asset", "USDT", "chain", a[1], "withdrawFee", a[2], "withdrawInnerFee", a[3],
                    "withdrawMin", a[4], "withdrawWLimit", a[5], "status", "open"));
        }
    }

    @Override
    MockResponse dispatch(RecordedRequest r, String route, String uid, JsonObject user, JsonObject b) {
        switch (route) {
            case "GET /fapi/v1/assets":
                return page(assets);
            case "GET /fapi/v1/account":
                return account(uid, query(r, "asset"));
            case "GET /fapi/v1/transfer_dw":
                return records(r, uid);
            case "POST /sso/users/search": { // the members a transfer may go to: the one whose email is the term
                JsonArray found = new JsonArray();
                for (JsonObject u : app.users.values()) {
                    if (String.valueOf(str(b, "term")).equalsIgnoreCase(str(u, "email"))) {
                        found.add(obj("id", str(u, "id"), "nickname", str(u, "nickname"), "email", str(u, "email"), "avatar", str(u, "avatar")));
                    }
                }
                return ok(found);
            }
            case "GET /fapi/v1/address":
                return depositAddress(uid, query(r, "asset"), query(r, "chain"));
            case "GET /fapi/v1/address_book": {
                JsonArray list = new JsonArray();
                for (JsonObject a : book(uid)) list.add(a);
                return page(list);
            }
            case "POST /fapi/v1/address_book":
                return addAddress(uid, user, b);
            case "PUT /fapi/v1/address_book":
                return editAddress(uid, user, b);
            case "POST /fapi/v1/address_book/delete": {
                List<String> ids = ids(b);
                book(uid).removeIf(a -> ids.contains(str(a, "id")));
                return ok(null);
            }
            case "POST /fapi/v1/withdraw3":
                return withdraw(uid, user, b);
            case "GET /fapi/v1/user/proxyip":
                return proxyIp(r);
            case "POST /fapi/v1/asset/dust":
                return dust(uid, b);
            default:
                return null;
        }
    }

    private List<JsonObject> book(String uid) {
        return addressBooks.computeIfAbsent(uid, k -> new ArrayList<>());
    }

    private JsonObject asset(String asset, String chain) {
        for (JsonElement e : assets) {
            JsonObject a = e.getAsJsonObject();
            if (str(a, "asset").equalsIgnoreCase(String.valueOf(asset)) && str(a, "chain").equalsIgnoreCase(String.valueOf(chain))) return a;
        }
        return null;
    }

    private static List<String> ids(JsonObject b) {
        List<String> ids = new ArrayList<>();
        if (b.has("ids") && b.get("ids").isJsonArray()) for (JsonElement e : b.getAsJsonArray("ids")) ids.add(e.getAsString());
        return ids;
    }

    private boolean codeFails(JsonObject user, JsonObject b) {
        return !app.codePasses(str(user, "email"), str(b, "emailCode"));
    }

    // Deposits

    /** The user's own deposit address on a chain, made once and kept. */
    private MockResponse depositAddress(String uid, String asset, String chain) {
        if (asset(asset, chain) == null) return fail(400, "api.asset.chain.invalid", "This chain is not supported");
        String key = chain.toLowerCase();
        JsonObject a = depositAddresses.computeIfAbsent(uid, k -> new HashMap<>()).computeIfAbsent(key, k ->
                obj("address", newAddress(k), "asset", asset.toUpperCase(), "chain", k, "createdAt", String.valueOf(System.currentTimeMillis()),
                        "exchange", "", "userId", uid));
        return ok(a);
    }

    /** A fresh address in the chain's own form: 0x and 40 hex digits, or TRON's base58check of 0x41 and 20 bytes. */
    private String newAddress(String chain) {
        byte[] body = new byte[21];
        random.nextBytes(body);
        if (chain.equals("eth")) {
            StringBuilder sb = new StringBuilder("0x");
            for (int i = 1; i < 21; i++) sb.append(String.format("%02x", body[i]));
            return sb.toString();
        }
        body[0] = 0x41;
        byte[] check = sha256(sha256(body));
        byte[] full = Arrays.copyOf(body, 25);
        System.arraycopy(check, 0, full, 21, 4);
        return base58(full);
    }

    private static byte[] sha256(byte[] in) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(in);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base58(byte[] in) {
        String alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
        java.math.BigInteger n = new java.math.BigInteger(1, in), radix = java.math.BigInteger.valueOf(58);
        StringBuilder sb = new StringBuilder();
        while (n.signum() > 0) {
            java.math.BigInteger[] qr = n.divideAndRemainder(radix);
            sb.append(alphabet.charAt(qr[1].intValue()));
            n = qr[0];
        }
        for (int i = 0; i < in.length && in[i] == 0; i++) sb.append('1');
        return sb.reverse().toString();
    }

    // Address book and whitelist

    private MockResponse addAddress(String uid, JsonObject user, JsonObject b) {
        if (codeFails(user, b)) return fail(400, "api.user.verified_email_code.error", "Verification code error");
        String asset = str(b, "asset"), chain = str(b, "chain"), address = str(b, "address");
        if (asset(asset, chain) == null || address == null || address.isEmpty()) {
            return fail(400, "api.context.invalid_body_param.app_error", "Invalid address");
        }
        for (JsonObject a : book(uid)) {
            if (str(a, "address").equals(address) && str(a, "chain").equalsIgnoreCase(chain)) return fail(400, "api.address.exist", "This address is already in your address book");
        }
        long now = System.currentTimeMillis();
        boolean white = b.has("white") && b.get("white").getAsBoolean();
        JsonObject a = obj("id", nextAddressId++, "userId", uid, "asset", asset.toUpperCase(), "chain", chain.toLowerCase(), "address", address,
                "tag", str(b, "tag") == null ? "" : str(b, "tag"), "mark", b.has("mark") && b.get("mark").getAsBoolean(), "white", white,
                "createdAt", now, "updatedAt", now, "updateAddr", white ? now : 0L);
        book(uid).add(a);
        return ok(a);
    }

    /** Changes the addresses named by ids; anything but taking them off the whitelist needs the email code. */
    private MockResponse editAddress(String uid, JsonObject user, JsonObject b) {
        JsonObject update = b.has("update") && b.get("update").isJsonObject() ? b.getAsJsonObject("update") : new JsonObject();
        boolean onlyUnwhite = update.size() == 1 && update.has("white") && !update.get("white").getAsBoolean();
        if (!onlyUnwhite && codeFails(user, b)) return fail(400, "api.user.verified_email_code.error", "Verification code error");
        List<String> ids = ids(b);
        long now = System.currentTimeMillis();
        for (JsonObject a : book(uid)) {
            if (!ids.contains(str(a, "id"))) continue;
            for (String key : new String[] {"tag", "address", "mark"}) if (update.has(key)) a.add(key, update.get(key));
            if (update.has("white")) {
                boolean white = update.get("white").getAsBoolean();
                if (white && !a.get("white").getAsBoolean() || white && update.has("address")) a.addProperty("updateAddr", now);
                a.addProperty("white", white);
            }
            a.addProperty("updatedAt", now);
        }
        return ok(null);
    }

    // Withdrawals and transfers

    /** What the user holds: the sum of their movements in the ledger (withdrawals negative), fees of withdrawals not refused taken off. */
    private BigDecimal balance(String uid, String asset) {
        BigDecimal sum = BigDecimal.ZERO;
        for (JsonObject t : app.transfers) {
            if (!uid.equals(str(t, "userId")) || !asset.equalsIgnoreCase(str(t, "asset")) || str(t, "amount") == null) continue;
            boolean refused = Arrays.asList("reject", "refuse").contains(str(t, "status"));
            if (str(t, "type").equals("w") ? !refused : "finish".equals(str(t, "status"))) sum = sum.add(new BigDecimal(str(t, "amount")));
            if (str(t, "type").equals("w") && !refused && str(t, "fee") != null) sum = sum.subtract(new BigDecimal(str(t, "fee")));
        }
        return sum;
    }

    /** The user's balances (AccountBean): one per asset that has moved in the ledger, or the asked asset. */
    private MockResponse account(String uid, String only) {
        java.util.Set<String> names = new java.util.TreeSet<>();
        for (JsonObject t : app.transfers) if (uid.equals(str(t, "userId")) && str(t, "asset") != null) names.add(str(t, "asset").toUpperCase());
        if (only != null) names.retainAll(java.util.Collections.singleton(only.toUpperCase()));
        JsonArray out = new JsonArray();
        long now = System.currentTimeMillis();
        for (String asset : names) {
            out.add(obj("id", out.size() + 1, "asset", asset, "balance", balance(uid, asset).toPlainString(), "createdAt", String.valueOf(now),
                    "updatedAt", String.valueOf(now), "userId", uid, "exchange", ""));
        }
        return ok(out);
    }

    /** The user's deposits and withdrawals (TransferBean), of the asked type and status, newest first, a page at a time. */
    private MockResponse records(RecordedRequest r, String uid) {
        List<JsonObject> all = new ArrayList<>();
        List<String> types = Arrays.asList(query(r, "type") == null ? new String[] {"d", "w"} : query(r, "type").split(","));
        for (JsonObject t : app.transfers) {
            if (uid.equals(str(t, "userId")) && Arrays.asList("d", "w").contains(str(t, "type")) && types.contains(str(t, "type"))
                    && (query(r, "status") == null || query(r, "status").equalsIgnoreCase(str(t, "status")))
                    && (query(r, "kind") == null || query(r, "kind").equalsIgnoreCase(str(t, "kind")))
                    && (query(r, "asset") == null || query(r, "asset").equalsIgnoreCase(str(t, "asset")))) all.add(0, t);
        }
        int offset = query(r, "offset") == null ? 0 : Integer.parseInt(query(r, "offset"));
        int limit = query(r, "limit") == null ? all.size() : Integer.parseInt(query(r, "limit"));
        JsonArray list = new JsonArray();
        for (JsonObject t : all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()))) list.add(t);
        return StandInServer.json(200, obj("code", 200, "msg", "success", "data", obj("list", list, "total", all.size()), "total", all.size()));
    }

    private MockResponse withdraw(String uid, JsonObject user, JsonObject b) {
        if (!user.get("fund_pwd_set").getAsBoolean()) return fail(400, "api.user.fund_pwd.not_set", "Please set a fund password first");
        for (Area area : app.areas) {
            if (area instanceof AccountApi && !String.valueOf(((AccountApi) area).fundPasswords.get(uid)).equals(str(b, "fundCode"))) {
                return fail(400, "api.user.login.blank_pwd.error", "Fund password error");
            }
        }
        if (codeFails(user, b)) return fail(400, "api.user.verified_email_code.error", "Verification code error");
        String assetName = String.valueOf(str(b, "asset")), to = str(b, "to");
        JsonObject asset = asset(assetName, str(b, "chain"));
        if (asset == null || to == null || str(b, "amount") == null) return fail(400, "api.context.invalid_body_param.app_error", "Invalid withdrawal");
        JsonObject receiver = null;
        if (to.toLowerCase().matches(EMAIL)) {
            for (JsonObject u : app.users.values()) if (to.equalsIgnoreCase(str(u, "email"))) receiver = u;
            if (receiver == null) return fail(400, "api.user.get.missing.app_error", "No member has this email");
            if (str(receiver, "id").equals(uid)) return fail(400, "api.transfer.self", "You cannot transfer to yourself");
        }
        // Internal transfers (to a member's email) carry the inner fee; the amount received is the amount sent less the fee.
        BigDecimal amount = new BigDecimal(str(b, "amount")), fee = new BigDecimal(str(asset, receiver != null ? "withdrawInnerFee" : "withdrawFee"));
        if (amount.compareTo(fee) <= 0) return fail(400, "api.withdraw.amount.fee", "The amount must be greater than the fee");
        if (amount.compareTo(new BigDecimal(str(asset, "withdrawMin"))) < 0) return fail(400, "api.withdraw.amount.min", "Below the minimum");
        if (amount.compareTo(balance(uid, assetName)) > 0) return fail(400, "api.account.balance.insufficient", "Insufficient balance");
        JsonElement white = user.getAsJsonObject("props").getAsJsonObject("info").get("white");
        if (white != null && white.isJsonPrimitive() && white.getAsBoolean() && amount.compareTo(new BigDecimal(str(asset, "withdrawWLimit"))) > 0) {
            boolean listed = false;
            for (JsonObject a : book(uid)) {
                listed |= str(a, "address").equals(to) && a.get("white").getAsBoolean()
                        && System.currentTimeMillis() >= a.get("updateAddr").getAsLong() + WHITE_DELAY;
            }
            if (!listed) return fail(400, "api.withdraw.whitelist", "This address is not on your whitelist");
        }
        long now = System.currentTimeMillis();
        String tranId = str(b, "tranId") != null ? str(b, "tranId") : String.valueOf(now);
        BigDecimal received = amount.subtract(fee);
        app.transfers.add(record(uid, "w", receiver != null ? "finish" : "pending", assetName, str(asset, "chain"), received.negate(), fee, tranId,
                null, to, receiver == null ? null : str(receiver, "nickname")));
        if (receiver != null) {
            JsonObject in = record(str(receiver, "id"), "d", "finish", assetName, str(asset, "chain"), received, BigDecimal.ZERO, tranId,
                    str(user, "email"), null, null);
            in.addProperty("fromUserName", str(user, "nickname"));
            app.transfers.add(in);
        }
        return ok(null);
    }

    JsonObject record(String uid, String type, String status, String asset, String chain, BigDecimal amount, BigDecimal fee,
                              String tranId, String from, String to, String toName) {
        long now = System.currentTimeMillis();
        boolean account = type.equals("d") ? from != null : to != null && to.toLowerCase().matches(EMAIL);
        return obj("id", UUID.randomUUID().toString(), "userId", uid, "type", type, "kind", "account", "status", status,
                "asset", asset, "chain", chain, "amount", amount.toPlainString(), "fee", fee.toPlainString(), "oriAmount", amount.abs().add(fee).toPlainString(),
                "tranId", tranId, "orderId", tranId, "fromAddress", from == null ? "" : from, "toAddress", account || to == null ? "" : to,
                "to", account ? to : null, "toUserName", toName, "fromUserName", null, "txHash", "", "exchange", "", "account", "",
                "createdAt", now, "updatedAt", now);
    }

    // Exchange keys: the address the exchanges see calls from, and small balances

    /** Where the service's calls to an exchange come from: the address this stand-in answers on. */
    private MockResponse proxyIp(RecordedRequest r) {
        String exchange = query(r, "exchange");
        if (!Exchanges.NAMES.contains(exchange)) return fail(400, "api.exchange.invalid", "Unknown exchange");
        String ip;
        try {
            ip = InetAddress.getByName(r.getRequestUrl().host()).getHostAddress();
        } catch (UnknownHostException e) {
            ip = r.getRequestUrl().host();
        }
        JsonArray out = new JsonArray();
        out.add(obj("exchange", exchange, "ip", ip));
        return ok(out);
    }

    /** Converts small balances into BNB once every 6 hours, on the exchange account of the user's bound key. */
    private MockResponse dust(String uid, JsonObject b) {
        String exchange = str(b, "exchange");
        boolean bound = false;
        for (JsonObject k : app.apiKeys.getOrDefault(uid, new ArrayList<>())) bound |= str(k, "exchange").equals(exchange);
        if (!"binance".equals(exchange) || !bound) return fail(400, "api.user.api.missing", "Bind a Binance API key first");
        Long last = dustAt.get(uid + exchange);
        if (last != null && System.currentTimeMillis() - last < 6 * 3600 * 1000L) {
            return fail(400, "api.asset.dust.limit", "Converting is allowed only once every 6 hours");
        }
        if (!b.has("asset") || b.getAsJsonArray("asset").size() == 0) return fail(400, "api.context.invalid_body_param.app_error", "No asset to convert");
        dustAt.put(uid + exchange, System.currentTimeMillis());
        JsonArray results = new JsonArray();
        for (JsonElement e : b.getAsJsonArray("asset")) {
            results.add(obj("fromAsset", e.getAsString(), "tranId", UUID.randomUUID().toString(), "operateTime", System.currentTimeMillis()));
        }
        return ok(obj("transferResult", results));
    }
}
