/*
 * Downloads one ad movie into a disk cache through successive HTTP range requests, acting as the
 * HTTP client listener, storage writer callback and disk load callback at once. Each response's
 * range is checked against bufferedEnd. Only bytes past it go to a lazily opened StorageWriter and
 * to every DownloadListener. requestNextRange then either completes the download, starts the next
 * request from bufferedEnd, or stops when no listener can use that offset. All mutable fields are
 * guarded by lock: callbacks copy what they need under it and call writers, requests and listeners
 * outside it, and teardown paths post a RemoveEntryTask to the manager's handler.
 */
package com.elvovia.ad.internal.http.movcache;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.cache.DiskCache;
import com.elvovia.ad.internal.cache.DiskLoadTask;
import com.elvovia.ad.internal.http.ResultCode;
import com.elvovia.ad.internal.http.client.HttpClientListener;
import com.elvovia.ad.internal.http.client.HttpClientRequest;
import com.elvovia.ad.internal.http.connection.HttpConnection;
import com.elvovia.ad.internal.storage.StorageWriteTask;
import com.elvovia.ad.internal.storage.StorageWriter;

import java.util.ArrayList;
import java.util.List;

public class MovieCacheDownloader implements HttpClientListener, StorageWriter.StorageCallback, DiskCache.DiskLoadCallback {
    /**
     * Picks the status with the largest priority value among valid observers, starting from
     * DEFAULT. For example, if DEFAULT had priority 1 and the valid observers had 3 and 2, then
     * 1-3<0 adopts the 3, and 3-2 is not negative, so the 3 stays. On a tie the earlier value is
     * kept, and an empty list or one with no valid observer returns DEFAULT.
     */
    public static ResultCode combineResults(List<DownloadListener> observers) {
        // 複数のObserverのConnection Statusを1つにまとめる
        ResultCode result = ResultCode.DEFAULT;
        for (DownloadListener observer : observers) {
            // 使用不能なObserverのConnection Statusは無視
            if (!observer.isValid()) {
                continue;
            }
            // priorityの値がより大きいものを採用する
            if (result.priority - observer.getPriority().priority < 0) {
                result = observer.getPriority();
            }
        }
        return result;
    }

    public enum State {
        WAITING,     // 待機中、ダウンロードを開始してもよい
        RUNNING,     // ダウンロード中のためダウンロードを行ってはいけない
        STOPPING,    // 停止中、ダウンロードを再開してはいけない
        FINISHED,    // ダウンロード完了
        FAILED       // 失敗した
    }

    public final AdInfo adInfo;

    /**
     * Guards state, activeRequest, storageWriter, bufferedEnd, receivedBytes, complete, cached and
     * the observers reference; the methods read or write these inside synchronized (lock).
     */
    public final Object lock;  // 以下の変数を排他制御

    /**
     * The request in flight, set when requestNextRange starts one and set back to null on
     * completion, stop, error and cancel; abortWithError cancels it.
     */
    public HttpClientRequest activeRequest;

    /**
     * Opened on the first bytes past bufferedEnd and dropped and cancelled on completion, stop,
     * error or cancel, so a later response opens a new writer at the bufferedEnd of that moment.
     */
    public StorageWriter storageWriter;

    /**
     * Starts as FINISHED when the cache is already ready and as WAITING otherwise; nothing in this
     * class sets RUNNING, yet requestNextRange does nothing unless the state is RUNNING.
     */
    public State state;

    public final DiskCache cache;

    // 一度のHTTPリクエストでリクエストするバイト数
    public final int chunkSize;

    public final CacheError cancelHandle;

    public int bufferedEnd; // 受信済みデータの終端
    public int receivedBytes; // レスポンス内の現在の受信位置
    /**
     * Read only by requestNextRange: when true, the size passed to the request is 0 rather than
     * chunkSize; it starts false.
     */
    public boolean resumable;
    /**
     * Set from the range response when its last byte is the file's last byte, or by
     * validateDownloadedSize; requestNextRange finishes the download once it is true.
     */
    public boolean complete;
    public int retryCount;

    public final HttpConnection httpConnection;

    public final MovieCacheDownloadManager host;

    /**
     * currentDownloadPointer becomes bufferedEnd, so downloading resumes at that offset and bytes
     * before it are never written again.
     */
    public MovieCacheDownloader(AdInfo adInfo, DiskCache cache, int currentDownloadPointer, HttpConnection httpConnection, MovieCacheDownloadManager host, int chunkSize) {
        this.adInfo = adInfo;
        this.cache = cache;
        this.httpConnection = httpConnection;
        this.host = host;
        this.chunkSize = chunkSize;
        this.lock = new Object();
        this.activeRequest = null;
        this.storageWriter = null;
        this.observers = new ArrayList<>();
        this.complete = false;
        this.retryCount = 0;
        this.resumable = false;
        this.bufferedEnd = currentDownloadPointer;

        // キャッシュ済みならダウンロード完了として扱う
        this.cached = cache.isReady();

        this.state = this.cached ? State.FINISHED : State.WAITING;
        this.cancelHandle = new DownloadCanceller(this);
    }

