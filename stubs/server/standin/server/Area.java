// Stand-in server: one area of the app's own API, answered from state kept in memory.
package standin.server;

import com.google.gson.JsonObject;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** Routes of one area of the app's API; AppApi asks each area in turn once the caller is signed in. */
abstract class Area {
    AppApi app;

    /** The user's strategy on a pair (SymbolsBean fields), from the area that lists the pairs; null from the others. */
    JsonObject strategy(String uid, String exchange, String symbol) {
        return null;
    }

    /** Called on each price move; areas that trade on prices act here. */
    void onPrice(Exchanges.Ticker t, double prev) {
    }

    /** The answer to route ("GET /fapi/v1/..."), or null when this area does not serve it. */
    abstract MockResponse dispatch(RecordedRequest r, String route, String uid, JsonObject user, JsonObject b);

    /** The answer to a route open to callers not signed in, or null when this area has none. */
    MockResponse open(RecordedRequest r, String route, JsonObject b) {
        return null;
    }
}
