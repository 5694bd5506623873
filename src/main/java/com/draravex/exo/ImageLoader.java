package com.draravex.exo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Channel logos: downloads and decodes off the main thread, keeps decoded logos in a
 * small memory cache, and sets an image only on a view that still waits for that url
 * (grids are rebuilt on every search keystroke).
 */
public final class ImageLoader {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap b) { return b.getByteCount(); }
    };

    private ImageLoader() {}

    /** A null or empty url, or a failed download, leaves the view empty. */
    public static void load(final String url, final ImageView view) {
        view.setTag(url);
        view.setImageDrawable(null);
        if (url == null || url.length() == 0) return;
        Bitmap hit = CACHE.get(url);
        if (hit != null) { view.setImageBitmap(hit); return; }
        POOL.execute(new Runnable() {
            public void run() {
                final Bitmap bm;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(15000);
                    c.setRequestProperty("User-Agent", Catalog.UA);
                    InputStream in = c.getInputStream();
                    bm = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Throwable e) { return; }
                if (bm == null) return;
                CACHE.put(url, bm);
                MAIN.post(new Runnable() {
                    public void run() { if (url.equals(view.getTag())) view.setImageBitmap(bm); }
                });
            }
        });
    }
}
