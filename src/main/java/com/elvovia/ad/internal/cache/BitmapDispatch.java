/*
 * Runnable that hands one bitmap to one LoadCallback's onBitmap, so the delivery can be posted to
 * a Handler and run on that handler's thread.
 */
package com.elvovia.ad.internal.cache;

import android.graphics.Bitmap;

public class BitmapDispatch implements Runnable {
    public final ImageCache.LoadCallback callback;
    public final Bitmap bitmap;

    public BitmapDispatch(final ImageCache.LoadCallback callback,
                          final Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        this.callback.onBitmap(bitmap);
    }
}
