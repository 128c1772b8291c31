/*
 * Drains the DiskCache's queued waiters, reads the primary storage file once, and decodes it into
 * a Bitmap for each queued ImageLoadRequest. A read failure fails every drained request; a decode
 * failure fails only that request. On success the request keeps a weak reference to the bitmap,
 * clears its loading flag and posts a BitmapDispatch for each callback it held.
 */
package com.elvovia.ad.internal.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.storage.ByteContent;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.WeakList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DecodeTask implements Runnable {
    public final DiskCache cache;

    public DecodeTask(final DiskCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        List<DiskCache.Waiter> waiters;
        synchronized (cache.lock) {
            // Taking the list and swapping in a fresh one under the lock lets load keep queueing
            // new requests while this run works; an empty queue means there is nothing to do, for
            // example because another DecodeTask already drained it.
            waiters = cache.waiters;
            if (waiters.isEmpty()) {
                return;
            }
            cache.waiters = new ArrayList<>();
        }
        // load the image bytes from storage
        final Result<ByteContent> res = cache.primaryStorage.storage.loadData(cache.primaryStorage.fileName);
        if (!res.isSuccess) {
            for (final DiskCache.Waiter cb : waiters) {
                ((ImageLoadRequest) cb).fail(res.error);
            }
            return;
        }
        for (final DiskCache.Waiter cb : waiters) {
            final ByteContent content = res.value;
            final ImageLoadRequest request = (ImageLoadRequest) cb;
            // decode bitmap
            Result<Bitmap> bmp_res;
            try {
                // Decoding happens once per request even though all share the same bytes;
                // decodeByteArray returns null for data it cannot parse, which becomes a failure
                // result.
                final Bitmap bitmap = BitmapFactory.decodeByteArray(content.bytes, 0, content.length);
                if (bitmap == null) {
                    final String message = String.format("BitmapFactory.decodeByteArray return null: URL: %s, Size: %d.",
                            request.url, Integer.valueOf(content.length));
                    bmp_res = Result.failure(new AdError(ErrorCode.BITMAP_FACTORY_DECODE_FAIL_BYTE_ARRAY_INVALID_IMAGE,
                            message, null));
                } else {
                    bmp_res = Result.success(bitmap);
                }
            } catch (OutOfMemoryError e) {
                final String message = String.format("BitmapFactory.decodeByteArray raise OutOfMemoryError: URL: %s, Size: %d.",
                        request.url, Integer.valueOf(content.length));
                bmp_res = Result.failure(new AdError(ErrorCode.BITMAP_FACTORY_DECODE_FAIL_BYTE_ARRAY_OUT_OF_MEMORY_ERROR,
                        message, e));
            }
            if (!bmp_res.isSuccess) {
                request.fail(bmp_res.error);
                continue;
            }
            // load complete, deliver the bitmap to the waiting callbacks
            final List<ImageCache.LoadCallback> listeners;
            synchronized (request.lock) {
                request.loading = false;
                // Only a weak reference is kept, so a later load must decode again if the bitmap
                // has been collected.
                request.bitmapRef = new WeakReference<>(bmp_res.value);
                // copy and discard the waiters
                listeners = request.waiters.toList();
                request.waiters = new WeakList<>();
            }
            for (final ImageCache.LoadCallback listener : listeners) {
                request.handler.post(new BitmapDispatch(listener, bmp_res.value));
            }
        }
    }
}
