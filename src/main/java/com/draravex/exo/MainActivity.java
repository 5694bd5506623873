package com.draravex.exo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Home screen with three modes: local channel grid, movie gallery and the IPTV
 * country browser, all filtered by one shared search box. Clicking a channel
 * card opens PlayerActivity.
 */
public class MainActivity extends AppCompatActivity {

    static final int BG = 0xFF000000;
    static final int SURFACE = 0xFF181818;     // #181818
    static final int SURFACE_HI = 0xFF2B2B2B;  // #2B2B2B
    static final int ACCENT = 0xFFE50914;      // #E50914
    static final int TEXT = 0xFFFFFFFF;
    static final int DIM = 0xFFB3B3B3;

    private LinearLayout header;
    private final Handler scrollH = new Handler();

    // Brings the header back a while after the user scrolled it away.
    private final Runnable showHeaderOnStop = new Runnable() {
        @Override public void run() { setHeaderVisible(true); }
    };
    private TextView settingsBtn;
    private LinearLayout contentArea;
    private TextView statusView;
    private LoadingView loading;
    private OfflineView offlineView;
    private LinkedHashMap<String, List<Catalog.Channel>> grouped = new LinkedHashMap<>();
    private final List<Catalog.Channel> allChannels = new ArrayList<>();
    private String[] chNames = new String[0];
    private String[] chUrls = new String[0];
    private String[] chLogos = new String[0];

    static final String ALL = "All Channels";
    private String selected = ALL;
    private boolean isTv = false;   // leanback TV device vs phone/tablet

    // ---- Mode: Local | Movies | IPTV ---------------------------------------
    static final int MODE_CHANNELS = 0;
    static final int MODE_MOVIES = 1;
    static final int MODE_IPTV = 2;   // Live TV (iptv-org)

    private int mode = MODE_CHANNELS;
    private TextView tabChannels, tabMovies, tabIptv;
    private final List<MovieClient.Movie> allMovies = new ArrayList<>();
    private boolean moviesLoaded = false;
    private boolean moviesLoading = false;
    private int movieLimit = 120;            // "Show more" paging

    // ---- IPTV (iptv-org) ------------------------------------------------
    private final List<IptvClient.Country> iptvCountries = new ArrayList<>();
    private final List<IptvClient.Channel> iptvChannels = new ArrayList<>();
    private boolean iptvCountriesLoaded = false;
    private boolean iptvLoading = false;
    private String iptvCode = null;          // open country (null = country list)
    private String iptvCountryName = null;
    private List<IptvClient.Channel> iptvShown = null;  // currently rendered list
    private String iptvTag = null;           // selected language tag, null = All
    private String localLang = null;          // selected language tag on local-channels view, null = All

    // ---- Presence heartbeat ---------------------------------------------
    // Pings once a minute while the screen is resumed.
    private final Handler beat = new Handler();
    private final Runnable beatTask = new Runnable() {
        @Override public void run() {
            Updater.ping(MainActivity.this, true);
            // Re-posts itself, so it pings once a minute until onPause removes it.
            beat.postDelayed(this, 60_000);
        }
    };

    // ---- Search ---------------------------------------------------------
    // One search box at the top filters whatever the active view shows:
    // channels by name, movies by title, IPTV countries or a country's
    // channels. "Show more" pages the grids 120 at a time.
    private EditText searchBox;
    private TextWatcher searchWatcher;
    private ConnectivityManager.NetworkCallback offlineCb;   // auto-retry when network returns

    // ---- launch ----------------------------------------------------------

    // dp -> px.
    private int dp(int v) {
        // Example: at density 2.0, dp(14) = 28 px; at density 1.5, dp(7) = round(10.5) = 11 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        isTv = computeIsTv();
        // Keep the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        StartupSound.playOnce();

        FrameLayout root = new FrameLayout(this);
        root.setBackground(Ui.screenBg());

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);

        // ---- header ------------------------------------------------------
        // Row 1: the search field + ☰ settings menu + power button.
        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setPadding(dp(14), dp(10), dp(14), dp(8));

