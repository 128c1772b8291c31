/*
 * Turns an ad check result into a single outcome for the callback. It resolves the chosen ad,
 * either the fresh one carried in the result or a cached one found by creative info, checks that
 * it is still usable for the request's slot and format, and asks the handle pool for a handle.
 * Each outcome is posted to the main handler as either a CachedAdSuccessTask, which builds the ad
 * context, or an ErrorNotifier. Result types outside the five handled cases post nothing.
 */
package com.elvovia.ad.internal.adselector;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.SelectionCallback;
import com.elvovia.ad.internal.ViewStatus;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad_check.AdCheckListener;
import com.elvovia.ad.internal.ad_check.AdCheckResult;
import com.elvovia.ad.internal.ad_check.ShowInformation;
import com.elvovia.ad.internal.context.AdHandle;
import com.elvovia.ad.internal.context.AdRequestContext;
import com.elvovia.ad.internal.context.RequestContext;
import com.elvovia.ad.internal.util.Result;

public class AdCheckResultHandler implements AdCheckListener {
    /**
     * Supplies the cache checks, handle pool, main handler and cached-ad lookup that every branch
     * uses.
     */
    public final AdSelectorHelper selector;
    /**
     * Supplies the request's slot and format, the creation time used for loadability, and the ad
     * entries searched for cached ads.
     */
    public final AdRequestContext selectionContext;
    public final SelectionCallback callback;

    public AdCheckResultHandler(
            AdSelectorHelper selector,
            AdRequestContext selectionContext,
            SelectionCallback callback) {
        this.selector = selector;
        this.selectionContext = selectionContext;
        this.callback = callback;
    }

