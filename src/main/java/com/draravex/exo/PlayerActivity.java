package com.draravex.exo;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Full-screen player. Plays the tapped stream and walks the queue it was given
 * (extras url, names, urls, logos, index): D-pad UP/DOWN and CHANNEL_UP/DOWN step
 * through it, wrapping at the ends. Every channel it starts goes into WatchHistory;
 * a playback error is shown over the video and reported through Telemetry.
 */
public class PlayerActivity extends AppCompatActivity {

    private VideoView video;
    private LinearLayout info;
    private ImageView logo;
    private TextView title, error;
    private String[] names, urls, logos;
    private int index;
    private final Handler handler = new Handler();
    private final Runnable hideInfo = new Runnable() {
        @Override public void run() { info.setVisibility(View.GONE); }
    };

    private int dp(int v) { return Ui.dp(this, v); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent it = getIntent();
        urls = it.getStringArrayExtra("urls");
        names = it.getStringArrayExtra("names");
        logos = it.getStringArrayExtra("logos");
        index = it.getIntExtra("index", 0);
        String url = it.getStringExtra("url");
        if (urls == null || urls.length == 0 || index < 0 || index >= urls.length) {
            urls = new String[]{url};
            names = new String[]{""};
            logos = new String[]{""};
            index = 0;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        video = new VideoView(this);
        video.setOnErrorListener((mp, what, extra) -> { playError(what, extra); return true; });
        root.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        // Channel name + logo, shown for a few seconds when a channel starts.
        info = new LinearLayout(this);
        info.setOrientation(LinearLayout.HORIZONTAL);
        info.setGravity(Gravity.CENTER_VERTICAL);
        info.setBackground(Ui.glass(this, 14, false));
        info.setPadding(dp(12), dp(8), dp(18), dp(8));
        logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        info.addView(logo, new LinearLayout.LayoutParams(dp(64), dp(40)));
        title = new TextView(this);
        title.setTextColor(Ui.TEXT);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setPadding(dp(12), 0, 0, 0);
        info.addView(title);
        FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        ilp.setMargins(dp(24), dp(24), dp(24), 0);
        root.addView(info, ilp);

        error = new TextView(this);
        error.setTextColor(Ui.TEXT);
        error.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        error.setGravity(Gravity.CENTER);
        error.setBackground(Ui.glass(this, 12, true));
        error.setPadding(dp(18), dp(12), dp(18), dp(12));
        error.setVisibility(View.GONE);
        root.addView(error, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        setContentView(root);
        play(index);
    }

    private void play(int i) {
        index = (i % urls.length + urls.length) % urls.length;
        error.setVisibility(View.GONE);
        title.setText(names[index]);
        ImageLoader.load(logos[index], logo);
        info.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideInfo);
        handler.postDelayed(hideInfo, 4000);
        WatchHistory.record(this, urls[index]);
        video.setVideoURI(Uri.parse(urls[index]));
        video.start();
    }

    private void playError(int what, int extra) {
        error.setText("Can't play " + names[index] + " right now.");
        error.setVisibility(View.VISIBLE);
        Telemetry.report(this, "play_error", names[index] + " " + urls[index] + " (" + what + "/" + extra + ")");
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                play(index - 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                play(index + 1);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        video.stopPlayback();
    }
}
