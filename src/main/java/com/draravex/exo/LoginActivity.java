/*
 * Runs the sign-in screen, which is built entirely in code: a scrollable card holding the form,
 * with a full-screen loading view layered on top. On launch, onCreate picks one of three paths:
 * log in again with saved credentials, check a saved session token with the server, or simply show
 * the form. Each path that succeeds ends in goMain, which opens MainActivity and closes this
 * screen. Failures of the automatic paths bring the form back through showForm. Background music
 * follows the lifecycle, starting in onResume and stopping on pause, destroy or leaving.
 */
package com.draravex.exo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * LotV login screen: a glassy card over the screen background. Signs in
 * through Auth and keeps the returned session; saved credentials or a saved
 * session token skip the form on later launches.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Opaque ARGB colours for this screen; RED is shared by the title, the error text and the
     * login button fill.
     */
    static final int RED = 0xFFE50914, DIM = 0xFFB9BCC6, TEXT = 0xFFFFFFFF;

    /**
     * Receives the scroll-wrapped card first and the loading view second, so the loading view
     * draws above the form.
     */
    private FrameLayout root;
    private LinearLayout card;
    private LoadingView loading;
    private final BgmPlayer bgm = new BgmPlayer();
    private EditText userField, passField;
    private TextView error;
    private Button loginBtn;
    /**
     * True only while a manual login request is outstanding; doLogin drops further submits until
     * the callback clears it.
     */
    private boolean loggingIn = false;
    /**
     * False while an automatic sign-in is running; onCreate checks it at the end to decide whether
     * to focus the username field.
     */
    private boolean showingForm = true;

    /**
     * Converts dp to pixels with rounding, e.g. density 2.0 makes dp(24) return 48.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        root = new FrameLayout(this);
        root.setBackground(Ui.screenBg());

        // Must run before the saved-login branch below, which writes into userField and passField
        // and hides card.
        buildForm();

        setContentView(root);
        // Created GONE and added after the form, so when shown it covers the card; the automatic
        // paths toggle it against card.
        loading = new LoadingView(this);
        loading.setStatus("Signing in…");
        loading.setVisibility(View.GONE);
        root.addView(loading, new FrameLayout.LayoutParams(-1, -1));

        // Persistent sign-in: with saved credentials, log in again with them;
        // otherwise, if only a session token is saved, validate it with the server.
        String savedUser = Auth.savedUser(this);
        String savedPass = Auth.savedPass(this);
        // Both values are required; a saved user without a password falls through to the
        // token-only branch.
        if (savedUser != null && savedPass != null) {
            showingForm = false;
            // Prefilling means the fields already hold the saved account if a failure brings the
            // form back.
            userField.setText(savedUser);
            passField.setText(savedPass);
            card.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            loading.setStatus("Signing in…");
            Auth.login(LoginActivity.this, savedUser, savedPass, new Auth.Cb() {
                @Override public void result(boolean ok, String tk, String name, String err) {
                    if (ok) {
                        // Only the session is refreshed here; the saved credentials are left as
                        // they were.
                        Auth.saveSession(LoginActivity.this, tk, savedUser, name);
                        goMain();
                    } else if ("network".equals(err) && Auth.token(LoginActivity.this) != null) {
                        goMain(); // offline: keep using the cached session
                    } else {
                        // A "busy:" error keeps saved data and shows the text after the
                        // five-character prefix, e.g. "busy:Try later" shows "Try later".
                        if (err != null && err.startsWith("busy:")) {
                            showForm();
                            showError(err.substring(5));
                        } else {
                            // Any other failure calls Auth.clear before the form returns; a
                            // network error with no stored token shows the form with no message.
                            Auth.clear(LoginActivity.this);
                            showForm();
                            if (err != null && !"network".equals(err)) {
                                showError(err);
                            }
                        }
                    }
                }
            });
        } else if (Auth.token(this) != null) {
            showingForm = false;
            card.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            // This branch is reached only when a token exists, so a network error here always
            // falls back to the cached token.
            Auth.validate(LoginActivity.this, Auth.token(LoginActivity.this), new Auth.Cb() {
                @Override public void result(boolean ok, String tk, String name, String err) {
                    if (ok || "network".equals(err)) {
                        goMain(); // verified, or offline — trust the cached token
                    } else if (err != null && err.startsWith("busy:")) {
                        showForm();
                        showError(err.substring(5));
                    } else { Auth.clear(LoginActivity.this); showForm(); }
                }
            });
        }

        // Deferred through post rather than called directly, and skipped while an automatic
        // sign-in has hidden the form.
        if (showingForm) userField.post(new Runnable() { public void run() { userField.requestFocus(); } });
    }

    /**
     * Called only from the automatic sign-in callbacks; it undoes their hiding of the card and
     * resets showingForm so later logic sees the form as visible.
     */
    private void showForm() {
        showingForm = true;
        loading.setVisibility(View.GONE);
        card.setVisibility(View.VISIBLE);
        if (userField != null) userField.post(new Runnable() { public void run() { userField.requestFocus(); } });
    }

    /* ─────────────────────── form ─────────────────────── */

    private void buildForm() {
        // fillViewport lets wrapF span the screen so the card can be centred, while the ScrollView
        // still scrolls when the card is taller than the space left.
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        FrameLayout wrapF = new FrameLayout(this);
        sv.addView(wrapF, new FrameLayout.LayoutParams(-1, -1));

        card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(Ui.glass(this, 18, false));
        Ui.elevate(card, 8);
        card.setPadding(dp(24), dp(28), dp(24), dp(28));
        // Fixed 330dp width, centred in wrapF, with 16dp side margins.
        FrameLayout.LayoutParams wlp = new FrameLayout.LayoutParams(dp(330), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        wlp.leftMargin = dp(16); wlp.rightMargin = dp(16);
        card.setLayoutParams(wlp);

        TextView title = new TextView(this);
        title.setText("LOTV"); title.setTextColor(RED);
        title.setTypeface(Typeface.DEFAULT_BOLD); title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        title.setLetterSpacing(0.05f);
        // Red glow behind the title using the same hue as RED at partial alpha.
        title.setShadowLayer(dp(14), 0, 0, 0xCCE50914);
        card.addView(title);
        TextView sub = new TextView(this);
        sub.setText("Sign in to watch"); sub.setTextColor(DIM); sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        sub.setPadding(0, dp(4), 0, dp(20));
        card.addView(sub);

        userField = field("Username", InputType.TYPE_CLASS_TEXT);
        card.addView(userField, fieldLp());
        passField = field("Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(passField, fieldLp());
        // Next moves to the password field; Done on the password field submits the form.
        userField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done submits the form; returning false for other actions leaves them to default
        // handling, such as Next on the username field.
        passField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) { doLogin(); return true; }
                return false;
            }
        });

        // Stays hidden until showError; doLogin hides it again when a new attempt starts.
        error = new TextView(this);
        error.setTextColor(RED); error.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        error.setVisibility(View.GONE); error.setPadding(dp(2), dp(8), dp(2), 0);
        card.addView(error);

        loginBtn = new Button(this);
        loginBtn.setText("LOGIN"); loginBtn.setAllCaps(true);
        loginBtn.setTextColor(TEXT); loginBtn.setTypeface(Typeface.DEFAULT_BOLD);
        loginBtn.setBackground(Ui.focusableSolid(this, RED, 8));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, dp(48));
        blp.topMargin = dp(18); loginBtn.setLayoutParams(blp);
        // Both the button and the keyboard Done action route to doLogin, so its empty-input and
        // in-progress checks cover both.
        loginBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { doLogin(); } });
        card.addView(loginBtn);

        TextView foot = new TextView(this);
        foot.setText("Need an account? Contact your provider.");
        foot.setTextColor(DIM); foot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        foot.setGravity(Gravity.CENTER); foot.setPadding(0, dp(16), 0, 0);
        card.addView(foot);

        // Manual update button, always visible.
        Button upd = new Button(this);
        upd.setText("⬇  Download / Update app"); upd.setAllCaps(false);
        upd.setTextColor(TEXT); upd.setTypeface(Typeface.DEFAULT_BOLD);
        upd.setBackground(Ui.focusableSolid(this, 0xFF1F1F22, 8));
        LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(-1, dp(46));
        ulp.topMargin = dp(14); upd.setLayoutParams(ulp);
        // Works whether or not a login is in progress.
        upd.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Updater.downloadLatest(LoginActivity.this); } });
        card.addView(upd);

        // On-screen device ID (OK / tap copies it to the clipboard).
        final String deviceId = Device.id(this);
        TextView devId = new TextView(this);
        devId.setText("Device ID:  " + deviceId + "\n(press OK / tap to copy)");
        devId.setTextColor(DIM); devId.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        devId.setGravity(Gravity.CENTER); devId.setPadding(dp(8), dp(12), dp(8), dp(12));
        // Focusable and clickable so a remote's OK button can select and activate it as well as a
        // tap.
        devId.setFocusable(true); devId.setClickable(true);
        devId.setBackground(Ui.focusable(this, 8));
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
        dlp.topMargin = dp(14); devId.setLayoutParams(dlp);
        devId.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any failure while copying is swallowed, and then no toast appears.
                try {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("LOTV Device ID", deviceId));
                    Toast.makeText(LoginActivity.this, "Device ID copied", Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {}
            }
        });
        card.addView(devId);

        wrapF.addView(card);
        // Added before onCreate adds the loading view, which is what puts the loading view on top.
        root.addView(sv, new FrameLayout.LayoutParams(-1, -1));
    }

    private EditText field(String hint, int type) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setInputType(type); e.setSingleLine(true);
        e.setTextColor(TEXT); e.setHintTextColor(DIM);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        e.setPadding(dp(14), dp(13), dp(14), dp(13));
        e.setBackground(Ui.focusable(this, 10));
        return e;
    }
    private LinearLayout.LayoutParams fieldLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10); return lp;
    }

    /* ─────────────────────── logic ─────────────────────── */

    private void doLogin() {
        // Only the username is trimmed, e.g. " bob " becomes "bob"; spaces in the password are
        // kept.
        final String user = userField.getText().toString().trim();
        final String pass = passField.getText().toString();
        // The empty-input check comes before the loggingIn check, so empty fields always show the
        // prompt.
        if (user.length() == 0 || pass.length() == 0) { showError("Enter username and password"); return; }
        if (loggingIn) return;
        error.setVisibility(View.GONE);
        // The "…" label shows a request is running until the callback restores "LOGIN".
        loggingIn = true; loginBtn.setText("…");
        Auth.login(LoginActivity.this, user, pass, new Auth.Cb() {
            @Override public void result(boolean ok, String tk, String name, String err) {
                // Reset before branching, so the button works again after a failure.
                loggingIn = false; loginBtn.setText("LOGIN");
                if (ok) {
                    // Remember the account so next launch goes straight in.
                    Auth.saveSession(LoginActivity.this, tk, user, name);
                    // Saving the credentials here is what lets onCreate take the automatic
                    // re-login path on the next launch.
                    Auth.saveCreds(LoginActivity.this, user, pass);
                    goMain();
                } else {
                    // Maps "network" to a connectivity hint, strips a leading "busy:", shows
                    // "Login failed" for null and shows any other error text unchanged.
                    showError("network".equals(err) ? "Can't reach the server. Check your internet." : (err != null ? err.replaceFirst("^busy:", "") : "Login failed"));
                }
            }
        });
    }

    private void showError(String m) { error.setText(m); error.setVisibility(View.VISIBLE); }

    /**
     * Stops the music before leaving; finish removes this screen so Back from MainActivity does
     * not return here.
     */
    private void goMain() {
        bgm.stop();
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Music runs only while the screen is in the foreground.
     */
    @Override protected void onResume() { super.onResume(); bgm.start(this); }
    @Override protected void onPause() { super.onPause(); bgm.stop(); }
    @Override protected void onDestroy() { super.onDestroy(); bgm.stop(); }
}
