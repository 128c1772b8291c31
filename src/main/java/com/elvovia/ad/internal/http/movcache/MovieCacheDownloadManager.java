/*
 * Coordinates background movie downloads: each distinct AdInfo gets one MovieCacheDownloader entry
 * in entries, and that entry gathers the DownloadListeners interested in it. Requests arrive
 * through startMovieCache or enqueueMovieDownload. processQueue then resets failed entries,
 * cancels lower-priority downloads when a PLAYING entry is waiting, and calls scheduleDownloads.
 * scheduleDownloads starts up to maxConcurrentDownloads waiting entries, highest priority first.
 * When nothing is running, a retry is posted on the handler with exponential backoff, and
 * pendingToken makes sure only the latest posted TimeoutTask reruns the queue; RemoveEntryTask
 * takes entries out of activeEntries and schedules again.
 */
package com.elvovia.ad.internal.http.movcache;

import android.os.Handler;
import android.os.HandlerThread;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.cache.DiskCache;
import com.elvovia.ad.internal.cache.MediaConfigListener;
import com.elvovia.ad.internal.http.AdRequest;
import com.elvovia.ad.internal.http.ResultCode;
import com.elvovia.ad.internal.http.client.HttpClientRequest;
import com.elvovia.ad.internal.http.connection.HttpConnection;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.storage.ResourceStorage;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.List;

// MovieCacheDownloader の管理を行うクラス
// どのダウンローダを稼働させるかを決めたり、対応する DownloadListener イベントを発行したりする
public class MovieCacheDownloadManager implements MediaConfigListener {

    // 最後に予約した TimeoutTask を識別するトークン
    public Object pendingToken;

    final public HandlerThread handlerThread;
    /**
     * Handler on which retry TimeoutTasks are posted with a delay.
     */
    public Handler handler;

    final public ResourceStorage storage;
    final public HttpConnection connection;
    /**
     * Upper bound on the size of activeEntries, kept by scheduleDownloads; the constructor fixes
     * it at 2.
     */
    final public int maxConcurrentDownloads;

    // ダウンロード中あるいはダウンロード待ちのエントリーのリスト
    public List<MovieCacheDownloader> entries;
    // ダウンロード中のエントリーのリスト
    public List<MovieCacheDownloader> activeEntries;

    /**
     * Limit passed to each newly created downloader; it starts at 250000 and is replaced by the
     * media config's playbackLimit in onChanged, while existing downloaders keep the int they were
     * built with.
     */
    public int cacheLimit;

    // キャッシュリクエストの開始。すでにキャッシュ済みの場合は何もせずに終了する
    public final Result<Boolean> enqueueMovieDownload(AdInfo adInfo, DiskCache diskCache, DownloadListener listener) {
        // リクエストが無効の場合は何もしない
        if (!listener.isValid()) {
            // Returns success(true) only when the listener was attached to an entry; false means
            // nothing was queued, and an error comes only from reading the cache size.
            return Result.success(false);
        }

        // ムービーキャッシュが有効の場合は何もしない
        if (diskCache.isReady()) {
            return Result.success(false);
        }

        MovieCacheDownloader entry = null;
        // Entries are matched by their adContext compared with equals against adInfo, so a second
        // listener for the same ad joins the existing download instead of starting another.
        for (MovieCacheDownloader e : entries) {
            // 同じ AdInfo を担当するダウンローダーを探す
            if (e.adContext.equals(adInfo)) {
                entry = e;
                break;
            }
        }
        if (entry == null) {
            // The size already on disk becomes the new downloader's starting size.
            Result<Integer> sizeResult = diskCache.getSize();
            if (!sizeResult.success) {
                return Result.error(sizeResult.error);
            }
            // 新しいダウンローダを作成
            entry = new MovieCacheDownloader(adInfo, diskCache, sizeResult.value, this.connection, this, cacheLimit);
            entries.add(entry);
        }

        boolean shouldDownload = listener.shouldDownload();
        boolean isStopping;
        boolean isFinished;
        int currentOffset;
        synchronized (entry.lock) {
            // 無効になった listener を削除してから新しい listener を追加する
            ArrayList<DownloadListener> newObs = new ArrayList<>();
            for (DownloadListener o : entry.observers) {
                if (o.isValid()) {
                    newObs.add(o);
                }
            }
            newObs.add(listener);
            entry.observers = newObs;
            // 新しい listener が shouldDownload の場合は resumable にする
            if (!entry.resumable && shouldDownload) {
                entry.resumable = true;
            }
            // State is copied inside the lock so the branches below work from one consistent view.
            isStopping = entry.state == MovieCacheDownloader.State.STOPPING;
            isFinished = entry.finished;
            currentOffset = entry.bufferedEnd;
        }

        // A waiting or running entry just reports its progress, with false as the final argument
        // so the listener does not start a download itself.
        if (!isStopping) {
            listener.onResponse(currentOffset, isFinished, entry.cacheError, false);
        } else if (listener.isOffsetAvailable(currentOffset)) {
            // 停止中でも現在のオフセットが使える場合はダウンロードを再開する
            listener.onResponse(currentOffset, isFinished, entry.cacheError, false);
            entry.resume();
        } else {
            // When the entry is stopping and this listener cannot use the current offset, true is
            // passed as the last argument and the entry is not resumed.
            listener.onResponse(currentOffset, isFinished, entry.cacheError, true);
        }

        return Result.success(true);
    }

