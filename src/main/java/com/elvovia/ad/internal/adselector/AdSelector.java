/*
 * Picks one cached ad for a request. After a random suppression check, it filters the request's
 * entries by availability, expiry, time ranges, format support, slot include and exclude lists,
 * weight, view status and available time. It then draws among the remaining entries at random, in
 * proportion to weight. Each drawn entry is removed, and the draw repeats until the handle pool
 * grants a handle. If no handle is granted, it returns and clears the last fetch error, which is
 * shared under fetchState's lock, or else returns NO_CACHED_AD.
 */
package com.elvovia.ad.internal.adselector;

import com.elvovia.ad.internal.AdCacheHelper;
import com.elvovia.ad.internal.AdEntry;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.FetchState;
import com.elvovia.ad.internal.ViewStatus;
import com.elvovia.ad.internal.ad.TimeRange;
import com.elvovia.ad.internal.context.AdHandle;
import com.elvovia.ad.internal.context.AdHandlePool;
import com.elvovia.ad.internal.context.AdRequestContext;
import com.elvovia.ad.internal.context.RequestContext;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AdSelector {
    public final Random random;
    public final AdHandlePool cache;
    public final AdCacheHelper adCacheHelper;
    public final FetchState fetchState;

    public AdSelector(AdCacheHelper adCacheHelper, AdHandlePool cache, Random random, FetchState fetchState) {
        this.adCacheHelper = adCacheHelper;
        this.cache = cache;
        this.random = random;
        this.fetchState = fetchState;
    }

    // get the applicable ads
    public Result<AdHandle> selectAd(AdRequestContext selectionContext) {
        RequestContext rc = selectionContext.request;

        // Suppression happens randomly for the given suppressionRate.
        if (random.nextDouble() < selectionContext.slotConfig.suppressionRate) {
            // Because nextDouble lies in [0, 1), a rate of 0 never suppresses and a rate of 1
            // always does; suppression returns before any cache or handle work.
            return Result.failureWithCode(ErrorCode.SUPPRESSED);
        }

        List<AdEntry> availableAds = new ArrayList<>();
        for (AdEntry e : selectionContext.adInfos) {
            if (adCacheHelper.isAdAvailable(e.ad, rc.slotId, rc.format)) {
                // An ad that expires exactly at the creation time still passes; only an expiry
                // strictly earlier drops it.
                if (e.ad.expirationTime >= selectionContext.createdTime) {
                    // A null or empty range list means no time restriction; otherwise the creation
                    // time must fall within some half-open range [start, end), so a range that
                    // ends exactly at that time does not match.
                    if (e.ad.timeRanges != null && e.ad.timeRanges.size() > 0) {
                        boolean show = false;
                        // if the current timerange has an entry, show it
                        for (TimeRange timeRange : e.ad.timeRanges) {
                            if (timeRange.start <= selectionContext.createdTime && selectionContext.createdTime < timeRange.end) {
                                show = true;
                                break;
                            }
                        }
                        // else, skip it
                        if (!show) {
                            continue;
                        }
                    }

                    // the requested format must be supported
                    if (!adCacheHelper.config.supportedFormats.contains(rc.format)) {
                        // This check depends only on the request's format, not on the entry, so an
                        // unsupported format rejects every entry.
                        continue;
                    }
                    // blocked by explicit exclusion
                    if (e.ad.excludedSlotIds != null && e.ad.excludedSlotIds.contains(rc.slotId)) {
                        continue;
                    }
                    // blocked by explicit inclusion
                    if (e.ad.includedSlotIds != null && !e.ad.includedSlotIds.contains(rc.slotId)) {
                        // A null include list allows every slot, while a non-null list, even an
                        // empty one, allows only the slots it names.
                        continue;
                    }
                    // weight is not a positive number
                    if (e.weight <= 0) {
                        // Dropping weights of zero or less keeps the total used in the draw
                        // positive whenever any candidate remains.
                        continue;
                    }
                    // only ads whose view status is ENOUGH or COMPLETE
                    if (e.viewStatus != ViewStatus.ENOUGH && e.viewStatus != ViewStatus.COMPLETE) {
                        continue;
                    }
                    // the Ad is not available yet
                    if(e.availableTime > selectionContext.createdTime) {
                        continue;
                    }
                    availableAds.add(e);
                }
            }
        }


        // Pick ads at random, weighted by their weight.
        while (!availableAds.isEmpty()) {
            double sum = 0;
            // Each slot holds the running weight total before its entry, so entry j owns the range
            // from propability[j] to propability[j + 1], and the last entry owns the range from
            // its start up to sum.
            double[] propability = new double[availableAds.size()];
            int i = 0;
            for (AdEntry e : availableAds) {
                propability[i] = sum;
                sum += e.weight;
                i++;
            }

            // we always pick the last if no if-block succeeded.
            int chosen = availableAds.size() - 1;
            // For example, weights 2, 3 and 5 give starts 0, 2 and 5 and a sum of 10; rnd 3.7
            // falls in [2, 5) and picks index 1, while rnd 6.0 matches no pair and leaves the last
            // index, 2.
            double rnd = random.nextDouble() * sum;
            for (int j = 0; j < availableAds.size() - 1; j++) {
                if (propability[j] <= rnd && rnd < propability[j + 1]) {
                    chosen = j;
                    break;
                }
            }

            // The drawn entry is removed before the handle request, so an ad that gets no handle
            // is never drawn twice, and the loop makes at most one attempt per candidate.
            AdEntry selected = availableAds.remove(chosen);
            AdHandle handle = cache.obtainHandle(selected.ad);
            if (handle != null) {
                return Result.success(handle);
            }
        }

        // The lock makes reading and clearing the shared error a single step; a second call with
        // no new fetch error gets NO_CACHED_AD.
        synchronized (fetchState.lock) {
            AdError err = fetchState.error;
            // take the last fetch error and clear it
            fetchState.error = null;
            if (err != null) {
                return Result.failure(err);
            } else {
                return Result.failure(new AdError(ErrorCode.NO_CACHED_AD));
            }
        }
    }

}
