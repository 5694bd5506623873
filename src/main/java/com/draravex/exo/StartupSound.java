package com.draravex.exo;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * App-launch audio cue. Synthesised on the fly (no asset):
 * two low decaying tones forming a deep "boom".
 */
public final class StartupSound {
    private static boolean played = false;

    public static void playOnce() {
        if (played) return;
        played = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    int rate = 44100;
                    byte[] pcm = synth(rate);
                    AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, rate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        pcm.length, AudioTrack.MODE_STATIC);
                    t.write(pcm, 0, pcm.length);
                    t.play();
                    Thread.sleep(pcm.length * 500L / rate);   // 2 bytes a frame: the sound's length in ms
                    t.release();
                } catch (Throwable ignored) {}
            }
        }).start();
    }

    private static byte[] synth(int rate) {
        // Deep "boom" — a low thud followed by a sub tail.
        double[] freq = {146.83, 73.42};   // boom pitch, sub body (D3 / ~D2)
        int[] durMs = {190, 700};          // boom length, sub-tail length
        int gapMs = 45;
        int total = (durMs[0] + gapMs + durMs[1]) * rate / 1000;
        short[] mix = new short[total];
        int off = 0;
        for (int n = 0; n < 2; n++) {
            int len = rate * durMs[n] / 1000;
            double dur = durMs[n] / 1000.0;
            for (int i = 0; i < len && off < total; i++, off++) {
                double t = i / (double) rate;
                double env = Math.exp(-3.2 * t / dur); // expo decay
                double atk = Math.min(1.0, t / 0.006); // 6 ms hard attack
                // fundamental + a bit of 2nd harmonic for weight
                double v = Math.sin(2 * Math.PI * freq[n] * t)
                         + 0.35 * Math.sin(2 * Math.PI * freq[n] * 2 * t);
                double s = v * env * atk * 0.55;
                if (s > 1.0) s = 1.0; else if (s < -1.0) s = -1.0;
                mix[off] = (short) (s * 32767);
            }
            if (n == 0) { // short gap between the two notes
                int g = rate * gapMs / 1000;
                for (int i = 0; i < g && off < total; i++, off++) mix[off] = 0;
            }
        }
        // 16-bit little-endian PCM
        byte[] pcm = new byte[total * 2];
        for (int i = 0; i < total; i++) {
            pcm[i * 2] = (byte) (mix[i] & 0xff);
            pcm[i * 2 + 1] = (byte) ((mix[i] >> 8) & 0xff);
        }
        return pcm;
    }

    private StartupSound() {}
}
