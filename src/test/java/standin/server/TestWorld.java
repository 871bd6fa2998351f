package standin.server;

import static standin.server.StandInServer.obj;
import static standin.server.StandInServer.ok;
import static standin.server.StandInServer.str;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Tests only: what happens outside the app that the tests need, added to the stand-in through
 * -Dstandin.areas. A membership paid for (the stand-in answers the app unpaid: only a test may set
 * it to paid), coins arriving at a user's deposit address from the chain, coins held on an exchange account, documents the
 * operator publishes in the docs service (announcements, help) and the ads it shows, and a new version of the app
 * published.
 */
final class TestWorld extends Area {
    @Override
    MockResponse dispatch(RecordedRequest r, String route, String uid, JsonObject user, JsonObject b) {
        return null;
    }

    @Override
    MockResponse open(RecordedRequest r, String route, JsonObject b) {
        String uid = app.logins.get(String.valueOf(str(b, "email")).toLowerCase());
        switch (route) {
            case "POST /standin/test/paid": { // for a year, or the days given
                long expireAt = System.currentTimeMillis() + (b.has("days") ? b.get("days").getAsLong() : 365L) * 24 * 3600 * 1000;
                int level = b.has("level") ? b.get("level").getAsInt() : 1;
                JsonObject activation = app.activations.get(uid);
                activation.addProperty("level", level);
                activation.addProperty("expireAt", expireAt);
                app.users.get(uid).addProperty("userLevel", level);
                app.users.get(uid).addProperty("expireAt", expireAt);
                return ok(activation);
            }
            case "POST /standin/test/deposit": {
                CoinApi coin = null;
                for (Area area : app.areas) if (area instanceof CoinApi) coin = (CoinApi) area;
                JsonObject in = coin.record(uid, "d", "finish", str(b, "asset"), str(b, "chain"), new BigDecimal(str(b, "amount")),
                        BigDecimal.ZERO, UUID.randomUUID().toString(), "outside", null, null);
                app.transfers.add(in);
                return ok(in);
            }
            case "POST /standin/test/exchange": { // coins the user holds on an exchange account (the key bound for it), bought there
                JsonObject coins = app.server.exchanges.balances(app.apiKeys.get(uid), str(b, "exchange"));
                coins.addProperty(str(b, "asset"), str(b, "amount"));
                return ok(coins);
            }
            case "POST /standin/test/doc": { // a document the operator publishes in the docs service
                for (Area area : app.areas) {
                    if (area instanceof HomeApi) return ok(((HomeApi) area).publish(b.get("fatherid").getAsInt(), str(b, "title"), str(b, "body"), 0));
                }
                return null;
            }
            case "POST /standin/test/release": { // a new version of the app published, its package of size bytes
                LoginApi login = null;
                for (Area area : app.areas) if (area instanceof LoginApi) login = (LoginApi) area;
                byte[] apk = new byte[b.get("size").getAsInt()];
                new java.util.Random().nextBytes(apk);
                return ok(login.release(str(b, "version"), str(b, "min"), b.get("force").getAsBoolean(), str(b, "notes"), apk));
            }
            case "POST /standin/test/ad": { // an ad the operator publishes where type names (image, link it jumps to)
                JsonObject ad = obj("type", str(b, "type"), "image", str(b, "image"), "link", str(b, "link"), "mark", str(b, "mark"), "countries", null);
                app.ads.add(ad);
                return ok(ad);
            }
            default:
                return null;
        }
    }
}
