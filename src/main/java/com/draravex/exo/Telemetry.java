package com.draravex.exo;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fire-and-forget event reporter. Posts {token, device_id, app_version,
 * event, detail} to /api/clientlog on a background thread. Never throws;
 * a failed report is silently ignored.
 */
public final class Telemetry {

    private Telemetry() {}

    public static void report(final Context ctx, final String event, final String detail) {
        post(ctx, "/api/clientlog", "event", event, "detail", detail);
    }

    /** Posts {token, device_id, app_version} and the given name/value pairs to a backend path. */
    static void post(Context ctx, final String path, final Object... fields) {
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection c = null;
                try {
                    JSONObject o = new JSONObject();
                    o.put("token", Auth.token(app));
                    o.put("device_id", Device.id(app));
                    o.put("app_version", Device.appVersion(app));
                    for (int i = 0; i + 1 < fields.length; i += 2) o.put((String) fields[i], fields[i + 1]);
                    byte[] payload = o.toString().getBytes("UTF-8");
                    c = (HttpURLConnection) new URL(Auth.BASE + path).openConnection();
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(8000);
                    c.setRequestMethod("POST");
                    c.setRequestProperty("Content-Type", "application/json");
                    c.setDoOutput(true);
                    OutputStream os = c.getOutputStream();
                    os.write(payload);
                    os.close();
                    c.getResponseCode(); // flush; ignore the result
                } catch (Throwable ignore) {
                } finally {
                    try { if (c != null) c.disconnect(); } catch (Throwable ignore) {}
                }
            }
        }).start();
    }
}
