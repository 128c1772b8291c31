/*
 * Builds the per-request objects of ad loading: a request with a fresh id, an AdRequestContext
 * that rates every cached ad for one slot, and an AdContext for a chosen ad handle with an
 * optional OMID impression session. createRequestContext reads one cache snapshot and one clock
 * value, and createAdContext then reuses the request and media config from the context it returns.
 * Problems setting up OMID are reported to the OmidManager and never stop an AdContext from being
 * built. The failures shown here come back as Result failures.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.internal.AdEntry;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdSource;
import com.elvovia.ad.internal.CacheStatus;
import com.elvovia.ad.internal.DeliveryPolicy;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdCreativeInfo;
import com.elvovia.ad.internal.ad.AdPriority;
import com.elvovia.ad.internal.ad.PlayerType;
import com.elvovia.ad.internal.ad.format_config.AdFormatConfig;
import com.elvovia.ad.internal.ad.third_party.OMAdConfig;
import com.elvovia.ad.internal.ad.third_party.OMAdVerification;
import com.elvovia.ad.internal.ad.third_party.ThirdPartyAdFeature;
import com.elvovia.ad.internal.cache.CacheState;
import com.elvovia.ad.internal.cache.CachedConfig;
import com.elvovia.ad.internal.cache.DiskCache;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.MediaSlot;
import com.elvovia.ad.internal.media_config.OmsdkFeature;
import com.elvovia.ad.internal.omid.ImpressionTracker;
import com.elvovia.ad.internal.omid.OmidManager;
import com.elvovia.ad.internal.omid.OmidReflector;
import com.elvovia.ad.internal.omid.OmidState;
import com.elvovia.ad.internal.storage.ResourceStorage;
import com.elvovia.ad.internal.util.Clock;
import com.elvovia.ad.internal.util.Result;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AdContextManager {
    public final FiveAdConfig config;
    public final CacheState cacheManager;
    public final ResourceStorage storage;
    public final OmidManager omidManager;
    /**
     * Supplies the current time that createRequestContext shares across all of its checks.
     */
    public final Clock utils;

    public AdContextManager(
            FiveAdConfig config,
            CacheState cacheManager,
            ResourceStorage storage,
            OmidManager omidManager,
            Clock utils
    ) {
        this.config = config;
        this.cacheManager = cacheManager;
        this.storage = storage;
        this.omidManager = omidManager;
        this.utils = utils;
    }

    /**
     * Pairs the cache snapshot with the OMID version and state as read at the moment of the call.
     */
    @NonNull
    public ContextPair createContextPair() {
        return new ContextPair(
                cacheManager.getState(),
                new PartnerInfo(
                        omidManager.getVersion(),
                        omidManager.getState(),
                        "ExamplePartner1"));
    }

    @NonNull
    public RequestContext createAdRequest(
            @NonNull String slotId,
            @NonNull FiveAdFormat format,
            boolean nativeApi,
            boolean prefetch) {
        // Each call draws a new random UUID, so two requests for the same slot and format still
        // get distinct ids. The app id comes from the shared config.
        return new RequestContext(
                UUID.randomUUID().toString(),
                config.appId,
                slotId,
                format,
                nativeApi,
                prefetch);
    }

    /**
     * Rates every cached ad for the requested slot, then resolves the slot's media configuration.
     * The returned context is what createAdContext expects as input.
     */
    @NonNull
    public Result<AdRequestContext> createRequestContext(@NonNull RequestContext request, @NonNull DeliveryPolicy deliveryPolicy) {
        // One reading of the manager's clock is shared by every deliverability check and stored as
        // the context's creation time, keeping them consistent within a request.
        long nowMillis = utils.getCurrentTimeMillis();

        // The state is read once so the ad list and the media config below come from the same
        // snapshot; a second getState call could mix two different states.
        CachedConfig cacheState = cacheManager.getState();

        AdSource adSource = cacheState.source;
        List<AdEntry> adInfos = new ArrayList<>();
        for (Ad ad : adSource.ads) {
            Long lastTimestamp = adSource.timestamps.get(ad.identifier);
            // An ad with no recorded timestamp is treated as 0.
            long timestamp = lastTimestamp != null ? lastTimestamp : 0L;

            // Slots without a priority list give 1; an ad missing from a slot's list gets 0
            int priority;
            Map<String, List<AdPriority>> slotPriorities = adSource.slotPriorities;
            if (slotPriorities != null && slotPriorities.get(request.slotId) != null) {
                priority = 0;
                // Example: if the slot's list is [X:3, Y:5], ad Y gets 5 and ad Z, which is not
                // listed, gets 0. The break makes the first matching entry win when an identifier
                // is listed twice.
                for (AdPriority entry : adSource.slotPriorities.get(request.slotId)) {
                    if (entry.identifier.equals(ad.identifier)) {
                        priority = entry.priority;
                        break;
                    }
                }
            } else {
                priority = 1;
            }

            DiskCache mainCache = storage.getDiskCache(ad.mainResource);
            List<DiskCache> subCaches = new ArrayList<>();
            for (AdCreativeInfo resource : ad.resources) {
                // Uses reference comparison, so every resource that is not the very same object as
                // mainResource counts as a sub-resource.
                if (ad.mainResource != resource) {
                    subCaches.add(storage.getDiskCache(resource));
                }
            }

            CacheStatus cacheStatus = null;
            // A single incomplete sub-resource makes the ad NEVER, whatever the state of the main
            // resource, and the partial-cache rule below is skipped.
            for (DiskCache subCache : subCaches) {
                if (!subCache.isComplete()) {
                    cacheStatus = CacheStatus.NEVER;
                    break;
                }
            }
            // Reached when there are no sub-resources or all of them are complete.
            if (cacheStatus == null) {
                if (mainCache.isComplete()) {
                    cacheStatus = CacheStatus.COMPLETE;
                } else {
                    cacheStatus = CacheStatus.INSUFFICIENT;
                    // Only movie ads that use the partial-cache player and carry a partial-cache
                    // config can be raised from INSUFFICIENT.
                    if (ad.creativeType == CreativeType.MOVIE
                            && ad.playerType == PlayerType.PARTIAL_CACHE_PLAYER
                            && ad.partialCacheConfig != null) {
                        Result<Integer> cachedSize = mainCache.getCachedSize();
                        // Example: with minCachedSize 300000 and 450000 bytes cached, the result
                        // is ENOUGH. If reading the cached size fails, the ad stays INSUFFICIENT.
                        if (cachedSize.success && cachedSize.value >= ad.partialCacheConfig.minCachedSize) {
                            cacheStatus = CacheStatus.ENOUGH;
                        }
                    }
                }
            }

            // Ads that are not deliverable are still added to the list with the flag set to false.
            // Every ad is judged against the same nowMillis.
            boolean deliverable = deliveryPolicy.isDeliverable(ad, request.slotId, request.format, cacheStatus, nowMillis);
            adInfos.add(new AdEntry(ad, timestamp, priority, deliverable, cacheStatus));
        }

        MediaConfig mediaConfig = cacheState.mediaConfig;

        // This check runs after the ad loop, so on failure the entries just built are discarded.
        if (mediaConfig == null) {
            return Result.failure(new AdError(ErrorCode.EMPTY_MEDIA_CONFIG, "media config is empty"));
        }

        MediaSlot slotConfig = null;
        // A slot must match both id and format. With no break, the last matching slot in list
        // order is the one used.
        for (MediaSlot slot : mediaConfig.slots) {
            if (slot.formats.contains(request.format) && slot.slotId.equals(request.slotId)) {
                slotConfig = slot;
            }
        }
        if (slotConfig == null) {
            return Result.failure(new AdError(ErrorCode.BAD_SLOT_ID, "config for slot id " + request.slotId + " is not found"));
        }

        // A native-API request fails only when the matched slot disallows it; a request without
        // native API passes here for any slot.
        if (request.nativeApi && !slotConfig.allowsNativeApi) {
            return Result.failure(new AdError(ErrorCode.LOAD_AD_ERROR_NATIVE_API_IS_NOT_ALLOWED));
        }

        // OMID version and state are read fresh here, in the same way as createContextPair.
        PartnerInfo partnerInfo = new PartnerInfo(
                omidManager.getVersion(), omidManager.getState(), "ExamplePartner1");

        return Result.success(new AdRequestContext(
                request,
                cacheState.mediaConfig,
                slotConfig,
                adInfos,
                partnerInfo,
                nowMillis));
    }

    /**
     * Needs an AdRequestContext from createRequestContext, whose request and media config are
     * carried into the new context. The only failure returned is a missing format config.
     */
    @NonNull
    public Result<AdContext> createAdContext(
            @NonNull AdHandle hAd,
            @NonNull AdRequestContext request,
            boolean prefetch) {
        Ad ad = hAd.ad;
        OmidManager.VerificationErrorReason notSupported = OmidManager.VerificationErrorReason.VERIFICATION_NOT_SUPPORTED;
        OmidManager.VerificationErrorReason loadError = OmidManager.VerificationErrorReason.ERROR_DURING_RESOURCE_LOAD;

        // Sets up an OMID session when the ad has an OM configuration and OMSDK is enabled
        ImpressionTracker tracker = null;
        // Every break leaves tracker null, so the context is still created without an OMID
        // session. The first three exits (no third-party feature, no OM config, OMSDK missing or
        // disabled) are silent. Every later exit reports a verification error to the OmidManager.
        buildTracker:
        {
            ThirdPartyAdFeature thirdPartyFeature = ad.thirdPartyFeature;
            if (thirdPartyFeature == null) {
                break buildTracker;
            }
            OMAdConfig omConfig = thirdPartyFeature.omConfig;
            if (omConfig == null) {
                break buildTracker;
            }
            OmsdkFeature omsdkFeature = omidManager.omsdkFeature;
            if (omsdkFeature == null || !omsdkFeature.enabled) {
                break buildTracker;
            }
            if (!OmidReflector.available) {
                omidManager.reportVerificationError(notSupported, omConfig, new AdError(ErrorCode.OMID_SDK_NOT_FOUND));
                break buildTracker;
            }
            if (omidManager.getState() != OmidState.ACTIVE) {
                omidManager.reportVerificationError(loadError, omConfig, new AdError(ErrorCode.OMID_SDK_IS_NOT_ACTIVE));
                break buildTracker;
            }
            // The OMID script is read from storage by its configured URL; null means it could not
            // be read.
            String omidJs = omidManager.scriptStorage.readScript(omidManager.omsdkFeature.omidJsUrl);
            if (omidJs == null) {
                omidManager.reportVerificationError(loadError, omConfig, new AdError(ErrorCode.OMID_JS_LIB_NOT_FOUND));
                break buildTracker;
            }
            Object partner = omidManager.partner;
            if (partner == null) {
                omidManager.reportVerificationError(loadError, omConfig, new AdError(ErrorCode.OMID_PARTNER_OBJECT_NOT_FOUND));
                break buildTracker;
            }

            List<Object> verificationResources = new ArrayList<>();
            // Every verification must become a resource. One malformed URL or one failed creation
            // abandons the whole session, and later verifications are not tried.
            for (OMAdVerification verification : omConfig.verifications) {
                URL url;
                try {
                    url = new URL(verification.url);
                } catch (MalformedURLException e) {
                    omidManager.reportVerificationError(
                            OmidManager.VerificationErrorReason.VERIFICATION_RESOURCE_REJECTED,
                            omConfig,
                            new AdError(ErrorCode.OMID_VERIFICATION_URL_IS_MALFORMED, e));
                    break buildTracker;
                }
                String vendorKey = verification.vendorKey;
                String parameters;
                Result<Object> resource;
                // The parameterised form is used only when both vendorKey and parameters are
                // non-null; otherwise only the URL is passed and any vendorKey is dropped.
                if (vendorKey != null && (parameters = verification.parameters) != null) {
                    resource = OmidReflector.invoke(OmidReflector.createVerificationWithParameters,
                            OmidReflector.verificationScriptResourceClass, null, vendorKey, url, parameters);
                } else {
                    resource = OmidReflector.invoke(OmidReflector.createVerificationWithoutParameters,
                            OmidReflector.verificationScriptResourceClass, null, url);
                }
                if (!resource.success) {
                    omidManager.reportVerificationError(loadError, omConfig, resource.error);
                    break buildTracker;
                }
                verificationResources.add(resource.value);
            }

            // Combines the partner object, the script, the collected verification resources and
            // the content URL into one session context.
            Result<Object> sessionContext = OmidReflector.invoke(OmidReflector.createNativeAdSessionContext,
                    OmidReflector.adSessionContextClass, null, partner, omidJs, verificationResources, omConfig.contentUrl, null);
            if (!sessionContext.success) {
                omidManager.reportVerificationError(loadError, omConfig, sessionContext.error);
                break buildTracker;
            }

            Object impressionType;
            // The choice rests on the enum's declaration positions, so reordering the
            // impression-type constants changes which OMID type is picked. Any position other than
            // 4, 5 or 7 is reported as unsupported.
            int impressionOrdinal = omConfig.impressionType.ordinal();
            if (impressionOrdinal == 4) {
                impressionType = OmidReflector.impressionTypeOnePixel;
            } else if (impressionOrdinal == 5) {
                impressionType = OmidReflector.impressionTypeViewable;
            } else if (impressionOrdinal == 7) {
                impressionType = OmidReflector.impressionTypeOther;
            } else {
                omidManager.reportVerificationError(notSupported, omConfig, new AdError(ErrorCode.OMID_UNSUPPORTED_IMPRESSION_TYPE));
                break buildTracker;
            }

            Result<Object> configuration;
            // This also goes by ordinal: position 1 sets both owners to native, and position 2
            // leaves the second owner as none. Any other creative type is reported as unsupported.
            int creativeOrdinal = ad.creativeType.ordinal();
            if (creativeOrdinal == 1) {
                configuration = OmidReflector.createAdSessionConfiguration(OmidReflector.creativeTypeVideo,
                        impressionType, OmidReflector.ownerNative, OmidReflector.ownerNative, false);
            } else if (creativeOrdinal == 2) {
                configuration = OmidReflector.createAdSessionConfiguration(OmidReflector.creativeTypeNativeDisplay,
                        impressionType, OmidReflector.ownerNative, OmidReflector.ownerNone, false);
            } else {
                omidManager.reportVerificationError(notSupported, omConfig, new AdError(ErrorCode.OMID_UNSUPPORTED_CREATIVE_TYPE));
                break buildTracker;
            }
            if (!configuration.success) {
                omidManager.reportVerificationError(loadError, omConfig, configuration.error);
                break buildTracker;
            }

            // The ad-events and media-events objects below are created for this session, so they
            // need its successful result.
            Result<Object> session = OmidReflector.invoke(OmidReflector.createAdSession,
                    OmidReflector.adSessionClass, null, configuration.value, sessionContext.value);
            if (!session.success) {
                omidManager.reportVerificationError(loadError, omConfig, session.error);
                break buildTracker;
            }

            Result<Object> adEvents = OmidReflector.invoke(OmidReflector.createAdEvents,
                    OmidReflector.adEventsClass, null, session.value);
            if (!adEvents.success) {
                omidManager.reportVerificationError(loadError, omConfig, adEvents.error);
                break buildTracker;
            }

            Object mediaEvents = null;
            // Media events are created only for MOVIE ads; for other creative types the tracker
            // receives null.
            if (ad.creativeType == CreativeType.MOVIE) {
                Result<Object> mediaEventsResult = OmidReflector.invoke(OmidReflector.createMediaEvents,
                        OmidReflector.mediaEventsClass, null, session.value);
                if (!mediaEventsResult.success) {
                    omidManager.reportVerificationError(loadError, omConfig, mediaEventsResult.error);
                    break buildTracker;
                }
                mediaEvents = mediaEventsResult.value;
            }

            tracker = new ImpressionTracker(session.value, adEvents.value, mediaEvents, omConfig,
                    omidManager.handler, omidManager);
        }

        // The format config is looked up from the ad for the request's slot. This happens after
        // the OMID step, so a missing config fails the call whatever the tracker outcome.
        AdFormatConfig formatConfig = Ad.getFormatConfig(hAd.ad, request.request.slotId);

        if (formatConfig == null) {
            return Result.failure(new AdError(ErrorCode.LOAD_AD_ERROR_FAIL_TO_GET_CONFIG_FROM_AD_TOKEN));
        }

        // The prefetch flag comes from the argument, not from the prefetch value that the
        // RequestContext also carries.
        return Result.success(new AdContext(hAd, request.mediaConfig, formatConfig, request.request, tracker, prefetch));
    }
}
