/*
 * Relays download events for one ad context to a PartialCacheWriter held through a weak reference,
 * so once the writer is gone, events stop reaching it with no error. Each callback updates the
 * writer's offsets and flags under the writer's own lock. Then, outside the lock, it reports
 * either an AdError or the data or event through the writer's errorListener, used as a
 * PartialCacheDispatcher. Requests use PLAYING priority, which lets processQueue cancel
 * lower-priority downloads in its favour.
 */
package com.elvovia.ad.internal.http.movcache;

import android.os.Handler;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.http.AdRequest;
import com.elvovia.ad.internal.http.ResultCode;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheDispatcher;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheEvent;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheWriter;

import java.lang.ref.WeakReference;

public class PartialCacheListener implements DownloadListener {

    @Override
    public void onFinished() {
        MovieCacheCallback listener = listenerRef.get();
        if (listener != null) {
            // The callback must be a PartialCacheWriter; any other type fails this cast with
            // ClassCastException, here and in every handler below.
            PartialCacheWriter partialCacheWriter = (PartialCacheWriter) listener;
            synchronized (partialCacheWriter.lock) {
                partialCacheWriter.resumable = true;
                // Finished only when everything downloaded has also been consumed, for example
                // when currentOffset and downloadedSize are both 800000; otherwise only resumable
                // is set.
                if (partialCacheWriter.currentOffset == partialCacheWriter.downloadedSize) {
                    partialCacheWriter.finished = true;
                }
            }
        }
    }

    @Override
    public void onData(byte[] bytes, int byteStart, int byteLen, int offset) {
        MovieCacheCallback listener = listenerRef.get();
        if (listener != null) {
            PartialCacheWriter partialCacheWriter = (PartialCacheWriter) listener;
            AdError error = null;
            synchronized (partialCacheWriter.lock) {
                // Checks run in this order: a negative length, data starting before what is
                // already downloaded, no offset support or a complete download, and then a gap
                // from the current offset.
                if (byteLen < 0) {
                    error = new AdError(ErrorCode.MOVIE_FILE_IO_MEDIATOR_ON_DOWNLOAD_DATA_DOWNLOADED_FILE_LENGTH_NEGATIVE,
                            String.format("CcId: %s, Downloaded file size: %d, offsetFromStartByteInclusive: %d, size: %d, offsetFromResourceFileHead: %d", partialCacheWriter.adRequest.context.request.getCcId(), partialCacheWriter.downloadedSize, byteStart, byteLen, offset),
                            null);
                } else if (partialCacheWriter.downloadedSize > offset) {
                    // Example: with downloadedSize 4000, data arriving at offset 3000 is a
                    // mismatch, because data may not move backwards.
                    error = new AdError(ErrorCode.MOVIE_FILE_IO_MEDIATOR_ON_DOWNLOAD_DATA_DOWNLOADED_FILE_LENGTH_MISMATCH,
                            String.format("CcId: %s, Downloaded file size: %d, Received data offset: %d", partialCacheWriter.adRequest.context.request.getCcId(), partialCacheWriter.downloadedSize, offset),
                            null);
                } else if (!partialCacheWriter.supportsOffsets || partialCacheWriter.downloadComplete) {
                    // ダウンロード済みサイズだけ更新し、データは渡さない
                    partialCacheWriter.downloadedSize = offset + byteLen;
                    // Returning here skips both dispatch calls, so neither data nor an error
                    // reaches the dispatcher.
                    return;
                } else if (partialCacheWriter.currentOffset != offset) {
                    error = new AdError(ErrorCode.MOVIE_FILE_IO_MEDIATOR_ON_DOWNLOAD_DATA_CURRENT_OFFSET_MISMATCH,
                            String.format("CcId: %s, Current offset: %d, Received data offset: %d", partialCacheWriter.adRequest.context.request.getCcId(), partialCacheWriter.currentOffset, offset),
                            null);
                } else {
                    // エラーが発生していない & 前回の onData のoffsetがちゃんと連続している
                    partialCacheWriter.downloadedSize = offset + byteLen;
                    // Example: with currentOffset 1000, data at offset 1000 with byteLen 500 moves
                    // both values to 1500, so the next chunk must start at 1500.
                    partialCacheWriter.currentOffset = offset + byteLen;
                }
            }
            // Dispatch happens after the lock is released.
            if (error != null) {
                ((PartialCacheDispatcher) partialCacheWriter.errorListener).onError(error);
            } else {
                ((PartialCacheDispatcher) partialCacheWriter.errorListener).onDataReceived(partialCacheWriter, bytes, byteStart, byteLen, offset);
            }
        }
    }

