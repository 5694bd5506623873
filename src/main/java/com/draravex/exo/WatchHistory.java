/*
 * Keeps a per-id open count and last-open time as one JSON string in private SharedPreferences and
 * reads it back either as a ranked id list or as a full map. record rewrites the whole object on
 * each call, while top and all each parse the stored string on their own. Any parse or storage
 * failure is swallowed: record then leaves storage unchanged, top returns an empty list, and all
 * returns whatever entries it had already collected.
 */
package com.draravex.exo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * On-device watch history: counts how often each title was opened and when it
 * was last opened.
 *
 * Stored locally, keyed by item id. Model:
 * {@code {"<id>":{"c":<count>,"t":<lastEpochMs>}}}.
 */
public final class WatchHistory {

    private static final String PREFS_NAME = "lotv_exo";
    private static final String HISTORY_KEY = "watch_hist";

    private WatchHistory() {
    }

    /** Open a title: bump its count and stamp the time. */
    public static void record(Context context, String id) {
        // A null or empty id is ignored, so no entry is ever stored under an empty key.
        if (id == null || id.length() == 0) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A missing key defaults to an empty object, so the first call starts fresh.
            JSONObject state = new JSONObject(prefs.getString(HISTORY_KEY, "{}"));
            JSONObject entry = state.optJSONObject(id);
            if (entry == null) entry = new JSONObject();
            // An existing count of 2 becomes 3; a new entry starts at 1.
            entry.put("c", entry.optInt("c", 0) + 1);
            entry.put("t", System.currentTimeMillis());
            state.put(id, entry);
            // The full object is written back, and apply persists it asynchronously.
            prefs.edit().putString(HISTORY_KEY, state.toString()).apply();
        } catch (Throwable ignored) {
        }
    }

    /** Ids the user engages with most: count desc, ties broken by recency. */
    public static List<String> top(Context context, int max) {
        List<String> ids = new ArrayList<String>();
        try {
            JSONObject state = new JSONObject(
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(HISTORY_KEY, "{}"));
            List<String[]> rows = new ArrayList<String[]>();
            Iterator<String> keys = state.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                JSONObject entry = state.optJSONObject(id);
                if (entry == null) continue;
                // Count and time are kept as strings in each row and parsed back by the
                // comparator.
                rows.add(new String[]{id, String.valueOf(entry.optInt("c", 0)), String.valueOf(entry.optLong("t", 0))});
            }
            Collections.sort(rows, new Comparator<String[]>() {
                @Override
                public int compare(String[] a, String[] b) {
                    int countA = Integer.parseInt(a[1]);
                    int countB = Integer.parseInt(b[1]);
                    // Higher counts sort first; counts 5 and 2 put the 5 ahead.
                    if (countB != countA) return countB - countA;
                    // With equal counts, the later timestamp sorts first.
                    return Long.compare(Long.parseLong(b[2]), Long.parseLong(a[2]));
                }
            });
            // A max of zero or less yields an empty list.
            for (int i = 0; i < rows.size() && i < max; i++) ids.add(rows.get(i)[0]);
        } catch (Throwable ignored) {
        }
        return ids;
    }

    /**
     * Full watch model — every id the user ever opened, with its count and last
     * time: {@code id -> {count, lastEpochMs}}.
     */
    public static Map<String, long[]> all(Context context) {
        Map<String, long[]> model = new HashMap<String, long[]>();
        try {
            JSONObject state = new JSONObject(
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(HISTORY_KEY, "{}"));
            Iterator<String> keys = state.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                JSONObject entry = state.optJSONObject(id);
                if (entry == null) continue;
                // Index 0 holds the count widened to long and index 1 the last time, with missing
                // fields read as 0.
                model.put(id, new long[]{entry.optInt("c", 0), entry.optLong("t", 0)});
            }
        } catch (Throwable ignored) {
        }
        return model;
    }
}
