/*
 * Requests movie caching for one ad context at LOADED priority. The queue is run only when
 * startMovieCache reports a new enqueue; an error or a false result stops here without touching
 * the queue.
 */
package com.elvovia.ad.internal.http.movcache;

import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.http.AdRequest;
import com.elvovia.ad.internal.http.ResultCode;
import com.elvovia.ad.internal.util.Result;

public class ContextCacheTask implements Runnable {

    final public MovieCacheDownloadManager manager;
    final public AdContext context;

    public ContextCacheTask(MovieCacheDownloadManager manager, AdContext context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        AdRequest adRequest = new AdRequest(null, context, ResultCode.LOADED);
        Result<Boolean> result = manager.startMovieCache(adRequest);
        if (!result.success) {
            return;
        }
        if (result.value) {
            MovieCacheDownloadManager.processQueue(manager);
        }
    }
}