    // 動画広告のキャッシュが必要な場合にダウンロードを登録する
    public final Result<Boolean> startMovieCache(AdRequest adRequest) {
        Ad ad = adRequest.getAd();
        // Only valid requests that have an ad with a MOVIE creative go on; anything else returns
        // success(false) without queuing.
        if (ad == null || !adRequest.isValid() || ad.creativeType != CreativeType.MOVIE) {
            return Result.success(false);
        }

        AdInfo adInfo = ad.adInfo;
        DiskCache diskCache = storage.getCacheFile(adInfo);

        if (diskCache.isReady()) {
            return Result.success(false);
        }

        Result<Integer> sizeResult = diskCache.getSize();
        if (!sizeResult.success) {
            return Result.error(sizeResult.error);
        }

        // Example: with sizeLimit 300000 and 300000 bytes already on disk, the partial cache is
        // complete and no download is queued.
        if (ad.isPartialCache() && sizeResult.value >= ad.partialCacheInfo.sizeLimit) {
            // パーシャルキャッシュが完了したので何もしない
            return Result.success(false);
        }

        // Wrapping the request in AdRequestListener gives the entry the request's own priority and
        // partial-cache rules.
        AdRequestListener listener = new AdRequestListener(adRequest);
        return enqueueMovieDownload(adInfo, diskCache, listener);
    }

    // スケジュールできるダウンロードがあるか探す
    public final void scheduleDownloads() {

        // アクティブではないエントリーを削除
        List<MovieCacheDownloader> newEntries = new ArrayList<>();
        // Only entries with an active listener are kept; dropping one here does not remove it from
        // activeEntries.
        for (MovieCacheDownloader en : entries) {
            if (en.hasActiveListener()) {
                newEntries.add(en);
            }
        }
        entries = newEntries;

        // ダウンロード中のエントリー数を maxConcurrentDownloads 未満に保つようにダウンロードを開始する
        while (activeEntries.size() < maxConcurrentDownloads) {

            // 優先度が高く、かつ WAITING 状態のエントリーを取得
            MovieCacheDownloader nextEntry = null;
            // Picks the waiting entry with the largest priority value; a candidate replaces the
            // current pick only if it is strictly greater, so on a tie the entry earliest in the
            // list wins.
            for (MovieCacheDownloader en : entries) {
                if (!en.isWaiting()) {
                    continue;
                }
                if (nextEntry == null) {
                    nextEntry = en;
                    continue;
                }

                // 優先度が等しい場合は、古いほうが前に来る
                ResultCode rc1 = en.getConnectionStatus();
                ResultCode rc2 = nextEntry.getConnectionStatus();
                int cmp = rc1.priority - rc2.priority;
                if (cmp > 0) {
                    nextEntry = en;
                }
            }

            // エントリーが一つも見つからなかったら、ダウンロードをスケジュールできない
            if (nextEntry == null) {
                break;
            }

            // 見つけたエントリーのダウンロードを開始

            int currentOffset;
            boolean isResuming;
            // 状態が変わっている可能性があるので、 WAITING の場合だけ続ける
            synchronized (nextEntry.lock) {
                // The state may have changed since isWaiting was checked; a non-waiting entry is
                // skipped and the loop chooses again.
                if (nextEntry.state != MovieCacheDownloader.State.WAITING) {
                    continue;
                }
                currentOffset = nextEntry.bufferedEnd;
                isResuming = nextEntry.resumable;
            }
            // ダウンロード準備
            HttpClientRequest req = new HttpClientRequest(nextEntry.adContext, nextEntry, nextEntry.httpConnection);

            // ダウンロード開始
            synchronized (nextEntry.lock) {
                nextEntry.state = MovieCacheDownloader.State.RUNNING;
                nextEntry.activeRequest = req;
            }

            // Downloading starts from bufferedEnd in both cases; a resumable entry passes 0 as the
            // second argument instead of chunkSize.
            req.start(currentOffset, isResuming ? 0 : nextEntry.chunkSize);

            // activeEntry を更新
            activeEntries.add(nextEntry);
        }

        // ダウンロード中のエントリーがない場合は、失敗したエントリーの再試行を予約する
        if (activeEntries.isEmpty()) {
            // Long.MAX_VALUE means no failed entry was found, and then no retry is posted.
            long timeout = Long.MAX_VALUE;
            for (MovieCacheDownloader en : entries) {
                // アクティブなエントリーだけ処理対象
                if (!en.hasActiveListener()) {
                    continue;
                }
                boolean isFailed = false;
                synchronized (en.lock) {
                    isFailed = en.state == MovieCacheDownloader.State.FAILED;
                }
                if (!isFailed) {
                    continue;
                }
                // エントリーのステータスとリトライ回数に応じたタイムアウト
                List<DownloadListener> observers;
                int retryCount;
                synchronized (en.lock) {
                    observers = en.observers;
                    retryCount = en.retryCount;
                }
                // The base delay depends on the ordinal of the observers' combined priority:
                // ordinal 1 gives 1000 ms, ordinal 2 gives 200 ms, and any other gives 15000 ms.
                int ordinal = MovieCacheDownloader.combineResults(observers).ordinal();
                long contextTimeout;
                if (ordinal == 1) {
                    contextTimeout = 1000L;
                } else if (ordinal == 2) {
                    contextTimeout = 200L;
                } else {
                    contextTimeout = 15000L;
                }
                // The delay doubles with each retry, with the shift capped at 10; ordinal 1 after
                // 3 retries waits 1000 << 3 = 8000 ms, and a 15000 ms base tops out at 15000 << 10
                // = 15360000 ms. The soonest failed entry sets the timeout.
                timeout = Math.min(timeout, contextTimeout << Math.min(retryCount, 10));
            }
            // 時間の単位はミリ秒
            if (timeout != Long.MAX_VALUE) {
                // タイムアウト処理をキューイング
                pendingToken = new Object();
                Object token = pendingToken;

                // 最後に予約したものだけが実行されるように TimeoutTask を使う
                handler.postDelayed(new TimeoutTask(this, token), timeout);
            }
        }

    }

