/*
 * Adapts an AdRequest to the DownloadListener contract used by MovieCacheDownloadManager. The
 * progress callbacks do nothing, so only the queries matter: validity and priority come straight
 * from the request, while shouldDownload and isOffsetAvailable look at the request's ad and its
 * partial-cache limit.
 */
package com.elvovia.ad.internal.http.movcache;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.http.AdRequest;
import com.elvovia.ad.internal.http.ResultCode;

// AdRequest に紐づくダウンロードリスナー
public class AdRequestListener implements DownloadListener {

    /**
     * The request whose ad and resultCode decide every answer this listener gives.
     */
    public AdRequest request;

    public AdRequestListener(AdRequest request) {
        this.request = request;
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onData(byte[] bytes, int byteStart, int byteLen, int offset) {
    }

    @Override
    public void onPaused() {
    }

    @Override
    public void onResponse(int downloadedFileSize, boolean hasOffset, CacheError error, boolean shouldDownload) {

    }

    @Override
    public boolean isValid() {
        return request.isValid();
    }

    @Override
    public boolean shouldDownload() {
        Ad ad = this.request.getAd();
        if (ad == null || !request.isValid()) {
            return false;
        }
        // パーシャルキャッシュの場合は、ダウンロードを行わない
        return !ad.isPartialCache();
    }

    @Override
    public boolean isOffsetAvailable(int offset) {
        Ad ad = request.getAd();
        if (ad == null || !request.isValid()) {
            return false;
        }
        // パーシャルキャッシュでない場合はなんでもおっけー
        if (!ad.isPartialCache()) {
            return true;
        }
        // For a partial cache only offsets below sizeLimit are usable; with sizeLimit 300000,
        // offset 299999 returns true and 300000 returns false.
        if (offset >= ad.partialCacheInfo.sizeLimit) {
            return false;
        }
        return true;
    }

    @Override
    public ResultCode getPriority() {
        return request.resultCode;
    }
}
