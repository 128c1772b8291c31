/*
 * Drops the pending retry token, so any TimeoutTask already posted sees a mismatch and does
 * nothing, then schedules downloads right away.
 */
package com.elvovia.ad.internal.http.movcache;

public class ClearPendingTask implements Runnable {

    final public MovieCacheDownloadManager manager;

    public ClearPendingTask(MovieCacheDownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.pendingToken = null;
        manager.scheduleDownloads();
    }
}
