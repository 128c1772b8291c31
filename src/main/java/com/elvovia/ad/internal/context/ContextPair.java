/*
 * Built by AdContextManager.createContextPair, so both values are read at the same call and fit
 * together.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.cache.CachedConfig;

/**
 * Holds the cache state together with the partner information.
 */
public class ContextPair {
    public ContextPair(
            CachedConfig cacheState,
            PartnerInfo partnerInfo) {
        this.cacheState = cacheState;
        this.partnerInfo = partnerInfo;
    }

    @NonNull public final CachedConfig cacheState;

    @NonNull public final PartnerInfo partnerInfo;
}
