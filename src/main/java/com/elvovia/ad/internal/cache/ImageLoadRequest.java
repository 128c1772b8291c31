/*
 * Tracks one shared image decode: whether it is in progress, a weak reference to the last decoded
 * bitmap, and the weakly held callbacks waiting for it. fail ends the load and posts onError to
 * each waiting callback on the handler.
 */
package com.elvovia.ad.internal.cache;

import android.graphics.Bitmap;
import android.os.Handler;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.util.WeakList;

import java.lang.ref.WeakReference;
import java.util.List;

public class ImageLoadRequest implements DiskCache.Waiter {
    public final Handler handler;
    public final String url;
    public final DiskCache cacheManager;

    public final Object lock;
    // protected by `lock`
    public boolean loading;
    /**
     * Null until a decode succeeds; load resets it to null when it starts a new decode.
     */
    public WeakReference<Bitmap> bitmapRef;
    // protected by `lock`
    public WeakList<ImageCache.LoadCallback> waiters;

    public ImageLoadRequest(final DiskCache cacheManager,
                            final String url,
                            final Handler handler) {
        this.handler = handler;
        this.url = url;
        this.cacheManager = cacheManager;
        this.lock = new Object();
        this.loading = false;
        this.bitmapRef = null;
        this.waiters = new WeakList<>();
    }

    public final void fail(final AdError error) {
        List<ImageCache.LoadCallback> snapshot;
        synchronized (lock) {
            this.loading = false;
            // Resetting loading and the waiters lets the next load start a fresh decode instead of
            // joining this failed one.
            snapshot = waiters.toList();
            // discard the current waiters
            waiters = new WeakList<>();
        }
        for (final ImageCache.LoadCallback listener : snapshot) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(error);
                }
            });
        }
    }
}