    public MovieCacheDownloadManager(ResourceStorage storage, HttpConnection conn) {
        this.pendingToken = null;

        this.handlerThread = new HandlerThread("MovieResourceCacheDownloadManager");
        this.storage = storage;
        this.connection = conn;
        this.maxConcurrentDownloads = 2;

        this.entries = new ArrayList<>();
        this.activeEntries = new ArrayList<>();

        // Default used until a media config arrives through onChanged.
        this.cacheLimit = 250_000;
    }

    /**
     * Reruns the whole queue: it clears pendingToken so a posted retry does nothing, cancels
     * non-PLAYING downloads when a PLAYING entry is waiting, moves failed entries back to waiting,
     * and then schedules.
     */
    public static void processQueue(MovieCacheDownloadManager manager) {
        ResultCode priorityToActivate = ResultCode.PLAYING;
        manager.pendingToken = null;

        // 待機中の再生優先エントリがあるか調べる
        boolean hasUrgent = false;
        // An entry counts as urgent only if it has PLAYING priority, has at least one active
        // listener and is waiting to start.
        for (MovieCacheDownloader en : manager.entries) {
            // 高優先のリソースでない場合は無視
            if (en.getConnectionStatus() != priorityToActivate) {
                continue;
            }
            // 高優先でもアクティブでない場合は無視
            if (!en.hasActiveListener()) {
                continue;
            }
            // ダウンロード待機中の場合に限る
            if (!en.isWaiting()) {
                continue;
            }
            hasUrgent = true;
            break;
        }

        if (hasUrgent) {
            // 高優先のエントリがある場合は
            // 低優先のアクティブリクエストを中断する
            for (MovieCacheDownloader e : manager.activeEntries) {
                // PLAYING downloads are never cancelled, and only an entry in the RUNNING state
                // has a request to cancel.
                if (e.getConnectionStatus() == priorityToActivate) {
                    continue;
                }
                HttpClientRequest activeRequest;
                synchronized (e.lock) {
                    if (e.state != MovieCacheDownloader.State.RUNNING) {
                        continue;
                    }
                    activeRequest = e.activeRequest;
                }
                activeRequest.cancel();
            }
        }
        // failed なエントリーを waiting に戻し、retryCount を増やす
        for (MovieCacheDownloader e : manager.entries) {
            synchronized (e.lock) {
                // Each reset increases retryCount, which makes the backoff in scheduleDownloads
                // longer the next time this entry fails.
                if (e.state == MovieCacheDownloader.State.FAILED) {
                    e.state = MovieCacheDownloader.State.WAITING;
                    e.retryCount += 1;
                }
            }
        }

        // Runs after the resets so the revived entries can be picked straight away.
        manager.scheduleDownloads();
    }

    @Override
    public void onChanged(MediaConfig mediaConfig) {
        // Only downloaders created after this call get the new limit.
        this.cacheLimit = mediaConfig.playbackLimit;
    }
}
