/*
 * Snapshot of an error and its surroundings for ErrorBeaconTask, taken at construction. When
 * adContext is null, ad and impressionTimeMs are null and the task leaves out the ad and
 * impression parameters.
 */
package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.RequestContext;

// List of fields used in the /err endpoint.
public class BeaconSource {
    public final Ad ad;
    public final Long impressionTimeMs;
    public final RequestContext context;
    public final AdError error;
    /**
     * Null means unknown; only an explicit false forces the reported visible ratio to 0.
     */
    public final Boolean visible;
    public final long playTimeMs;

    public BeaconSource(@Nullable AdContext adContext,
                        @NonNull RequestContext context,
                        @NonNull AdError error,
                        @Nullable Boolean visible,
                        long playTimeMs) {
        final Ad ad = adContext != null ? adContext.ad : null;
        final Long impressionTimeMs = adContext != null ? adContext.getTimestamp() : null;

        this.ad = ad;
        this.context = context;
        this.error = error;
        this.visible = visible;
        this.playTimeMs = playTimeMs;
        this.impressionTimeMs = impressionTimeMs;
    }
}