    public boolean isWaiting() {
        synchronized (lock) {
            return this.state == State.WAITING;
        }
    }

    /**
     * The shared listener list; methods take this reference under lock and iterate it outside, so
     * listeners are called without holding lock.
     */
    public List<DownloadListener> observers;

    @Override
    public void onHeadersReceived() {
        // 何もしない
    }

    // レンジレスポンスで現在のレンジとファイルの総サイズを知る
    @Override
    public void onRangeResponse(int contentStartOffset, int contentEndOffset, int resourceLength) {
        AdError error = null;
        synchronized (this.lock) {
            // A response that starts past bufferedEnd would leave a gap, e.g. bufferedEnd 500 and
            // a range starting at 600 misses bytes 500-599; a range starting at or before it is
            // accepted because onDataReceived skips the overlap.
            if (bufferedEnd < contentStartOffset) {
                // バイトの欠損チェック
                error = new AdError(ErrorCode.MOVIE_CACHE_PROGRESSIVE_DOWNLOADER_DISCONTINUOUS_RESPONSE_DATA);
            }

            // レスポンスがファイルの終端まで含むか
            this.complete = contentEndOffset + 1 == resourceLength;
            // The position within the response restarts at its first offset; onDataReceived
            // compares it with bufferedEnd to skip bytes already held.
            receivedBytes = contentStartOffset;
        }
        // Aborting happens after the lock is released; abortWithError takes lock itself and
        // cancels the request outside it.
        if (error != null) {
            abortWithError(error);
        }
    }

    // データ受信
    @Override
    public void onDataReceived(byte[] data, int length) {
        int start;
        int end;
        StorageWriter sw;
        List<DownloadListener> observers;
        synchronized (this.lock) {
            // start is where this chunk begins in the file and end is the first byte not yet held,
            // so end - start leading bytes of data are already stored.
            start = receivedBytes;
            end = bufferedEnd;
            receivedBytes += length;
            // The whole chunk lies at or before bufferedEnd, so nothing new arrived: there is no
            // write and no listener call.
            if (receivedBytes <= bufferedEnd) {
                return;
            }
            sw = storageWriter;
            bufferedEnd = receivedBytes;
            observers = this.observers;
        }

        if (sw == null) {
            // まだ無いので作る
            sw = this.cache.openWriter(end, this);
            synchronized (lock) {
                this.storageWriter = sw;
            }
        }

        // 未受信部分のみを書き込み、Observerへ通知する
        sw.handler.post(new StorageWriteTask(sw, data, end - start, length - (end - start)));
        for (DownloadListener observer : observers) {
            observer.onData(data, end - start, length - (end - start), end);
        }
    }

    // 次のチャンク分のリクエストをする。有効なObserverがいない場合は停止する
    @Override
    public void requestNextRange() {
        StorageWriter sw;
        int start;
        boolean complete;
        boolean resumable;
        List<DownloadListener> observers;
        synchronized (this.lock) {
            // Only a RUNNING downloader continues; after a stop, failure, cancel back to WAITING
            // or completion, the call is ignored.
            if (state != State.RUNNING) return;
            sw = storageWriter;
            // The next range begins at bufferedEnd, the first byte not yet stored.
            start = bufferedEnd;
            complete = this.complete;
            resumable = this.resumable;
            observers = this.observers;

            // The state becomes FINISHED under lock before any listener hears of it, so isWaiting
            // and hasActiveListener already see the final state.
            if (complete) {
                state = State.FINISHED;
                cached = true;
                activeRequest = null;
                storageWriter = null;
            }

        }

        // ファイルサイズ満了し、すべて終了
        if (complete) {
            if (sw != null) {
                sw.cancel();
            }

            for (DownloadListener observer : observers) {
                observer.onFinished();
            }

            // Hands this downloader, as the DiskLoadCallback, to a DiskLoadTask run on the cache's
            // handler.
            this.cache.handler.post(new DiskLoadTask(this.cache, this));
            return;
        } else {
            boolean hasActiveLister = false;
            for (DownloadListener observer : observers) {
                // Another range is fetched only if some valid listener accepts data at offset
                // start; otherwise the download pauses.
                if (observer.isValid() && observer.isOffsetAvailable(start)) {
                    hasActiveLister = true;
                    break;
                }
            }
            if (hasActiveLister) {
                HttpClientRequest request = new HttpClientRequest(adInfo, this, httpConnection);
                synchronized (this.lock) {
                    // The request is published before start is called, so that abortWithError can
                    // find and cancel it once it is running.
                    this.activeRequest = request;
                }
                boolean isResumable = true;
                if (!resumable) isResumable = false;
                // Passes 0 as the size when resumable is true, and chunkSize otherwise.
                int size = isResumable ? 0 : chunkSize;

                request.start(start, size);
            } else {
                // STOPPING blocks restarting until finishStopping moves the state back to WAITING.
                synchronized (this.lock) {
                    // ステータスを停止して
                    state = State.STOPPING;
                    activeRequest = null;
                    storageWriter = null;
                }

                // ライターのリソースを削除
                if (sw != null) {
                    sw.cancel();
                }

                // 停止通知
                for (DownloadListener observer : observers) {
                    observer.onPaused();
                }

                host.handler.post(new RemoveEntryTask(host, this));
            }


        }
    }

