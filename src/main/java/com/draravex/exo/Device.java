package com.draravex.exo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * This device as the backend sees it: a stable id (the backend binds accounts to it),
 * its maker and model, and the app's version.
 */
public final class Device {

    private static final String PREFS_NAME = "lotv_exo";

    private Device() {}

    /** The system's ANDROID_ID, else a random id made once and kept in the preferences. */
    public static String id(Context ctx) {
        String id = null;
        try { id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); }
        catch (Throwable ignore) {}
        if (id != null && id.length() > 0) return id;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
        synchronized (Device.class) {
            id = prefs.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                prefs.edit().putString("device_id", id).apply();
            }
        }
        return id;
    }

    public static String name() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** versionName from the manifest; "" when it can't be read. */
    public static String appVersion(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Throwable t) { return ""; }
    }
}
