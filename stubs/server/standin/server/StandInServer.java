// Stand-in for the servers the app calls (its own API and push socket, the exchanges' REST and
// websocket feeds); not their real backends. It keeps its state in memory and answers on this
// machine only, reached through the build's hosts file and trust store (see the pom).
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** One dispatcher for every host on ports 443 and 9443; routes by Host header, then by path. */
public final class StandInServer extends Dispatcher {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final char[] PASS = "standin".toCharArray();
    private static final String RUNNING = "stand-in server running";
    private static Process process;
    private static Thread drain;
    private static final List<String> SAID = new ArrayList<>();

    public final AppApi app = new AppApi(this);
    public final Exchanges exchanges = new Exchanges(this);

    /**
     * Starts the server once per JVM, in a JVM of its own: inside Robolectric's sandbox its TLS
     * sockets never finish a handshake. Later calls return at once; the server stops with the JVM.
     */
    public static synchronized void start() throws Exception {
        if (process != null) return;
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Dstandin.areas=" + System.getProperty("standin.areas", ""),
                "-cp", System.getProperty("java.class.path"), StandInServer.class.getName())
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith(RUNNING)) {
            System.out.println(line);
            SAID.add(line);
        }
        if (line == null) throw new IllegalStateException("stand-in server did not start");
        drain = new Thread(() -> out.lines().forEach(l -> {
            System.out.println(l);
            synchronized (SAID) {
                SAID.add(l);
                SAID.notifyAll();
            }
        }));
        drain.setDaemon(true);
        drain.start();
    }

    /** Stops the server that start() began, forgetting what it said; the next start() begins afresh. */
    public static synchronized void stop() throws InterruptedException {
        if (process == null) return;
        process.destroy();
        process.waitFor();
        drain.join();
        process = null;
        synchronized (SAID) {
            SAID.clear();
        }
    }

    /**
     * What the server has said since it started (mails, SMS, captcha gaps), read by tests and the
     * start example in place of a mailbox: the newest line holding text, waited for up to 10 s.
     */
    public static String said(String text) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        synchronized (SAID) {
            while (true) {
                String line = lastSaid(text);
                if (line != null) return line;
                long left = until - System.currentTimeMillis();
                if (left <= 0) throw new IllegalStateException("the stand-in never said " + text);
                SAID.wait(left);
            }
        }
    }

    /** The newest line said so far holding text, or null; waits for nothing. */
    public static String lastSaid(String text) {
        synchronized (SAID) {
            for (int i = SAID.size() - 1; i >= 0; i--) if (SAID.get(i).contains(text)) return SAID.get(i);
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        // More areas of routes, named by class (-Dstandin.areas=a.B,c.D), asked after the others.
        for (String name : System.getProperty("standin.areas", "").split(",")) {
            if (name.trim().isEmpty()) continue;
            Area area = (Area) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
            area.app = server.app;
            server.app.areas.add(area);
        }
        server.listen();
        System.out.println(RUNNING + "; Ctrl-C stops it");
        Thread.currentThread().join();
    }

    private void listen() throws Exception {
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile == null) throw new IllegalStateException("needs -Djdk.net.hosts.file=<build dir>/standin/hosts");
        File hosts = new File(hostsFile);
        InetAddress ip = InetAddress.getByName(Files.readAllLines(hosts.toPath()).get(0).split("\\s+")[0]);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(hosts.getParentFile(), "server.p12"))) {
            ks.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        for (int port : new int[] {443, 9443}) {
            MockWebServer s = new MockWebServer();
            s.useHttps(tls.getSocketFactory(), false);
            s.setProtocolNegotiationEnabled(false);
            s.setDispatcher(this);
            s.start(ip, port);
        }
        exchanges.startMoving();
    }

    @Override
    public MockResponse dispatch(RecordedRequest r) {
        String host = String.valueOf(r.getHeader("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        String path = r.getPath().replaceFirst("\\?.*", "");
        try {
            synchronized (this) {
                MockResponse res = exchanges.dispatch(r, host, path);
                return res != null ? res : app.dispatch(r, path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return json(500, obj("code", 500, "msg", String.valueOf(e)));
        }
    }

    // JSON helpers shared by the dispatchers.

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonObject body(RecordedRequest r) {
        // Multipart uploads (pictures) carry no JSON body.
        if (String.valueOf(r.getHeader("Content-Type")).startsWith("multipart/")) return new JsonObject();
        String s = r.getBody().clone().readUtf8();
        JsonElement e = s.isEmpty() ? null : JsonParser.parseString(s);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String query(RecordedRequest r, String name) {
        return r.getRequestUrl().queryParameter(name);
    }

    static MockResponse json(int status, Object body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson(body));
    }

    /** The app's envelope (BaseResponse): code 200 is success. */
    static MockResponse ok(Object data) {
        return json(200, obj("code", 200, "msg", "success", "data", data));
    }

    /** The app's list envelope (BaseListResponse): data.list with the total twice. */
    static MockResponse page(JsonArray list) {
        return json(200, obj("code", 200, "msg", "success", "data", obj("list", list, "total", list.size()), "total", list.size()));
    }

    /** An error the app's ResponseInterceptor turns into ApiException(code, data = key, msg). */
    static MockResponse fail(int code, String key, String msg) {
        return json(200, obj("code", code, "data", key, "msg", msg));
    }
}
