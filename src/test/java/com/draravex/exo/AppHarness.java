package com.draravex.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.StandInServer;

/** Runs the app from its launcher activity against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static StandInServer server;
    static int port;

    final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void standIn() throws Exception {
        if (server == null) {
            server = new StandInServer(0, Paths.get("stubs/data"), Files.createTempDirectory("stand").resolve("accounts.json"));
            server.pointAppHere();
            port = Integer.parseInt(server.base().replaceAll(".*:", ""));
        }
        server.reset();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** Makes every server address unreachable (true) or brings the server back on the same port. */
    static void offline(boolean off) throws Exception {
        if (off) server.stop();
        else server = new StandInServer(port, Paths.get("stubs/data"), Files.createTempDirectory("stand").resolve("accounts.json"));
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The activity the manifest names as the launcher. */
    LoginActivity launch() {
        Intent start = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(LoginActivity.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, start).setup().get();
    }

    /** Follows the activity's next started intent, which must open the given screen. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(screen, it).setup().get();
    }

    /** Types the credentials into the login form and presses LOGIN. */
    static void submit(LoginActivity a, String user, String pass) {
        View root = a.getWindow().getDecorView();
        ((EditText) find(root, "Username")).setText(user);
        ((EditText) find(root, "Password")).setText(pass);
        find(root, "LOGIN").performClick();
    }

    /** Signs in with a stand-in account and returns the home screen once its channels are shown. */
    MainActivity signIn(String user, String pass) {
        LoginActivity a = launch();
        submit(a, user, pass);
        MainActivity home = next(a, MainActivity.class);
        waitFor(() -> find(home, "Local   ·") != null);
        return home;
    }

    static TextView find(Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    /** The first shown TextView whose text (or hint) starts with the given text, or null. */
    static TextView find(View v, String text) {
        for (TextView t : texts(v)) {
            if (t.getText().toString().startsWith(text) || (t.getHint() != null && t.getHint().toString().equals(text))) return t;
        }
        return null;
    }

    static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    /** Types into the home screen's one search box. */
    static void search(MainActivity home, String text) {
        ((EditText) views(home.getWindow().getDecorView(), EditText.class).get(0)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the ☰ menu and picks an item. */
    static void menu(MainActivity home, String item) {
        click(home, "☰");
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        find(popup, item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity a, String text) {
        View v = find(a, text);
        assertNotNull("no view " + text, v);
        // A card's caption is not clickable itself: its parent card is.
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
