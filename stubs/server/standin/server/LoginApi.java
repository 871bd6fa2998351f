// Stand-in server: the app's API for login, register, passwords, version and scan login.
package standin.server;

import static standin.server.StandInServer.fail;
import static standin.server.StandInServer.ok;
import static standin.server.StandInServer.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class LoginApi extends Area {
    private final Map<String, String> resetTokens = new HashMap<>(); // email -> password reset token mailed
    private final Map<String, String> scanLogins = new HashMap<>(); // QR login txId -> id of the user who confirmed it
    final Map<String, byte[]> packages = new HashMap<>(); // download path -> the app's package published there

    /** Publishes a release: the version check (VersionBean fields) names it, and its package is served at apkUrl. */
    JsonObject release(String version, String min, boolean force, String notes, byte[] apk) {
        String path = "/download/quantapp-" + version + ".apk";
        packages.put(path, apk);
        JsonObject v = app.version;
        v.addProperty("version", version);
        v.addProperty("min", min);
        v.addProperty("force", force);
        v.addProperty("en-US", notes);
        v.addProperty("apkUrl", "https://api.trading.example" + path);
        return v;
    }

    @Override
    MockResponse open(RecordedRequest r, String route, JsonObject b) {
        if (route.startsWith("GET /download/") && packages.containsKey(route.substring(4))) {
            return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(new okio.Buffer().write(packages.get(route.substring(4))));
        }
        switch (route) {
            case "POST /sso/users/pwd/reset/to_email": {
                String email = String.valueOf(str(b, "email")).toLowerCase();
                if (!email.matches(AppApi.EMAIL)) return fail(400, "api.context.invalid_body_param.app_error", "Invalid email");
                if (!app.logins.containsKey(email)) return fail(400, "api.user.email.not_exist", "This email is not registered");
                String token = UUID.randomUUID().toString().replace("-", "");
                resetTokens.put(email, token);
                System.out.println("stand-in mail to " + email + ": password reset token " + token);
                return ok(null);
            }
            default:
                return null;
        }
    }

    @Override
    MockResponse dispatch(RecordedRequest r, String route, String uid, JsonObject user, JsonObject b) {
        switch (route) {
            case "POST /sso/users/email/update":
                return updateEmail(uid, user, b);
            case "POST /sso/users/scan/login": {
                String txId = str(b, "txId");
                if (txId == null || txId.isEmpty()) return fail(400, "api.context.invalid_body_param.app_error", "Invalid QR code");
                if (scanLogins.containsKey(txId)) return fail(400, "api.user.scan_login.used", "This QR code has already been used");
                scanLogins.put(txId, uid);
                return ok(null);
            }
            default:
                return null;
        }
    }

    /**
     * A new email for the signed-in user: the code sent to the current email, the answers to the user's
     * security questions when set, and the code sent to the new email must all match; the codes are
     * used up only when the email changes.
     */
    private MockResponse updateEmail(String uid, JsonObject user, JsonObject b) {
        String oldEmail = String.valueOf(str(user, "email")).toLowerCase();
        String newEmail = String.valueOf(str(b, "email")).toLowerCase();
        if (!newEmail.matches(AppApi.EMAIL)) return fail(400, "api.context.invalid_body_param.app_error", "Invalid email");
        if (app.logins.containsKey(newEmail)) return fail(400, "api.user.email.exist.error", "This email is already registered");
        String oldCode = str(b, "verification_code");
        if (oldCode == null || !oldCode.equals(app.codes.get(oldEmail))) {
            return fail(400, "api.user.verified_email_code.error", "Verification code error");
        }
        JsonObject mine = app.answers.get(uid);
        if (mine != null && !answersMatch(mine, b.get("answer"))) {
            return fail(400, "api.answer.verify.error", "The answers do not match");
        }
        String newCode = str(b, "new_verification_code");
        if (newCode == null || !newCode.equals(app.codes.get(newEmail))) {
            return fail(400, "api.user.new_verified_email_code.error", "Verification code of the new email error");
        }
        // Google Authenticator secrets are kept by the account area's binding; without one to check
        // against, a bound user's code cannot pass.
        if (user.get("google_bind").getAsBoolean()) {
            return fail(400, "api.user.verified_google_code.error", "Google verification code error");
        }
        app.codes.remove(oldEmail);
        app.codes.remove(newEmail);
        app.logins.remove(oldEmail);
        app.logins.put(newEmail, uid);
        user.addProperty("email", newEmail);
        user.addProperty("email_name", newEmail);
        user.addProperty("update_at", System.currentTimeMillis());
        return ok(null);
    }

    /** Every question the user set has its answer in the request, and nothing else is sent. */
    private static boolean answersMatch(JsonObject mine, JsonElement sent) {
        if (sent == null || !sent.isJsonObject() || sent.getAsJsonObject().size() != mine.size()) return false;
        for (Entry<String, JsonElement> e : mine.entrySet()) {
            if (!e.getValue().equals(sent.getAsJsonObject().get(e.getKey()))) return false;
        }
        return true;
    }
}
