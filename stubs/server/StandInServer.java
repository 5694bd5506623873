/*
 * STAND-IN, not the real services: one small HTTP server on a loopback port that stands in for
 * the three servers the app talks to, so that tests and the start run on this machine.
 *  - The LOTV backend (Auth.BASE): POST /api/login, GET /api/validate, POST /api/change-password,
 *    GET /api/movies, POST /api/clientlog, POST /api/ping, GET /api/app/latest.apk.
 *    Accounts live in a JSON file that change-password rewrites; tokens are issued and checked here;
 *    a device that logged in, validated or pinged within HOLD_MS holds its account (device_busy).
 *  - The channel site (Catalog.BASE) under /site/: the list page and its logos.
 *  - iptv-org's public data (IptvClient.BASE) under /iptv-org/.
 * Files come from stubs/data; "{BASE}" in a served text file becomes this server's address.
 * Start (port 8642, accounts in target/stub-accounts.json):
 *   mvn -q test-compile exec:java -Dexec.mainClass=server.StandInServer -Dexec.classpathScope=test
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class StandInServer {
    static final long HOLD_MS = 5 * 60_000L;

    record Hold(String device, long seen) {}

    private final HttpServer http;
    private final Path data, accountsFile;
    private JSONObject accounts;
    private final Map<String, String> tokens = new HashMap<>();   // token -> username
    private final Map<String, Hold> holds = new HashMap<>();      // username -> device holding it
    /** What /api/clientlog and /api/ping received, oldest first. */
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> pings = Collections.synchronizedList(new ArrayList<>());

    public StandInServer(int port, Path data, Path accountsFile) throws Exception {
        this.data = data.toAbsolutePath().normalize();
        this.accountsFile = accountsFile;
        if (!Files.exists(accountsFile)) reset();
        accounts = new JSONObject(Files.readString(accountsFile));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public void stop() { http.stop(0); }

    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** Points the app's address settings (Java system properties) at this server. */
    public void pointAppHere() {
        System.setProperty("lotv.base", base());
        System.setProperty("lotv.channels", base() + "/site/");
        System.setProperty("lotv.iptv", base() + "/iptv-org/");
    }

    /** Accounts back to stubs/data/accounts.json; no sessions, holds or received events. */
    public synchronized void reset() throws Exception {
        Files.copy(data.resolve("accounts.json"), accountsFile, StandardCopyOption.REPLACE_EXISTING);
        accounts = new JSONObject(Files.readString(accountsFile));
        tokens.clear();
        holds.clear();
        events.clear();
        pings.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (path) {
                case "/api/login": login(ex, new JSONObject(body)); break;
                case "/api/validate": validate(ex, query(ex)); break;
                case "/api/change-password": changePassword(ex, new JSONObject(body)); break;
                case "/api/clientlog": events.add(new JSONObject(body)); json(ex, 200, ok(true)); break;
                case "/api/ping": ping(ex, new JSONObject(body)); break;
                case "/api/movies": file(ex, "movies.json"); break;
                case "/api/app/latest.apk": file(ex, "app/lotv-latest.apk"); break;
                default: file(ex, path.substring(1));
            }
        } catch (Exception e) {
            send(ex, 400, "application/json", "{\"ok\":false,\"error\":\"bad_request\"}".getBytes());
        } finally {
            ex.close();
        }
    }

    private synchronized void login(HttpExchange ex, JSONObject req) throws Exception {
        String user = req.optString("username");
        JSONObject acc = accounts.optJSONObject(user);
        if (acc == null || !acc.optString("password").equals(req.optString("password"))) {
            json(ex, 401, ok(false).put("error", "invalid_credentials").put("message", "Wrong username or password."));
        } else if (!hold(user, req.optString("device_id"))) {
            busy(ex);
        } else {
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            json(ex, 200, session(user).put("token", token));
        }
    }

    private synchronized void validate(HttpExchange ex, Map<String, String> q) throws Exception {
        String user = tokens.get(q.getOrDefault("token", ""));
        if (user == null || !accounts.has(user)) json(ex, 401, ok(false).put("error", "invalid").put("message", "Session expired."));
        else if (!hold(user, q.getOrDefault("device_id", ""))) busy(ex);
        else json(ex, 200, session(user));
    }

    private synchronized void changePassword(HttpExchange ex, JSONObject req) throws Exception {
        JSONObject acc = accounts.optJSONObject(req.optString("username"));
        if (acc == null || !acc.optString("password").equals(req.optString("password"))) {
            json(ex, 403, ok(false).put("error", "Current password is wrong."));
            return;
        }
        acc.put("password", req.optString("newPassword"));
        Files.writeString(accountsFile, accounts.toString(2));
        json(ex, 200, ok(true));
    }

    private synchronized void ping(HttpExchange ex, JSONObject req) throws Exception {
        pings.add(req);
        String user = tokens.get(req.optString("token"));
        if (user != null) hold(user, req.optString("device_id"));
        json(ex, 200, ok(true));
    }

    /** False when another device was seen on the account within HOLD_MS; else this device holds it now. */
    private boolean hold(String user, String device) {
        Hold h = holds.get(user);
        long now = System.currentTimeMillis();
        if (h != null && !h.device().equals(device) && now - h.seen() < HOLD_MS) return false;
        holds.put(user, new Hold(device, now));
        return true;
    }

    private void busy(HttpExchange ex) throws Exception {
        json(ex, 409, ok(false).put("error", "device_busy")
                .put("message", "This account is in use on another device. Sign out there or try again later."));
    }

    private JSONObject session(String user) throws Exception {
        JSONObject acc = accounts.getJSONObject(user);
        return ok(true).put("name", acc.optString("name", user)).put("expiry", acc.opt("expiry"))
                .put("plan", acc.optString("plan")).put("graceDays", acc.optInt("graceDays", 7));
    }

    private static JSONObject ok(boolean ok) {
        try { return new JSONObject().put("ok", ok); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private void file(HttpExchange ex, String rel) throws IOException {
        Path f = data.resolve(rel).normalize();
        if (!f.startsWith(data) || !Files.isRegularFile(f)) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
        String name = f.getFileName().toString();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith(".json") ? "application/json" : name.endsWith(".m3u") ? "audio/x-mpegurl" : "text/html; charset=utf-8";
        byte[] bytes = Files.readAllBytes(f);
        if (type.startsWith("image") || name.endsWith(".apk")) send(ex, 200, type, bytes);
        else send(ex, 200, type, new String(bytes, StandardCharsets.UTF_8).replace("{BASE}", base() + "/").getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        Path accounts = Paths.get(args.length > 1 ? args[1] : "target/stub-accounts.json");
        Files.createDirectories(accounts.toAbsolutePath().getParent());
        StandInServer s = new StandInServer(port, Paths.get("stubs/data"), accounts);
        System.out.println("Stand-in server on " + s.base() + "  (accounts: " + accounts + ")");
        System.out.println("App settings: -Dlotv.base=" + s.base() + " -Dlotv.channels=" + s.base()
                + "/site/ -Dlotv.iptv=" + s.base() + "/iptv-org/");
    }
}