    @Override
    public boolean isOffsetAvailable(int offset) {
        MovieCacheCallback listener = listenerRef.get();
        if (listener != null) {
            PartialCacheWriter partialCacheWriter = (PartialCacheWriter) listener;
            synchronized (partialCacheWriter.lock) {
                // The manager uses this to decide whether a stopping download may resume from its
                // current offset; it returns false once the callback is gone.
                return partialCacheWriter.supportsOffsets;
            }
        } else {
            return false;
        }
    }

    @Override
    public ResultCode getPriority() {
        // Always PLAYING, as set in the constructor.
        return request.resultCode;
    }

    @Override
    public void onPaused() {
        MovieCacheCallback listener = listenerRef.get();
        if (listener != null) {
            PartialCacheWriter partialCacheWriter = (PartialCacheWriter) listener;
            synchronized (partialCacheWriter.lock) {
                partialCacheWriter.paused = true;
            }
        }
    }

    @Override
    public void onResponse(int downloadedFileSize, boolean hasOffset, CacheError error, boolean shouldDownload) {
        MovieCacheCallback listener = listenerRef.get();
        if (listener != null) {
            PartialCacheWriter partialCacheWriter = (PartialCacheWriter) listener;
            int currentOffset;
            synchronized (partialCacheWriter.lock) {
                currentOffset = partialCacheWriter.currentOffset;
                // Each field is overwritten from the response, so nothing from an earlier response
                // survives; the shouldDownload flag is stored as paused.
                partialCacheWriter.resumable = hasOffset;
                partialCacheWriter.downloadedSize = downloadedFileSize;
                partialCacheWriter.paused = shouldDownload;
                partialCacheWriter.responseError = error;
            }
            // currentOffset is the value read before this update. Example: with hasOffset true, a
            // read position of 5000 when only 4000 bytes exist cannot be served, so an error is
            // raised instead of an event.
            boolean hasRangeNotSatisfiableError = hasOffset && currentOffset > downloadedFileSize;
            if (hasRangeNotSatisfiableError) {
                String logMessage = String.format("CcId: %s, Requested offset: %d, Downloaded file size: %d",
                        partialCacheWriter.adRequest.context.request.getCcId(),
                        currentOffset,
                        downloadedFileSize);
                final AdError adError = new AdError(
                        ErrorCode.MOVIE_FILE_IO_MEDIATOR_PREPARE_REQUESTED_OFFSET_EXCEED_DOWNLOADED_LENGTH_NOT_FULL_CACHED,
                        logMessage,
                        null
                );
                ((PartialCacheDispatcher) partialCacheWriter.errorListener).onError(adError);
            } else {
                PartialCacheDispatcher dispatcher = (PartialCacheDispatcher) partialCacheWriter.errorListener;
                PartialCacheEvent partialCacheEvent = new PartialCacheEvent();
                // The event goes through the dispatcher's handler when it has one; with no
                // handler, or if posting throws IllegalStateException, the event is dropped.
                Handler handler = dispatcher.handler;
                if (handler != null) {
                    try {
                        handler.post(new PartialCacheDispatcher.EventTask(dispatcher, partialCacheEvent));
                    } catch (IllegalStateException e) {
                    }
                }
            }
        }
    }

    public PartialCacheListener(AdContext context, MovieCacheCallback listener) {
        // The request carries no ad, only the context and PLAYING priority.
        this.request = new AdRequest(null, context, ResultCode.PLAYING);
        // A weak reference, so this listener, kept in a downloader's observer list, does not keep
        // the callback alive.
        this.listenerRef = new WeakReference<>(listener);
    }

    final public AdRequest request; // adContextと優先度だけが必要。
    final public WeakReference<MovieCacheCallback> listenerRef;

    @Override
    public boolean isValid() {
        return request.isValid();
    }

    @Override
    public boolean shouldDownload() {
        // Returns true only for a valid request whose ad is not a partial cache, so partial caches
        // never force a full download.
        Ad ad = this.request.getAd();
        if (ad == null || !request.isValid()) {
            return false;
        }
        // パーシャルキャッシュの場合は、ダウンロードを行わない
        return !ad.isPartialCache();
    }
}
