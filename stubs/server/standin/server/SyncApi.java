// Stand-in server: the app's API for leaderboards, rankings, a strategy's home and strategy sync.
package standin.server;

import com.google.gson.JsonObject;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class SyncApi extends Area {
    @Override
    MockResponse dispatch(RecordedRequest r, String route, String uid, JsonObject user, JsonObject b) {
        switch (route) {
            default:
                return null;
        }
    }
}
