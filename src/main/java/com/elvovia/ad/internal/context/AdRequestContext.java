/*
 * Carries the outcome of AdContextManager.createRequestContext: the request, the resolved media
 * config and matching slot, one entry per cached ad and the OMID partner details.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdEntry;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.MediaSlot;

import java.util.List;

/**
 * This class represents the state of a single ad slot at request time.
 */
public class AdRequestContext {
    public AdRequestContext(
            @NonNull RequestContext request,
            @NonNull MediaConfig mediaConfig,
            @NonNull MediaSlot slotConfig,
            @NonNull List<AdEntry> adInfos,
            @NonNull PartnerInfo partnerInfo,
            long createdTime) {
        this.request = request;
        this.mediaConfig = mediaConfig;
        this.slotConfig = slotConfig;
        this.adInfos = adInfos;
        this.partnerInfo = partnerInfo;
        this.createdTime = createdTime;
    }

    @NonNull public final RequestContext request;
    @NonNull public final MediaConfig mediaConfig;
    @NonNull public final MediaSlot slotConfig;
    /**
     * Holds one entry per ad in the cache snapshot, including ads marked not deliverable.
     */
    @NonNull public final List<AdEntry> adInfos;
    @NonNull public final PartnerInfo partnerInfo;
    /**
     * The same clock reading that was used for every deliverability check when this context was
     * built.
     */
    public final long createdTime;
}
