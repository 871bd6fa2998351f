// Stand-in server: the app's API for the member area's account and security: settings, verification, devices, logs, profile.
package standin.server;

import com.google.gson.JsonObject;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class AccountApi extends Area {
    @Override
    MockResponse dispatch(RecordedRequest r, String route, String uid, JsonObject user, JsonObject b) {
        switch (route) {
            default:
                return null;
        }
    }
}
