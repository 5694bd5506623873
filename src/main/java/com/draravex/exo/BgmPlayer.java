package com.draravex.exo;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Looping background music in one instance. MediaPlayer.create prepares synchronously;
 * errors are swallowed (a missing resource just means silence).
 */
public final class BgmPlayer {
    private static final String TAG = "LOTVEXO";
    private MediaPlayer mp;

    public void start(Context ctx) {
        if (mp != null) return;
        try {
            mp = MediaPlayer.create(ctx, R.raw.bgm);
            if (mp == null) {
                Log.w(TAG, "BGM create returned null");
                return;
            }
            mp.setLooping(false); // looping is done by restarting in the completion listener
            mp.setVolume(0.6f, 0.6f);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer p) {
                    try { p.seekTo(0); p.start(); Log.i(TAG, "BGM loop restart"); }
                    catch (Throwable e) { Log.w(TAG, "BGM loop fail: " + e); }
                }
            });
            mp.start();
            Log.i(TAG, "BGM started");
        } catch (Throwable e) { Log.w(TAG, "BGM failed: " + e); }
    }

    /** Stop and release. Safe to call multiple times / when never started. */
    public void stop() {
        MediaPlayer m = mp;
        mp = null;
        if (m == null) return;
        try { if (m.isPlaying()) m.stop(); } catch (Throwable ignore) {}
        try { m.release(); } catch (Throwable ignore) {}
    }
}
