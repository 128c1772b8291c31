/*
 * Callbacks delivered to observers of a movie download, plus the queries the manager uses to keep,
 * resume and rank download entries; the manager calls onResponse itself when a listener is
 * attached.
 */
package com.elvovia.ad.internal.http.movcache;

import com.elvovia.ad.internal.http.ResultCode;

// ダウンロードの状態を受け取るリスナー
public interface DownloadListener {

    void onFinished();
    void onData(byte[] bytes, int byteStart, int byteLen, int offset);
    boolean isOffsetAvailable(int offset);

    void onPaused();

    void onResponse(int downloadedFileSize, boolean hasOffset, CacheError error, boolean shouldDownload);

    boolean shouldDownload();

    boolean isValid();

    ResultCode getPriority();   // ダウンロードの優先度を返す
}
