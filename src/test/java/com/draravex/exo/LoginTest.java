/*
 * Exercises the login screen from the user's side: what the form shows, what a successful sign-in
 * stores, the message shown for each kind of failed sign-in, where a relaunch leads with saved
 * credentials, a saved token alone or a rejected token, copying the device id, and the background
 * music. Each test relies on helpers and the shared context ctx inherited from AppHarness. Two
 * private helpers add what those lack: reading the activity's music player by reflection, and a
 * sign-in made under a second device id.
 */
package com.draravex.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaPlayer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppHarness {

    @Test public void launcherShowsTheLoginForm() {
        LoginActivity a = launch();
        assertNotNull(find(a, "Username"));
        assertNotNull(find(a, "Password"));
        assertNotNull(find(a, "LOGIN"));
        assertNotNull(find(a, "⬇  Download / Update app"));
        assertNotNull(find(a, "Device ID:  " + Device.id(a)));
    }

    @Test public void goodLoginKeepsSessionAndCredentials() {
        signIn("demo", "demo1234");
        assertNotNull(Auth.token(ctx));
        assertEquals("Demo Viewer", Auth.name(ctx));
        assertEquals("demo", Auth.savedUser(ctx));
        assertEquals("demo1234", Auth.savedPass(ctx));
    }

    @Test public void loginErrorsShowOnTheForm() throws Exception {
        LoginActivity a = launch();
        // No waitFor here: the empty-password message is expected to be on the form as soon as
        // submit returns.
        submit(a, "demo", "");
        assertNotNull(find(a, "Enter username and password"));

        submit(a, "demo", "wrong");
        waitFor(() -> find(a, "Wrong username or password.") != null);

        // The second sign-in uses a device id other than this device's, so the correct password
        // that follows is expected to be refused as in use.
        otherDeviceSignsIn("demo", "demo1234");
        submit(a, "demo", "demo1234");
        waitFor(() -> find(a, "This account is in use on another device.") != null);

        // The finally block turns offline mode back off even when the wait fails, so later steps
        // and tests are not left without a connection.
        offline(true);
        try {
            submit(a, "family", "family55");
            waitFor(() -> find(a, "Can't reach the server. Check your internet.") != null);
        } finally { offline(false); }
        // After all four failures, no activity may have been started and no token stored.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(Auth.token(ctx));
    }

    @Test public void relaunchSignsInAgainOrKeepsTheCachedSessionOffline() throws Exception {
        signIn("demo", "demo1234");
        next(launch(), MainActivity.class);

        // With no connection, a relaunch after a good sign-in still has to reach MainActivity, and
        // the saved username must survive it.
        offline(true);
        try {
            next(launch(), MainActivity.class);
        } finally { offline(false); }
        assertEquals("demo", Auth.savedUser(ctx));
    }

    @Test public void relaunchValidatesASavedToken() {
        signIn("family", "family55");
        // Removing the saved username and password leaves only the token, so reaching MainActivity
        // here proves the token alone is enough.
        ctx.getSharedPreferences("lotv_exo", 0).edit().remove("cred_user").remove("cred_pass").commit();
        next(launch(), MainActivity.class);

        // A token the server does not know must be cleared on launch, with the login form staying
        // up.
        ctx.getSharedPreferences("lotv_exo", 0).edit().putString("auth_token", "revoked").commit();
        LoginActivity a = launch();
        waitFor(() -> Auth.token(ctx) == null);
        assertNotNull(find(a, "LOGIN"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void tappingTheDeviceIdCopiesIt() {
        LoginActivity a = launch();
        String id = Device.id(a);
        click(a, "Device ID:");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Device ID copied", ShadowToast.getTextOfLatestToast());
        // A fresh launch must show the same id, so the id stays the same across launches.
        assertNotNull(find(launch(), "Device ID:  " + id));
    }

    @Test public void musicLoopsOnTheLoginScreenAndStopsOnLeaving() throws Exception {
        LoginActivity a = launch();
        MediaPlayer mp = bgm(a);
        assertTrue(mp.isPlaying());
        // Firing the completion listener stands in for the track ending; playback must still be
        // running afterwards.
        shadowOf(mp).invokeCompletionListener();
        assertTrue(mp.isPlaying());

        submit(a, "demo", "demo1234");
        next(a, MainActivity.class);
        // END means the player was released on leaving. The later null check shows the activity
        // still holds its BgmPlayer, but with no player inside it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertNull(bgm(a));
    }

    /**
     * Reads LoginActivity's private bgm field, then BgmPlayer's private mp field from that object.
     * mp is an instance field, so a null bgm would throw here rather than return null.
     */
    private static MediaPlayer bgm(LoginActivity a) throws Exception {
        java.lang.reflect.Field f = LoginActivity.class.getDeclaredField("bgm");
        f.setAccessible(true);
        java.lang.reflect.Field m = BgmPlayer.class.getDeclaredField("mp");
        m.setAccessible(true);
        return (MediaPlayer) m.get(f.get(a));
    }

    /** Another device signs in to the account, as a second TV would. */
    private static void otherDeviceSignsIn(String user, String pass) throws Exception {
        // setDoOutput makes this a POST. The body is built by concatenation with no escaping, so
        // user and pass must not contain quotes or backslashes.
        HttpURLConnection c = (HttpURLConnection) new URL(Auth.BASE + "/api/login").openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(("{\"username\":\"" + user + "\",\"password\":\"" + pass + "\",\"device_id\":\"tv-in-the-hall\"}").getBytes());
        }
        // A 200 with a non-empty body means the second device now holds the account.
        assertEquals(200, c.getResponseCode());
        assertFalse(c.getInputStream().readAllBytes().length == 0);
    }
}
