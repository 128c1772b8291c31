/*
 * Loads ad images through per-file DiskCache objects and hands bitmaps to callbacks on the main
 * thread's Handler. load shares one ImageLoadRequest per cache file, reuses its weakly held bitmap
 * while still alive, and otherwise queues the request on the DiskCache so a DecodeTask decodes it
 * once the cache is ready.
 */
package com.elvovia.ad.internal.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.storage.ResourceStorage;

import java.lang.ref.WeakReference;

public class ImageCache {
    public interface LoadCallback {
        void onError(AdError error);
        void onBitmap(Bitmap bitmap);
    }

    public final Handler mainHandler;
    public final ResourceStorage storage;

    public ImageCache(final ResourceStorage storage) {
        // Every ImageLoadRequest this cache creates posts its results to the main looper.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.storage = storage;
    }

    public ImageView createView(final Context ctx, final AdInfo request) {
        final CacheImageView imageView = new CacheImageView(ctx, this, mainHandler, request);
        imageView.listener = new ImageViewListener(imageView);
        imageView.cache.load(imageView.request, imageView.listener);
        return imageView;
    }

    public void load(final AdInfo req, final LoadCallback callback) {
        final String url = req.url;
        final DiskCache cacheFile = storage.getCacheFile(req);
        final ImageLoadRequest reqObj;
        synchronized (cacheFile.lock) {
            // The first load for a file creates its request; later loads mapped to the same file
            // reuse it, so its url is the first caller's.
            if (cacheFile.pendingLoad == null) {
                cacheFile.pendingLoad = new ImageLoadRequest(cacheFile, url, mainHandler);
            }
            reqObj = cacheFile.pendingLoad;
        }
        // atomically grab the bitmap, if there is any
        final Bitmap loadedBitmap;
        synchronized (reqObj.lock) {
            // While a decode is in progress the callback just joins the waiters and is served by
            // that decode.
            if (reqObj.loading) {
                reqObj.waiters.references.add(new WeakReference<>(callback));
                return;
            }
            loadedBitmap = reqObj.bitmapRef != null ? reqObj.bitmapRef.get() : null;
            if (loadedBitmap == null) {
                reqObj.waiters.references.add(new WeakReference<>(callback));
                // Example: a collected bitmap leaves bitmapRef non-null but get() returning null,
                // so the reference is dropped and a new decode starts.
                reqObj.bitmapRef = null;
                reqObj.loading = true;
            }
        }
        if (loadedBitmap != null) {
            // we have the bitmap, dispatch
            reqObj.handler.post(new BitmapDispatch(callback, loadedBitmap));
            return;
        }
        // queue the request and start decoding once the disk cache is ready
        final DiskCache owner = reqObj.cacheManager;
        synchronized (owner.lock) {
            owner.waiters.add(reqObj);
            // If the cache is not ready yet, DiskLoadTask posts the DecodeTask later when it finds
            // waiters.
            if (!owner.ready) {
                return;
            }
        }
        owner.handler.post(new DecodeTask(owner));
    }
}
