/*
 * Downloads the channel list page, pulls out category headings and channel cards with two regular
 * expressions, and hands the result to a main-thread callback. fetch runs download and then parse
 * on a worker thread and maps failures to one of two user messages. Each Channel works out its
 * language tag in its constructor through classifyLang. group, sameList and the SharedPreferences
 * cache work on the resulting lists. The cache stores only name, url, logo and category as
 * short-keyed JSON objects, so the language tag is worked out again on load.
 */
package com.draravex.exo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the channel list page and parses out the channel list from its HTML.
 */
public final class Catalog {

    /** The channel site; the system property lotv.channels points it elsewhere. */
    public static final String BASE = System.getProperty("lotv.channels", "https://watch.channels.example/");
    /**
     * Built by appending to BASE, so BASE must end with "/".
     */
    public static final String LIST_URL = BASE + "dont_share.php";
    // A plain browser UA string.
    public static final String UA = "Mozilla/5.0 (Linux; Android 14; SM-A366B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/148.0.0.0 Mobile Safari/537.36";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Catalog() {}

    public interface Callback {
        /** Runs on the main thread. channels is non-null on success; otherwise errMsg is set. */
        void onResult(List<Channel> channels, String errMsg);
    }

    public static final class Channel {
        public final String name;
        public final String url;
        public final String logo;
        public final String category;
        /** Display-only language tag (not stored in the cache): "Tamil" | "Sinhala" |
         *  "English" | "Hindi" | "". */
        public final String lang;
        /**
         * lang is computed here, so lists built by parse and by loadCache both get it.
         */
        Channel(String name, String url, String logo, String category) {
            this.name = name; this.url = url; this.logo = logo; this.category = category;
            this.lang = classifyLang(name, category);
        }
    }

    /** Display-only language tag from channel name + category. */
    static String classifyLang(String name, String category) {
        String n = name == null ? "" : name.toLowerCase();
        String c = category == null ? "" : category.toLowerCase();
        // Name checks come before category checks, so the name wins: "Vijay TV" under "English
        // Entertainment" gives "Tamil", and "Sinhala News" under "news" gives "Sinhala".
        if (n.contains("tamil") || n.contains("vasantham") || n.contains("shakthi") ||
            n.contains("nethra") || n.contains("jaya") || n.contains("vijay") || n.contains("kalaignar")) return "Tamil";
        if (n.contains("sinhala")) return "Sinhala";
        if (n.contains("hindi")) return "Hindi";
        // Category checks need the whole lowercased category to match exactly; a partial match
        // such as "tamil movies" falls through to "".
        if (c.equals("tamil entertainment")) return "Tamil";
        if (c.equals("hindi entertainment")) return "Hindi";
        if (c.equals("english entertainment") || c.equals("edutainment") || c.equals("news") || c.equals("special")) return "English";
        if (c.equals("local") || c.equals("education")) return "Sinhala";
        return "";
    }