    @Override
    public void onReady() {
        // Posts this downloader's removal to the manager's handler and leaves the state as it is.
        this.host.handler.post(new RemoveEntryTask(this.host, this));
    }

    @Override
    public void onResponseError(AdError error) {
        // A failed response goes through abortWithError, so the state becomes FAILED and the
        // active request is cancelled rather than merely cleared.
        abortWithError(error);
    }

    /**
     * Detaches the request and writer under lock, cancels the writer outside it, then marks FAILED
     * and posts removal; unlike abortWithError, it does not cancel the request.
     */
    @Override
    public void onError(AdError error) {
        StorageWriter sw;
        synchronized (this.lock) {
            activeRequest = null;
            sw = storageWriter;
            storageWriter = null;
        }
        if (sw != null) {
            sw.cancel();
        }
        markFailed();
        this.host.handler.post(new RemoveEntryTask(this.host, this));
    }

    @Override
    public void onRequestFailed(AdError error) {
        // Handled as onError: the request and writer are cleared too.
        onError(error);
    }

    @Override
    public void onEndOfData() {
        synchronized (this.lock) {
            // receivedBytes is reset so later data is not taken as following on from this
            // response. Whether the file is complete was set from the range response, so a chunk
            // that ends before the file does leads to the next range request.
            receivedBytes = 0;
        }
    }

    @Override
    public void onCancelled() {
        // リクエストの破棄に伴い、ライターの作業破棄
        StorageWriter sw;
        synchronized (this.lock) {
            activeRequest = null;
            sw = storageWriter;
            storageWriter = null;
            if (state == State.RUNNING) {
                state = State.WAITING;
            }
            // STOPPINGやFAILEDはそのまま
        }
        if (sw != null) {
            sw.cancel();
        }

        // Removal is posted whatever the state, after the writer has been released.
        this.host.handler.post(new RemoveEntryTask(this.host, this));
    }

    // ダウンロード済みのサイズがファイルサイズに達しているか確認する
    @Override
    public void validateDownloadedSize(int streamImgLen) {
        AdError error = null;
        synchronized (this.lock) {
            // Fewer stored bytes than the expected length is an error: bufferedEnd 800 against
            // 1000 aborts, while 1000 or more sets complete, so the next requestNextRange
            // finishes.
            if (bufferedEnd < streamImgLen) {
                error = new AdError(ErrorCode.MOVIE_CACHE_PROGRESSIVE_DOWNLOADER_RANGE_RESPONSE_ERROR_MISMATCH_DOWNLOADED_FILE_SIZE);
            } else {
                this.complete = true;
            }
        }
        if (error != null) {
            abortWithError(error);
        }
    }

    // 失敗状態にして実行中のリクエストを中止する
    public final void abortWithError(AdError error) {

        // FAILED is set before cancelling, so the resulting onCancelled keeps FAILED instead of
        // returning the state to WAITING.
        markFailed();
        HttpClientRequest request = null;
        synchronized (this.lock) {
            request = activeRequest;
        }

        if (request != null) {
            request.cancel();
        }
    }

    /**
     * Merges the listeners' statuses through combineResults, outside lock.
     */
    public ResultCode getConnectionStatus() {
        List<DownloadListener> observers;
        synchronized (this.lock) {
            observers = this.observers;
        }
        return combineResults(observers);
    }

    public boolean hasActiveListener() {
        List<DownloadListener> observers;
        synchronized (this.lock) {
            if (state == State.FINISHED) {
                // ダウンロード完了していたらリスナーは必要ない
                return false;
            }
            observers = this.observers;
        }
        // Unlike requestNextRange, this does not check the offset; any valid listener counts.
        for (DownloadListener observer : observers) {
            if (observer.isValid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * FAILED is written unconditionally, even over FINISHED.
     */
    public final void markFailed() {
        synchronized (this.lock) {
            state = State.FAILED;
        }
    }

    /**
     * Does nothing unless the state is STOPPING; otherwise it switches to WAITING and posts a
     * ClearPendingTask, so a second call finds WAITING and posts nothing.
     */
    public final void finishStopping() {

        boolean unlockSuccess;
        synchronized (this.lock) {
            unlockSuccess = state == State.STOPPING;
            if (!unlockSuccess) return;
            state = State.WAITING;
        }

        host.handler.post(new ClearPendingTask(host));
    }

    /**
     * True from construction when the cache was already ready, and set once requestNextRange sees
     * the download complete.
     */
    public boolean cached;

}
