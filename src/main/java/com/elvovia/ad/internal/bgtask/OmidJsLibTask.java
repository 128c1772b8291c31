/*
 * Downloads a JavaScript library from a URL and caches the text in ResourceStorage. The body goes
 * into the in-memory text entries under the storage lock, then an EntryWriteTask is posted to the
 * storage's IO thread to persist it. A failed request returns false so the task can be retried. A
 * null body is reported as OMID_JS_LIB_DOWNLOAD_FAILED and also returns false.
 */
package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.storage.ResourceStorage;
import com.elvovia.ad.internal.storage.ResourceStorage.EntryWriteTask;
import com.elvovia.ad.internal.util.Result;
import support.common.util.AdUtils;

public class OmidJsLibTask extends BackgroundTask {
    public final String url;
    public final HttpClient httpClient;
    public final ResourceStorage storage;
    public final ErrorLogger sdk;

    public OmidJsLibTask(String url,
                         HttpClient httpClient,
                         ResourceStorage storage,
                         ErrorLogger sdk) {
        super(RequestType.OmidJsLibRequest, null);
        this.url = url;
        this.httpClient = httpClient;
        this.storage = storage;
        this.sdk = sdk;
    }

    @Override
    public boolean execute() throws Exception {
        final Result<HttpResponse, AdError> result = this.httpClient.get(this.url);
        if (!result.success) {
            return false;
        }
        final HttpResponse response = result.value;
        final String body = response.getBody();
        if (body == null) {
            sdk.report(new AdError(ErrorCode.OMID_JS_LIB_DOWNLOAD_FAILED));
            return false;
        }
        final ResourceStorage storage = this.storage;
        // The key is derived from the URL, so each URL is cached once; the timestamp is taken
        // before locking and stamped on both the memory and disk writes.
        final String key = "omidjs-" + AdUtils.toStorageKey(this.url);
        final long now = storage.clock.getCurrentTimeMillis();
        synchronized (storage.lock) {
            // Already stored; nothing to write.
            if (storage.textEntries.containsKey(key)) {
                return true;
            }
            storage.textEntries.put(key, body);
            storage.lastUpdateTime = now;
        }
        // Posted outside the lock so the disk write does not hold storage.lock; it is never
        // reached when the entry already existed, because that branch returns early.
        storage.ioThread.getHandler().post(new EntryWriteTask(storage, key, body, now));
        return true;
    }
}