        // ONE search box for the whole app. It is not focusable by the D-pad,
        // so the remote never raises the keyboard unasked; touch can still
        // focus it. The filter fires live on every keystroke.
        searchBox = new EditText(this);
        searchBox.setHint("Search channels…");
        searchBox.setSingleLine(true);
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT);
        searchBox.setTextColor(TEXT);
        searchBox.setHintTextColor(DIM);
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        searchBox.setPadding(dp(14), dp(9), dp(14), dp(9));
        searchBox.setBackground(Ui.focusable(this, 16));
        searchBox.setFocusable(false);
        // Focusable-in-touch-mode also makes a view D-pad focusable, so only a touch turns it on.
        searchBox.setOnTouchListener((v, e) -> { v.setFocusableInTouchMode(true); return false; });
        searchWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // Every keystroke resets paging to 120 and rebuilds the whole active view.
            public void afterTextChanged(Editable e) { movieLimit = 120; applyView(); }
        };
        searchBox.addTextChangedListener(searchWatcher);
        LinearLayout.LayoutParams sbLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        sbLp.rightMargin = dp(10);
        searchRow.addView(searchBox, sbLp);

        // ☰ settings dropdown
        settingsBtn = pill("☰", () -> showSettingsMenu(settingsBtn));
        settingsBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        settingsBtn.setPadding(dp(18), dp(6), dp(18), dp(8));
        searchRow.addView(settingsBtn);

        // Exit button — a round red power icon that closes the app completely.
        ImageView powerBtn = new ImageView(this);
        powerBtn.setImageResource(R.drawable.ic_power);
        powerBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        powerBtn.setPadding(dp(11), dp(11), dp(11), dp(11));
        final GradientDrawable powerN = powerBg(false);
        final GradientDrawable powerF = powerBg(true);
        powerBtn.setBackground(powerN);
        powerBtn.setClickable(true); powerBtn.setFocusable(true);
        Ui.elevate(powerBtn, 4);
        powerBtn.setOnFocusChangeListener((v, has) -> {
            v.setBackground(has ? powerF : powerN);
            v.animate().scaleX(has ? 1.08f : 1f).scaleY(has ? 1.08f : 1f).setDuration(120).start();
        });
        powerBtn.setOnClickListener(v -> exitApp());
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(dp(48), dp(48));
        pLp.leftMargin = dp(10);
        powerBtn.setLayoutParams(pLp);
        searchRow.addView(powerBtn);

        header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.addView(searchRow);

        // Row 2: the three mode tabs.
        LinearLayout tabRow = new LinearLayout(this);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        tabRow.setPadding(dp(12), dp(2), dp(12), dp(6));
        tabChannels = tabButton("📺  Local", MODE_CHANNELS);
        tabMovies  = tabButton("🎬  Movies", MODE_MOVIES);
        tabIptv     = tabButton("🌍  IPTV", MODE_IPTV);
        // Equal-weight tabs side by side.
        LinearLayout.LayoutParams cL = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        cL.rightMargin = dp(6);
        LinearLayout.LayoutParams mL = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        mL.rightMargin = dp(6);
        LinearLayout.LayoutParams iL = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tabRow.addView(tabChannels, cL);
        tabRow.addView(tabMovies, mL);
        tabRow.addView(tabIptv, iL);
        header.addView(tabRow);
        updateTabs();

        // Subscription expiry line (renew reminder). Shown only once the plan
        // has expired (with the grace days left, if any) or expires within
        // 3 days.
        {
            // With no expiry stored, no reminder line is added at all.
            String exp = Auth.expiry(this);
            if (exp != null) {
                int grace = Auth.graceDays(this);
                // Shows only the date part of the timestamp; a shorter string is shown whole.
                String d = exp.length() >= 10 ? exp.substring(0, 10) : exp;   // YYYY-MM-DD
                String msg = null; int col = SURFACE_HI;
                long expMs = expiryMs(exp);
                long nowMs = System.currentTimeMillis();
                if (expMs > 0 && expMs <= nowMs) {
                    // Expired: still inside the grace period -> warn + the days
                    // left to recharge; grace over -> ask to renew.
                    long graceLeft = (long) Math.ceil((expMs + grace * 86_400_000L - nowMs) / 86_400_000.0);
                    if (graceLeft > 0) {
                        msg = "⚠ Expired " + d + "  ·  grace period: " + graceLeft + " day" + (graceLeft == 1 ? "" : "s") + " left";
                        col = ACCENT;
                    } else {
                        msg = "⚠ EXPIRED " + d + " — please renew"; col = ACCENT;
                    }
                } else {
                    // Rounded up, so 2.1 days left shows as 3 and still warns, and 0.2 days left
                    // shows as 1.
                    long left = (long) Math.ceil((expMs - nowMs) / 86_400_000.0);
                    if (left <= 3) { msg = "⚠ Expires in " + left + " day" + (left == 1 ? "" : "s") + " (" + d + ") — please renew"; col = 0xFFFFB300; }
                    else { col = DIM; }
                }
                // Plans with more than 3 days left get no line; col is only used when a message
                // exists.
                if (msg != null) {
                    String plan = Auth.plan(this);
                    TextView renew = new TextView(this);
                    renew.setText((plan != null && plan.length() > 0 ? plan + "  ·  " : "") + msg);
                    renew.setTextColor(col);
                    renew.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    renew.setPadding(dp(16), 0, dp(16), dp(6));
                    header.addView(renew);
                }
            }
        }

        column.addView(header);

        ScrollView scroll = new ScrollView(this);
        // Don't clip, so a focused card's scale and elevation can draw fully.
        scroll.setClipChildren(false);
        scroll.setClipToPadding(false);
        contentArea = new LinearLayout(this);
        contentArea.setOrientation(LinearLayout.VERTICAL);
        contentArea.setPadding(0, 0, 0, dp(28));
        contentArea.setClipChildren(false);
        scroll.addView(contentArea);
        column.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Hide the search+tab header when the user scrolls down, restore it at
        // the top. Every scroll-down also arms a 5s timer that brings the
        // header back on its own.
        scroll.setOnScrollChangeListener((v, sx, sy, oldX, oldY) -> {
            // Within 8dp of the top the header is always restored and any pending restore is
            // cancelled.
            if (sy <= dp(8)) { scrollH.removeCallbacks(showHeaderOnStop); setHeaderVisible(true); return; }
            // Changes of 2 px or less are ignored. Any larger movement, up or down, hides the
            // header.
            if (Math.abs(sy - oldY) <= 2) return;          // ignore micro jitter
            setHeaderVisible(false);                        // slide up immediately
            // Removing before posting keeps a single pending restore, so each new movement
            // restarts the full 5 s.
            scrollH.removeCallbacks(showHeaderOnStop);      // restart the 5s countdown
            scrollH.postDelayed(showHeaderOnStop, 5000);
        });

        root.addView(column, new FrameLayout.LayoutParams(-1, -1));

        // status / loading overlay (centered)
        statusView = new TextView(this);
        statusView.setTextColor(DIM);
        statusView.setGravity(Gravity.CENTER);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        root.addView(statusView, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        loading = new LoadingView(this);
        loading.setVisibility(View.GONE);
        root.addView(loading, new FrameLayout.LayoutParams(-1, -1));

        // full-screen OFFLINE / retry state
        offlineView = new OfflineView(this);
        offlineView.setVisibility(View.GONE);
        // Retry runs the full loadCatalog, which hides this screen and drops the network callback
        // before fetching.
        offlineView.setOnRetry(this::loadCatalog);
        root.addView(offlineView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        setContentView(root);
        loadCatalog();
    }

    // ---- catalog ----------------------------------------------------------

    private void loadCatalog() {
        statusView.setVisibility(View.GONE);
        offlineView.setVisibility(View.GONE);     // retry -> hide the offline screen…
        stopAutoRetry();                          // …and stop listening for network
        selected = ALL;

        // 1) INSTANT: paint the persisted channel list immediately (warm launch).
        List<Catalog.Channel> cached = Catalog.loadCache(this);
        // An empty cache counts as no cache: the spinner shows, and a failed fetch then leads to
        // the offline screen.
        boolean hadCache = cached != null && !cached.isEmpty();
        if (hadCache) {
            renderChannels(cached);
        } else {
            contentArea.removeAllViews();
            loading.setStatus("Loading channels…");
            loading.setVisibility(View.VISIBLE);
        }

        // 2) QUIET REFRESH: fetch the list. If it can't be reached and there is
        //    no cache -> the full OFFLINE screen with a retry, which also
        //    reloads once the network returns. If it succeeds and differs from
        //    what's on screen, repaint once.
        Catalog.fetch(new Catalog.Callback() {
            @Override public void onResult(List<Catalog.Channel> list, String error) {
                loading.setVisibility(View.GONE);
                // A successful but empty list is handled like a failure.
                if (error == null && list != null && !list.isEmpty()) {
                    stopAutoRetry();
                    Catalog.saveCache(MainActivity.this, list);     // cache the fresh catalog
                    // Only repaint if it's actually different from what's showing.
                    if (!Catalog.sameList(list, allChannels)) renderChannels(list);
                } else if (!hadCache) {
                    // With a cached list on screen, fetch errors stay silent. The offline screen
                    // appears only when there is nothing else to show.
                    offlineView.setMessage(error == null ? "No channels found. Please try again." : error);
                    offlineView.setVisibility(View.VISIBLE);
                    offlineView.bringToFront();
                    autoRetryWhenOnline();
                }
            }
        });
    }

    private void renderChannels(List<Catalog.Channel> list) {
        contentArea.removeAllViews();   // always drop whatever is on screen so two
        // listings can never stack.
        grouped = Catalog.group(list);
        allChannels.clear();
        allChannels.addAll(list);     // searchable/groupable local list
        // These three arrays run parallel to allChannels, index for index. Channel cards look up
        // the tapped URL in chUrls and hand all three arrays to the player.
        chNames = new String[allChannels.size()];
        chUrls  = new String[allChannels.size()];
        chLogos = new String[allChannels.size()];
        for (int i = 0; i < allChannels.size(); i++) {
            chNames[i] = allChannels.get(i).name;
            chUrls[i] = allChannels.get(i).url;
            chLogos[i] = allChannels.get(i).logo;
        }
        applyView();   // honors any active search
        // Land focus on the first channel once the new cards exist, so a TV
        // user never sits with idle focus.
        contentArea.post(this::focusFirstCard);
    }

    // Search box + mode-specific live filter:
    //   Movies (MODE_MOVIES)     -> title match over the loaded movie list.
    //   IPTV (MODE_IPTV)         -> countries, or the open country's channels.
    //   Local + search text      -> flat match list (name contains text).
    //   Local + empty            -> grouped channel grids.
    private void applyView() {
        // Trimmed and lower-cased once here. Every filter below compares lower-cased names with
        // contains, so search is a case-insensitive substring match.
        final String q = searchBox.getText().toString().trim().toLowerCase();
        if (mode == MODE_MOVIES) { renderMovies(q); return; }      // Movies handles its own search + grid
        if (mode == MODE_IPTV)   { renderIptv(q); return; }          // IPTV handles its own search + grid
        // Any search text on the Local view bypasses groups, language chips and Most Watched.
        if (q.length() > 0) renderSearch(q);
        else renderContent();
    }

    // ---- mode tabs (Local | Movies | IPTV) --------------------------------

    private TextView tabButton(String label, final int m) {
        TextView b = new TextView(this);
        b.setText(label);
        b.setGravity(Gravity.CENTER);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        b.setPadding(dp(10), dp(10), dp(10), dp(10));
        b.setFocusable(true); b.setClickable(true);
        b.setOnClickListener(v -> setMode(m));
        b.setOnFocusChangeListener((v, has) -> {
            v.animate().scaleX(has ? 1.05f : 1f).scaleY(has ? 1.05f : 1f).setDuration(100).start();
            styleTab((TextView) v, m == mode, has);
        });
        return b;
    }

    private void updateTabs() {
        if (tabChannels != null) styleTab(tabChannels, mode == MODE_CHANNELS, tabChannels.hasFocus());
        if (tabMovies != null) styleTab(tabMovies, mode == MODE_MOVIES, tabMovies.hasFocus());
        if (tabIptv != null) styleTab(tabIptv, mode == MODE_IPTV, tabIptv.hasFocus());
    }

    private void styleTab(TextView b, boolean active, boolean focused) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(20));
        g.setColor(active ? ACCENT : 0xFF1C1C1F);      // active brand red, inactive dark gray
        if (focused) g.setStroke(dp(2), TEXT);
        else if (!active) g.setStroke(dp(1), 0x33FFFFFF);  // inactive = clearly-a-button outline
        b.setBackground(g);
        b.setTextColor((active || focused) ? TEXT : DIM);
    }

    private void setMode(int m) {
        if (mode == m) return;
        mode = m;
        movieLimit = 120;
        // Resetting iptvCode also makes any country fetch still in flight drop its result.
        if (m == MODE_IPTV) iptvCode = null;   // each IPTV entry starts at the country list
        searchBox.setHint(m == MODE_MOVIES ? "Search movies…"
                : m == MODE_IPTV ? "Search countries…" : "Search channels…");
        updateTabs();
        setHeaderVisible(true);         // a fresh view = fresh chance to see the header
        // The watcher is detached while the box is cleared, so clearing doesn't trigger its own
        // render. The branch below renders exactly once.
        searchBox.removeTextChangedListener(searchWatcher);
        searchBox.setText("");
        searchBox.addTextChangedListener(searchWatcher);
        // First visit to Movies or IPTV starts the loader, which renders on its own once data is
        // there; later visits just re-render.
        if (m == MODE_MOVIES && !moviesLoaded) loadMovies();
        else if (m == MODE_IPTV && !iptvCountriesLoaded) loadIptvCountries();
        else applyView();
    }

    // ---- movies -----------------------------------------------------------

    private void loadMovies() {
        // Re-entry guard: a call while a fetch is running does nothing. Cleared only in the fetch
        // callback.
        if (moviesLoading) return;
        moviesLoading = true;

        // 1) INSTANT: paint the last movie set immediately (warm launch).
        List<MovieClient.Movie> cached = MovieClient.loadCache(this);
        boolean hadCache = cached != null && !cached.isEmpty();
        if (hadCache) {
            // Cached movies count as loaded, so a later failed fetch keeps showing them instead of
            // the error row.
            allMovies.clear(); allMovies.addAll(cached); moviesLoaded = true;
            if (mode == MODE_MOVIES) applyView();
        } else {
            contentArea.removeAllViews();
            loading.setStatus("Loading movies…");
            loading.setVisibility(View.VISIBLE);
        }

        // 2) QUIET REFRESH: pull a fresh list in the background and repaint
        //    while the Movies tab is open.
        MovieClient.fetch(this, new MovieClient.Callback() {
            @Override public void onResult(List<MovieClient.Movie> list, String error) {
                moviesLoading = false;
                loading.setVisibility(View.GONE);
                if (list != null && !list.isEmpty()) {
                    allMovies.clear(); allMovies.addAll(list); moviesLoaded = true;
                    if (mode == MODE_MOVIES) applyView();
                } else if (!moviesLoaded && mode == MODE_MOVIES) {
                    contentArea.removeAllViews();
                    contentArea.addView(rowTitle("Movies couldn't load. Please try again."));
                }
            }
        });
    }

    /* Movies: a FLAT poster grid.
     *   - Empty search -> every loaded movie, with a count + "Show more" paging.
     *   - Any text      -> search-by-title across that same list. */
    private void renderMovies(String q) {
        contentArea.removeAllViews();
        // Nothing loaded yet: the area stays empty under the spinner.
        if (!moviesLoaded && allMovies.isEmpty()) return;   // still loading — the spinner is up
        List<MovieClient.Movie> shown;
        if (q == null || q.length() == 0) {
            shown = allMovies;
        } else {
            shown = new ArrayList<>();
            for (MovieClient.Movie m : allMovies) {            // local by-title search
                if (m.title.toLowerCase().contains(q)) shown.add(m);
            }
        }
        contentArea.addView(rowTitle("🎬  Movies   ·   " + shown.size()));
        movieGrid(shown);   // "Show more" paging is built into the grid
        contentArea.post(this::focusFirstCard);   // give a TV user a live first card
    }

    /* Poster grid: as many ~130dp posters per row as fit (min 3). Capped at
     * movieLimit; "Show more" reveals the next batch. */
    private void movieGrid(List<MovieClient.Movie> list) {
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        int widthDp = (int) (dm.widthPixels / dm.density);
        int target = 130;                            // target poster width in dp
        // Worked example at 960dp wide: per = 7, reserved = 20 + 7 × 12 = 104, card = (960 − 104)
        // / 7 = 122dp, poster = round(122 × 1.45) = 177dp. On a 360dp phone per is raised to 3,
        // giving 101dp cards and 146dp posters.
        int per = Math.max(3, widthDp / target);     // posters across (min 3 so none get huge)
        int total = 20 + per * 12;                   // padding + gaps reserved out of the row
        int cardDp = Math.max(80, (widthDp - total) / per);
        int posterDp = Math.round(cardDp * 1.45f);   // tall poster art = cardDp × 1.45

        LinearLayout row = null;
        // movieLimit caps how many cards get built. The IPTV channel grid uses the same counter,
        // and search changes, mode switches and country changes reset it to 120.
        int n = Math.min(list.size(), movieLimit);
        for (int i = 0; i < n; i++) {
            if (i % per == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(dp(10), 0, dp(10), 0);
                row.setClipChildren(false);
                contentArea.addView(row);
            }
            row.addView(movieCard(list.get(i), dp(cardDp), dp(posterDp)));
        }
        // Offers the rest as a count: 300 matches with a cap of 120 shows "Show more (180)".
        if (list.size() > n) addShowMore(list.size() - n);
    }

    /* 'Show more' button after a capped grid: raises the cap by 120 and
     * re-renders the current view. */
    private void addShowMore(int remaining) {
        TextView more = new TextView(this);
        more.setText("Show more  (" + remaining + ")  ▼");
        more.setTextColor(TEXT);
        more.setTypeface(Typeface.DEFAULT_BOLD);
        more.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        more.setGravity(Gravity.CENTER);
        more.setPadding(dp(20), dp(12), dp(20), dp(12));
        GradientDrawable gSm = new GradientDrawable();
        gSm.setCornerRadius(dp(22));
        gSm.setColor(0xFF1C1C1F);
        gSm.setStroke(dp(1), 0x33FFFFFF);               // gray outline look
        more.setBackground(gSm);
        more.setFocusable(true); more.setClickable(true);
        LinearLayout.LayoutParams moreLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        moreLp.gravity = Gravity.CENTER_HORIZONTAL;
        moreLp.topMargin = dp(14);
        more.setLayoutParams(moreLp);
        // Raises the cap and rebuilds the whole active view, so the grid redraws with 240, then
        // 360, … cards.
        more.setOnClickListener(v -> { movieLimit += 120; applyView(); });
        more.setOnFocusChangeListener((v, has) -> {
            GradientDrawable d = new GradientDrawable();
            d.setCornerRadius(dp(22));
            d.setColor(has ? ACCENT : 0xFF1C1C1F);
            if (!has) d.setStroke(dp(1), 0x33FFFFFF);
            v.setBackground(d);
        });
        LinearLayout wrap = new LinearLayout(this);
        wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        wrap.addView(more);
        contentArea.addView(wrap);
    }

    // Deterministic per-title poster gradient (dark jewel tones).
    private static final int[][] POSTER_GRADS = new int[][]{
        {0xFF3A1C71,0xFF101522},{0xFF7A1E2B,0xFF13161A},{0xFF143D59,0xFF0E1116},
        {0xFF1E3A2F,0xFF101417},{0xFF4A2C12,0xFF14110E},{0xFF2B2056,0xFF0F1014},
        {0xFF5A1846,0xFF141016},{0xFF14424A,0xFF0E1314}
    };

    // A movie card RETURNED as a view (not addView'd) so callers control layout:
    // a gradient poster box with the title on it, plus a type/year caption.
    private View movieCard(final MovieClient.Movie m, int cardWidthPx, int posterHPx) {
        final LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);

        final float r = dp(14);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(cardWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.setMargins(dp(6), dp(6), dp(6), dp(6));
        card.setLayoutParams(clp);

        // Poster art — deterministic dark-jewel gradient.
        int[] pal = POSTER_GRADS[Math.abs(m.title.hashCode()) % POSTER_GRADS.length];
        final GradientDrawable ng = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{ pal[0], pal[1] });
        ng.setCornerRadius(r);
        final GradientDrawable fg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{ pal[0], pal[1] });
        fg.setCornerRadius(r);
        fg.setStroke(dp(3), ACCENT);

        final FrameLayout art = new FrameLayout(this);
        art.setBackground(ng);
        art.setLayoutParams(new LinearLayout.LayoutParams(cardWidthPx, posterHPx));
        // Clip the art box (and its children) to its rounded corners.
        art.setClipToOutline(true);
        art.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View v, android.graphics.Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r);
            }
        });
        Ui.elevate(art, 4);

        TextView posterTitle = new TextView(this);            // the title on the poster
        posterTitle.setText(m.title);
        posterTitle.setTextColor(TEXT);
        posterTitle.setTypeface(Typeface.DEFAULT_BOLD);
        posterTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        posterTitle.setGravity(Gravity.CENTER);
        posterTitle.setMaxLines(4);
        // Soft black shadow keeps the white title readable over lighter art.
        posterTitle.setShadowLayer(dp(3), 0, dp(1), 0xCC000000);
        posterTitle.setPadding(dp(8), dp(8), dp(8), dp(8));
        art.addView(posterTitle, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        card.addView(art);

        // Caption under the poster — type + year.
        TextView caption = new TextView(this);
        caption.setText((m.isTv() ? "TV" : "Movie") + (m.year != null && m.year.length() > 0 ? "  ·  " + m.year : ""));
        caption.setTextColor(DIM);
        caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        caption.setMaxLines(1);
        caption.setGravity(Gravity.CENTER_HORIZONTAL);
        caption.setPadding(dp(2), dp(5), dp(2), 0);
        card.addView(caption);

        card.setFocusable(true); card.setClickable(true);
        card.setOnClickListener(v -> showMovieDetails(m));
        card.setOnFocusChangeListener((v, has) -> {
            art.setBackground(has ? fg : ng);
            // The raised Z draws the scaled card above its neighbours, which would otherwise paint
            // over the overflow.
            v.setTranslationZ(has ? dp(8) : 0);   // lift so the scale draws over neighbours
            v.animate().scaleX(has ? 1.10f : 1f).scaleY(has ? 1.10f : 1f)
                    .setDuration(120).start();
        });

        return card;
    }

    /* Tap a movie -> playback isn't available yet, so show a small details
     * dialog with a "coming soon" notice instead of launching the player. */
    private void showMovieDetails(final MovieClient.Movie m) {
        try {
            String msg = (m.isTv() ? "TV Series" : "Movie")
                    + (m.year != null && m.year.length() > 0 ? "   ·   " + m.year : "")
                    + "\n\nFull movie playback is coming soon.";
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(m.title)
                    .setMessage(msg)
                    .setPositiveButton("OK", null)
                    .show();
        } catch (Throwable ignore) { }
    }

    // ---- live tv (iptv-org) ----------------------------------------------

    /* Country grid: show the cached countries list at once, then refresh it.
     * Tapping a country opens its channels. */
    private void loadIptvCountries() {
        // Same guard as loadMovies; cleared only when the fetch answers.
        if (iptvLoading) return;
        iptvLoading = true;

        List<IptvClient.Country> cached = IptvClient.loadCountriesCache(this);
        if (cached != null && !cached.isEmpty()) {
            iptvCountries.clear(); iptvCountries.addAll(cached); iptvCountriesLoaded = true;
            // Repaints only while the country list is on screen, so an open country keeps its
            // channel grid.
            if (mode == MODE_IPTV && iptvCode == null) applyView();
        } else {
            contentArea.removeAllViews();
            loading.setStatus("Loading channels…");
            loading.setVisibility(View.VISIBLE);
        }

        IptvClient.fetchCountries(this, new IptvClient.CountriesCb() {
            @Override public void onResult(List<IptvClient.Country> list, String error) {
                iptvLoading = false;
                loading.setVisibility(View.GONE);
                if (list != null && !list.isEmpty()) {
                    iptvCountries.clear(); iptvCountries.addAll(list); iptvCountriesLoaded = true;
                    if (mode == MODE_IPTV && iptvCode == null) applyView();
                } else if (!iptvCountriesLoaded && mode == MODE_IPTV) {
                    contentArea.removeAllViews();
                    contentArea.addView(rowTitle("Channels couldn't load. Please try again."));
                }
            }
        });
    }

    /* A country card was tapped: open its channels — cached list first, then
     * a fresh fetch. */
    private void openIptvCountry(final IptvClient.Country c) {
        iptvCode = c.code;
        iptvCountryName = c.name;
        movieLimit = 120;
        iptvTag = null;
        searchBox.removeTextChangedListener(searchWatcher);
        searchBox.setText("");
        searchBox.addTextChangedListener(searchWatcher);
        searchBox.setHint("Search channels…");          // from here the search filters THIS country's channels
        iptvChannels.clear();

        List<IptvClient.Channel> cached = IptvClient.loadCountryCache(this, c.code);
        if (cached != null && !cached.isEmpty()) {
            iptvChannels.addAll(cached);
            // The cached channels render at once. The fetch below may replace them.
            applyView();
        } else {
            contentArea.removeAllViews();
            loading.setStatus("Loading channels…");
            loading.setVisibility(View.VISIBLE);
        }

        final String code = c.code;
        IptvClient.fetchCountry(this, c.code, new IptvClient.ChannelsCb() {
            @Override public void onResult(List<IptvClient.Channel> list, String error) {
                loading.setVisibility(View.GONE);
                // Drops results for a country that is no longer open. Backing out, opening another
                // country or re-entering the IPTV tab all change iptvCode. The spinner above is
                // hidden either way.
                if (!code.equals(iptvCode)) return;        // user tapped elsewhere/back
                if (list != null && !list.isEmpty()) {
                    iptvChannels.clear(); iptvChannels.addAll(list);
                    if (mode == MODE_IPTV) applyView();
                } else if (iptvChannels.isEmpty() && mode == MODE_IPTV) {
                    contentArea.removeAllViews();
                    contentArea.addView(iptvBackRow());
                    contentArea.addView(rowTitle("No channels here."));
                }
            }
        });
    }

    private void backToCountries() {
        iptvCode = null;
        iptvCountryName = null;
        movieLimit = 120;
        searchBox.removeTextChangedListener(searchWatcher);
        searchBox.setText("");
        searchBox.addTextChangedListener(searchWatcher);
        searchBox.setHint("Search countries…");          // back on the country list, search filters THOSE
        applyView();
    }

    /* IPTV render: the search box filters whichever view is open.
     * No country open -> country grid. Country open -> back row + channel grid. */
    private void renderIptv(String q) {
        contentArea.removeAllViews();
        if (iptvCode == null) {
            if (!iptvCountriesLoaded && iptvCountries.isEmpty()) return;   // still loading
            List<IptvClient.Country> shown;
            if (q == null || q.length() == 0) {
                shown = iptvCountries;
            } else {
                shown = new ArrayList<>();
                for (IptvClient.Country cc : iptvCountries) {
                    if (cc.name.toLowerCase().contains(q)) shown.add(cc);
                }
            }
            contentArea.addView(rowTitle("🌍  Countries   ·   " + shown.size()));
            countryGrid(shown);
            contentArea.post(this::focusFirstCard);   // put initial focus on a country
            return;
        }

        contentArea.addView(iptvBackRow());
        if (iptvChannels.isEmpty()) return;            // still loading / nothing to show

        // Language chip row — appears when the country's channels span 2+
        // languages.
        LinkedHashMap<String, Integer> counts = iptvLangCounts();
        // Chips appear only with two or more distinct tags; with a single language a filter would
        // change nothing.
        if (counts.size() >= 2) {
            contentArea.addView(langChipsRow(counts, iptvTag, new OnLangPick() {
                @Override public void pick(String tag) {
                    iptvTag = tag;          // null = All
                    applyView();
                }
            }));
        }

        List<IptvClient.Channel> shown = new ArrayList<>();
        for (IptvClient.Channel ch : iptvChannels) {
            if (q != null && q.length() > 0 && !ch.name.toLowerCase().contains(q)) continue;
            // Both filters must pass: the name contains the search text, and the lang equals the
            // picked tag.
            if (iptvTag != null && !iptvTag.equals(ch.lang)) continue;
            shown.add(ch);
        }
        // Kept for playIptvChannel, which maps a card's index back through this exact list.
        iptvShown = shown;
        contentArea.addView(rowTitle((iptvCountryName != null ? iptvCountryName : "Channels")
                + (iptvTag != null ? "   ·   " + iptvTag : "")
                + "   ·   " + shown.size()));
        iptvChannelGrid(shown);
        contentArea.post(this::focusFirstCard);
    }

    private View iptvBackRow() {
        TextView back = new TextView(this);
        back.setText("←  Countries");
        back.setTextColor(TEXT);
        back.setTypeface(Typeface.DEFAULT_BOLD);
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        back.setPadding(dp(16), dp(10), dp(16), dp(10));
        GradientDrawable gB = new GradientDrawable();
        gB.setCornerRadius(dp(20));
        gB.setColor(0xFF1C1C1F);
        gB.setStroke(dp(1), 0x33FFFFFF);   // gray outline look
        back.setBackground(gB);
        back.setFocusable(true); back.setClickable(true);
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backLp.setMargins(dp(16), dp(8), dp(16), dp(2));
        back.setLayoutParams(backLp);
        back.setOnClickListener(v -> backToCountries());
        back.setOnFocusChangeListener((v, has) -> {
            GradientDrawable d = new GradientDrawable();
            d.setCornerRadius(dp(20));
            d.setColor(has ? ACCENT : 0xFF1C1C1F);
            if (!has) d.setStroke(dp(1), 0x33FFFFFF);  // back to gray outline when unfocused
            v.setBackground(d);
        });
        return back;
    }

    /* Flat country grid — mirrors movieGrid: flag + name + channel count. */
    private void countryGrid(List<IptvClient.Country> list) {
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        int widthDp = (int) (dm.widthPixels / dm.density);
        // Example at 960dp wide: 5 per row, reserved 80, card 176dp. Cards never go below 120dp.
        int per = Math.max(2, widthDp / 170);
        int total = 20 + per * 12;
        int cardDp = Math.max(120, (widthDp - total) / per);

        LinearLayout row = null;
        for (int i = 0; i < list.size(); i++) {
            if (i % per == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(dp(10), 0, dp(10), 0);
                row.setClipChildren(false);
                contentArea.addView(row);
            }
            row.addView(countryCard(list.get(i), dp(cardDp)));
        }
    }

    private View countryCard(final IptvClient.Country c, int cardWidthPx) {
        final LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);

        final float r = dp(14);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(cardWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.setMargins(dp(6), dp(6), dp(6), dp(6));
        card.setLayoutParams(clp);

        // 0.62 of the width, e.g. a 176 px card gets round(109.12) = 109 px of art.
        int artH = Math.round(cardWidthPx * 0.62f);   // ~16:10 art box
        final FrameLayout art = new FrameLayout(this);
        final GradientDrawable ng = new GradientDrawable();
        ng.setColor(0xFF1A1A1E); ng.setCornerRadius(r);
        final GradientDrawable fg = new GradientDrawable();
        fg.setColor(0xFF1A1A1E); fg.setCornerRadius(r); fg.setStroke(dp(3), ACCENT);
        art.setBackground(ng);
        art.setLayoutParams(new LinearLayout.LayoutParams(cardWidthPx, artH));
        Ui.elevate(art, 4);

        LinearLayout inner = new LinearLayout(this);   // flag + count stacked
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setGravity(Gravity.CENTER);

        TextView flag = new TextView(this);
        flag.setText(c.flag != null && c.flag.length() > 0 ? c.flag : "🌐");
        flag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        flag.setGravity(Gravity.CENTER);
        inner.addView(flag);

        TextView cnt = new TextView(this);
        cnt.setText(c.count + " channels");
        cnt.setTextColor(DIM);
        cnt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        cnt.setGravity(Gravity.CENTER);
        cnt.setPadding(0, dp(4), 0, 0);
        inner.addView(cnt);

        art.addView(inner, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        card.addView(art);

        TextView name = new TextView(this);
        name.setText(c.name);
        name.setTextColor(TEXT);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        name.setMaxLines(2);
        name.setGravity(Gravity.CENTER);
        name.setPadding(dp(2), dp(6), dp(2), 0);
        card.addView(name);

        card.setFocusable(true); card.setClickable(true);
        card.setOnClickListener(v -> openIptvCountry(c));
        card.setOnFocusChangeListener((v, has) -> {
            art.setBackground(has ? fg : ng);
            v.setTranslationZ(has ? dp(8) : 0);
            v.animate().scaleX(has ? 1.10f : 1f).scaleY(has ? 1.10f : 1f)
                    .setDuration(120).start();
        });

        return card;
    }

    /* Flat channel grid, ~16:10 logo cards, capped with Show more like Movies. */
    private void iptvChannelGrid(List<IptvClient.Channel> list) {
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        int widthDp = (int) (dm.widthPixels / dm.density);
        // Same sizing as responsiveGrid with a 165dp target: at least 2 per row and a 90dp floor.
        int per = Math.max(2, widthDp / 165);
        int total = 20 + per * 12;
        int cardDp = Math.max(90, (widthDp - total) / per);
        int artDp = Math.round(cardDp * 0.62f);   // ~16:10 logo art

        LinearLayout row = null;
        int n = Math.min(list.size(), movieLimit);
        for (int i = 0; i < n; i++) {
            if (i % per == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(dp(10), 0, dp(10), 0);
                row.setClipChildren(false);
                contentArea.addView(row);
            }
            row.addView(iptvChannelCard(list.get(i), i, dp(cardDp), dp(artDp)));
        }
        if (list.size() > n) addShowMore(list.size() - n);
    }

    private View iptvChannelCard(final IptvClient.Channel c, final int index, int cardWidthPx, int artHPx) {
        final LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);

        final float r = dp(16);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(cardWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.setMargins(dp(6), dp(6), dp(6), dp(6));
        card.setLayoutParams(clp);

        final FrameLayout art = new FrameLayout(this);
        final GradientDrawable ng = new GradientDrawable();
        ng.setColor(BG); ng.setCornerRadius(r); ng.setStroke(dp(2), 0x66FFFFFF);  // black card + gray outline
        final GradientDrawable fg = new GradientDrawable();
        fg.setColor(BG); fg.setCornerRadius(r); fg.setStroke(dp(3), ACCENT);     // black card + red focus ring
        art.setBackground(ng);
        art.setLayoutParams(new LinearLayout.LayoutParams(cardWidthPx, artHPx));
        art.setClipToOutline(true);
        art.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View v, android.graphics.Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r);
            }
        });
        Ui.elevate(art, 4);

        if (c.logo != null && c.logo.length() > 0) {
            ImageView logo = new ImageView(this);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setPadding(dp(8), dp(8), dp(8), dp(8));
            art.addView(logo, new FrameLayout.LayoutParams(-1, -1));
            ImageLoader.load(c.logo, logo);
        } else {
            TextView logoText = new TextView(this);     // no logo in the feed: show the name
            logoText.setText(c.name);
            logoText.setTextColor(TEXT);
            logoText.setGravity(Gravity.CENTER);
            logoText.setMaxLines(3);
            logoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            logoText.setPadding(dp(6), dp(6), dp(6), dp(6));
            art.addView(logoText, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        }
        card.addView(art);

        TextView name = new TextView(this);
        name.setText(c.name);
        name.setTextColor(TEXT);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        name.setMaxLines(2);
        name.setGravity(Gravity.CENTER);
        name.setPadding(dp(2), dp(6), dp(2), 0);
        card.addView(name);

        card.setFocusable(true); card.setClickable(true);
        card.setOnClickListener(v -> playIptvChannel(index));
        card.setOnFocusChangeListener((v, has) -> {
            art.setBackground(has ? fg : ng);
            v.setTranslationZ(has ? dp(8) : 0);
            v.animate().scaleX(has ? 1.08f : 1f).scaleY(has ? 1.08f : 1f)
                    .setDuration(120).start();
        });

        return card;
    }

    /* Player queue = the channels CURRENTLY SHOWN (search and language filter
     * applied), so the player walks only what the user is looking at. */
    private void playIptvChannel(final int index) {
        // The card index is a position in iptvShown, the list the grid was built from; iptvShown
        // is replaced on every IPTV render, so an index that no longer fits is ignored.
        if (iptvShown == null || index < 0 || index >= iptvShown.size()) return;

        // Windowed queue: ship at most QUEUE_CAP entries around the tapped
        // channel to keep the intent small; the index is relative to the window.
        final int QUEUE_CAP = 600;
        final int size = iptvShown.size();
        int start = 0, n = size;
        // Worked example with 1000 shown channels: a tap on index 900 gives start 600, which runs
        // past the end, so start is pulled back to 400 and the player gets entries 400..999 with
        // index 500. A tap on index 10 gives start 0 and index 10. Lists of 600 or fewer are sent
        // whole with the index unchanged.
        if (size > QUEUE_CAP) {
            start = Math.max(0, index - QUEUE_CAP / 2);
            if (start + QUEUE_CAP > size) start = size - QUEUE_CAP;
            n = QUEUE_CAP;
        }
        String[] names = new String[n];
        String[] urls = new String[n];
        String[] logos = new String[n];
        for (int i = 0; i < n; i++) {
            IptvClient.Channel c = iptvShown.get(start + i);
            names[i] = c.name;
            urls[i] = c.url;
            logos[i] = c.logo != null ? c.logo : "";
        }
        Intent it = new Intent(this, PlayerActivity.class);
        it.putExtra("url", iptvShown.get(index).url);   // tapped stream first
        it.putExtra("names", names);
        it.putExtra("urls", urls);
        it.putExtra("logos", logos);
        it.putExtra("index", index - start);             // index inside the window
        startActivity(it);
    }

    /** System BACK: inside a country -> back to the countries. Otherwise the
     * default behaviour. */
    @Override public void onBackPressed() {
        if (mode == MODE_IPTV && iptvCode != null) { backToCountries(); return; }
        super.onBackPressed();
    }

    /*
     * Settings dropdown: password reset + sign out. The popup is FOCUSABLE and
     * the first item takes focus, so remote key clicks land on the menu.
     */
    private void showSettingsMenu(View anchor) {
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable md = new GradientDrawable();
        md.setColor(0xF21A1A1A);             // near-opaque dark background
        md.setCornerRadius(dp(12));
        md.setStroke(dp(1), 0x33FFFFFF);
        menu.setBackground(md);
        menu.setPadding(dp(6), dp(6), dp(6), dp(6));

        // The last argument makes the popup focusable, so D-pad and OK keys go to the menu and not
        // the screen behind it.
        final PopupWindow pw = new PopupWindow(menu, dp(232), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pw.setElevation(dp(14));
        // A background drawable lets outside touches dismiss the popup. Being transparent, it
        // leaves the menu's own rounded background as the visible one.
        pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pw.setOutsideTouchable(true);

        menu.addView(menuItem("Reset password", () -> { pw.dismiss(); showPasswordReset(); }));
        menu.addView(menuDivider());
        menu.addView(menuItem("Sign out", () -> { pw.dismiss(); signOut(); }));

        // Drops 8dp below the anchor and lines up with its end edge.
        pw.showAsDropDown(anchor, 0, dp(8), Gravity.END);
        // Give the first item focus → FOCUSABLE popup takes key clicks + remote OK.
        menu.getChildAt(0).requestFocus();
    }

    private View menuItem(String label, final Runnable onClick) {
        TextView tv = new TextView(this);
        tv.setText(label);
        tv.setTextColor(TEXT);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(dp(16), dp(13), dp(16), dp(13));
        tv.setClickable(true); tv.setFocusable(true);

        final GradientDrawable rest = new GradientDrawable();
        rest.setColor(Color.TRANSPARENT); rest.setCornerRadius(dp(8));
        final GradientDrawable focused = new GradientDrawable();
        focused.setColor(0x33E50914); focused.setCornerRadius(dp(8));
        tv.setBackground(rest);

        tv.setOnFocusChangeListener((v, has) -> v.setBackground(has ? focused : rest));
        tv.setOnClickListener(v -> onClick.run());
        tv.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return tv;
    }

    private View menuDivider() {
        View d = new View(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(1));
        lp.setMargins(dp(10), dp(2), dp(10), dp(2));
        d.setLayoutParams(lp);
        d.setBackgroundColor(0x1AFFFFFF);
        return d;
    }

    // Exit the app fully. finishAndRemoveTask clears it from the recents; if
    // that fails, just finish.
    private void exitApp() {
        try {
            finishAndRemoveTask();
        } catch (Throwable t) {
            finish();
        }
    }

    // Round red power-button drawable: a red radial sphere with a white ring
    // when focused, a dark red ring otherwise.
    private GradientDrawable powerBg(boolean focused) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        d.setGradientRadius(dp(30));
        d.setColors(new int[] { 0xFFFF5A52, 0xFFC10D17 });   // light highlight -> brand red
        d.setStroke(dp(focused ? 3 : 2), focused ? TEXT : 0xFF7A0510);
        return d;
    }

    // Password-reset dialog: current password -> new password, on the server.
    private void showPasswordReset() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(22), dp(14), dp(22), dp(4));

        final EditText oldEt = pwField("Current password");
        final EditText newEt = pwField("New password (min 4)");
        col.addView(oldEt);
        col.addView(newEt);

        final androidx.appcompat.app.AlertDialog dlg =
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Reset password")
                        .setView(col)
                        .setPositiveButton("Change", null)
                        .setNegativeButton("Cancel", null)
                        .create();
        // Always show the keyboard and resize the dialog window around it.
        if (dlg.getWindow() != null) {
            dlg.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dlg.show();
        oldEt.requestFocus();   // open the keyboard on the current-password field
        // Attached after show() because getButton returns null before that. Replacing the default
        // handler keeps the dialog open when validation fails or the server refuses.
        dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String oldPw = oldEt.getText().toString();
            String newPw = newEt.getText().toString();
            if (oldPw.isEmpty()) { toast("Enter your current password"); return; }
            if (newPw.length() < 4) { toast("New password must be at least 4 characters"); return; }
            toast("Changing password…");
            Auth.changePassword(this, oldPw, newPw, (ok, msg) -> {
                // Closes the dialog only on success. Otherwise it shows the server's message, or a
                // fallback when there is none.
                if (ok) { toast("Password changed"); dlg.dismiss(); }
                else toast(msg != null ? msg : "Couldn't change password");
            });
        });
    }

    private EditText pwField(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        e.setTextColor(TEXT);
        e.setHintTextColor(DIM);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                -1, -2);
        lp.bottomMargin = dp(10);
        e.setLayoutParams(lp);
        return e;
    }

    private void toast(String m) { android.widget.Toast.makeText(this, m, android.widget.Toast.LENGTH_SHORT).show(); }

    /* Slide the header up/out OR down/in. Called once per direction change,
     * not every pixel. */
    private boolean headerShown = true;

    private void setHeaderVisible(boolean show) {
        // headerShown makes repeated calls in the same direction a no-op, so a burst of scroll
        // events starts one animation, not one per event.
        if (header == null || show == headerShown) return;
        headerShown = show;
        // Stops a slide still in progress so the new one starts from the current state and the two
        // directions never overlap.
        header.animate().cancel();

        // Half the header's height as the slide offset.
        float off = -header.getHeight() * 0.5f;
        android.view.animation.DecelerateInterpolator de =
                new android.view.animation.DecelerateInterpolator();

        if (show) {
            // Made visible first because hiding leaves it GONE. It then fades in over 2 s from
            // half a height above its place.
            header.setVisibility(View.VISIBLE);
            header.setAlpha(0f);
            header.setTranslationY(off);
            header.animate().alpha(1f).translationY(0f).setDuration(2000)
                    .setInterpolator(de).start();
        } else {
            // Hiding is quick, 220 ms, and ends with GONE so the scroll view takes over the
            // header's space.
            header.animate().alpha(0f).translationY(off).setDuration(220)
                    .setInterpolator(de).withEndAction(() -> header.setVisibility(View.GONE)).start();
        }
    }

    /* Land focus on the first focusable card so the view is ready to drive
     * with the D-pad. Walks the whole content tree and requestFocus()es the
     * first View that is visible + focusable + enabled; with no cards the
     * settings button gets focus instead. */
    private void focusFirstCard() {
        View first = firstFocusable(contentArea);
        if (first != null) {
            first.requestFocus();
        } else if (settingsBtn != null) {
            settingsBtn.requestFocus();   // no cards (e.g. still loading/error): settings still gets a live D-pad focus
        }
    }

    private View firstFocusable(View v) {
        // Depth-first in add order, and a focusable container wins over its children. In an open
        // IPTV country the back row, added first, is the view that takes focus.
        if (v.getVisibility() == View.VISIBLE && v.isFocusable() && v.isEnabled()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = firstFocusable(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---- rendering --------------------------------------------------------

    /* Search on the Local view: filters ALL channels by name, from the
     * in-memory list. */
    private void renderSearch(String q) {
        contentArea.removeAllViews();
        List<Catalog.Channel> shown = new ArrayList<>();
        for (Catalog.Channel ch : allChannels) {
            if (ch.name.toLowerCase().contains(q)) shown.add(ch);
        }
        contentArea.addView(rowTitle("Search   ·   " + shown.size() + " found"));
        gridInto(shown);
    }

    // ---- Search grid: size ADAPTS to the device by its WIDTH --------------
    // Aim for cards of a target width, fit as many as the screen allows
    // (min 2), and derive the logo height from that.

    private void gridInto(List<Catalog.Channel> shown) {
        // 165dp target width per card.
        responsiveGrid(shown, 165);
    }

    // Larger-card variant of the same grid (200dp target).
    private void bigGridInto(List<Catalog.Channel> shown) {
        responsiveGrid(shown, 200);
    }

    // The single width-adaptive card grid behind both helpers above, with the
    // per-card target in dp.
    private void responsiveGrid(List<Catalog.Channel> shown, int targetDp) {
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        int widthDp = (int) (dm.widthPixels / dm.density);            // screen width in dp
        int per = Math.max(2, widthDp / targetDp);                     // >=2 cols
        // Each card has a 6dp margin on both sides (12dp) and each row has 10dp of padding on both
        // sides (20dp).
        int total = 20 + per * 12;                                     // row padding + the 12dp of card margins
        // Example with the 165dp target on a 360dp phone: per 2, reserved 44, card 158dp, logo
        // round(158 × 0.62) = 98dp. Cards never go below 90dp.
        int cardDp = Math.max(90, (widthDp - total) / per);            // real card width; floor keeps phones sane
        int logoDp = Math.round(cardDp * 0.62f);                        // logo art box = cardDp × 0.62

        LinearLayout row = null;
        for (int i = 0; i < shown.size(); i++) {
            if (i % per == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(dp(10), 0, dp(10), 0);
                row.setClipChildren(false);          // logo + shadow can't be cut by the row
                contentArea.addView(row);
            }
            row.addView(card(shown.get(i), dp(cardDp), dp(logoDp)));
        }
    }

    private void renderContent() {
        contentArea.removeAllViews();

        // Language chips: pick ONE language to show only channels in it.
        // Shown when the channels span 2+ languages.
        LinkedHashMap<String, Integer> counts = localLangCounts();
        if (counts.size() >= 2) {
            contentArea.addView(langChipsRow(counts, localLang, new OnLangPick() {
                @Override public void pick(String tag) {
                    localLang = tag;        // null = All
                    applyView();            // re-render honoring the filter
                }
            }));
        }

        // "Most Watched" — top channels the user actually plays, resolved from
        // the whole catalog. Only shown once there's watch data.
        List<Catalog.Channel> mw = filterLang(mostWatched(12));
        // Up to 12 channels. The language filter applies here too, so the section disappears when
        // none of them match the picked language.
        if (!mw.isEmpty()) {
            contentArea.addView(rowTitle("★  Most Watched   ·   " + mw.size()));
            tvGridInto(mw);
        }
        for (Map.Entry<String, List<Catalog.Channel>> e : grouped.entrySet()) {
            List<Catalog.Channel> rs = filterLang(e.getValue());
            if (rs.isEmpty()) continue;   // language filter hid this whole group
            contentArea.addView(rowTitle(e.getKey() + "   ·   " + rs.size()));
            tvGridInto(rs);
        }
    }

    // Channels in the selected local language (all of them when none is picked).
    private List<Catalog.Channel> filterLang(List<Catalog.Channel> list) {
        // With no language picked, the same list instance is returned, not a copy.
        if (localLang == null) return list;
        List<Catalog.Channel> out = new ArrayList<>();
        for (Catalog.Channel c : list) {
            if (localLang.equals(c.lang)) out.add(c);
        }
        return out;
    }

    // ---- Language chips -------------------------------------------------
    // A row of tags computed from the channels: "All · Français 42 ·
    // English 18". Tapping one shows only channels in that language.

    private interface OnLangPick { void pick(String tagOrNullForAll); }

    // Channels carry one lang tag each. null/"" entries are skipped.
    private LinkedHashMap<String, Integer> iptvLangCounts() {
        HashMap<String, Integer> counts = new HashMap<>();
        for (IptvClient.Channel c : iptvChannels) {
            String t = c.lang;
            // Untagged channels get no chip. They show only under "All", because a picked tag
            // never equals a null or empty lang.
            if (t == null || t.length() == 0) continue;
            counts.put(t, (counts.containsKey(t) ? counts.get(t) : 0) + 1);
        }
        return sortDescByCount(counts);
    }

    private LinkedHashMap<String, Integer> localLangCounts() {
        HashMap<String, Integer> counts = new HashMap<>();
        for (Catalog.Channel c : allChannels) {
            String t = c.lang;
            if (t == null || t.length() == 0) continue;
            counts.put(t, (counts.containsKey(t) ? counts.get(t) : 0) + 1);
        }
        return sortDescByCount(counts);
    }

    // Biggest language first, ties by name (a stable order for the chips).
    private static LinkedHashMap<String, Integer> sortDescByCount(Map<String, Integer> counts) {
        List<Map.Entry<String, Integer>> es = new ArrayList<>(counts.entrySet());
        Collections.sort(es, new Comparator<Map.Entry<String, Integer>>() {
            @Override public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                // Counts are channel tallies, so the subtraction can't overflow. Equal counts fall
                // back to name order, so the chips don't shuffle between renders.
                int d = b.getValue() - a.getValue();
                return d != 0 ? d : a.getKey().compareTo(b.getKey());
            }
        });
        LinkedHashMap<String, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : es) out.put(e.getKey(), e.getValue());
        return out;
    }

    // The chip row: "All · Français 42 · English 18". sel = active tag
    // (null = All). Scrollable so a long language list never wraps into two rows.
    private View langChipsRow(LinkedHashMap<String, Integer> counts, String sel, final OnLangPick pick) {
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setClipToPadding(false);
        hs.setPadding(dp(12), dp(6), dp(12), dp(4));
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // "All" carries a null tag, which clears the filter.
        row.addView(langChip("All", null, sel == null, pick));
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            row.addView(langChip(e.getKey() + "  " + e.getValue(), e.getKey(),
                    e.getKey().equals(sel), pick));
        }
        hs.addView(row);
        return hs;
    }

    // One language chip: red = selected, white ring = focused.
    private View langChip(String label, final String tag, final boolean sel, final OnLangPick pick) {
        TextView c = new TextView(this);
        c.setText(label);
        c.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        c.setTypeface(Typeface.DEFAULT_BOLD);
        c.setPadding(dp(16), dp(8), dp(16), dp(8));
        c.setGravity(Gravity.CENTER);

        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(20));
        bg.setColor(sel ? ACCENT : 0xFF1C1C1F);   // red = selected, dark gray otherwise
        if (!sel) bg.setStroke(dp(1), 0x33FFFFFF);  // gray outline so it reads as a button
        c.setBackground(bg);
        c.setTextColor(sel ? TEXT : DIM);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(4), 0, dp(4), 0);
        c.setLayoutParams(lp);
        c.setFocusable(true);
        c.setClickable(true);
        // sel is fixed when the chip is built. A pick re-renders through applyView, so the chips
        // are rebuilt with the new selection rather than restyled in place.
        c.setOnClickListener(v -> pick.pick(tag));
        c.setOnFocusChangeListener((v, has) -> {
            GradientDrawable g = new GradientDrawable();
            g.setCornerRadius(dp(20));
            g.setColor(sel ? ACCENT : (has ? 0xFF2A2A2E : 0xFF1C1C1F));  // red = active, lighter gray = focused, dark gray otherwise
            if (has) g.setStroke(dp(2), TEXT);
            else if (!sel) g.setStroke(dp(1), 0x33FFFFFF);
            v.setBackground(g);
            v.animate().scaleX(has ? 1.06f : 1f).scaleY(has ? 1.06f : 1f)
                    .setDuration(100).start();
        });
        return c;
    }

    /* Channel grid for the Local view: 3..7 cards per row. Card width adapts
     * to the SCREEN so everything fits with no horizontal scroll. Logo height
     * is 0.62 of the card width. */
    private void tvGridInto(List<Catalog.Channel> rs) {
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        int widthDp = (int) (dm.widthPixels / dm.density);            // screen width in dp
        // Example: at 960dp wide there are 7 per row, 122dp cards and 76dp logos. A 360dp phone
        // gets 3 per row, 101dp cards and 63dp logos. From 910dp up the row stays at 7 and the
        // cards grow instead.
        int per = Math.max(3, Math.min(7, widthDp / 130));        // 3..7 cards per row
        int total = 20 + per * 12;                                  // row padding + the 12dp of card margins
        int cardDp = Math.max(90, (widthDp - total) / per);         // width that fits edge-to-edge, no scroll
        int logoDp = Math.round(cardDp * 0.62f);

        LinearLayout row = null;
        for (int i = 0; i < rs.size(); i++) {
            if (i % per == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(dp(10), 0, dp(10), 0);
                row.setClipChildren(false);   // let the focus scale (1.1) overflow this row — no clip
                contentArea.addView(row);
            }
            row.addView(card(rs.get(i), dp(cardDp), dp(logoDp)));
        }
    }

    private boolean computeIsTv() {
        // TV UI mode counts as a TV.
        try {
            android.app.UiModeManager um = (android.app.UiModeManager) getSystemService(UI_MODE_SERVICE);
            // Any one of these marks a TV: TV UI mode, a leanback feature, or no touchscreen. Each
            // check sits in its own try, so a failure in one still lets the next run.
            if (um != null && um.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) return true;
        } catch (Throwable ignore) { }
        // So does a leanback device, or one without a touchscreen.
        try {
            android.content.pm.PackageManager pm = getPackageManager();
            if (pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)) return true;
            if (pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK_ONLY)) return true;
            if (!pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN)) return true;
        } catch (Throwable ignore) { }
        return false;
    }

    private void addHorizRow(String title, List<Catalog.Channel> rs) {
        contentArea.addView(rowTitle(title));
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setClipToPadding(false);
        hs.setClipChildren(false);                 // don't clip the focus scale
        hs.setPadding(dp(10), 0, dp(10), 0);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setClipChildren(false);
        for (Catalog.Channel ch : rs) row.addView(card(ch));
        hs.addView(row);
        contentArea.addView(hs);
    }

    // The user's most-watched channels, resolved against the catalog so they
    // have logos + names. Returned in WatchHistory.top order.
    private List<Catalog.Channel> mostWatched(int max) {
        List<Catalog.Channel> out = new ArrayList<>();
        List<String> top = WatchHistory.top(this, max);
        // Keeps WatchHistory's order. URLs missing from the catalog are skipped, so fewer than max
        // channels can come back.
        for (String url : top) {
            for (Catalog.Channel ch : allChannels) {
                if (url.equals(ch.url)) { out.add(ch); break; }
            }
        }
        return out;
    }

    private TextView rowTitle(String title) {
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextColor(TEXT);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        t.setPadding(dp(16), dp(14), dp(16), dp(8));
        return t;
    }

    // Fixed-size channel card: 172x112 dp.
    private View card(final Catalog.Channel c) {
        // Fixed size, independent of screen width: 172 × 112dp.
        return card(c, dp(172), dp(112));
    }

    /* One channel card = rounded logo art box + name caption. Cards scale up
     * and gain a red ring when focused (the unfocused ring is a light gray outline). */
    private View card(final Catalog.Channel c, int cardWidthPx, int logoHPx) {
        final LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);

        final float r = dp(18);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(cardWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.setMargins(dp(6), dp(6), dp(6), dp(6));
        card.setLayoutParams(clp);

        final FrameLayout logoBox = new FrameLayout(this);
        final GradientDrawable normal = new GradientDrawable();
        normal.setColor(BG); normal.setCornerRadius(r); normal.setStroke(dp(2), 0x66FFFFFF);  // black card + gray outline
        final GradientDrawable focused = new GradientDrawable();
        focused.setColor(BG); focused.setCornerRadius(r); focused.setStroke(dp(3), ACCENT);     // black card + red focus ring
        logoBox.setBackground(normal);
        logoBox.setLayoutParams(new LinearLayout.LayoutParams(cardWidthPx, logoHPx));
        logoBox.setClipToOutline(true);
        logoBox.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View v, android.graphics.Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r);
            }
        });
        Ui.elevate(logoBox, 4);

        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setPadding(dp(6), dp(6), dp(6), dp(6));
        logoBox.addView(logo, new FrameLayout.LayoutParams(-1, -1));
        ImageLoader.load(c.logo, logo);
        card.addView(logoBox);

        TextView name = new TextView(this);
        name.setText(c.name);
        name.setTextColor(TEXT);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        name.setMaxLines(2);
        name.setGravity(Gravity.CENTER_HORIZONTAL);
        name.setPadding(dp(2), dp(6), dp(2), 0);
        card.addView(name);

        card.setFocusable(true);
        card.setClickable(true);
        // Opens the player on this channel, with the whole local list as its queue.
        card.setOnClickListener(v -> {
            int idx = 0;
            // Finds the tapped channel in the full local list by URL. The first match wins, and
            // with no match playback opens at index 0. The player always receives the whole local
            // list, whatever search or language filter is on screen.
            for (int i = 0; i < chUrls.length; i++) if (chUrls[i].equals(c.url)) { idx = i; break; }
            Intent it = new Intent(MainActivity.this, PlayerActivity.class);
            it.putExtra("url", c.url);
            it.putExtra("names", chNames);
            it.putExtra("urls", chUrls);
            it.putExtra("logos", chLogos);
            it.putExtra("index", idx);
            startActivity(it);
        });
        card.setOnFocusChangeListener((v, has) -> {
            logoBox.setBackground(has ? focused : normal);
            v.setTranslationZ(has ? dp(8) : 0);   // rendered OVER the siblings while scaled
            v.animate().scaleX(has ? 1.10f : 1f).scaleY(has ? 1.10f : 1f)
                    .setDuration(120).start();
        });
        return card;
    }

    // Top action pill / round icon button.
    private TextView pill(String label, final Runnable onClick) {
        TextView b = new TextView(this);
        b.setText(label);
        b.setTextColor(TEXT);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setPadding(dp(16), dp(8), dp(16), dp(8));
        final GradientDrawable glass = Ui.glass(this, 20, false);   // unfocused only
        // Focused = focused glass + red ring.
        final GradientDrawable focused = Ui.glass(this, 20, true);
        focused.setStroke(dp(2), ACCENT);
        b.setBackground(glass);
        // Same ring + scale treatment as the cards.
        b.setOnFocusChangeListener((v, has) -> {
            v.setBackground(has ? focused : glass);
            v.animate().scaleX(has ? 1.06f : 1f).scaleY(has ? 1.06f : 1f)
                    .setDuration(120).start();
        });
        Ui.elevate(b, 3);
        b.setClickable(true); b.setFocusable(true);
        b.setOnClickListener(v -> onClick.run());
        return b;
    }

    // ---- presence heartbeat ------------------------------------------------

    @Override protected void onResume() {
        super.onResume();
        Updater.resumePendingInstall(this);   // resume a pending update install
        // Removing first keeps a single 60 s chain even if onResume repeats. The post pings right
        // away.
        beat.removeCallbacks(beatTask);
        beat.post(beatTask);
    }

    @Override protected void onPause() {
        super.onPause();
        beat.removeCallbacks(beatTask);
    }

    // ---- offline retry ----------------------------------------------------
    /* While the OFFLINE screen is showing, listen for the network to come back
     * and reload then.
     *
     * Guarded two ways: a null-check so we never stack two callbacks, AND a
     * try/catch in case registerDefaultNetworkCallback throws. If it throws,
     * offlineCb stays null so the user just uses the Retry button.
     */
    private void autoRetryWhenOnline() {
        // A callback already registered is kept rather than stacked with a second one.
        if (offlineCb != null) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return;
            offlineCb = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(android.net.Network network) {
                    // onAvailable runs on a connectivity thread, so the reload is moved to the UI
                    // thread. It fires only while the offline screen is still up.
                    runOnUiThread(() -> {
                        if (offlineView != null && offlineView.getVisibility() == View.VISIBLE) {
                            loadCatalog();   // hides the offline screen + re-fetches (unregisters cb)
                        }
                    });
                }
            };
            cm.registerDefaultNetworkCallback(offlineCb);
        } catch (Throwable t) {
            offlineCb = null;   // manual Retry still works
        }
    }

    private void stopAutoRetry() {
        if (offlineCb == null) return;
        try {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(offlineCb);
        } catch (Throwable ignore) { }
        // Cleared even if unregistering threw, so a later autoRetryWhenOnline can register again.
        offlineCb = null;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        stopAutoRetry();
    }

    // ---- rotation / resize rebuild ---------------------------------------
    /* The grids are sized from the screen width, so after a configuration
     * change rebuild the current view via applyView(), posted so the new size
     * is in place first.
     */
    @Override public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Skips the rebuild until the local catalog has loaded. Posted so the rebuild runs after
        // the new layout size is in place.
        if (contentArea != null && !allChannels.isEmpty()) {
            contentArea.post(this::applyView);   // rebuilds for the active mode + current search text
        }
    }

    // ---- subscription (renew reminder) ------------------------------------
    // Whole days from now until the subscription expires (negative if past).
    private long daysLeft(String expiresAt) {
        long ms = expiryMs(expiresAt);
        if (ms <= 0) return 0;
        // Integer division truncates toward zero, so 1.9 days gives 1 and anything within a day
        // either side of now gives 0. An unparseable timestamp also gives 0.
        return (ms - System.currentTimeMillis()) / 86_400_000L;
    }
    // Parse the server's UTC timestamp (yyyy-MM-dd'T'HH:mm:ss.SSS'Z') -> epoch ms, 0 on failure.
    private long expiryMs(String iso) {
        try {
            // Only this exact pattern, with milliseconds and a literal Z read as UTC, parses. Any
            // other input, null included, returns 0.
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
            f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return f.parse(iso).getTime();
        } catch (Exception e) { return 0; }
    }

    // ---- logout -----------------------------------------------------------

    private void signOut() {
        Auth.clear(this);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
