/*
 * Keeps the signed-in account's token, display name, subscription fields and saved credentials in
 * one SharedPreferences file, and talks to the backend to log in, validate a token and change the
 * password. Each of the three network methods starts its own thread and sends one HTTP request. It
 * reads the body through readAll from the normal or the error stream, depending on the status, and
 * hands the outcome to post or postSimple, which queue the callback on the main looper. Login and
 * validate also store subscription fields through saveSub before the callback runs, and
 * changePassword needs a username stored earlier by saveCreds.
 */
package com.draravex.exo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Account session, kept in private-mode SharedPreferences.
 */
public final class Auth {

    private Auth() {}

    /**
     * Every getter, saver and clear opens this same file with mode 0 (Context.MODE_PRIVATE), so
     * keys written by one method are seen by the others.
     */
    private static final String PREFS_NAME = "lotv_exo";

    /** The backend; the system property lotv.base points it elsewhere. */
    public static final String BASE = System.getProperty("lotv.base", "https://203.0.113.10");

    /**
     * Bound to the main looper, so Cb and SimpleCb callbacks run on the UI thread even though the
     * requests run on worker threads.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface Cb {
        /** Runs on the main thread. error is null on success, "network" on transport
         *  failure, otherwise a message (e.g. "busy:msg" for device_busy). */
        void result(boolean ok, String token, String username, String error);
    }

    /**
     * apply() writes to disk asynchronously but updates the in-memory values at once, so a token()
     * call right after this returns the new token.
     */
    public static void saveSession(Context ctx, String token, String username, String name) {
        ctx.getSharedPreferences(PREFS_NAME, 0).edit()
            .putString("auth_token", token)
            .putString("auth_user", username)
            .putString("auth_name", name)
            .apply();
    }

    /**
     * null means no session was saved or clear has removed it.
     */
    public static String token(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, 0).getString("auth_token", null);
    }

    /**
     * Defaults to "" rather than null, so the result can be displayed without a null check.
     */
    public static String name(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, 0).getString("auth_name", "");
    }

    public static void clear(Context ctx) {
        // Removes session, credential and subscription keys in one edit; keys kept under any other
        // preferences name are untouched.
        ctx.getSharedPreferences(PREFS_NAME, 0).edit()
            .remove("auth_token").remove("auth_user").remove("auth_name")
            .remove("cred_user").remove("cred_pass")
            .remove("auth_expiry").remove("auth_plan").remove("auth_grace")
            .apply();
    }

    /** Server-sourced subscription fields. Only login/validate provide these; change-password
     *  does not touch them. */
    public static void saveSub(Context ctx, String expiry, String plan, int graceDays) {
        // A null expiry or plan is stored as "", which expiry() later turns back into null.
        ctx.getSharedPreferences(PREFS_NAME, 0).edit()
            .putString("auth_expiry", expiry == null ? "" : expiry)
            .putString("auth_plan", plan == null ? "" : plan)
            .putInt("auth_grace", graceDays)
            .apply();
    }

    /** null → no expiry configured. */
    public static String expiry(Context ctx) {
        String e = ctx.getSharedPreferences(PREFS_NAME, 0).getString("auth_expiry", "");
        // An empty stored string, whether it came from a null expiry or nothing was saved, is
        // reported as null.
        return e.isEmpty() ? null : e;
    }

    public static String plan(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, 0).getString("auth_plan", "");
    }

    /** Defaults to 7 when never saved. */
    public static int graceDays(Context ctx) {
        // 7 matches the fallback that login and validate pass to saveSub when the server omits
        // graceDays.
        return ctx.getSharedPreferences(PREFS_NAME, 0).getInt("auth_grace", 7);
    }

    /** Stores the credentials; the password is Base64-encoded, not encrypted. */
    public static void saveCreds(Context ctx, String username, String password) {
        // getBytes() uses the platform default charset, the same one savedPass decodes with; a
        // null password throws NullPointerException.
        ctx.getSharedPreferences(PREFS_NAME, 0).edit()
            .putString("cred_user", username)
            .putString("cred_pass", Base64.encodeToString(password.getBytes(), Base64.NO_WRAP))
            .apply();
    }

    public static String savedUser(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, 0).getString("cred_user", null);
    }

    public static String savedPass(Context ctx) {
        String e = ctx.getSharedPreferences(PREFS_NAME, 0).getString("cred_pass", null);
        if (e == null) return null;
        // Returns null when the stored text is not valid Base64, as well as when nothing is
        // stored.
        try { return new String(Base64.decode(e, Base64.NO_WRAP)); }
        catch (Exception x) { return null; }
    }

    /** POST /api/login on a background thread with a JSON
     *  {username,password,device_id,device_name,app_version} body. */
    public static void login(final Context ctx, final String username, final String password,
                             final Cb cb) {
        // A new thread per call with no way to cancel it, so the callback can arrive after the
        // caller no longer needs it.
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("username", username);
                    body.put("password", password);
                    body.put("device_id", Device.id(ctx));
                    body.put("device_name", Device.name());
                    body.put("app_version", Device.appVersion(ctx));

                    HttpURLConnection conn = (HttpURLConnection)
                        new URL(BASE + "/api/login").openConnection();
                    conn.setRequestMethod("POST");
                    // A connect or read timeout throws, and the catch below reports it as
                    // "network".
                    conn.setConnectTimeout(12000);
                    conn.setReadTimeout(12000);
                    // Needed before getOutputStream so the request can carry the JSON body.
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    OutputStream os = conn.getOutputStream();
                    os.write(body.toString().getBytes("UTF-8"));
                    // Closing the stream finishes the body before getResponseCode sends the
                    // request and waits for the status.
                    os.close();

                    int code = conn.getResponseCode();
                    // getInputStream throws for statuses of 400 and above, so error bodies are
                    // read from getErrorStream; readAll turns a null stream into "".
                    String text = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                    // An empty or non-JSON body throws here and is reported as "network", even
                    // when the server did answer with an HTTP error.
                    JSONObject r = new JSONObject(text);

                    // Success needs both HTTP 200 and "ok": true; a 200 with ok false takes the
                    // failure branch.
                    if (code == 200 && r.optBoolean("ok")) {
                        // The isNull check matters because optString returns the text "null" for a
                        // JSON null, which would be saved as a real expiry.
                        saveSub(ctx, r.isNull("expiry") ? null : r.optString("expiry", null),
                            r.optString("plan", ""), r.optInt("graceDays", 7));
                        // The display name falls back to the username that was typed.
                        post(cb, true, r.optString("token"), r.optString("name", username), null);
                    } else {
                        String err = r.optString("error", "");
                        // Examples: {"error":"device_busy","message":"In use"} gives "busy:In
                        // use"; {"error":"bad_pass"} gives "bad_pass"; {} gives "Login failed".
                        String msg = r.optString("message", err.length() > 0 ? err : "Login failed");
                        post(cb, false, null, null,
                            "device_busy".equals(err) ? ("busy:" + msg) : msg);
                    }
                } catch (Exception e) {
                    post(cb, false, null, null, "network");
                }
            }
        }).start();
    }

    /** GET /api/validate with the token. Runs on a background thread. */
    public static void validate(final Context ctx, final String token, final Cb cb) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Token and device id are URL-encoded; the app version is appended as is.
                    String url = BASE + "/api/validate?token=" + URLEncoder.encode(token, "UTF-8")
                        + "&device_id=" + URLEncoder.encode(Device.id(ctx), "UTF-8")
                        + "&app_version=" + Device.appVersion(ctx);
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(9000);
                    conn.setReadTimeout(9000);
                    int code = conn.getResponseCode();
                    String text = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                    // Any status other than 200 starts out as "invalid"; the body may refine it
                    // below.
                    String err = code == 200 ? null : "invalid";
                    String name = "";
                    // The inner try means an unreadable body only loses the name and the busy
                    // message; the answer is still reported with its HTTP status instead of as
                    // "network".
                    try {
                        JSONObject r = new JSONObject(text);
                        name = r.optString("name", "");
                        if (code == 200) {
                            saveSub(ctx, r.isNull("expiry") ? null : r.optString("expiry", null),
                                r.optString("plan", ""), r.optInt("graceDays", 7));
                        } else if ("device_busy".equals(r.optString("error"))) {
                            // A device_busy error replaces "invalid" with a "busy:" message,
                            // falling back to a fixed text when the server sends none.
                            err = "busy:" + r.optString("message", "This account is in use on another device.");
                        }
                    } catch (Exception ignore) {}
                    // ok depends only on HTTP 200, and the token is passed back unchanged whether
                    // or not it was accepted.
                    post(cb, code == 200, token, name, err);
                } catch (Exception e) {
                    post(cb, false, token, null, "network");
                }
            }
        }).start();
    }

    /** Callback for a simple action (e.g. change password). */
    public interface SimpleCb {
        void result(boolean ok, String error); // error=null on success; "network" or a message on failure
    }

    /** POST /api/change-password. Uses the stored username and {username,password,newPassword,
     *  device_id}. On success re-saves the stored credential with the new password. */
    public static void changePassword(final Context ctx, final String currentPassword,
                                      final String newPassword, final SimpleCb cb) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String username = savedUser(ctx);
                    // Fails at once without a request when saveCreds never stored a username.
                    if (username == null) { postSimple(cb, false, "Not signed in"); return; }
                    JSONObject body = new JSONObject();
                    body.put("username", username);
                    body.put("password", currentPassword);
                    body.put("newPassword", newPassword);
                    body.put("device_id", Device.id(ctx));
                    HttpURLConnection conn = (HttpURLConnection)
                        new URL(BASE + "/api/change-password").openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(12000);
                    conn.setReadTimeout(12000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    OutputStream os = conn.getOutputStream();
                    os.write(body.toString().getBytes("UTF-8"));
                    os.close();
                    int code = conn.getResponseCode();
                    String text = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                    JSONObject r = new JSONObject(text);
                    // The stored password is replaced only after the server confirms, so savedPass
                    // keeps matching the server's password.
                    if (code == 200 && r.optBoolean("ok")) {
                        saveCreds(ctx, username, newPassword);
                        postSimple(cb, true, null);
                    } else {
                        // Unlike login, only the "error" field is used; a "message" field is
                        // ignored.
                        postSimple(cb, false, r.optString("error", "Couldn't change password"));
                    }
                } catch (Exception e) {
                    postSimple(cb, false, "network");
                }
            }
        }).start();
    }

    private static void postSimple(final SimpleCb cb, final boolean ok, final String error) {
        // Runs cb on the main thread, like post does for Cb.
        MAIN.post(new Runnable() { public void run() { cb.result(ok, error); } });
    }

    private static String readAll(InputStream in) throws Exception {
        // A response without a body has a null stream; returning "" then makes the JSON parse
        // fail.
        if (in == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        // The whole body is collected before decoding, so a multi-byte UTF-8 character split
        // across two 4096-byte reads still decodes correctly.
        return new String(bo.toByteArray(), "UTF-8");
    }

    private static void post(final Cb cb, final boolean ok, final String token,
                             final String name, final String error) {
        MAIN.post(new Runnable() {
            public void run() { cb.result(ok, token, name, error); }
        });
    }
}
