/*
 * Wraps one cache file in primary storage plus a secondary storage entry, and coordinates access
 * to it. Image load requests queue in waiters until ready is set, by DiskLoadTask or at
 * construction, after which DecodeTask drains them. openWriter remembers the latest StorageWriter
 * weakly so openReader can post a StorageWriterTask for it. Size, readability and path helpers act
 * directly on the primary file, and equality is by primary file name.
 */
package com.elvovia.ad.internal.cache;

import android.os.Handler;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.storage.DirectoryStorage;
import com.elvovia.ad.internal.storage.FileReader;
import com.elvovia.ad.internal.storage.StorageEntry;
import com.elvovia.ad.internal.storage.StorageWriter;
import com.elvovia.ad.internal.storage.StorageWriterTask;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DiskCache {
    /**
      lock protects:
          ready
          waiters
          pendingLoad
          activeRequest
    */
    public final Object lock = new Object();
    public final Handler handler;
    public final StorageEntry primaryStorage;
    /**
     * Written only by DiskLoadTask, which saves an empty byte array there before marking the cache
     * ready.
     */
    public final StorageEntry secondaryStorage;
    // protected by `lock`
    public boolean ready;
    // protected by `lock`
    public List<Waiter> waiters;
    // protected by `lock`
    public ImageLoadRequest pendingLoad;
    // protected by `lock`
    public WeakReference<StorageWriter> activeRequest;

    public DiskCache(final Handler handler,
                     final StorageEntry primaryStorage,
                     final StorageEntry secondaryStorage,
                     final boolean ready) {
        this.handler = handler;
        this.primaryStorage = primaryStorage;
        this.secondaryStorage = secondaryStorage;
        // When constructed ready, load posts a DecodeTask right after queueing, without waiting
        // for DiskLoadTask.
        this.ready = ready;
        this.waiters = new ArrayList<>();
        this.pendingLoad = null;
        this.activeRequest = null;
    }

    public boolean isReady() {
        synchronized (lock) {
            return ready;
        }
    }

    public FileReader openReader(int bufferSize,
                                 FileReader.FileReaderListener listener) {
        // notify the writer opened last, if it is still alive
        final StorageWriter prevRequest;
        synchronized (lock) {
            // Only the reference is read under the lock and the post happens outside it; if no
            // writer was opened or it has been collected, nothing is posted.
            prevRequest = activeRequest != null ? activeRequest.get() : null;
        }
        if (prevRequest != null) {
            prevRequest.handler.post(new StorageWriterTask(prevRequest));
        }
        // Each call returns a new reader over the primary file using this cache's handler; readers
        // are not tracked.
        return new FileReader(bufferSize,
                              primaryStorage.fileName,
                              primaryStorage.storage,
                              handler,
                              listener);
    }

    public StorageWriter openWriter(int bufferSize,
                                    StorageWriter.StorageCallback listener) {
        final StorageWriter writer = new StorageWriter(bufferSize,
                                                       primaryStorage.fileName,
                                                       primaryStorage.storage,
                                                       handler,
                                                       listener,
                                                       primaryStorage.logger);
        synchronized (lock) {
            // Replaces any earlier writer reference, so only the most recently opened writer is
            // notified by openReader.
            activeRequest = new WeakReference<>(writer);
            return writer;
        }
    }

    public Result<Integer> getSize() {
        // A missing file counts as size 0 rather than an error; storage errors from the existence
        // check are passed through.
        final Result<Boolean> exists = primaryStorage.storage.fileExists(primaryStorage.fileName);
        if (!exists.isSuccess) {
            return Result.failure(exists.error);
        } else if (!exists.value) {
            return Result.success(0);
        }
        return primaryStorage.storage.getFileLength(primaryStorage.fileName);
    }

    public VoidResult setReadable(boolean readable) {
        final DirectoryStorage storage = primaryStorage.storage;
        final String fileName = primaryStorage.fileName;
        final Result<Boolean> exists = storage.fileExists(fileName);
        if (!exists.isSuccess) {
            return VoidResult.failure(exists.error);
        }
        final File file = storage.getFile(fileName);
        try {
            // The second argument false applies the change to all users, not just the owner;
            // File.setReadable returns false when the permission could not be changed.
            if (!file.setReadable(readable, false)) {
                return VoidResult.failure(new AdError(ErrorCode.FIVE_DIRECTORY_SET_READABLE_FAILED,
                        "File path: " + file.getAbsolutePath(), null));
            }
            return VoidResult.success();
        } catch (SecurityException e) {
            return VoidResult.failure(new AdError(ErrorCode.FIVE_DIRECTORY_SET_READABLE_SECURITY_EXCEPTION,
                    "File path: " + file.getAbsolutePath(), e));
        }
    }

    public String getAbsolutePath() {
        final File file = primaryStorage.storage.getFile(primaryStorage.fileName);
        Result<String> r;
        // getAbsolutePath can throw SecurityException; that becomes a failure result and the
        // method then returns null, so callers see null for any error.
        try {
            r = Result.success(file.getAbsolutePath());
        } catch (SecurityException e) {
            r = Result.failure(new AdError(ErrorCode.FIVE_DIRECTORY_GET_ABSOLUTE_PATH_FAILED, e));
        }
        if (!r.isSuccess) {
            return null;
        }
        return r.value;
    }

    // Marker for requests queued until the cache is ready.
    public interface Waiter {
    }

    /**
     * Used with DiskLoadTask: onReady after the secondary file is written and ready is set,
     * onError if that write fails.
     */
    public interface DiskLoadCallback {
        void onReady();
        void onError(AdError error);
    }

    @Override
    public boolean equals(Object obj) {
        // Two caches are equal when their primary file names match, and hashCode uses the same
        // name; other fields are ignored.
        if (this == obj) {
            return true;
        }
        return (obj != null &&
                DiskCache.class == obj.getClass() &&
                ((DiskCache) obj).primaryStorage.fileName.equals(primaryStorage.fileName));
    }

    @Override
    public int hashCode() {
        return primaryStorage.fileName.hashCode();
    }
}
