/*
 * Reads one chunk of at most length bytes from a FileReader's file and hands it to the reader's
 * listener, cast to PartialCacheWriter. On the first run the file is opened, stored in
 * owner.stream and skipped forward by owner.limit bytes. Later runs reuse that stream and continue
 * where the previous read stopped. Every failure goes through FileReader.reportError, which
 * notifies the writer's error listener and closes the reader; a closed reader has no stream, so it
 * fails here instead of reopening the file.
 */
package com.elvovia.ad.internal.storage;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheWriter;
import com.elvovia.ad.internal.util.Result;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileReadTask implements Runnable {

    public final FileReader owner;
    public final int length;

    @Override
    public void run() {
        // Negative lengths are rejected before any file work because the read buffer below is
        // sized from length.
        if (length < 0) {
            FileReader.reportError(owner, new AdError(ErrorCode.FILE_READER_READ_NEGATIVE_LENGTH, "Request length: " + length));
            return;
        }
        Result<InputStream, AdError> streamResult;
        // An already open stream is reused without skipping again, so its position stays just
        // after the last chunk read.
        if (owner.stream != null) {
            streamResult = Result.success(owner.stream);
        } else if (owner.closed) {
            streamResult = Result.failure(new AdError(ErrorCode.FILE_READER_ALREADY_CLOSED));
        } else {
            try {
                streamResult = Result.success(new FileInputStream(owner.storage.getFile(owner.path)));
            } catch (FileNotFoundException e) {
                streamResult = Result.failure(new AdError(ErrorCode.FIVE_DIRECTORY_OPEN_INPUT_STREAM_FILE_NOT_FOUND, e));
            }
            if (streamResult.ok) {
                // The stream is stored before skipping, so if skipping fails, reportError's close
                // releases it.
                owner.stream = streamResult.value;

                // Skip to the requested offset before reading.
                long skipped = 0;
                int tryCount = 0;
                boolean skipFailed = false;
                // skip may move fewer bytes than asked, so it is retried on the remainder for at
                // most 16 calls; e.g. limit 1000 with skips of 400, 400 and 200 ends after three
                // calls.
                while (skipped < owner.limit && tryCount < 16) {
                    try {
                        skipped += owner.stream.skip(owner.limit - skipped);
                        tryCount += 1;
                    } catch (IOException e) {
                        streamResult = Result.failure(new AdError(ErrorCode.FILE_READER_FILE_INPUT_STREAM_SKIP_ERROR, e));
                        skipFailed = true;
                        break;
                    }
                }
                if (!skipFailed) {
                    // Still being short of limit after 16 tries counts as a failure.
                    if (skipped < owner.limit) {
                        streamResult = Result.failure(new AdError(ErrorCode.FILE_READER_FILE_INPUT_STREAM_SKIP_EXCEED_THRESHOLD));
                    } else {
                        streamResult = Result.success(owner.stream);
                    }
                }
            }
        }
        if (!streamResult.ok) {
            FileReader.reportError(owner, streamResult.error);
            return;
        }
        InputStream stream = streamResult.value;
        // The buffer holds exactly length bytes, so one read returns up to length; with length 0
        // the read returns 0 and the empty branch below is taken.
        byte[] tmp = new byte[length];
        // try to read up to one chunk
        try {
            int readLength = stream.read(tmp);
            byte[] data;
            PartialCacheWriter writer;

            // End of stream (-1) and zero-byte reads are normalised to EMPTY_BYTES with length 0;
            // otherwise the whole tmp array is passed and only its first readLength bytes hold
            // data.
            if (readLength > 0) {
                data = tmp;
                writer = (PartialCacheWriter) owner.listener;
            } else {
                data = FileReader.EMPTY_BYTES;
                writer = (PartialCacheWriter) owner.listener;
                readLength = 0;
            }

            // onReadFinished follows every successful read, including an empty one.
            writer.onDataRead(owner, data, readLength);
            writer.onReadFinished();
            return;
        } catch (IOException e) {
            // failed to read
        }
        // reached only when reading failed
        FileReader.reportError(owner, new AdError(ErrorCode.FILE_READER_FILE_INPUT_STREAM_READ_ERROR));
    }

    public FileReadTask(FileReader owner, int length) {
        this.owner = owner;
        this.length = length;
    }
}
