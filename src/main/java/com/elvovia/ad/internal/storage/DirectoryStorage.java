/*
 * Wraps file operations on one directory so that failures come back as a Result or VoidResult
 * holding an AdError with its own ErrorCode and the file path, instead of an exception. Every
 * per-file method turns its name into a File through getFile, against the directory given at
 * construction. loadData asks getFileLength for the size, allocates a buffer of exactly that size,
 * then fills it in a bounded read loop. saveData writes to a temporary file in the same directory,
 * syncs it, renames it over the target and makes it world-readable. deleteFile checks fileExists
 * first.
 */
package com.elvovia.ad.internal.storage;

import android.util.Log;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DirectoryStorage {

    public final File directory;

    public final Logger logger;

    public DirectoryStorage(File directory, Logger logger) {
        this.directory = directory;
        this.logger = logger;
    }

    /**
     * Returns bare names rather than paths, so callers can hand them back to the per-file methods.
     * The order is whatever File.listFiles yields, which is not sorted.
     */
    public Result<List<String>> listFileNames() {
        final File[] files;
        try {
            files = directory.listFiles();
        } catch (SecurityException e) {
            // The SecurityException case and the null case below share one error code; only this
            // one carries a cause.
            return Result.error(
                    new AdError(
                            ErrorCode.FIVE_DIRECTORY_FILE_LIST_FILES_EXCEPTION,
                            "Data directory path: " + directory.getAbsolutePath(),
                            e));
        }
        // listFiles gives null when the directory does not exist or cannot be read.
        if (files == null) {
            return Result.error(
                    new AdError(
                            ErrorCode.FIVE_DIRECTORY_FILE_LIST_FILES_EXCEPTION,
                            "Data directory path: " + directory.getAbsolutePath(),
                            null));
        }
        List<String> ret = new ArrayList<>();
        for (File f : files) {
            ret.add(f.getName());
        }
        return Result.success(ret);
    }

    /**
     * A SecurityException from File.exists becomes an error result, so a false value means the
     * check ran and found no file.
     */
    public Result<Boolean> fileExists(String filename) {
        File file = getFile(filename);
        try {
            boolean result = file.exists();
            return Result.success(result);
        } catch (SecurityException e) {
            return Result.error(
                    new AdError(
                            ErrorCode.FIVE_DIRECTORY_FILE_EXISTS_EXCEPTION,
                            "File path: " + file.getAbsolutePath(),
                            e));
        }
    }

    /**
     * The size is read before the file is opened. If the file grows in between, only the first
     * length bytes are read; if it shrinks, the loop hits EOF and fails. A missing file reports
     * length 0, so the failure then comes from opening it, as the IO error code.
     */
    public Result<ByteContent> loadData(final String fileName) {
        final Result<Integer> getFileLengthResult = getFileLength(fileName);
        if (!getFileLengthResult.success) {
            return Result.error(getFileLengthResult.error);
        }
        int length = getFileLengthResult.value;

        final File file = getFile(fileName);

        final byte[] data;
        try {
            // Allocation failure for a large file is caught and reported rather than thrown to the
            // caller.
            data = new byte[length];
        } catch (OutOfMemoryError e) {
            return Result.error(
                    new AdError(
                            ErrorCode.FIVE_DIRECTORY_LOAD_DATA_OUT_OF_MEMORY,
                            "File path: " + file.getAbsolutePath(),
                            e));
        }

        final BufferedInputStream inputStream;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
        } catch (OutOfMemoryError e) {
            return Result.error(
                    new AdError(
                            ErrorCode.FIVE_DIRECTORY_LOAD_DATA_OUT_OF_MEMORY,
                            "File path: " + file.getAbsolutePath(),
                            e));
        } catch (SecurityException e) {
            return Result.error(
                    new AdError(
                            ErrorCode.FIVE_DIRECTORY_LOAD_DATA_SECURITY_EXCEPTION,
                            "File path: " + file.getAbsolutePath(),
                            e));
        } catch (IOException e) {
            return Result.error(
                    new AdError(
                            ErrorCode.FIVE_DIRECTORY_LOAD_DATA_IO_EXCEPTION,
                            "File path: " + file.getAbsolutePath(),
                            e));
        }

        // Upper bound on the number of read() calls; a short result after that is an error.
        int iterationCount = 0;
        final int maxIterationCount = 16;

        try {
            int bytesReadTotal = 0;
            // One read may return fewer bytes than asked, so each pass reads from the current
            // offset into the rest of the buffer. Example: length 10000 with reads of 8192 then
            // 1808 ends after two passes with the buffer full. With one byte per read and length
            // 20, the loop stops after 16 passes at 16 bytes.
            while (bytesReadTotal < length && iterationCount < maxIterationCount) {
                int remaining = length - bytesReadTotal;
                int nread = inputStream.read(data, bytesReadTotal, remaining);
                if (nread < 0) {
                    // reached EOF unexpectedly
                    return Result.error(
                            new AdError(ErrorCode.FIVE_DIRECTORY_LOAD_DATA_UNEXPECTED_EOF));
                }
                bytesReadTotal += nread;
                iterationCount++;
            }
            // Reached with a short total only when the pass limit stopped the loop before the
            // buffer was full.
            if (bytesReadTotal < length) {
                return Result.error(
                        new AdError(
                                ErrorCode.FIVE_DIRECTORY_LOAD_DATA_INPUT_STREAM_READ_EXCEED_THRESHOLD));
            }
        } catch (OutOfMemoryError e) {
            return Result.error(
                    new AdError(
                            ErrorCode.FIVE_DIRECTORY_LOAD_DATA_OUT_OF_MEMORY,
                            "File path: " + file.getAbsolutePath(),
                            e));
        } catch (SecurityException e) {
            return Result.error(
                    new AdError(
                            ErrorCode.FIVE_DIRECTORY_LOAD_DATA_SECURITY_EXCEPTION,
                            "File path: " + file.getAbsolutePath(),
                            e));
        } catch (IOException e) {
            return Result.error(
                    new AdError(
                            ErrorCode.FIVE_DIRECTORY_LOAD_DATA_IO_EXCEPTION,
                            "File path: " + file.getAbsolutePath(),
                            e));
        } finally {
            try {
                // Runs on every exit from the read block, including the early error returns, so
                // the opened stream is closed whatever the outcome.
                inputStream.close();
            } catch (IOException e) {
                // close failure is ignored
                Log.getStackTraceString(e);
            }
        }

        // The reported length equals the buffer size, since a complete read is required to get
        // here.
        return Result.success(new ByteContent(data, length));
    }

    /**
     * The temporary file is created in the target's own directory. The target is replaced only
     * after the new bytes are fully written and synced to disk.
     */
    public VoidResult saveData(String filename, byte[] data) {
        File file = getFile(filename);

        FileOutputStream outStream = null;
        try {
            // 一旦テンポラリファイルに書き込んでから、実データのファイルにリネーム、という方式で書き込む。
            File tmpFile = File.createTempFile("tmp", null, directory);
            outStream = new FileOutputStream(tmpFile);
            outStream.write(data);
            outStream.flush();
            // ファイルディスクリプタのsync呼び出し。
            outStream.getFD().sync();

            // renameTo reports failure by returning false rather than throwing, hence the explicit
            // check.
            if (!tmpFile.renameTo(file)) {
                // リネーム失敗。
                return VoidResult.error(
                        new AdError(
                                ErrorCode.FIVE_DIRECTORY_SAVE_DATA_RENAME_FAILED,
                                "File path: " + file.getAbsolutePath()));
            }

            // A false return here still leaves the data in place under its final name; only the
            // error code tells the caller that the permission step failed.
            if (!file.setReadable(true, false)) {
                // リネーム成功だが、全アプリの読み取り許可に失敗。
                return VoidResult.error(
                        new AdError(
                                ErrorCode.FIVE_DIRECTORY_SAVE_DATA_SET_READABLE_FAILED,
                                "File path: " + file.getAbsolutePath(),
                                null));
            }
        } catch (SecurityException e) {
            return VoidResult.error(
                    new AdError(
                            ErrorCode.FIVE_DIRECTORY_SAVE_DATA_SECURITY_EXCEPTION,
                            "File path: " + file.getAbsolutePath(),
                            e));
        } catch (IOException e) {
            return VoidResult.error(
                    new AdError(
                            ErrorCode.FIVE_DIRECTORY_SAVE_DATA_IO_EXCEPTION,
                            "File path: " + file.getAbsolutePath(),
                            e));
        } finally {
            // outStream is still null if createTempFile threw, and then there is nothing to close.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    // close failure is ignored
                    Log.getStackTraceString(e);
                }
            }
        }

        return VoidResult.success();
    }

    /**
     * A missing file counts as success, so deleting the same name twice is not an error. An error
     * from fileExists is passed through unchanged.
     */
    public VoidResult deleteFile(String filename) {
        Result<Boolean> existsResult = fileExists(filename);
        if (!existsResult.success) {
            return VoidResult.error(existsResult.error);
        } else if (!existsResult.value) {
            return VoidResult.success();
        }
        File file = getFile(filename);
        try {
            // File.delete signals failure by returning false, which maps to its own error code
            // with no cause.
            if (!file.delete()) {
                return VoidResult.error(
                        new AdError(
                                ErrorCode.FIVE_DIRECTORY_FILE_DELETE_FAILED,
                                "File path: " + file.getAbsolutePath(),
                                null));
            }
        } catch (SecurityException e) {
            return VoidResult.error(
                    new AdError(
                            ErrorCode.FIVE_DIRECTORY_FILE_DELETE_EXCEPTION,
                            "File path: " + file.getAbsolutePath(),
                            e));
        }
        return VoidResult.success();
    }

    /**
     * The File object is only built here; the file system is not touched until a caller uses it.
     */
    public final File getFile(String filename) {
        return new File(directory, filename);
    }

    /**
     * File.length gives 0 for a missing file rather than an error, so success here does not show
     * that the file exists.
     */
    public Result<Integer> getFileLength(String filename) {
        File file = getFile(filename);
        try {
            int ret = (int)file.length();
            return Result.success(ret);
        } catch (SecurityException e) {
            return Result.error(
                    new AdError(
                            ErrorCode.FIVE_DIRECTORY_FILE_LENGTH_EXCEPTION,
                            "File path: " + file.getAbsolutePath(),
                            e));
        }
    }
}
