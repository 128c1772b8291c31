/*
 * Shares the collaborators that selection steps need: cache checks, the ad context store, the
 * handle pool, the selector, the auxiliary and movie caches, and a handler bound to the main
 * looper. It also finds an ad by creative info among a request's entries and posts errors to the
 * main thread.
 */
package com.elvovia.ad.internal.adselector;

import android.os.Handler;
import android.os.Looper;

import com.elvovia.ad.internal.AdCacheHelper;
import com.elvovia.ad.internal.AdEntry;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.OmidResources;
import com.elvovia.ad.internal.SelectionCallback;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdCreativeInfo;
import com.elvovia.ad.internal.context.AdContextManager;
import com.elvovia.ad.internal.context.AdHandlePool;
import com.elvovia.ad.internal.context.AdRequestContext;
import com.elvovia.ad.internal.http.auxcache.AuxCacheManager;
import com.elvovia.ad.internal.http.movcache.MovieCacheDownloadManager;

public class AdSelectorHelper {
    public static final int TAG;
    public final Handler mainHandler;
    public final AdCacheHelper cacheManager;
    public final AdContextManager contextStore;
    public final AdHandlePool adCacheStore;
    public final OmidResources timeProvider;
    public final AdSelector selector;
    public final AuxCacheManager auxCache;
    public final MovieCacheDownloadManager movCache;

    static {
        TAG = 0;
    }

    public AdSelectorHelper(AdContextManager contextStore, AdCacheHelper cacheManager, AdHandlePool adCacheStore,
                     OmidResources timeProvider, AdSelector selector, AuxCacheManager auxCache, MovieCacheDownloadManager movCache) {
        this.contextStore = contextStore;
        this.cacheManager = cacheManager;
        this.adCacheStore = adCacheStore;
        this.timeProvider = timeProvider;
        this.selector = selector;
        this.auxCache = auxCache;
        this.movCache = movCache;
        // Built from Looper.getMainLooper, so every task posted through it runs on the main
        // thread, whatever thread creates this helper.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * Scans the entries in order and returns the first ad whose creative info equals the argument,
     * or null if none matches; equals is called on the argument, so the argument must not be null.
     */
    public final Ad findCachedAd(AdCreativeInfo creativeInfo, AdRequestContext selectionContext) {
        // Find match in the cached ad.
        for (AdEntry adEntry : selectionContext.adInfos) {
            if (creativeInfo.equals(adEntry.ad.creativeInfo)) {
                return adEntry.ad;
            }
        }
        return null;
    }


    /**
     * Posting instead of calling the callback directly keeps error callbacks on the main thread,
     * as on the success path.
     */
    public static void postError(
            AdSelectorHelper selector,
            AdError error,
            SelectionCallback callback) {
        selector.mainHandler.post(new ErrorNotifier(callback, error));
    }

}
