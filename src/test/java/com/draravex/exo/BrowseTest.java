package com.draravex.exo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The Movies and IPTV tabs. */
public class BrowseTest extends AppHarness {

    @Test public void moviesPageSearchAndShowTheirDetails() {
        MainActivity home = signIn("demo", "demo1234");
        click(home, "🎬  Movies");
        // 141 entries in the stand-in catalog, one of them untitled.
        waitFor(() -> find(home, "🎬  Movies   ·   140") != null);
        assertEquals(120, captions(home));
        click(home, "Show more  (20)");
        assertEquals(140, captions(home));
        assertNull(find(home, "Show more"));
        assertEquals(140, MovieClient.loadCache(ctx).size());

        search(home, "frozen");
        assertNotNull(find(home, "🎬  Movies   ·   10"));
        click(home, "The Frozen Harbor");
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertNotNull(find(dlg.getWindow().getDecorView(), "The Frozen Harbor"));
        assertNotNull(find(dlg.getWindow().getDecorView(), "Movie   ·   2003"));
    }

    private static int captions(MainActivity home) {
        int n = 0;
        for (TextView t : texts(home.getWindow().getDecorView())) {
            String s = t.getText().toString();
            if (s.startsWith("Movie  ·  ") || s.startsWith("TV  ·  ")) n++;
        }
        return n;
    }

    @Test public void iptvCountriesOpenToTheirChannelsAndPlay() {
        MainActivity home = signIn("demo", "demo1234");
        click(home, "🌍  IPTV");
        waitFor(() -> find(home, "🌍  Countries   ·   3") != null);
        assertNotNull(find(home, "🇱🇰"));
        assertNotNull(find(home, "4 channels"));
        assertNull(find(home, "Antarctica"));
        search(home, "lan");
        assertNotNull(find(home, "🌍  Countries   ·   1"));
        search(home, "");

        click(home, "Sri Lanka");
        waitFor(() -> find(home, "Sri Lanka   ·   4") != null);
        assertNotNull(find(home, "English  1"));
        assertNotNull(find(home, "Tamil  1"));
        click(home, "Sinhala  2");
        assertNotNull(find(home, "Sri Lanka   ·   Sinhala   ·   2"));
        search(home, "hill");
        assertNotNull(find(home, "Sri Lanka   ·   Sinhala   ·   1"));

        click(home, "Hill Country TV");
        Intent it = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), it.getComponent().getClassName());
        String url = server.base() + "/live/lk/hill-country.m3u8";
        assertEquals(url, it.getStringExtra("url"));
        assertArrayEquals(new String[]{url}, it.getStringArrayExtra("urls"));
        assertEquals(0, it.getIntExtra("index", -1));

        click(home, "←  Countries");
        assertNotNull(find(home, "🌍  Countries   ·   3"));
        click(home, "India");
        waitFor(() -> find(home, "India   ·   2") != null);
        home.onBackPressed();
        assertNotNull(find(home, "🌍  Countries   ·   3"));
        assertEquals(2, IptvClient.loadCountryCache(ctx, "IN").size());
    }
}
