package com.draravex.exo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the movie catalog from the backend:
 * GET /api/movies, a JSON array of {t,y,tp,id,im}.
 *
 *  - tp  : "movie" | "tv"
 *  - id  : TMDB id
 *  - im  : IMDb id
 *  - y   : year
 *  - t   : title
 *
 * Network runs off the main thread; the callback is posted to the main looper.
 */
public final class MovieClient {
    public static final class Movie {
        public final String title, year, type, tmdb, imdb;
        Movie(String t, String y, String tp, String id, String im) {
            title = t; year = y; type = tp; tmdb = id; imdb = im;
        }
        public boolean isTv() { return "tv".equalsIgnoreCase(type); }
    }

    private static final String KEY = "movies_cache";
    private static final String PREFS = "lotv";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface Callback { void onResult(List<Movie> m, String err); }

    /** Fetch live; on failure reports "offline" with no list. */
    public static void fetch(final Context ctx, final Callback cb) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String body = download(Auth.BASE + "/api/movies");
                    List<Movie> list = parse(body);
                    // Only persist non-empty results, so an empty response
                    // does not replace the cached catalog.
                    if (!list.isEmpty()) saveRaw(ctx, body);
                    post(cb, list, list.isEmpty() ? "No movies yet." : null);
                } catch (Throwable e) {
                    post(cb, null, "offline");
                }
            }
        }).start();
    }

    /** Last cached catalog, or null if there is none. */
    public static List<Movie> loadCache(Context ctx) {
        try {
            String body = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
            if (body == null || body.length() == 0) return null;
            List<Movie> m = parse(body);
            return m.isEmpty() ? null : m;
        } catch (Throwable t) { return null; }
    }

    private static void saveRaw(Context ctx, String body) {
        try { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, body).apply(); }
        catch (Throwable ignore) {}
    }

    private static List<Movie> parse(String body) {
        List<Movie> out = new ArrayList<Movie>();
        try {
            JSONArray arr = new JSONArray(body);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String title = o.optString("t", "");
                if (title.length() == 0) continue;
                out.add(new Movie(title, o.optString("y", ""), o.optString("tp", "movie"),
                                  o.optString("id", ""), o.optString("im", "")));
            }
        } catch (Throwable ignore) { /* return what parsed so far */ }
        return out;
    }

    static String download(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(20000);
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        try {
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        } finally {
            in.close();
        }
        return new String(bos.toByteArray(), "UTF-8");
    }

    private static void post(final Callback cb, final List<Movie> m, final String err) {
        MAIN.post(new Runnable() { public void run() { cb.onResult(m, err); } });
    }

    private MovieClient() {}
}
