/*
 * Registers movie cache downloads for a batch of ads at DEFAULT priority, then runs the manager's
 * queue once, and only if at least one ad was actually enqueued.
 */
package com.elvovia.ad.internal.http.movcache;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.http.AdRequest;
import com.elvovia.ad.internal.http.ResultCode;
import com.elvovia.ad.internal.util.Result;

import java.util.List;

// キャッシュのチェックを行う
public class CacheCheckTask implements Runnable {

    final public MovieCacheDownloadManager manager;
    final public List<Ad> ads;

    public CacheCheckTask(MovieCacheDownloadManager manager, List<Ad> ads) {
        this.manager = manager;
        this.ads = ads;
    }

    @Override
    public void run() {

        boolean anyStarted = false;
        for (Ad ad : ads) {
            // Each ad gets its own request with no context; startMovieCache returns false for
            // non-movie, invalid or already cached ads, and an error result also leaves anyStarted
            // unchanged.
            AdRequest adRequest = new AdRequest(ad, null, ResultCode.DEFAULT);
            Result<Boolean> result = manager.startMovieCache(adRequest);
            if (result.success && result.value) {
                anyStarted = true;
            }
        }
        if (anyStarted) {
            MovieCacheDownloadManager.processQueue(manager);
        }

    }
}
