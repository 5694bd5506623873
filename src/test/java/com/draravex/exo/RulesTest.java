/*
 * Pins down behaviour of Catalog and WatchHistory on fixed input. Catalog parsing turns a channel
 * page into Channel objects. The checks cover grouping by category, language classification, list
 * equality and the channel cache, plus WatchHistory's ranking of watched ids. Tests that store
 * data go through the shared context ctx, and two of them write to the "lotv_exo" preferences
 * directly.
 */
package com.draravex.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules the channel list and the watch history rest on. */
public class RulesTest extends AppHarness {

    /**
     * Three cards and their expected results. The first has no heading before it and an empty
     * name, so it gets "Channel" and "Channels" and keeps its absolute href. The second has a
     * single-quoted class, entities in its name and a "/watch.php" href. That href ends up as
     * Catalog.BASE plus "watch.php…" with a changed id value and "&amp;" left as it is. The third
     * has a relative href with no slash.
     */
    private static final String PAGE = "<a href=\"http://cdn.example/free\" class=\"channel-card\"><img src=\"\"><div class=\"channel-name\"></div></a>"
            + "<h3 class=\"channel-category\"> Tamil Entertainment </h3>"
            + "<a href=\"/watch.php?id=ZXJnLA4ZC1w=&amp;x\" class='channel-card' tabindex=\"0\">\n <img alt='' src='l.png'>\n"
            + " <div class=\"channel-name\">Kids &amp; Tom&#039;s</div></a>"
            + "<h3 class=\"channel-category\">News</h3>"
            + "<a href=\"watch.php?id=2\" class=\"channel-card\"><img src=\"n.png\"><div class=\"channel-name\">Daily &quot;Now&quot;</div></a>";

    /**
     * The keySet order asserted below requires group to keep categories in the order they first
     * appear. parse(null) must give an empty list, not null.
     */
    @Test public void parseTakesTheNearestHeadingAndMendsTheLinks() {
        List<Catalog.Channel> list = Catalog.parse(PAGE);
        assertEquals(3, list.size());
        assertEquals("Channel", list.get(0).name);
        assertEquals("Channels", list.get(0).category);
        assertEquals("http://cdn.example/free", list.get(0).url);
        assertEquals("Kids & Tom's", list.get(1).name);
        assertEquals("Tamil Entertainment", list.get(1).category);
        assertEquals(Catalog.BASE + "watch.php?id=ZXJnLA8vC1w=&amp;x", list.get(1).url);
        assertEquals("l.png", list.get(1).logo);
        assertEquals("Daily \"Now\"", list.get(2).name);
        assertEquals(Catalog.BASE + "watch.php?id=2", list.get(2).url);
        assertEquals(Arrays.asList("Channels", "Tamil Entertainment", "News"), new ArrayList<>(Catalog.group(list).keySet()));
        assertTrue(Catalog.parse(null).isEmpty());
    }

    /**
     * A language word in the name wins over the category, in any letter case. "Sinhala Hits" under
     * "Tamil Entertainment" gives Sinhala. Only when the name decides nothing does the category
     * count: "Edutainment" and "Education" map to different languages. A null name with an
     * unmatched category gives "".
     */
    @Test public void languageComesFromTheNameBeforeTheCategory() {
        assertEquals("Tamil", Catalog.classifyLang("Vijay Super", "News"));
        assertEquals("Sinhala", Catalog.classifyLang("Sinhala Hits", "Tamil Entertainment"));
        assertEquals("Hindi", Catalog.classifyLang("HINDI Cinema", "Local"));
        assertEquals("Tamil", Catalog.classifyLang("Star", "Tamil Entertainment"));
        assertEquals("English", Catalog.classifyLang("Star", "Edutainment"));
        assertEquals("Sinhala", Catalog.classifyLang("Star", "Education"));
        assertEquals("", Catalog.classifyLang(null, "Sports"));
    }

    /**
     * The lists are equal only with the same length and, in order, the same url and name. A prefix
     * fails, null fails, and changing only the third channel's name fails.
     */
    @Test public void sameListComparesUrlsAndNamesInOrder() {
        List<Catalog.Channel> a = Catalog.parse(PAGE), b = Catalog.parse(PAGE);
        assertTrue(Catalog.sameList(a, b));
        assertFalse(Catalog.sameList(a, b.subList(0, 2)));
        assertFalse(Catalog.sameList(a, null));
        b.set(2, new Catalog.Channel("Daily Later", b.get(2).url, "", "News"));
        assertFalse(Catalog.sameList(a, b));
    }

    /**
     * Nothing saved and an empty list saved both read back as null. A real list comes back equal
     * under sameList, with category, lang and logo kept.
     */
    @Test public void channelCacheKeepsOnlyANonEmptyList() {
        assertNull(Catalog.loadCache(ctx));
        Catalog.saveCache(ctx, new ArrayList<>());
        assertNull(Catalog.loadCache(ctx));
        List<Catalog.Channel> list = Catalog.parse(PAGE);
        Catalog.saveCache(ctx, list);
        List<Catalog.Channel> back = Catalog.loadCache(ctx);
        assertTrue(Catalog.sameList(list, back));
        assertEquals("Tamil Entertainment", back.get(1).category);
        assertEquals("Tamil", back.get(1).lang);
        assertEquals("l.png", back.get(1).logo);
    }

    @Test public void topOrdersByCountThenRecencyUpToMax() throws Exception {
        // The ids "" and null are not counted, since top(5) returns only three ids. Counts are
        // a=2, b=2, c=1. a ranks ahead of b on the tie because it was recorded last. The 3 ms
        // sleeps give each record a distinct time so recency decides ties.
        for (String id : new String[]{"a", "b", "b", "c", "", null}) { WatchHistory.record(ctx, id); Thread.sleep(3); }
        WatchHistory.record(ctx, "a");
        assertEquals(Arrays.asList("a", "b", "c"), WatchHistory.top(ctx, 5));
        Thread.sleep(3);
        // c now has 2 and is the newest, so it leads; a beats b on recency, and the limit of 2
        // drops b.
        WatchHistory.record(ctx, "c");
        assertEquals(Arrays.asList("c", "a"), WatchHistory.top(ctx, 2));
        assertTrue(WatchHistory.top(ctx, 0).isEmpty());
        // A stored history that is not JSON must give an empty result rather than throw.
        ctx.getSharedPreferences("lotv_exo", 0).edit().putString("watch_hist", "not json").commit();
        assertTrue(WatchHistory.top(ctx, 5).isEmpty());
    }
}
