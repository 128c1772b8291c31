/*
 * Frees a download slot by taking the given entry out of activeEntries, then lets
 * scheduleDownloads start waiting entries in that slot.
 */
package com.elvovia.ad.internal.http.movcache;

public class RemoveEntryTask implements Runnable {

    final public MovieCacheDownloadManager manager;
    final public MovieCacheDownloader entry;

    public RemoveEntryTask(MovieCacheDownloadManager manager, MovieCacheDownloader entry) {
        this.manager = manager;
        this.entry = entry;
    }

    @Override
    public void run() {
        manager.activeEntries.remove(entry);
        manager.scheduleDownloads();
    }

}
