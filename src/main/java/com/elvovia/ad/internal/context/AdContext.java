/*
 * Immutable bundle of everything needed to show one chosen ad: its handle, media and format
 * configuration, the originating request, an optional OMID impression session and whether it was
 * loaded as a prefetch. AdContextManager.createAdContext builds it; only timestamp changes
 * afterwards.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.format_config.AdFormatConfig;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.omid.ImpressionTracker;

public final class AdContext {
    public AdContext(@NonNull AdHandle handle,
                     @NonNull MediaConfig mediaConfig,
                     @NonNull AdFormatConfig formatConfig,
                     @NonNull RequestContext request,
                     @Nullable ImpressionTracker omidSession,
                     boolean prefetch) {
        this.handle = handle;
        // The ad is taken from the handle itself, so ad and handle.ad always refer to the same
        // object.
        this.ad = handle.ad;
        this.mediaConfig = mediaConfig;
        this.formatConfig = formatConfig;
        this.request = request;
        this.omidSession = omidSession;
        this.prefetch = prefetch;
        this.timestamp = 0;
    }

    @NonNull public final AdHandle handle;
    public final boolean prefetch;
    @NonNull public final Ad ad;
    @NonNull public final MediaConfig mediaConfig;
    @NonNull public final AdFormatConfig formatConfig;
    @NonNull public final RequestContext request;
    @Nullable public final ImpressionTracker omidSession;
    /**
     * Starts at 0 for every new context; getTimestamp reads it while holding this context's lock.
     */
    public long timestamp;

    public synchronized long getTimestamp() {
        return timestamp;
    }

}