    /** Downloads and parses the page on a background thread. */
    public static void fetch(final Callback cb) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String html = download(LIST_URL);
                    final List<Channel> list = parse(html);
                    // A page with no cards gives a non-null empty list together with a message, so
                    // callers see both set.
                    post(cb, list, list.isEmpty() ? "No channels found on the page." : null);
                } catch (Exception e) {
                    // InterruptedIOException also covers timeouts; other failures, such as the
                    // FileNotFoundException getInputStream throws for a 404, get the second
                    // message.
                    boolean offline = e instanceof UnknownHostException
                            || e instanceof ConnectException
                            || e instanceof SocketTimeoutException
                            || e instanceof SocketException
                            || e instanceof SSLException
                            || e instanceof InterruptedIOException;
                    post(cb, null, offline
                            ? "Please check your internet connection and try again."
                            : "Couldn't load channels. Please try again in a moment.");
                }
            }
        }).start();
    }

    /** Groups channels by category, preserving first-seen order (page order). */
    public static LinkedHashMap<String, List<Channel>> group(List<Channel> channels) {
        // A LinkedHashMap keeps categories in first-seen order; channels keep their list order
        // within each category.
        LinkedHashMap<String, List<Channel>> out = new LinkedHashMap<String, List<Channel>>();
        if (channels == null) return out;
        for (Channel c : channels) {
            List<Channel> arr = out.get(c.category);
            if (arr == null) { arr = new ArrayList<Channel>(); out.put(c.category, arr); }
            arr.add(c);
        }
        return out;
    }

    // <h3 class="channel-category">LABEL</h3>
    private static final Pattern CAT = Pattern.compile(
        "<h3[^>]*class=['\"]channel-category['\"][^>]*>([^<]+)", Pattern.CASE_INSENSITIVE);
    // <a href="URL" class="channel-card" ...>...<img src="LOGO" ...><div class="channel-name">NAME</div>
    private static final Pattern CARD = Pattern.compile(
        "<a\\s+href=['\"]([^'\"]+)['\"]\\s+class=['\"]channel-card['\"][^>]*>\\s*"
        + "<img[^>]*src=['\"]([^'\"]*)['\"][^>]*>\\s*"
        + "<div[^>]*class=['\"]channel-name['\"][^>]*>([^<]*)</div>",
        Pattern.CASE_INSENSITIVE);

    /** Pure parse step: each card takes the nearest preceding category heading. */
    static List<Channel> parse(String html) {
        List<Channel> out = new ArrayList<Channel>();
        if (html == null) return out;
        // Maps each heading's start offset to its label, sorted so floorEntry can find the nearest
        // preceding heading.
        TreeMap<Integer, String> byOffset = new TreeMap<Integer, String>();
        Matcher mc = CAT.matcher(html);
        while (mc.find()) byOffset.put(mc.start(), mc.group(1).trim());

        // A card matches only when href comes before class in the anchor and the img and name div
        // follow with nothing but whitespace between them.
        Matcher m = CARD.matcher(html);
        while (m.find()) {
            String href = m.group(1).trim();
            String img = m.group(2).trim();
            String name = decode(m.group(3).trim());
            // The regex requires at least one character, so only an href made entirely of
            // whitespace becomes empty after trim.
            if (href.length() == 0) continue;
            // Relative links are joined to BASE after dropping one leading slash: "/play.php?x=1"
            // becomes BASE + "play.php?x=1"; the "http" prefix check also accepts "https".
            if (!href.startsWith("http")) href = BASE + href.replaceFirst("^/", "");
            href = fixDeadId(href);
            // With headings at offsets 100 and 900, a card at 500 takes the heading at 100; cards
            // before any heading get "Channels".
            Map.Entry<Integer, String> cat = byOffset.floorEntry(m.start());
            out.add(new Channel(name.length() > 0 ? name : "Channel", href,
                    img, cat != null ? cat.getValue() : "Channels"));
        }
        return out;
    }

    /** Replaces one fixed id in the URL with another. Literal, case-sensitive; every occurrence is replaced. */
    private static String fixDeadId(String url) {
        final String dead = "id=ZXJnLA4ZC1w=";
        final String alive = "id=ZXJnLA8vC1w=";
        // Only the exact text, including its "id=" prefix, is matched.
        return url.contains(dead) ? url.replace(dead, alive) : url;
    }

    private static String decode(String s) {
        // "&amp;" is replaced first, so "&amp;lt;" turns into "&lt;" and then into "<".
        return s.replace("&amp;", "&").replace("&#039;", "'").replace("&#39;", "'")
                .replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ");
    }

    static String download(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        // Java's HttpURLConnection follows redirects only within the same protocol, not from http
        // to https or back.
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("User-Agent", UA);
        conn.setRequestProperty("Referer", LIST_URL);
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*");
        // A status of 400 or more throws here, and fetch's catch reports it.
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        } finally {
            // Closes the stream even when a read throws.
            in.close();
        }
        return new String(bo.toByteArray(), "UTF-8");
    }

    private static void post(final Callback cb, final List<Channel> channels, final String err) {
        MAIN.post(new Runnable() {
            public void run() { cb.onResult(channels, err); }
        });
    }

    /**
     * A different preferences file from the account data, so the cache survives an account clear.
     */
    private static final String PREFS = "lotv";
    private static final String KEY = "catalog_cache";

    /** The last saved list. null when never saved or empty. */
    public static List<Channel> loadCache(Context ctx) {
        // Any failure, such as corrupt JSON, returns null as if no cache were saved.
        try {
            String raw = ctx.getSharedPreferences(PREFS, 0).getString(KEY, null);
            if (raw == null || raw.length() == 0) return null;
            JSONArray arr = new JSONArray(raw);
            List<Channel> out = new ArrayList<Channel>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                // Missing keys read as "" through optString, so every field of a loaded Channel is
                // non-null.
                JSONObject o = arr.getJSONObject(i);
                out.add(new Channel(o.optString("n"), o.optString("u"),
                        o.optString("l"), o.optString("c")));
            }
            // An empty array is reported as null, the same as no cache.
            return out.isEmpty() ? null : out;
        } catch (Throwable ignore) { return null; }
    }

    /** Persist a non-empty list. */
    public static void saveCache(Context ctx, List<Channel> channels) {
        // Empty or null lists are not saved, so an earlier cache stays in place.
        if (channels == null || channels.isEmpty()) return;
        try {
            JSONArray arr = new JSONArray();
            for (Channel c : channels) {
                JSONObject o = new JSONObject();
                o.put("n", c.name); o.put("u", c.url); o.put("l", c.logo); o.put("c", c.category);
                arr.put(o);
            }
            ctx.getSharedPreferences(PREFS, 0).edit().putString(KEY, arr.toString()).apply();
        } catch (Throwable ignore) {}
    }

    /** True when two lists have the same size and the same url/name in order. */
    public static boolean sameList(List<Channel> a, List<Channel> b) {
        // Returns false when either list is null, even when both are.
        if (a == null || b == null || a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            Channel x = a.get(i), y = b.get(i);
            // Logo and category are not compared, so a change only to those counts as the same
            // list.
            if (!(x.url.equals(y.url) && x.name.equals(y.name))) return false;
        }
        return true;
    }
}
