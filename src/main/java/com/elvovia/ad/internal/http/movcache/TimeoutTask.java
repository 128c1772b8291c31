/*
 * A delayed retry posted by scheduleDownloads that reruns processQueue only if its token is still
 * the manager's pendingToken, so superseded or cleared retries do nothing.
 */
package com.elvovia.ad.internal.http.movcache;

public class TimeoutTask implements Runnable {

    final public MovieCacheDownloadManager manager;
    final public Object token;

    public TimeoutTask(MovieCacheDownloadManager manager, Object token) {
        this.manager = manager;
        this.token = token;
    }

    @Override
    public void run() {
        // 最後に予約されたタイムアウトの場合だけキューを処理する
        if (!token.equals(manager.pendingToken)) {
            return;
        }
        MovieCacheDownloadManager.processQueue(manager);
    }
}
