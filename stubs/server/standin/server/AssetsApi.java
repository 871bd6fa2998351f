// Stand-in server: the app's API for the member area's assets and services: activation, API binding, instructors, invites, price alerts.
package standin.server;

import com.google.gson.JsonObject;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class AssetsApi extends Area {
    @Override
    MockResponse dispatch(RecordedRequest r, String route, String uid, JsonObject user, JsonObject b) {
        switch (route) {
            default:
                return null;
        }
    }
}
