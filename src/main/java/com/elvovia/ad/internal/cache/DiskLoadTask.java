/*
 * Prepares a DiskCache by writing an empty file to its secondary storage, then marks it ready and
 * reports through the callback.
 */
package com.elvovia.ad.internal.cache;

import com.elvovia.ad.internal.util.Result;

public class DiskLoadTask implements Runnable {
    public final DiskCache cache;
    public final DiskCache.DiskLoadCallback callback;

    public DiskLoadTask(final DiskCache cache,
                        final DiskCache.DiskLoadCallback callback) {
        this.cache = cache;
        this.callback = callback;
    }

    @Override
    public void run() {
        // write an empty payload to the secondary storage file
        final Result<?> res = cache.secondaryStorage.storage.saveData(cache.secondaryStorage.fileName, new byte[0]);
        if (!res.isSuccess) {
            callback.onError(res.error);
            return;
        }
        boolean hasWaiters;
        synchronized (cache.lock) {
            // Checking for waiters and setting ready in one locked step means a racing load either
            // sees ready and posts its own DecodeTask, or queued earlier and is handled by the
            // post below.
            hasWaiters = !cache.waiters.isEmpty();
            cache.ready = true;
        }
        callback.onReady();
        if (hasWaiters) {
            // someone already tried to load the file
            cache.handler.post(new DecodeTask(cache));
        }
    }
}
