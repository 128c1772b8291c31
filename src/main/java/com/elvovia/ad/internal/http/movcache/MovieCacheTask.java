/*
 * Queues a movie download for an ad context on behalf of a MovieCacheCallback. It wraps the
 * callback in a PartialCacheListener, so progress reaches that callback at PLAYING priority.
 * Non-movie creatives are ignored, and the queue is processed only when the manager reports that
 * the listener was attached.
 */
package com.elvovia.ad.internal.http.movcache;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.cache.DiskCache;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.util.Result;

// 動画をキャッシュするタスク
public class MovieCacheTask implements Runnable {

    final public MovieCacheDownloadManager manager;
    final public AdContext context;
    final public MovieCacheCallback listener;

    public MovieCacheTask(
            MovieCacheDownloadManager manager,
            AdContext context,
            MovieCacheCallback listener) {
        this.manager = manager;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        Ad ad = context.ad;
        if (ad.creativeType != CreativeType.MOVIE) {
            return;
        }
        AdInfo adInfo = ad.adInfo;
        DiskCache cache = manager.storage.getCacheFile(adInfo);
        PartialCacheListener partialCacheListener = new PartialCacheListener(context, this.listener);
        // Unlike startMovieCache, this calls enqueueMovieDownload directly, so no partial-cache
        // size check is done first.
        Result<Boolean> result = manager.enqueueMovieDownload(adInfo, cache, partialCacheListener);
        if (!result.success) {
            return;
        }
        if (result.value) {
            MovieCacheDownloadManager.processQueue(manager);
        }
    }
}
