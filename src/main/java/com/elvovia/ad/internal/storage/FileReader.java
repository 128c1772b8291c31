package com.elvovia.ad.internal.storage;

import android.os.Handler;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheErrorListener;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheWriter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lazily opens a file stream on first read, positioned limit bytes in; listener must be a
 * PartialCacheWriter.
 */
public class FileReader {

    public static final byte[] EMPTY_BYTES = new byte[0];

    public final String path;
    public final int limit;
    public final DirectoryStorage storage;
    public final Handler handler;
    public final FileReaderListener listener;

    public boolean closed;

    public interface FileReaderListener {
    }

    /**
     * Reader to load a specified file from disk
     *
     * @param limit Number of bytes to skip before reading.
     * @param path Path for the file to be read.
     * @param storage A directory to load/save files.
     * @param handler handler kept by the reader.
     * @param listener A listener that receives the loaded data and errors.
     */
    public FileReader(int limit, String path, DirectoryStorage storage, Handler handler, FileReaderListener listener) {
        this.limit = limit;
        this.path = path;
        this.storage = storage;
        this.handler = handler;
        this.listener = listener;

        this.closed = false;
        this.stream = null;
    }

    /**
     * Errors are sent to the writer's error listener and the reader is closed, so no further reads
     * succeed.
     */
    public static void reportError(FileReader fr, AdError error) {
        PartialCacheWriter pcw = (PartialCacheWriter) fr.listener;
        ((PartialCacheErrorListener) pcw.errorListener).onError(error);
        fr.close();
    }

    /**
     * Idempotent; after closing, reads fail with FILE_READER_ALREADY_CLOSED.
     */
    public final void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (IOException e) {
                AdError error = new AdError(ErrorCode.FILE_READER_CLOSE_INPUT_STREAM_ERROR, "fail to close file input stream", e);
                ((PartialCacheErrorListener) ((PartialCacheWriter) listener).errorListener).onError(error);
            }
            // Cleared even if close threw, so the stream is never used again.
            this.stream = null;
        }
    }

    public InputStream stream;

}
