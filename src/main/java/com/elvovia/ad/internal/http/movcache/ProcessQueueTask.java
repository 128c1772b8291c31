/*
 * Runs MovieCacheDownloadManager.processQueue, which resets failed entries, cancels lower-priority
 * downloads when needed and schedules downloads.
 */
package com.elvovia.ad.internal.http.movcache;

public class ProcessQueueTask implements Runnable {

    final public MovieCacheDownloadManager manager;

    public ProcessQueueTask(MovieCacheDownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        MovieCacheDownloadManager.processQueue(manager);
    }
}
