/*
 * Loads image drawables from URLs over HTTP, caching successes by URL. display shows a cached
 * image at once, or fetches it on a new thread and posts the result to a Handler on the caller's
 * thread. The view's tag is set to the URL so that a late result is dropped once the view has been
 * reused for another URL.
 */
package app.loader;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ThumbnailLoader
{

    /**
     * LruCache counts entries by default, so this holds up to 100 drawables regardless of their
     * byte size.
     */
    private final LruCache<String, Drawable> cache = new LruCache<String, Drawable>(100);

    private Drawable fallback;

    public ThumbnailLoader(Drawable fallback)
    {
        this.fallback = fallback;
    }

    private InputStream openStream(String url) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connect and read timeouts of 5000 ms each.
        conn.setConnectTimeout(5 * 1000);
        conn.setReadTimeout(5 * 1000);
        return conn.getInputStream();
    }

    public Drawable fetchDrawable(String url)
    {
        Drawable cached = cache.get(url);
        if (cached != null)
            return cached;

        try (InputStream in = openStream(url)) {
            Drawable loaded = Drawable.createFromStream(in, "src");
            if (loaded != null)
                cache.put(url, loaded);
            else
                Log.w(getClass().getSimpleName(), "Could not get thumbnail: " + url);
            // An undecodable response returns null, not the fallback, and is not cached, so the
            // next request fetches it again.
            return loaded;
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "fetchDrawable failed", e);
            // Network failures return the fallback, which is never cached, so a later call retries
            // the download.
            return fallback;
        }
    }

    @SuppressLint("HandlerLeak")
    public void display(final String url, final ImageView imageView)
    {
        // The tag marks which URL this view currently wants; handleMessage compares against it.
        imageView.setTag(url);

        Drawable cached = cache.get(url);
        if (cached != null) {
            imageView.setImageDrawable(cached);
            return;
        }

        // Created on the calling thread, which must have a Looper, usually the UI thread, so the
        // drawable is applied there.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message message)
            {
                // If display ran again for another URL before this fetch finished, the stale image
                // is discarded.
                if (url.equals(imageView.getTag()))
                    imageView.setImageDrawable((Drawable) message.obj);
            }
        };

        new Thread() {
            @Override
            public void run()
            {
                Drawable drawable = fetchDrawable(url);
                Message message = handler.obtainMessage(1, drawable);
                handler.sendMessage(message);
            }
        }.start();

    }
}