    /**
     * Only posts work to the main handler, so the callback runs later on the main thread, whatever
     * thread delivers the check result.
     */
    @Override
    public void onAdCheckResult(AdCheckResult result) {
        switch (result.type) {
            case SHOW_FRESH_AD: // this is the selected AD.
            {
                Ad ad = result.ad;
                RequestContext request = selectionContext.request;
                // A fresh ad is checked with ViewStatus.NEVER and the context's creation time;
                // cached ads go through isAdAvailable instead.
                if (!selector.cacheManager.isAdLoadable(ad, request.slotId, request.format, ViewStatus.NEVER, selectionContext.createdTime)) {
                    selector.mainHandler.post(new ErrorNotifier(callback, new AdError(ErrorCode.AD_CHECK_ERROR_SELECTED_FRESH_AD_CANNOT_BE_LOADED)));
                } else {
                    // A null handle is reported here as a token failure, not as a load failure.
                    AdHandle handle = selector.adCacheStore.obtainHandle(ad);
                    if (handle != null) {
                        selector.mainHandler.post(new CachedAdSuccessTask(selector, handle, selectionContext, callback));
                    } else {
                        selector.mainHandler.post(new ErrorNotifier(callback, new AdError(ErrorCode.AD_CHECK_ERROR_FAIL_TO_GET_FRESH_AD_TOKEN)));
                    }
                }
                break;
            }
            case SHOW_CACHED_AD: // this is the selected AD.
            {
                // The check result names the ad only by creative info, so it is looked up among
                // this request's ad entries; if no entry matches, the ad is reported as not found.
                Ad ad = selector.findCachedAd(result.adId, selectionContext);
                if (ad == null) {
                    selector.mainHandler.post(new ErrorNotifier(callback, new AdError(ErrorCode.AD_CHECK_ERROR_SELECTED_CACHED_AD_NOT_FOUND)));
                } else {
                    RequestContext request = selectionContext.request;
                    // Cached ads are checked only for slot and format, without the view status and
                    // creation time that fresh ads use.
                    if (!selector.cacheManager.isAdAvailable(ad, request.slotId, request.format)) {
                        selector.mainHandler.post(new ErrorNotifier(callback, new AdError(ErrorCode.AD_CHECK_ERROR_SELECTED_CACHED_AD_CANNOT_BE_LOADED)));
                    } else {
                        // The pool registers the handle and gives none once the ad has reached its
                        // maximum number of loads; the ad is then reported as not loadable.
                        AdHandle handle = selector.adCacheStore.obtainHandle(ad);
                        if (handle != null) {
                            selector.mainHandler.post(new CachedAdSuccessTask(selector, handle, selectionContext, callback));
                        } else {
                            selector.mainHandler.post(new ErrorNotifier(callback, new AdError(ErrorCode.AD_CHECK_ERROR_SELECTED_CACHED_AD_CANNOT_BE_LOADED)));
                        }
                    }
                }
                break;
            }
            case SHOW_WIN_AD_LIST: // move on to next step. try to show win ad.
            {
                // Each failed candidate overwrites this, so only the last failure is reported; it
                // stays null only when the list is empty.
                AdError lastError = null;
                // Candidates are tried in list order and the first to get a handle wins. For
                // example, if fresh ad A is not loadable and cached ad B is found and granted a
                // handle, A records an error, B succeeds, and the method returns without reporting
                // A's error.
                for (ShowInformation info : result.showInformations) {
                    Result<Ad> adResult;
                    switch (info.showType) {
                        case SHOW_FRESH_AD: {
                            RequestContext request = selectionContext.request;
                            if (!selector.cacheManager.isAdLoadable(info.ad, request.slotId, request.format, ViewStatus.NEVER, selectionContext.createdTime)) {
                                adResult = Result.failure(new AdError(ErrorCode.AD_CHECK_ERROR_LAST_FRESH_WIN_AD_NOT_LOADABLE));
                            } else {
                                adResult = Result.success(info.ad);
                            }
                            break;
                        }
                        case SHOW_CACHED_AD: {
                            // A cached candidate only has to be found among the request's entries
                            // before the handle request below.
                            Ad cachedAd = selector.findCachedAd(info.adId, selectionContext);
                            if (cachedAd == null) {
                                adResult = Result.failure(new AdError(ErrorCode.AD_CHECK_ERROR_LAST_CACHED_WIN_AD_NOT_FOUND));
                            } else {
                                adResult = Result.success(cachedAd);
                            }
                            break;
                        }
                        default:
                            // Any show type other than fresh or cached ends handling with an
                            // unchecked exception, and no callback is posted.
                            throw new RuntimeException("Unknown ShowInformationType!");
                    }
                    if (!adResult.isSuccess) {
                        lastError = adResult.error;
                        continue;
                    }
                    // A loadable ad can still get no handle from the pool; that case is recorded
                    // with the exceed-max-load code, even for a fresh candidate, and the next
                    // candidate is tried.
                    AdHandle handle = selector.adCacheStore.obtainHandle(adResult.value);
                    if (handle != null) {
                        selector.mainHandler.post(new CachedAdSuccessTask(selector, handle, selectionContext, callback));
                        return;
                    }
                    lastError = new AdError(ErrorCode.AD_CHECK_ERROR_LAST_CACHED_WIN_AD_EXCEED_NUM_MAX_LOAD);
                }
                // With two candidates, where the first is not found and the second gets no handle,
                // the exceed-max-load error is reported because it came last; an empty list
                // reports WIN_AD_LIST_EMPTY.
                if (lastError != null) {
                    selector.mainHandler.post(new ErrorNotifier(callback, lastError));
                } else {
                    selector.mainHandler.post(new ErrorNotifier(callback, new AdError(ErrorCode.AD_CHECK_ERROR_WIN_AD_LIST_EMPTY)));
                }
                break;
            }
            case SERVER_RESPONDS_NOT_TO_SHOW_AD:
            {
                // postError posts an ErrorNotifier to the same main handler that the other
                // branches use.
                AdSelectorHelper.postError(selector, new AdError(ErrorCode.AD_CHECK_ERROR_AD_CHECK_SERVER_RESPONDS_NOT_TO_SHOW_AD), callback);
                break;
            }
            case SUPPRESSED:
            {
                AdSelectorHelper.postError(selector, new AdError(ErrorCode.AD_CHECK_ERROR_SUPPRESSED), callback);
                break;
            }
            // Any other result type posts nothing, so the callback gets no answer for it.
            default:
                break;
        }
    }

}
