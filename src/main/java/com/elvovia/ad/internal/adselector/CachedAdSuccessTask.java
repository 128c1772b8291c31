/*
 * Runs on the main thread once a handle has been obtained. It builds the ad context from the
 * handle and request, posts auxiliary and movie caching for that context to their own handlers,
 * and then reports success. If the context build fails, it calls onError and starts no caching.
 */
package com.elvovia.ad.internal.adselector;

import com.elvovia.ad.internal.SelectionCallback;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.AdHandle;
import com.elvovia.ad.internal.context.AdRequestContext;
import com.elvovia.ad.internal.http.auxcache.AuxCacheManager;
import com.elvovia.ad.internal.http.auxcache.AuxCacheTask;
import com.elvovia.ad.internal.http.movcache.ContextCacheTask;
import com.elvovia.ad.internal.http.movcache.MovieCacheDownloadManager;
import com.elvovia.ad.internal.util.Result;

public class CachedAdSuccessTask implements Runnable {
    public final AdSelectorHelper helper;
    public final AdRequestContext context;
    public final SelectionCallback callback;
    public final AdHandle token;

    public CachedAdSuccessTask(AdSelectorHelper helper, AdHandle token,
                               AdRequestContext context, SelectionCallback callback) {
        this.helper = helper;
        this.token = token;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        final Result<AdContext> contextResult = helper.contextStore.createAdContext(token, context, true);
        if (!contextResult.isSuccess) {
            callback.onError(contextResult.error);
            return;
        }
        AdContext adContext = contextResult.value;
        AuxCacheManager auxCache = helper.auxCache;
        // Both caching tasks are only posted, so onSuccess below does not wait for either of them
        // to run.
        auxCache.handler.post(new AuxCacheTask(auxCache, adContext));
        MovieCacheDownloadManager movCache = helper.movCache;
        movCache.handler.post(new ContextCacheTask(movCache, adContext));
        callback.onSuccess(adContext);
    }
}
