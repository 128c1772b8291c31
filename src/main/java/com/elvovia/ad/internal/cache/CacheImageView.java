/*
 * ImageView that keeps the ImageCache, Handler and AdInfo it was created with, which
 * ImageCache.createView uses to load the bitmap that fills it.
 */
package com.elvovia.ad.internal.cache;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import com.elvovia.ad.internal.ad.AdInfo;

public class CacheImageView extends ImageView {
    public final ImageCache cache;
    public final Handler handler;
    public final AdInfo request;

    /**
     * The view holds this callback strongly; load keeps only weak references to callbacks, so this
     * field keeps the listener from being collected while the view lives.
     */
    public ImageCache.LoadCallback listener;

    public CacheImageView(final Context context,
                          final ImageCache cache,
                          final Handler handler,
                          final AdInfo request) {
        super(context);
        this.cache = cache;
        this.handler = handler;
        this.request = request;
    }
}
