package com.draravex.exo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live TV from iptv-org's public data:
 *  - countries: api/countries.json ({code,name,flag}), each counted from api/channels.json
 *    (channels per country code); only countries that have channels are listed.
 *  - a country's channels: its M3U playlist iptv/countries/<code>.m3u.
 *
 * Network runs off the main thread; callbacks are posted to the main looper.
 * A non-empty result is kept and returned by the cache calls on the next visit.
 */
public final class IptvClient {
    public static final String BASE = System.getProperty("lotv.iptv", "https://iptv-org.github.io/");

    public static final class Country {
        public final String code, name, flag;
        public final int count;
        Country(String code, String name, String flag, int count) {
            this.code = code; this.name = name; this.flag = flag; this.count = count;
        }
    }

    public static final class Channel {
        public final String name, url, logo;
        /** Language name for the chips; "" when the playlist gives none. */
        public final String lang;
        Channel(String name, String url, String logo, String lang) {
            this.name = name; this.url = url; this.logo = logo; this.lang = lang;
        }
    }

    public interface CountriesCb { void onResult(List<Country> list, String error); }
    public interface ChannelsCb { void onResult(List<Channel> list, String error); }

    private static final String PREFS = "lotv";
    private static final String KEY_COUNTRIES = "iptv_countries";
    private static final String KEY_COUNTRY = "iptv_country_";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void fetchCountries(final Context ctx, final CountriesCb cb) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONArray channels = new JSONArray(MovieClient.download(BASE + "api/channels.json"));
                    Map<String, Integer> counts = new HashMap<String, Integer>();
                    for (int i = 0; i < channels.length(); i++) {
                        String cc = channels.getJSONObject(i).optString("country", "");
                        counts.put(cc, (counts.containsKey(cc) ? counts.get(cc) : 0) + 1);
                    }
                    JSONArray countries = new JSONArray(MovieClient.download(BASE + "api/countries.json"));
                    JSONArray kept = new JSONArray();
                    for (int i = 0; i < countries.length(); i++) {
                        JSONObject o = countries.getJSONObject(i);
                        Integer n = counts.get(o.optString("code"));
                        if (n == null) continue;
                        kept.put(new JSONObject().put("code", o.optString("code")).put("name", o.optString("name"))
                                .put("flag", o.optString("flag")).put("count", n));
                    }
                    final List<Country> list = parseCountries(kept.toString());
                    if (!list.isEmpty()) save(ctx, KEY_COUNTRIES, kept.toString());
                    MAIN.post(() -> cb.onResult(list.isEmpty() ? null : list, list.isEmpty() ? "No countries found." : null));
                } catch (Throwable e) {
                    MAIN.post(() -> cb.onResult(null, "offline"));
                }
            }
        }).start();
    }

    /** Last kept country list, or null. */
    public static List<Country> loadCountriesCache(Context ctx) {
        String raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_COUNTRIES, null);
        List<Country> list = raw == null ? null : parseCountries(raw);
        return list == null || list.isEmpty() ? null : list;
    }

    public static void fetchCountry(final Context ctx, final String code, final ChannelsCb cb) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String body = MovieClient.download(BASE + "iptv/countries/" + code.toLowerCase() + ".m3u");
                    final List<Channel> list = parseM3u(body);
                    if (!list.isEmpty()) save(ctx, KEY_COUNTRY + code, body);
                    MAIN.post(() -> cb.onResult(list.isEmpty() ? null : list, list.isEmpty() ? "No channels here." : null));
                } catch (Throwable e) {
                    MAIN.post(() -> cb.onResult(null, "offline"));
                }
            }
        }).start();
    }

    /** Last kept channel list of that country, or null. */
    public static List<Channel> loadCountryCache(Context ctx, String code) {
        String raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_COUNTRY + code, null);
        List<Channel> list = raw == null ? null : parseM3u(raw);
        return list == null || list.isEmpty() ? null : list;
    }

    private static void save(Context ctx, String key, String raw) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, raw).apply();
    }

    private static List<Country> parseCountries(String raw) {
        List<Country> out = new ArrayList<Country>();
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new Country(o.optString("code"), o.optString("name"), o.optString("flag"), o.optInt("count")));
            }
        } catch (Throwable ignore) { /* return what parsed so far */ }
        return out;
    }

    private static final Pattern ATTR = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    /** #EXTINF:-1 tvg-logo="…" tvg-language="…",Name  followed by the stream URL line. */
    private static List<Channel> parseM3u(String body) {
        List<Channel> out = new ArrayList<Channel>();
        String[] lines = body.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (!line.startsWith("#EXTINF")) continue;
            String logo = "", lang = "";
            // The name follows the first comma after the last quoted attribute.
            int comma = line.indexOf(',', Math.max(line.lastIndexOf('"'), 0));
            Matcher m = ATTR.matcher(comma < 0 ? line : line.substring(0, comma));
            while (m.find()) {
                if (m.group(1).equals("tvg-logo")) logo = m.group(2).trim();
                if (m.group(1).equals("tvg-language")) lang = m.group(2).split(";")[0].trim();
            }
            String name = comma < 0 ? "" : line.substring(comma + 1).trim();
            String url = "";
            for (int j = i + 1; j < lines.length && url.length() == 0; j++) {
                String next = lines[j].trim();
                if (next.startsWith("#EXTINF")) break;
                if (next.length() > 0 && !next.startsWith("#")) url = next;
            }
            if (url.length() == 0) continue;
            out.add(new Channel(name.length() > 0 ? name : "Channel", url, logo, lang));
        }
        return out;
    }

    private IptvClient() {}
}
