package com.draravex.exo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppHarness {

    @Test public void channelsAreGroupedByCategoryWithTheirLogos() throws Exception {
        MainActivity home = signIn("demo", "demo1234");
        for (String row : new String[]{"Local   ·   3", "Tamil Entertainment   ·   2", "News   ·   2", "Hindi Entertainment   ·   1"}) {
            assertNotNull(row, find(home, row));
        }
        assertNotNull(find(home, "Markets & Business"));
        waitFor(() -> views(home.getWindow().getDecorView(), ImageView.class).stream()
                .filter(v -> v.getDrawable() != null && v.getTag() != null).count() >= 2);

        // Warm start: the cached list shows at once and stays while the site is unreachable.
        offline(true);
        try {
            MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertNotNull(find(again, "Local   ·   3"));
            Thread.sleep(300);
            waitFor(() -> true);
            assertNull(find(again, "No internet connection"));
        } finally { offline(false); }
    }

    @Test public void offlineScreenRetriesWhenTheSiteIsBack() throws Exception {
        Auth.saveSession(ctx, "old-token", "demo", "Demo Viewer");
        Auth.saveCreds(ctx, "demo", "demo1234");
        offline(true);
        MainActivity home;
        try {
            home = next(launch(), MainActivity.class);
            waitFor(() -> find(home, "No internet connection") != null);
            assertNotNull(find(home, "Please check your internet connection and try again."));
        } finally { offline(false); }
        click(home, "No internet connection");
        waitFor(() -> find(home, "Local   ·   3") != null);
        assertNull(find(home, "No internet connection"));

        // Auto-retry: the network callback reloads once the network is back.
        offline(true);
        MainActivity cold;
        try {
            ctx.getSharedPreferences("lotv", 0).edit().clear().commit();
            cold = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> find(cold, "No internet connection") != null);
        } finally { offline(false); }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(null);
        waitFor(() -> find(cold, "Local   ·   3") != null);
    }

    @Test public void languageChipsAndSearchNarrowTheChannels() {
        MainActivity home = signIn("demo", "demo1234");
        assertNotNull(find(home, "English  2"));
        click(home, "Tamil  2");
        assertNotNull(find(home, "Tamil Entertainment   ·   2"));
        assertNull(find(home, "Local   ·"));
        click(home, "All");
        assertNotNull(find(home, "Local   ·   3"));

        search(home, "NEWS");
        assertNotNull(find(home, "Search   ·   1 found"));
        assertNotNull(find(home, "World News 24"));
        search(home, "");
        assertNotNull(find(home, "Hindi Entertainment   ·   1"));
    }

    @Test public void aChannelPlaysAndTheQueueWrapsAround() throws Exception {
        MainActivity home = signIn("demo", "demo1234");
        click(home, "Lanka One");
        PlayerActivity player = next(home, PlayerActivity.class);
        assertEquals(Catalog.BASE + "watch.php?id=bG9jYWwtb25l", player.getIntent().getStringExtra("url"));
        VideoView video = views(player.getWindow().getDecorView(), VideoView.class).get(0);
        assertEquals(Catalog.BASE + "watch.php?id=bG9jYWwtb25l", shadowOf(video).getVideoURIString());
        assertNotNull(find(player, "Lanka One"));

        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertNotNull(find(player, "Filmy Gold"));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        assertNotNull(find(player, "Island TV"));
        // The page's dead id is replaced before the player gets the url.
        assertEquals(Catalog.BASE + "watch.php?id=ZXJnLA8vC1w=", shadowOf(video).getVideoURIString());
        assertEquals(Arrays.asList(Catalog.BASE + "watch.php?id=bG9jYWwtb25l"), WatchHistory.top(ctx, 1));

        shadowOf(video).getOnErrorListener().onError(null, 1, -1004);
        assertNotNull(find(player, "Can't play Island TV"));
        waitFor(() -> !server.events.isEmpty());
        JSONObject event = server.events.get(0);
        assertEquals("play_error", event.getString("event"));
        assertTrue(event.getString("detail").startsWith("Island TV " + Catalog.BASE + "watch.php?id=ZXJnLA8vC1w="));
    }

    @Test public void mostWatchedListsPlayedChannelsMostPlayedFirst() {
        WatchHistory.record(ctx, "http://elsewhere.example/gone");
        MainActivity home = signIn("demo", "demo1234");
        assertNull(find(home, "★  Most Watched"));
        click(home, "Tamil One");
        PlayerActivity player = next(home, PlayerActivity.class);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        player.finish();

        MainActivity again = next(launch(), MainActivity.class);
        waitFor(() -> find(again, "★  Most Watched   ·   2") != null);
        int first = indexOf(again, "Tamil One"), second = indexOf(again, "Vasantham Plus");
        assertTrue(first >= 0 && first < second && second < indexOf(again, "Local   ·   3"));
    }

    private static int indexOf(MainActivity home, String text) {
        List<android.widget.TextView> all = texts(home.getWindow().getDecorView());
        for (int i = 0; i < all.size(); i++) if (all.get(i).getText().toString().startsWith(text)) return i;
        return -1;
    }

    @Test public void resetPasswordChecksItsFieldsAndTheServersAnswer() {
        MainActivity home = signIn("demo", "demo1234");
        menu(home, "Reset password");
        Dialog dlg = ShadowDialog.getLatestDialog();
        EditText current = (EditText) find(dlg.getWindow().getDecorView(), "Current password");
        EditText fresh = (EditText) find(dlg.getWindow().getDecorView(), "New password (min 4)");
        Button change = ((androidx.appcompat.app.AlertDialog) dlg).getButton(android.app.AlertDialog.BUTTON_POSITIVE);

        change.performClick();
        assertEquals("Enter your current password", ShadowToast.getTextOfLatestToast());
        current.setText("demo1234");
        fresh.setText("abc");
        change.performClick();
        assertEquals("New password must be at least 4 characters", ShadowToast.getTextOfLatestToast());
        current.setText("wrong");
        fresh.setText("sunrise7");
        change.performClick();
        waitFor(() -> "Current password is wrong.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dlg.isShowing());

        current.setText("demo1234");
        change.performClick();
        waitFor(() -> "Password changed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dlg.isShowing());
        assertEquals("sunrise7", Auth.savedPass(ctx));
        next(launch(), MainActivity.class);
    }

    @Test public void signOutReturnsToTheFormWithTheSessionCleared() {
        MainActivity home = signIn("demo", "demo1234");
        menu(home, "Sign out");
        LoginActivity login = next(home, LoginActivity.class);
        assertNotNull(find(login, "LOGIN"));
        assertNull(Auth.token(ctx));
        assertNull(Auth.savedUser(ctx));
        assertTrue(home.isFinishing());
    }

    @Test public void powerButtonFinishesTheApp() {
        MainActivity home = signIn("demo", "demo1234");
        for (ImageView v : views(home.getWindow().getDecorView(), ImageView.class)) {
            if (v.isClickable()) { assertNotNull(v.getDrawable()); v.performClick(); }
        }
        assertTrue(home.isFinishing());
    }

    @Test public void reminderLineFollowsTheExpiryAndGracePeriod() {
        assertNull(reminder(null, 7));
        assertNull(reminder(10, 7));
        assertEquals("Gold  ·  ⚠ Expires in 2 days (" + day(2) + ") — please renew", reminder(2, 7));
        assertEquals("Gold  ·  ⚠ Expired " + day(-2) + "  ·  grace period: 5 days left", reminder(-2, 7));
        assertEquals("Gold  ·  ⚠ EXPIRED " + day(-10) + " — please renew", reminder(-10, 7));
    }

    private String reminder(Integer days, int grace) {
        Auth.saveSub(ctx, days == null ? null : iso(days, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), "Gold", grace);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.widget.TextView line = find(home, "Gold  ·  ");
        return line == null ? null : line.getText().toString();
    }

    private static String day(int days) { return iso(days, "yyyy-MM-dd"); }

    private static String iso(int days, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + days * 86_400_000L));
    }

    @Test public void homeScreenPingsThePresence() throws Exception {
        signIn("demo", "demo1234");
        waitFor(() -> !server.pings.isEmpty());
        JSONObject ping = server.pings.get(0);
        assertEquals(Auth.token(ctx), ping.getString("token"));
        assertEquals(Device.id(ctx), ping.getString("device_id"));
        assertTrue(ping.getBoolean("active"));
    }

    @Test public void updateWaitsForTheInstallPermissionThenGoesToTheInstaller() throws Exception {
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(false);
        LoginActivity a = launch();
        click(a, "⬇  Download / Update app");
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        assertEquals("package:com.draravex.exo", ask.getDataString());

        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        submit(a, "demo", "demo1234");
        MainActivity home = next(a, MainActivity.class);
        assertInstall(shadowOf(home).getNextStartedActivity());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(home).getNextStartedActivity());

        // With the permission already granted, the download goes straight to the installer.
        Auth.clear(ctx);
        LoginActivity b = launch();
        click(b, "⬇  Download / Update app");
        waitFor(() -> shadowOf(b).peekNextStartedActivity() != null);
        assertInstall(shadowOf(b).getNextStartedActivity());
    }

    private void assertInstall(Intent it) throws Exception {
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("application/vnd.android.package-archive", it.getType());
        assertEquals("content://com.draravex.exo.fileprovider/updates/lotv-latest.apk", it.getDataString());
        assertTrue((it.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/app/lotv-latest.apk")),
                ctx.getContentResolver().openInputStream(it.getData()).readAllBytes());
    }
}
